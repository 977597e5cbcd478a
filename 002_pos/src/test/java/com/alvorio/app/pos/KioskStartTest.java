package com.alvorio.app.pos;

import static com.alvorio.app.pos.PosUi.find;
import static com.alvorio.app.pos.PosUi.root;
import static com.alvorio.app.pos.PosUi.waitFor;
import static org.junit.Assert.assertTrue;

import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;

import com.alvorio.app.pos.kiosk.ui.KioskMainPanel;
import com.alvorio.forms.FrmBoard;
import com.alvorio.forms.FrmMain;

import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.backoffice.BackOfficeServer;

/**
 * The POS of the kiosk workstation KSK1 (rights' BoardType Kiosk) started with auto login, in its
 * own JVM: the kiosk panel stands in the board's place and its browser shows the start page.
 */
public class KioskStartTest {

    @BeforeClass
    public static void start() throws Exception {
        PosUi.start("KSK1", "<AutoLoginName>cashier</AutoLoginName>");
    }

    @AfterClass
    public static void stop() {
        BackOfficeServer.stop();
    }

    @Test
    public void kioskWorkstationStartsToTheKioskStartPage() throws Exception {
        waitFor("the kiosk", () -> FrmMain.getInstance().getMainPanel() instanceof KioskMainPanel);
        assertTrue(find(root(), FrmBoard.class).isEmpty());
        waitFor("the start page", () -> {
            List<JWebBrowser> browsers = find(root(), JWebBrowser.class);
            List<JEditorPane> panes = find(root(), JEditorPane.class);
            if (browsers.isEmpty() || panes.isEmpty() || !"Kiosk".equals(browsers.get(0).getPageTitle()))
                return false;
            Document doc = panes.get(0).getDocument();
            try {
                return doc.getText(0, doc.getLength()).contains("Start");
            } catch (BadLocationException e) {
                return false;
            }
        });
    }
}

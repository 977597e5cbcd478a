/*
 * Checks that starting the POS with an auto-login name lands straight on the board as that user,
 * with no login form and the user's full name in the status bar.
 */
package com.alvorio.app.pos;

import static com.alvorio.app.pos.PosUi.find;
import static com.alvorio.app.pos.PosUi.root;
import static com.alvorio.app.pos.PosUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvorio.app.pos.library.AppPOS;
import com.alvorio.forms.FrmBoard;
import com.alvorio.forms.FrmMain;
import com.alvorio.forms.FrmSetupLogin;
import com.alvorio.library.CFG;
import com.alvorio.vcl.JvLabel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.backoffice.BackOfficeServer;

/**
 * The POS started with CFG.Config.AutoLoginName (its own JVM: the start happens once per process).
 */
public class PosAutoLoginTest {

    @BeforeClass
    public static void start() throws Exception {
        // The configuration fragment names the cashier account.
        PosUi.start("<AutoLoginName>cashier</AutoLoginName>");
    }

    @AfterClass
    public static void stop() {
        BackOfficeServer.stop();
    }

    @Test
    public void autoLoginSkipsTheLoginScreen() throws Exception {
        waitFor("the board", () -> FrmMain.getInstance().getMainPanel() instanceof FrmBoard);
        assertTrue(find(root(), FrmSetupLogin.class).isEmpty());
        assertEquals("cashier", CFG.getCurrUser().UserName.getString());
        // One-element array because the lambda cannot assign a local; |= keeps it true once any
        // poll has seen the name.
        boolean[] shown = new boolean[1];
        waitFor("the user in the status bar", () -> {
            for (JvLabel l : find(AppPOS.getStatusBar(), JvLabel.class))
                shown[0] |= "Carla Cashier".equals(l.getText());
            return shown[0];
        });
    }
}

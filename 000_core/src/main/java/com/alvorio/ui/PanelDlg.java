package com.alvorio.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.vcl.JvAction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

/**
 * A board dialog that shows a panel with an Ok button below it; the panel is freed with the dialog
 * when nobody else owns it.
 */
public class PanelDlg extends BoardDialogBase {
    public PanelDlg(IvHR owner, Component panel) {
        super(owner);
        setLayout(new BorderLayout());
        if (panel instanceof IvHR && ((IvHR) panel).getHRWrapper().getOwner() == null)
            ((IvHR) panel).getHRWrapper().setOwner(this);
        add(panel, BorderLayout.CENTER);
        add(new BoardDialogButtonPanel(this, new JvAction[] {new OkAction(this)}), BorderLayout.SOUTH);
    }

    /** Shows panel in a dialog; may be called from any thread. */
    public static void show(final Component panel) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                new PanelDlg(null, panel).showDialog();
            }
        };
        if (SwingUtilities.isEventDispatchThread())
            r.run();
        else
            SwingUtilities.invokeLater(r);
    }

    private class OkAction extends JvAction {
        OkAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf00c");
            setCaption(com.alvorio.library.CFG.getLang().Common.Ok.getText());
        }

        @Override
        public void execute(ActionEvent e) {
            hideDialog();
        }
    }
}

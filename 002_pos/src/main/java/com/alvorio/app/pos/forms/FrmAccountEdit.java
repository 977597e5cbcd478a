/*
 * Board dialog that edits one account through an AccountEditPanel and saves it. The header, the
 * panel and a footer of Back, Save and Cancel actions sit in a border layout. The panel reports
 * through its adapter whether Back may be used, and Back asks the panel to slide back. Save runs
 * the panel's synchronous save on a background thread, then passes the account to the listener and
 * closes the dialog; Cancel only closes it.
 */
package com.alvorio.app.pos.forms;

import com.alvorio.app.pos.ui.account.AccountEditPanel;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOAccount;
import com.alvorio.ui.BoardDialogBase;
import com.alvorio.ui.BoardDialogButtonPanel;
import com.alvorio.ui.BoardDialogTitle;
import com.alvorio.vcl.JvAction;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

public class FrmAccountEdit extends BoardDialogBase {

    // Constants ----------------------------------------------------------------------------------
    private static final int FORM_WIDTH = 9;
    /**
     * Form size in board button units: the body is FORM_WIDTH buttons wide and FORM_HEIGTH - 1
     * buttons high.
     */
    private static final int FORM_HEIGTH = 8;

    // UI Elements --------------------------------------------------------------------------------
    private final BoardDialogTitle pHeader = new BoardDialogTitle(this, "account_prs.png", CFG.getLang().Account.Account.getText());
    /**
     * The adapter lets the panel switch the Back action on and off as its content slides.
     */
    private final AccountEditPanel pBody = new AccountEditPanel(this, new AccountEditAdapter());
    private final JvAction aSave = new SaveAction(this);
    private final JvAction aCancel = new CancelAction(this);
    private final JvAction aBack = new BackAction(this);
    /**
     * Actions are passed to the footer in the order Back, Save, Cancel.
     */
    private final BoardDialogButtonPanel pFooter = new BoardDialogButtonPanel(this, new JvAction[]{
        aBack, aSave, aCancel
    });

    // Data ---------------------------------------------------------------------------------------
    private final transient IListener listener;

    // Constructor --------------------------------------------------------------------------------
    public FrmAccountEdit(IvHR owner, IListener listener) {
        super(owner);
        this.listener = listener;

        // 1. Layout
        setLayout(new BorderLayout());
        add(pHeader, BorderLayout.NORTH);
        add(pBody, BorderLayout.CENTER);
        add(pFooter, BorderLayout.SOUTH);
        int bs = VgsDef.BoardBtn.ButtonSize;
        // With FORM_WIDTH 9 and FORM_HEIGTH 8, the body asks for 9 by 7 button sizes.
        pBody.setPreferredSize(bs * FORM_WIDTH, bs * (FORM_HEIGTH - 1));
    }

    public FrmAccountEdit(IvHR owner, LookupItem entityType, IListener listener) {
        this(owner, listener);
        // The entity type is applied only after the chained constructor has built and laid out the
        // panel.
        pBody.setEntityType(entityType);
    }

    // Public methods -----------------------------------------------------------------------------
    public static void execute(LookupItem entityType, IListener listener) {
        // Created with a null owner; the saved account reaches the caller only through the
        // listener.
        FrmAccountEdit frm = new FrmAccountEdit(null, entityType, listener);
        frm.showDialog();
    }

    // Event handlers  ----------------------------------------------------------------------------
    private class SaveAction extends JvAction {

        public SaveAction(IvHR owner) {
            super(owner);
            setIconName("save.png");
        }

        @Override
        public void execute(ActionEvent e) {
            JvThreadUtils.run(new Thread() {
                @Override
                public void run() {
                    // Cancel and Back states are remembered so the finally block restores them
                    // rather than enabling both, because Back may have been switched off by the
                    // panel.
                    boolean oldCancelEnabled = aCancel.isEnabled();
                    boolean oldBackEnabled = aBack.isEnabled();
                    aSave.setEnabled(false);
                    aCancel.setEnabled(false);
                    aBack.setEnabled(false);
                    try {
                        // If the save throws, neither the listener call nor hideDialog runs, and
                        // the exception leaves the thread after the finally block has restored the
                        // buttons.
                        pBody.saveAccountSync();
                        if (listener != null)
                            listener.accountSaved(pBody.getAccount());
                        hideDialog();
                    } finally {
                        // Save is re-enabled even after a successful save that has already hidden
                        // the dialog.
                        aSave.setEnabled(true);
                        aCancel.setEnabled(oldCancelEnabled);
                        aBack.setEnabled(oldBackEnabled);
                    }
                }
            });
        }
    }

    private class CancelAction extends JvAction {

        public CancelAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-" + '\uf00d');
        }

        @Override
        public void execute(ActionEvent e) {
            hideDialog();
        }
    }

    private class BackAction extends JvAction {

        public BackAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-" + '\uf053');
            // Back starts disabled and is later switched by the panel through the adapter's
            // setBackEnabled.
            setEnabled(false);
        }

        @Override
        public void execute(ActionEvent e) {
            pBody.slideBack();
        }
    }

    private class AccountEditAdapter extends AccountEditPanel.Adapter {
        @Override
        public void setBackEnabled(boolean backEnabled) {
            aBack.setEnabled(backEnabled);
        }
    }

    /**
     * Callback for a finished save; it receives the panel's account after saveAccountSync returns
     * and is called from inside the save thread.
     */
    public static interface IListener {

        void accountSaved(DOAccount account);
    }

    /**
     * No-op listener for callers that do not need the saved account.
     */
    public static class Adapter implements IListener {

        @Override
        public void accountSaved(DOAccount account) {
        }
    }
}

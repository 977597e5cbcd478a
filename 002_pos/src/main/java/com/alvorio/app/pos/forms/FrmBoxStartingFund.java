/*
 * Decides whether the current workstation must record a starting fund before work, and drives the
 * dialog that records it. checkStartingFund looks at the board type, the workstation type, the
 * configured fund and the current box, and either reports checked at once or opens this dialog.
 * Confirming saves an initial-fund deposit of the configured amount through WsBO.box_SaveDeposit
 * and sets the box fiscal date. Overriding goes through a supervisor login and then FrmBoxDeposit
 * to save a different amount. Cancelling either nested dialog reopens a fresh instance of this
 * one. The inner IListener results are mapped onto IListenerFund, where confirm and override both
 * become checked.
 */
package com.alvorio.app.pos.forms;

import com.alvorio.app.pos.library.AppPOS;
import com.alvorio.cl.EUserException;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvString;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.entity.dataobject.DOEnt_User;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Box;
import com.alvorio.ticket.dataobject.DOBox;
import com.alvorio.ticket.lookup.LkSNBoardType;
import com.alvorio.ticket.lookup.LkSNBoxDepositType;
import com.alvorio.ticket.lookup.LkSNWorkstationType;
import com.alvorio.ui.BoardDialogBase;
import com.alvorio.ui.BoardDialogButtonPanel;
import com.alvorio.ui.BoardDialogTitle;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvChangeAdapter;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvTouchEdit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class FrmBoxStartingFund extends BoardDialogBase {

    /**
     * The configured fund amount. It is shown in the message and saved as-is by the confirm
     * action; the user cannot edit it here.
     */
    private final long startingFund;
    /**
     * Decides both the cancel button icon and whether cancelling notifies the listener or locks
     * the workstation.
     */
    private final boolean allowCancel;
    private final BoardDialogTitle pHeader = new BoardDialogTitle(this, "font-awesome-\uf155", CFG.getLang().Box.StartingFund.getText());
    private final JvComponent pContent = new JvComponent(this);
    private final BoardDialogButtonPanel pFooter = new BoardDialogButtonPanel(this);
    private final JvTouchEdit txtBagNumber = new JvTouchEdit(this);
    private final JvLabel lblMessage = new JvLabel(this, "", SwingConstants.CENTER);
    private final JvLabel lblError = new JvLabel(this, CFG.getLang().Common.Error.getText());

    private final JvAction aConfirm;
    private final JvAction aCancel;
    private final JvAction aOverride;

    private final transient IListener listener;

    public FrmBoxStartingFund(IvHR owner, IListener listener, long startingFund, boolean allowCancel) {
        super(owner);
        this.allowCancel = allowCancel;
        this.listener = listener;
        this.startingFund = startingFund;
        aConfirm = new ConfirmAction(this);
        aCancel = new CancelAction(this);
        aOverride = new OverrideAction(this);
        setEscapeClose(false);
        setLayout(new BorderLayout());
        add(pHeader, BorderLayout.NORTH);
        add(pContent, BorderLayout.CENTER);
        add(pFooter, BorderLayout.SOUTH);

        pContent.setLayout(new JvBlockLayout());
        pContent.setBorder(new EmptyBorder(margin, margin, margin, margin));
        pContent.add(lblMessage);
        pContent.add(txtBagNumber);
        pContent.add(lblError);

        // One footer panel holds all three actions, in the order confirm, cancel, override.
        pFooter.setActions(new JvAction[]{aConfirm, aCancel, aOverride});
        VgsDef.Text.SectionFont.assignTo(txtBagNumber);
        txtBagNumber.setTextHint(CFG.getLang().Box.BagNumberHint.getText());
        txtBagNumber.setDefaultFocus(true);
        txtBagNumber.addChangeListener(textChangeAdapter);

        // The amount is formatted in the main currency and inserted as the first parameter of the
        // localized confirmation text.
        lblMessage.setText("<html>" + CFG.getLang().Box.StartingFundConfirmation.getText(new String[]{CFG.formatMainCurr(startingFund)}) + "</html>");
        lblMessage.setBorder(new EmptyBorder(margin * 2, margin * 2, margin * 2, margin * 2));
        lblMessage.setForeground(Color.BLACK);
        lblMessage.setHorizontalAlignment(SwingConstants.CENTER);
        VgsDef.Text.SubTitleFont.assignTo(lblMessage);

        VgsDef.Text.SectionFont.assignTo(lblError);
        lblError.setForeground(Color.RED);
        lblError.setVisible(false);

        pFooter.setPreferredSize(VgsDef.BoardBtn.ButtonSize * 4, VgsDef.BoardBtn.ButtonSize);
    }

    public static void execute(IListener listener, long startingFund, boolean allowCancel) {
        FrmBoxStartingFund frm = new FrmBoxStartingFund(null, listener, startingFund, allowCancel);
        frm.showDialog();
    }

    /**
     * Calls checked when the check does not apply, when no fund is configured, or when a box
     * already exists; in the last case the box's date is copied into the box fiscal date first.
     * Only when no box exists is the dialog shown. Then confirm and override both lead to checked,
     * and cancel leads to cancelled only if allowCancel is true.
     */
    public static void checkStartingFund(IListenerFund listener, boolean allowCancel) {
        // A starting fund is only required on POS workstations that are not kiosks
        if (!CFG.getRights().BoardType.isLookup(new LookupItem[]{LkSNBoardType.Kiosk}) && CFG.getCurrWorkstation().WorkstationType.isLookup(new LookupItem[]{LkSNWorkstationType.POS})) {
            if (!CFG.getRights().BoxStartingFund.isNull()) {
                DOBox box = WsBO.box_getCurrentBox(false, CFG.getFiscalDate());
                // A null BoxId means no box is returned for the fiscal date, so the fund has to be
                // entered before the check passes.
                if (box.BoxId.isNull()) {
                    execute(new Adapter() {
                        @Override
                        public void confirmed() {
                            if (listener != null) {
                                listener.checked();
                            }
                        }

                        @Override
                        public void cancelled() {
                            // With allowCancel false, CancelAction locks the workstation and never
                            // calls this method, so the flag test here is a second guard.
                            if (allowCancel) {
                                if (listener != null) {
                                    listener.cancelled();
                                }
                            }
                        }

                        @Override
                        public void overrideAsked() {
                            if (listener != null) {
                                listener.checked();
                            }
                        }
                    }, CFG.getRights().BoxStartingFund.getMoney(), allowCancel);
                } else {
                    CFG.setBoxFiscalDate(box.FBoxDate.getDate2());
                    if (listener != null) {
                        listener.checked();
                    }
                }
            } else {
                if (listener != null) {
                    listener.checked();
                }
            }
        } else {
            if (listener != null) {
                listener.checked();
            }
        }

    }

    /**
     * The bag number argument wins when it is non-zero; otherwise this form's field is read with 0
     * as the default. For example, an override with an empty bag number in FrmBoxDeposit passes 0,
     * so the text typed here is used, and if that is also empty BagNumber is left unset. The
     * supervisor id is null when no supervisor is signed in.
     */
    private void confirmStartingFund(long fund, int inputBagNumber) {
        String supAccountId = CFG.getSupUser() != null ? CFG.getSupUser().AccountId.getString() : null;
        DOCmd_Box.DORequest.DOSaveDepositRequest deposit = new DOCmd_Box.DORequest.DOSaveDepositRequest();
        // The current box is requested with true here, while checkStartingFund uses false. The
        // deposit goes to whichever box this call returns.
        deposit.BoxId.assign(WsBO.box_getCurrentBox(true, CFG.getFiscalDate()).BoxId);
        deposit.WorkstationId.assign(CFG.getCurrWorkstation().WorkstationId);
        deposit.UserAccountId.assign(CFG.getCurrUser().AccountId);
        deposit.SupAccountId.setString(supAccountId);
        deposit.BoxDepositType.setInt(LkSNBoxDepositType.InitialFund.getCode());
        deposit.DepositAmount.setMoney(fund);
        int bagNumber = 0;
        if (inputBagNumber != 0) {
            bagNumber = inputBagNumber;
        } else {
            bagNumber = JvString.strToIntDef(txtBagNumber.getText(), 0);
        }
        if (bagNumber != 0) {
            deposit.BagNumber.setInt(bagNumber);
        }

        // A single detail line carries the whole amount in the main currency, using the
        // workstation's default cash plugin and a quantity of 0.
        DOCmd_Box.DORequest.DOSaveDepositRequest.DODepositDetail detailDO = (DOCmd_Box.DORequest.DOSaveDepositRequest.DODepositDetail) deposit.DetailList.add();
        detailDO.PluginId.assign(CFG.getCurrWorkstation().CashDefaultPluginId);
        detailDO.CurrencyISO.assign(CFG.getMainCurrency().ISOCode);
        detailDO.Quantity.setInt(0);
        detailDO.Amount.setMoney(fund);

        WsBO.box_SaveDeposit(deposit);
    }

    private void showError(String text) {
        lblError.setText(text);
        lblError.setVisible(true);
        refreshFormSize();
        Toolkit.getDefaultToolkit().beep();
    }

    private final transient JvChangeAdapter textChangeAdapter = new JvChangeAdapter(this) {
        @Override
        public void changed(Object source, Object item) {
            if (lblError.isVisible()) {
                lblError.setVisible(false);
            }
        }
    };

    private class ConfirmAction extends JvAction {

        public ConfirmAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf00c");
        }

        @Override
        public void execute(ActionEvent e) {
            // The bag number rules match FrmBoxDeposit: a length check against the configured
            // minimum, where 0 turns it off, then an int parse that clears the field on failure.
            int bagNumber = 0;
            if (!txtBagNumber.getText().isEmpty()) {
                if (CFG.getRights().BagNumberMinLength.getInt() != 0) {
                    if (txtBagNumber.getText().length() < CFG.getRights().BagNumberMinLength.getInt()) {
                        showError(CFG.getLang().Box.BagNumberErrorLength.getText(new String[]{CFG.getRights().BagNumberMinLength.getString()}));
                        return;
                    }
                }
                try {
                    bagNumber = Integer.parseInt(txtBagNumber.getText());
                } catch (Exception ex) {
                    txtBagNumber.setText("");
                    showError(CFG.getLang().Box.ErrorBagNotNumeric.getText());
                    return;
                }
            }
            // The deposit is saved first. If saving throws, the fiscal date is not set, the dialog
            // stays open and the listener is not called.
            confirmStartingFund(startingFund, bagNumber);
            CFG.setBoxFiscalDate(CFG.getFiscalDate());
            hideDialog();
            if (listener != null) {
                listener.confirmed();
            }
        }
    }

    private class CancelAction extends JvAction {

        public CancelAction(IvHR owner) {
            super(owner);
            // The icon depends on allowCancel, so the user can see whether this button cancels or
            // locks the workstation.
            if (allowCancel) {
                setIconName("font-awesome-\uf00d");
            } else {
                setIconName("font-awesome-\uf023");
            }
        }

        @Override
        public void execute(ActionEvent e) {
            hideDialog();
            // When cancelling is not allowed, the listener is never told; the workstation is
            // locked instead.
            if (!allowCancel) {
                AppPOS.lockWorkstation();
            } else if (listener != null) {
                listener.cancelled();
            }
        }
    }

    private class OverrideAction extends JvAction {

        public OverrideAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf007");
        }

        @Override
        public void execute(ActionEvent e) {
            // This dialog is hidden for the supervisor login. Every way back to the fund prompt
            // opens a new instance, so a bag number typed here is not kept.
            hideDialog();
            FrmSupervisorLogin.execute(new FrmSupervisorLogin.Adapter() {
                @Override
                public void confirmed(DOEnt_User.DOUser user) {
                    // Only a supervisor with the override right may enter a different amount.
                    // Otherwise an EUserException is thrown and this dialog is not reopened.
                    if (user.Rights.OverrideBoxStartingFund.getBoolean()) {
                        FrmBoxDeposit.execute(new FrmBoxDeposit.Adapter() {
                            @Override
                            public void confirmed(long newStartingFund, int bagNumber) {
                                // The same save path as a plain confirm, but with the
                                // supervisor-entered amount, and the listener hears overrideAsked
                                // instead of confirmed.
                                confirmStartingFund(newStartingFund, bagNumber);
                                CFG.setBoxFiscalDate(CFG.getFiscalDate());
                                if (listener != null) {
                                    listener.overrideAsked();
                                }
                            }

                            @Override
                            public void cancelled() {
                                // Cancelling the amount entry returns to a new starting fund
                                // dialog with the same listener, amount and cancel flag.
                                FrmBoxStartingFund.execute(listener, startingFund, allowCancel);
                            }
                        }, LkSNBoxDepositType.InitialFund, txtBagNumber.getText());
                    } else {
                        throw new EUserException(CFG.getLang().Box.ErrorUserCannotOverrite.getText());
                    }
                }

                @Override
                public void cancelled() {
                    FrmBoxStartingFund.execute(listener, startingFund, allowCancel);
                }
            }, false);
        }
    }

    /**
     * Outcome of the dialog itself; checkStartingFund maps confirmed and overrideAsked to checked.
     */
    public static interface IListener {

        public void confirmed();

        public void cancelled();

        public void overrideAsked();
    }

    /**
     * Outcome of checkStartingFund: checked when work may continue, or cancelled when the user
     * backed out and cancelling was allowed.
     */
    public static interface IListenerFund {

        public void checked();

        public void cancelled();
    }

    /**
     * No-op IListener; checkStartingFund overrides all three methods.
     */
    public static class Adapter implements IListener {

        @Override
        public void confirmed() {
        }

        @Override
        public void cancelled() {
        }

        @Override
        public void overrideAsked() {
        }
    }

    /**
     * No-op IListenerFund, so a caller of checkStartingFund overrides only the callback it needs.
     */
    public static class AdapterFund implements IListenerFund {

        @Override
        public void checked() {
        }

        @Override
        public void cancelled() {
        }
    }
}

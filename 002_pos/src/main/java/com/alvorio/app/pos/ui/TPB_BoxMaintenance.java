/*
 * Loads the cash box for a fiscal date and shows it as a recap panel (code, fiscal date, status,
 * user) above a scrolling list of its deposits, with tool buttons for cash add, cash lift and
 * final close. The box is fetched once in the constructor and then shared by the info panel, the
 * deposit list and every action. Cash add and cash lift hand the same box to a TPB_BoxDeposit
 * body. Final close either asks for confirmation and saves a FinalClose deposit directly, or opens
 * a TPB_BoxDeposit body when auto-fill is not verified. After a direct save the receipt prints on
 * a background thread, and the shared printListener hides the message panel and, on success, locks
 * the workstation.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.Application;
import com.alvorio.app.pos.library.AppPOS;
import com.alvorio.app.pos.library.PrintBoxReceiptThread;
import com.alvorio.app.pos.library.PrintListener;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvFont;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Box;
import com.alvorio.ticket.dataobject.DOBox;
import com.alvorio.ticket.dataobject.DOPrint_BoxReceipt;
import com.alvorio.ticket.lookup.LkSNBoxDepositType;
import com.alvorio.ticket.lookup.LkSNRightBoxCashDrawer;
import com.alvorio.ui.IMsgDlgListener;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgAdapter;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.ui.TaskPadListItem;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvDBLabel;
import com.alvorio.vcl.JvFormPanel;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvSlidablePanel;
import com.alvorio.vcl.JvTouchScrollPane;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class TPB_BoxMaintenance extends TaskPadBody {

    private final JLabel lblEmptyDepositList = new JLabel(CFG.getLang().Box.NoOperations.getText());
    private final JvFormPanel pListContent = new JvFormPanel(this);
    private final JvTouchScrollPane pList = new JvTouchScrollPane(this, pListContent);
    private final DOBox box;
    private final InfoPanel pInfo;

    public TPB_BoxMaintenance(IvHR owner) {
        super(owner);
        // The workstation's stored box date is used only when it is set and differs from the
        // current fiscal date; when it is null or equal, the current fiscal date is used.
        if (CFG.getCurrWorkstation().BoxFiscalDate.isNull() || (CFG.getCurrWorkstation().BoxFiscalDate.getDate2().compareTo(CFG.getFiscalDate()) == 0)) {
            box = WsBO.box_getCurrentBox(true, CFG.getFiscalDate());
        } else {
            box = WsBO.box_getCurrentBox(true, CFG.getCurrWorkstation().BoxFiscalDate.getDate2());
        }

        // Built here rather than as a field initializer because InfoPanel reads box in its
        // constructor, and field initializers run before box is assigned.
        pInfo = new InfoPanel(this);
        
        // Two-row grid: the recap goes in row 0 and the scrolling deposit list in row 1.
        getContentPane().setLayout(new JvGridLayout(2, 1));
        getContentPane().add(JvGridLayout.encode(0, 0, 1, 1), pInfo);
        getContentPane().add(JvGridLayout.encode(1, 0, 1, 1), pList);
        
        addTool(new JvAppleBtn(this, aBackAction), 1, 2, 1);
        
        addTool(new JvAppleBtn(this, new FinalCloseAction(this)), 1, 4, 1);
        addTool(new JvAppleBtn(this, new CashLiftAction(this)), 1, 4, 1);
        addTool(new JvAppleBtn(this, new CashAddAction(this)), 1, 4, 1);
        
        VgsDef.Text.TitleFont.assignTo(lblEmptyDepositList);
        lblEmptyDepositList.setForeground(VgsDef.Text.SubTitleColor);
        lblEmptyDepositList.setHorizontalAlignment(JLabel.CENTER);
        lblEmptyDepositList.setBorder(new EmptyBorder(10, 10, 10, 10));
        
        // Runs last, after the empty-list label is styled, because refreshDeposits may add that
        // label to the list.
        refreshDeposits();
    }

    /**
     * Rebuilds the deposit list from the deposits already held in box; it does not fetch the box
     * again, so new deposits appear only if box.DepositList has been updated.
     */
    public void refreshDeposits() {
        pListContent.getContentPane().setLayout(new JvBlockLayout());
        // Clearing first keeps repeated calls from stacking duplicate title and item panels.
        pListContent.getContentPane().removeAll();
        
        pListContent.getContentPane().add(new JvFormPanel.FieldTitlePanel(pListContent, CFG.getLang().Box.Deposits.getText(), "deposit.png"));
        
        // The empty label depends only on the raw item count, so a list holding only
        // manually-opened-drawer deposits shows the title alone, with no items and no empty label.
        if (box.DepositList.getItems().size() == 0) {
            pListContent.getContentPane().add(lblEmptyDepositList);
        } else {
            for (DOBox.DOBoxDeposit deposit : box.DepositList.getItems()) {
                // Deposits recorded for a manually opened cash drawer are left out of the list.
                if (!deposit.BoxDepositType.isLookup(new LookupItem[]{LkSNBoxDepositType.CashDrawerManuallyOpened})) {
                    pListContent.getContentPane().add(new DepositItemPanel(this, deposit));
                }
            }
        }
    }

    /**
     * Not static because it reads the enclosing box; it must therefore be created only after box
     * is assigned.
     */
    private class InfoPanel extends JvComponent {

        private final JvFormPanel pForm = new JvFormPanel(this);

        public InfoPanel(IvHR owner) {
            super(owner);

            setLayout(new JvBlockLayout());
            add(pForm);

            pForm.getContentPane().add(new JvFormPanel.FieldTitlePanel(pForm, CFG.getLang().Common.Recap.getText(), null));
            pForm.getContentPane().add(new JvFormPanel.FieldEntryBasePanel(pForm, CFG.getLang().Common.Code.getText(), null, createValueLabel(box.BoxCode.getString()), true));
            pForm.getContentPane().add(new JvFormPanel.FieldEntryBasePanel(pForm, CFG.getLang().Common.FiscalDate.getText(), null, createValueLabel(box.FBoxDate.getDisplayText()), true));
            pForm.getContentPane().add(new JvFormPanel.FieldEntryBasePanel(pForm, CFG.getLang().Common.Status.getText(), null, createValueLabel(box.BoxStatus.getLookupDesc(CFG.getLang())), true));
            pForm.getContentPane().add(new JvFormPanel.FieldEntryBasePanel(pForm, CFG.getLang().Common.User.getText(), null, createValueLabel(box.UserAccountName.getString()), true));
        }

        private JLabel createValueLabel(String text) {
            JLabel result = new JLabel(text);
            VgsDef.Text.SectionFont.assignTo(result);
            return result;
        }
    }

    /**
     * Static: everything it shows comes from the deposit passed in.
     */
    private static class DepositItemPanel extends TaskPadListItem {

        private final JvDBLabel lblDateTime = new JvDBLabel(this);
        private final JvDBLabel lblUser = new JvDBLabel(this);
        private final JvLabel lblAmount = new JvLabel(this);
        private final JvLabel lblDepositType = new JvLabel(this);

        public DepositItemPanel(IvHR owner, DOBox.DOBoxDeposit deposit) {
            super(owner);

            // 20 columns by 2 rows: date at columns 0–9 and amount at 15–19 on the top row, user
            // at 0–9 and deposit type at 10–19 on the bottom row.
            setLayout(new JvGridLayout(20, 2));

            initLabel(0, 0, 10, 1, lblDateTime, VgsDef.Text.TitleFont, VgsDef.Text.TitleColor, SwingConstants.LEFT, SwingConstants.BOTTOM);
            initLabel(0, 1, 10, 1, lblUser, VgsDef.Text.SubTitleFont, VgsDef.Text.SubTitleColor, SwingConstants.LEFT, SwingConstants.TOP);
            initLabel(15, 0, 5, 1, lblAmount, VgsDef.Text.TitleFont, VgsDef.Text.TitleColor, SwingConstants.RIGHT, SwingConstants.TOP);
            initLabel(10, 1, 10, 1, lblDepositType, VgsDef.Text.SubTitleFont, VgsDef.Text.SubTitleColor, SwingConstants.RIGHT, SwingConstants.TOP);

            lblDateTime.setField(deposit.DepositDateTime);
            lblUser.setField(deposit.UserAccountName);
            lblAmount.setText(CFG.getMainCurrencyFormatter().format(deposit.DepositAmount));
            lblDepositType.setText(deposit.BoxDepositType.getLkValue().getDescription(CFG.getLang()));
        }

        /**
         * Applies font, colour and alignment, then places the label at grid cell x,y spanning cols
         * by rows.
         */
        private void initLabel(int x, int y, int cols, int rows, JvLabel lbl, JvFont font, Color color, int hAlign, int vAlign) {
            font.assignTo(lbl);
            lbl.setForeground(color);
            lbl.setHorizontalAlignment(hAlign);
            lbl.setVerticalAlignment(vAlign);

            add(JvGridLayout.encode(x, y, cols, rows), lbl);
        }
    }

    private class CashAddAction extends JvAction {

        public CashAddAction(IvHR owner) {
            super(owner);
            setCaption(CFG.getLang().Box.CashAdd.getText());
            setIconName("font-awesome-\uf019");
        }

        @Override
        public void execute(ActionEvent e) {
            // Opens the deposit entry body for this box, then opens the drawer asynchronously only
            // when the user's cash drawer right is Automatic.
            getTaskPad().setActiveBody(new TPB_BoxDeposit(null, box, LkSNBoxDepositType.CashAdd), JvSlidablePanel.AnimationEffect.R2L, true);
            if (CFG.getRights().BoxCashDrawer.isLookup(new LookupItem[]{LkSNRightBoxCashDrawer.Automatic})) {
                AppPOS.cashDrawerAsyncOpen(false);
            }
        }
    }

    private class CashLiftAction extends JvAction {

        public CashLiftAction(IvHR owner) {
            super(owner);
            setCaption(CFG.getLang().Box.CashLift.getText());
            setIconName("font-awesome-\uf093");
        }

        @Override
        public void execute(ActionEvent e) {
            getTaskPad().setActiveBody(new TPB_BoxDeposit(null, box, LkSNBoxDepositType.CashLift), JvSlidablePanel.AnimationEffect.R2L, true);
            if (CFG.getRights().BoxCashDrawer.isLookup(new LookupItem[]{LkSNRightBoxCashDrawer.Automatic})) {
                AppPOS.cashDrawerAsyncOpen(false);
            }
        }
    }

    /**
     * True when the user holds the AutoFill right or every box detail has AutoFill set. An empty
     * DetailList leaves paymentAutoFill true. Example: with details flagged true, false, true, the
     * loop stops at the second one and the result rests on the right alone.
     */
    private boolean autoFillVerified(DOBox box) {
        boolean paymentAutoFill = true;

        for (DOBox.DOBoxDetail detail : box.DetailList) {
            if (!detail.AutoFill.getBoolean()) {
                paymentAutoFill = false;
                break;
            }
        }
        return CFG.getRights().AutoFill.getBoolean() || paymentAutoFill;
    }

    /**
     * Builds a FinalClose save request for the box, the current user and the workstation, with one
     * request detail per box detail.
     */
    private DOCmd_Box.DORequest.DOSaveDepositRequest prepareDeposit(DOBox box) {
        DOCmd_Box.DORequest.DOSaveDepositRequest deposit = new DOCmd_Box.DORequest.DOSaveDepositRequest();
        deposit.BoxId.assign(box.BoxId);
        deposit.BoxDepositType.setLkValue(LkSNBoxDepositType.FinalClose);
        deposit.UserAccountId.assign(CFG.getCurrUser().AccountId);
        deposit.WorkstationId.assign(CFG.getCurrWorkstation().WorkstationId);

        for (DOBox.DOBoxDetail boxDetails : box.DetailList) {
            // Each detail amount is added onto the request's running total. Example: details of 50
            // and 20 give a DepositAmount of 70 plus its starting value.
            deposit.DepositAmount.setMoney(deposit.DepositAmount.getMoney() + boxDetails.Amount.getMoney());
            DOCmd_Box.DORequest.DOSaveDepositRequest.DODepositDetail depositDetail = deposit.DetailList.add();
            depositDetail.Amount.assign(boxDetails.Amount);
            depositDetail.Quantity.assign(boxDetails.Quantity);
            depositDetail.CurrencyISO.assign(boxDetails.CurrencyISO);
            depositDetail.PluginId.assign(boxDetails.PluginId);
        }
        return deposit;
    }

    /**
     * The message panel is shown before the thread starts; printListener hides it again whether
     * printing succeeds or fails.
     */
    private void doPrintReceipt(DOPrint_BoxReceipt boxReceipt, String templateId) {
        FrmMain.getInstance().showMessagePanel();
        FrmMain.getInstance().setMessageText(CFG.getLang().Receipt.PrintingReceipt.getText());
        
        (new PrintBoxReceiptThread(boxReceipt, templateId, printListener)).start();
    }
    
    private class FinalCloseAction extends JvAction {

        public FinalCloseAction(IvHR owner) {
            super(owner);
            setCaption(CFG.getLang().Box.FinalClose.getText());
            setIconName("font-awesome-\uf023");
        }

        @Override
        public void execute(ActionEvent e) {
            // A verified box is closed after a single confirmation. Otherwise the user enters the
            // final-close amounts in TPB_BoxDeposit.
            if (autoFillVerified(box)) {
                IMsgDlgListener dialogListener = new MsgDlgAdapter() {
                    @Override
                    protected void doOk() {
                        // Runs only when the dialog's OK button is chosen.
                        String templateId = CFG.getRights().BoxFinalReceipt_DocTemplateId.getString();

                        DOCmd_Box.DORequest.DOSaveDepositRequest deposit = prepareDeposit(box);
                        // The deposit is saved first, and the receipt document returned by that
                        // save is what gets printed.
                        doPrintReceipt(WsBO.box_SaveDeposit(deposit).BoxReceiptDoc, templateId);

                        CFG.setSupUser(null); // reset supervisor setting

                        // Navigation happens right after the print thread starts; printing and the
                        // later workstation lock carry on in the background.
                        Application.tpMain.navigateBack();
                        if (CFG.getRights().BoxCashDrawer.isLookup(new LookupItem[]{LkSNRightBoxCashDrawer.Automatic})) {
                            AppPOS.cashDrawerAsyncOpen(false);
                        }
                    }
                };
                MsgDlg.showDialog("info.png",
                        LkSNBoxDepositType.FinalClose.getHtmlDescription(),
                        CFG.getLang().Box.ConfirmFinalClose.getText(),
                        dialogListener, new MsgDlgBtn[]{MsgDlgBtn.btnOk, MsgDlgBtn.btnCancel});
            } else {
                getTaskPad().setActiveBody(new TPB_BoxDeposit(null, box, LkSNBoxDepositType.FinalClose), JvSlidablePanel.AnimationEffect.R2L, true);
            }
            // Runs on both branches once showDialog or setActiveBody has returned.
            if (CFG.getRights().BoxCashDrawer.isLookup(new LookupItem[]{LkSNRightBoxCashDrawer.Automatic})) {
                AppPOS.cashDrawerAsyncOpen(false);
            }
        }
    }
    
    /**
     * The single listener used for every receipt print from this body. A failure only hides the
     * message panel, while a finished print also locks the workstation.
     */
    private final transient PrintListener printListener = new PrintListener() {

        @Override
        public void printFailed() {
            FrmMain.getInstance().hideMessagePanel();
        }

        @Override
        public void printDone() {
            FrmMain.getInstance().hideMessagePanel();
            
            AppPOS.lockWorkstation();
        }
    };
}

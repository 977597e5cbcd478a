/*
 * Asks for a reason for the current transaction and offers the choices as radio options. On each
 * activation the cart's TransactionReason is cleared and the fields are rebuilt by fillPrefFields.
 * Options are produced only for media reissue, with one preselected by setDefaultValue from the
 * media status of the cart items. Confirm stores the ID of the first field whose stored value is
 * "true" as the reason and completes the step; cancel aborts the step. Both disable the two
 * actions and restore them only on an exception.
 */
package com.alvorio.app.pos.flow.step.ui;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.lookup.LkSN;
import com.alvorio.ticket.lookup.LkSNTicketStatus;
import com.alvorio.ticket.lookup.LkSNTransactionReason;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.vcl.DOPref;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.pref.JvPrefEditorBase;
import com.alvorio.vcl.pref.JvPrefEditorComplex;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.border.EmptyBorder;

public class TPB_StepTransactionReason extends TaskPadBody {

    private final JvAction aConfirm = new ConfirmAction(this);
    private final JvAction aCancel = new CancelAction(this);

    private final JvPrefEditorComplex pPref = new JvPrefEditorComplex(this, CFG.getLang(), null, null);
    private final JvTouchScrollPane pScrollPane = new JvTouchScrollPane(this);

    public TPB_StepTransactionReason(IvHR owner) {
        super(owner);

        getContentPane().setLayout(new BorderLayout());

        getContentPane().setBorder(new EmptyBorder(margin, margin, margin, margin));
        getContentPane().add(pScrollPane, BorderLayout.CENTER);

        setTPBChildToolBar(new TPB_StepSaleTabToolBar(this));

        // .. build the GUI !!!
        if (SaleFlow.getShopCart().Transaction.TransactionType.isLookup(
                LkSNTransactionType.MediaReissue)) {
            // The title is chosen once, in the constructor, from the transaction type the cart has
            // at that moment.
            addTool(new HeaderTitle(this, "Reissue reason"), 8, 4, 1);
        } else {
            addTool(new HeaderTitle(this, "Transaction reason"), 8, 4, 1);
        }
        pScrollPane.setContent(pPref);
    }

    @Override
    protected void doActivate() {
        super.doActivate();

        // Cleared so that, when nothing is selected, confirm leaves the reason empty instead of
        // keeping a value from an earlier pass.
        SaleFlow.getShopCart().Transaction.TransactionReason.clear();

        // For transaction types other than media reissue the list is empty, so confirm completes
        // the step without setting a reason.
        pPref.setFields(fillPrefFields(SaleFlow.getShopCart().Transaction.TransactionType.getLkValue()));

        aConfirm.setEnabled(true);
        aCancel.setEnabled(true);
    }

    @Override
    protected void doDeactivate() {
        super.doDeactivate();
    }

    public class TPB_StepSaleTabToolBar extends TaskPadBody {

        public TPB_StepSaleTabToolBar(IvHR owner) {
            super(owner);

            // build gui
            addTool(new JvAppleBtn(this, aConfirm), 2, 2, 1);
            addTool(new JvAppleBtn(this, aCancel), 2, 2, 1);
        }
    }

    private class ConfirmAction extends JvAction {

        public ConfirmAction(IvHR owner) {
            super(owner);

            setIconName("font-awesome-\uf00c");
            setEnabled(true);
        }

        @Override
        public void execute(ActionEvent e) {
            final boolean oldConfirm = aConfirm.isEnabled();
            final boolean oldCancel = aCancel.isEnabled();

            aConfirm.setEnabled(false);
            aCancel.setEnabled(false);

            try {
                
                String reason = null;
                // The first field marked "true" wins, and the loop stops there.
                for (DOPref.DOField prefField : pPref.getFields()) {
                    if (prefField.StoredValue.isSameString("true")) {
                        reason = prefField.ID.getString();
                        break;
                    }
                }

                if (reason != null) {
                    // strToIntDef falls back to 1 when the ID does not parse; IDs built in
                    // fillPrefFields come from Integer.toString and parse as the same code.
                    SaleFlow.getShopCart().Transaction.TransactionReason.setInt(JvString.strToIntDef(reason, 1));
                }

                // If stepDone throws, the catch below re-enables both actions.
                SaleFlow.stepDone(SaleFlow.getStepTransactionReason());
            } catch (Throwable t) {
                aConfirm.setEnabled(oldConfirm);
                aCancel.setEnabled(oldCancel);

                JvUtils.rethrow(t);
            }
        }
    }

    private class CancelAction extends JvAction {

        public CancelAction(IvHR owner) {
            super(owner);

            setIconName("font-awesome-\uf00d");
        }

        @Override
        public void execute(ActionEvent e) {
            final boolean oldConfirm = aConfirm.isEnabled();
            final boolean oldCancel = aCancel.isEnabled();

            aConfirm.setEnabled(false);
            aCancel.setEnabled(false);

            try {
                // On success both actions stay disabled until doActivate enables them again.
                SaleFlow.stepAborted(SaleFlow.getStepTransactionReason());
            } catch (Throwable t) {
                aConfirm.setEnabled(oldConfirm);
                aCancel.setEnabled(oldCancel);

                JvUtils.rethrow(t);
            }
        }
    }
    
    private ArrayList<DOPref.DOField> fillPrefFields(LookupItem transactionType){
        ArrayList<DOPref.DOField> result = new ArrayList<>();
        
        // Only media reissue produces options; any other type returns an empty list.
        if (transactionType.isLookup(LkSNTransactionType.MediaReissue)){
            LookupItem defaultItem = setDefaultValue(LkSNTransactionType.MediaReissue);
            // The options are the reason codes of LkSNTransactionReason group 1, one radio field
            // per code, in the order the group returns them.
            final int[] items = LkSNTransactionReason.getGroup(1);
            for (int itemId : items){
                DOPref.DOField prefField = new DOPref.DOField();
                prefField.ID.setString(Integer.toString(itemId));
                // Every option carries the same GroupID, "TransactionReason".
                prefField.GroupID.setString("TransactionReason");
                prefField.Title.setString(LkSN.TransactionReason.findItemByCode(itemId).getDescription(CFG.getLang()));
                prefField.Type.setInt(JvPrefEditorBase.TYPE_RADIO);
                // Only the option that equals the computed default is marked "true"; the others
                // keep the stored value they were created with.
                if (LkSN.TransactionReason.findItemByCode(itemId).isLookup(defaultItem))
                    prefField.StoredValue.setString("true");
                result.add(prefField);
            } 
        }
        
        return result;
    }
    
    /**
     * Picks a reissue reason from the media status that all cart items share, and returns null for
     * any other transaction type. Example: if every item is BlockedLost the result is LostReissue.
     * If statuses differ, or the cart has no items, the status stays null and DamagedReissue is
     * returned.
     */
    private LookupItem setDefaultValue (LookupItem transactionType){
        LookupItem result = null;
        ArrayList<DOShopCart.DOShopCartItem> items = SaleFlow.getShopCart().Items.getItems();
        if (transactionType.isLookup(LkSNTransactionType.MediaReissue)){
            LookupItem mediaStatus = null;
            for (DOShopCart.DOShopCartItem item : items){
                // The first item sets the status. A later item with a different status resets it
                // to null and ends the loop.
                if (mediaStatus == null){
                   mediaStatus = item.MediaRef.MediaStatus.getLkValue(); 
                } else {
                    if (!mediaStatus.isLookup(item.MediaRef.MediaStatus.getLkValue())){
                        mediaStatus = null;
                        break;
                    }     
                }
            }
            
            if (mediaStatus == null){
                result = LkSNTransactionReason.DamagedReissue;
                return result;
            }
            
            if (mediaStatus.isLookup(LkSNTicketStatus.BlockedDamaged)){
                result = LkSNTransactionReason.DamagedReissue;
                return result;
            }
            
            if (mediaStatus.isLookup(LkSNTicketStatus.BlockedLost)){
                result = LkSNTransactionReason.LostReissue;
                return result;
            }
            
            if (mediaStatus.isLookup(LkSNTicketStatus.BlockedStolen)){
                result = LkSNTransactionReason.StolenReissue;
                return result;
            }
            
            if (mediaStatus.isLookup(LkSNTicketStatus.BlockedFinalDelivery)){
                result = LkSNTransactionReason.FinalDeliveryReissue;
                return result;
            }
            
            // A shared status other than the four checked above also falls back to DamagedReissue.
            result = LkSNTransactionReason.DamagedReissue;
        }
        return result;
    }

}

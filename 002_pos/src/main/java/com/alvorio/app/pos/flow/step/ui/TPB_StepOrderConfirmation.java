/*
 * Runs the order-confirmation step of the sale flow. Each activation builds a fresh confirmation
 * panel from the cart's receipt email. Confirm looks up the languages of the chosen document
 * template and may ask the user to pick one. It then validates the email, copies the panel's
 * choices into the shop cart and completes the step. Cancel aborts the step, and both actions are
 * disabled while either runs and enabled again on failure or on abort.
 */
package com.alvorio.app.pos.flow.step.ui;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.forms.FrmOrderConfLangPickup;
import com.alvorio.app.pos.forms.IFrmOrderConfLangPickup;
import com.alvorio.app.pos.ui.OrderConfirmationPanel;
import com.alvorio.cl.EUserException;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvUtils;
import com.alvorio.entity.dataobject.DOEnt_OrderConfTemplateList;
import com.alvorio.library.CFG;
import com.alvorio.library.OC;
import com.alvorio.ticket.dataobject.DODocTemplateRef;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import org.apache.commons.validator.routines.EmailValidator;

public class TPB_StepOrderConfirmation extends TaskPadBody {

    private final HeaderTitle pTitle = new HeaderTitle(this, CFG.getLang().DocTemplate.OrderConfirmation.getText());
    /**
     * Null until the first activation, then replaced on every activation.
     */
    private OrderConfirmationPanel pOrderConfirmation = null;

    public TPB_StepOrderConfirmation(final IvHR owner) {
        super(owner);
        getContentPane().setLayout(new BorderLayout());
        setTPBChildToolBar(new TPB_ThisToolBar(this));
        addTool(pTitle, 8, 2, 1);
    }

/////////////////////////////////////////////////////////////////////////////////////////
//   EVENT HANDLERS
/////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void doActivate() {
        super.doActivate();

        // The previous panel is freed before a new one is made, so earlier input is not carried
        // over.
        if (pOrderConfirmation != null) {
            pOrderConfirmation.free();
        }
        pOrderConfirmation = new OrderConfirmationPanel(this, getShopCart().ReceiptEmailAddress.getString(), true);
        getContentPane().add(pOrderConfirmation);
        // The actions are live only while the screen is active; doDeactivate disables them again.
        aConfirm.setEnabled(true);
        aCancel.setEnabled(true);
    }

    @Override
    protected void doDeactivate() {
        aConfirm.setEnabled(false);
        aCancel.setEnabled(false);
        super.doDeactivate();
    }

    /**
     * A null email skips validation. An invalid one throws before any cart field is written, so
     * the cart is left unchanged.
     */
    private void doConfirm(final String langISO) {
        final String email = pOrderConfirmation.getReceiptEmailAddress();

        if (email != null && !EmailValidator.getInstance().isValid(email)) {
            throw new EUserException(CFG.getLang().Common.InvalidEmailError.getText(email));
        }

        getShopCart().CreateOrderConfirmation.setBoolean(pOrderConfirmation.isCreateOrderConfirmation());
        getShopCart().SendOrderConfirmation.setBoolean(pOrderConfirmation.isSendOrderConfirmation());
        getShopCart().ReceiptEmailAddress.setString(email);
        getShopCart().OrderDocTemplateId.setString(pOrderConfirmation.getDocTemplateId());
        getShopCart().ReceiptLangISO.setString(langISO);

        // Marks the step done only after all five cart fields are set.
        SaleFlow.stepDone(SaleFlow.getStepOrderConfirmation());
    }

/////////////////////////////////////////////////////////////////////////////////////////
//   TOOL BARS
/////////////////////////////////////////////////////////////////////////////////////////
    public class TPB_ThisToolBar extends TaskPadBody {

        public TPB_ThisToolBar(final IvHR owner) {
            super(owner);
            addTool(new JvAppleBtn(this, aConfirm), 2, 2, 1);
            addTool(new JvAppleBtn(this, aCancel), 2, 2, 1);
        }

    }

/////////////////////////////////////////////////////////////////////////////////////////
//   ACTIONS
/////////////////////////////////////////////////////////////////////////////////////////
    private final JvAction aConfirm = new ConfirmAction(this);

    public class ConfirmAction extends JvAction {

        public ConfirmAction(final IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf00c");
        }

        @Override
        public void execute(final ActionEvent e) {
            // Both actions are disabled so another press cannot start a second run while this one
            // is in progress.
            aConfirm.setEnabled(false);
            aCancel.setEnabled(false);
            try {
                // Stays empty when no template in the list matches the panel's selection.
                String[] langISOs = new String[0];
                final DOEnt_OrderConfTemplateList list = (DOEnt_OrderConfTemplateList) OC.getSync(DOEnt_OrderConfTemplateList.class, null);
                for (final DODocTemplateRef doc : list.DocTemplateList) {
                    if (doc.DocTemplateId.isSameString(pOrderConfirmation.getDocTemplateId())) {
                        langISOs = doc.LangISOs.getArray();
                        break;
                    }
                }

                String langISO = null;

                boolean doPickLang = false;

                // No confirmation, or no languages, means confirming with a null language. A
                // single language is used directly and prompts only when it differs from the
                // current UI language. Several languages always prompt.
                if (pOrderConfirmation.isCreateOrderConfirmation() && !JvArray.isEmpty(langISOs)) {
                    if (langISOs.length == 1) {
                        langISO = langISOs[0];
                        doPickLang = !CFG.getLang().LanguageAK.isSameString(langISO);
                    } else {
                        doPickLang = true;
                    }
                }

                // On the direct path the buttons stay disabled after success, because the step is
                // finished.
                if (!doPickLang) {
                    doConfirm(langISO);
                    return;
                }

                FrmOrderConfLangPickup.execute(langISOs, new IFrmOrderConfLangPickup() {
                    @Override
                    public void confirm(final String langISO) {
                        doConfirm(langISO);
                    }

                    @Override
                    public void abort() {
                        // Aborting the picker restores both actions so the user can try again.
                        aConfirm.setEnabled(true);
                        aCancel.setEnabled(true);
                    }

                });

            } catch (final Throwable t) {
                // Restores both actions before rethrowing, which also covers an invalid email
                // thrown by doConfirm on the direct path.
                aConfirm.setEnabled(true);
                aCancel.setEnabled(true);
                JvUtils.rethrow(t);
            }
        }

    }

/////////////////////////////////////////////////////////////////////////////////////////
    private final JvAction aCancel = new CancelAction(this);

    public class CancelAction extends JvAction {

        public CancelAction(final IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf00d");
        }

        @Override
        public void execute(final ActionEvent e) {
            // Follows the same disable, try and restore pattern as confirm.
            aConfirm.setEnabled(false);
            aCancel.setEnabled(false);
            try {
                SaleFlow.stepAborted(SaleFlow.getStepOrderConfirmation());
            } catch (final Throwable t) {
                aConfirm.setEnabled(true);
                aCancel.setEnabled(true);
                JvUtils.rethrow(t);
            }

        }

    }

/////////////////////////////////////////////////////////////////////////////////////////
//   GETTERS & SETTERS
/////////////////////////////////////////////////////////////////////////////////////////
    public DOShopCart getShopCart() {
        // Delegates to SaleFlow, so every read gets the flow's current cart rather than a stored
        // copy.
        return SaleFlow.getShopCart();
    }

}

/*
 * Lets the operator fill in a survey through a metadata panel, for either the sale or the
 * transaction depending on entityType. It runs either as a step of the sale flow or as a
 * standalone page. On activation the panel gets its mask IDs from the matching SaleFlow survey
 * step and is bound to the cart's sale or transaction metadata list. Confirm checks required
 * fields, flushes the data, and then either completes the flow step or navigates back. All three
 * actions disable the buttons while they work and restore the previous enabled states only when an
 * exception is thrown.
 */
package com.alvorio.app.pos.flow.step.ui;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.ui.MetaDataPanel;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.CFG;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.border.EmptyBorder;

public class TPB_StepSurvey extends TaskPadBody {

    private final HeaderTitle pTitle = new HeaderTitle(this, CFG.getLang().Common.SurveySetup.getText());

    private final JvAction aConfirm = new ConfirmAction(this);
    private final JvAction aCancel = new CancelAction(this);
    private final JvAction aBack = new BackAction(this);

    private final MetaDataPanel pMetaData = new MetaDataPanel(this, null);

    private final LookupItem entityType;
    /**
     * Decides the header layout, whether Back is usable, and whether confirm completes a flow step
     * or navigates back.
     */
    private final boolean inSaleFlow;

    public TPB_StepSurvey(IvHR owner, LookupItem entityType, boolean inSaleFlow) {
        super(owner);

        this.entityType = entityType;
        this.inSaleFlow = inSaleFlow;

        setTPBChildToolBar(new TPB_SaleSurveyToolBar(this));

        final int m = VgsDef.BoardBtn.ButtonMargin;
        getContentPane().setBorder(new EmptyBorder(m, m, m, m));
        getContentPane().setLayout(new BorderLayout());

        getContentPane().add(pMetaData);

        // Inside the flow the title takes the full width of 8. Standalone, a back button, a title
        // of width 6 and a confirm button fill the same 8.
        if (inSaleFlow) {
            addTool(pTitle, 8, 2, 1);
        } else {
            addTool(new JvAppleBtn(this, aBack), 1, 2, 1);
            addTool(pTitle, 6, 2, 1);
            addTool(new JvAppleBtn(this, aConfirm), 1, 4, 1);
        }

        if (!inSaleFlow) {
            // Only standalone pages call calcMasks here, and they call it on the sale survey step
            // even when entityType is not Sale.
            SaleFlow.getStepSaleSurvey().calcMasks();
        }
    }

    @Override
    protected void doActivate() {
        super.doActivate();

        // Any entity type other than Sale is handled as a transaction survey.
        if (entityType.isLookup(LkSNEntityType.Sale)) {
            pMetaData.asyncSetMaskIDs(SaleFlow.getStepSaleSurvey().getMaskIDs());
            // Survey IDs are written to the cart only when at least one mask ID exists; otherwise
            // the cart's existing IDs are left as they are.
            if (SaleFlow.getStepSaleSurvey().getMaskIDs().length > 0) {
                SaleFlow.getShopCart().SaleSurveyIDs.setArray(SaleFlow.getStepSaleSurvey().getSaleSurveyIDs());
            }
            pMetaData.setData(SaleFlow.getShopCart().SaleSurveyMetaDataList);
        } else {
            pMetaData.asyncSetMaskIDs(SaleFlow.getStepTransactionSurvey().getMaskIDs());
            if (SaleFlow.getStepTransactionSurvey().getMaskIDs().length > 0) {
                SaleFlow.getShopCart().TransactionSurveyIDs.setArray(SaleFlow.getStepTransactionSurvey().getTranSurveyIDs());
            }
            pMetaData.setData(SaleFlow.getShopCart().TransactionSurveyMetaDataList);
        }

        // setup gui ...
        aConfirm.setEnabled(true);
        aCancel.setEnabled(true);
        // Back is enabled only on a standalone page, matching the button added in the constructor.
        aBack.setEnabled(!inSaleFlow);

    }

    @Override
    protected void doDeactivate() {
        // setup gui ...
        aConfirm.setEnabled(false);
        aCancel.setEnabled(false);
        aBack.setEnabled(false);

        // Unbinds the panel from the cart's metadata list while the page is inactive.
        pMetaData.setData(null);
    }

    private void doConfirm() {
        // Runs before flushData and before the step completes. Any exception propagates to the
        // calling action, which restores the button states.
        pMetaData.checkRequiredFields();
        pMetaData.flushData();

        if (inSaleFlow) {
            if (entityType.isLookup(LkSNEntityType.Sale)) {
                SaleFlow.stepDone(SaleFlow.getStepSaleSurvey());
            } else {
                SaleFlow.stepDone(SaleFlow.getStepTransactionSurvey());
            }
        } else {
            getTaskPad().navigateBack();
        }
    }

    public class TPB_SaleSurveyToolBar extends TaskPadBody {

        public TPB_SaleSurveyToolBar(IvHR owner) {
            super(owner);

            addTool(new JvAppleBtn(this, aConfirm), 2, 2, 1);
            addTool(new JvAppleBtn(this, aCancel), 2, 2, 1);
        }

    }

    private class ConfirmAction extends JvAction {

        public ConfirmAction(IvHR owner) {
            super(owner);

            setIconName("font-awesome-\uf00c");
        }

        @Override
        public void execute(ActionEvent e) {

            // When slideBack returns true the press is used up by the panel and nothing else
            // happens; confirm runs only when slideBack returns false.
            if (!pMetaData.slideBack()) {
                final boolean oldConfirm = aConfirm.isEnabled();
                final boolean oldCancel = aCancel.isEnabled();
                final boolean oldBack = aBack.isEnabled();
                try {

                    aConfirm.setEnabled(false);
                    aCancel.setEnabled(false);
                    aBack.setEnabled(false);

                    doConfirm();

                } catch (Throwable t) {
                    // States are restored only on failure. On success the buttons stay disabled
                    // until the next doActivate enables them again.
                    aConfirm.setEnabled(oldConfirm);
                    aCancel.setEnabled(oldCancel);
                    aBack.setEnabled(oldBack);

                    // The error is passed on to the caller after the buttons are restored.
                    JvUtils.rethrow(t);
                }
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
            if (!pMetaData.slideBack()) {
                final boolean oldConfirm = aConfirm.isEnabled();
                final boolean oldCancel = aCancel.isEnabled();
                final boolean oldBack = aBack.isEnabled();
                try {

                    aConfirm.setEnabled(false);
                    aCancel.setEnabled(false);
                    aBack.setEnabled(false);

                    // Aborts the flow step that matches entityType, whatever inSaleFlow holds.
                    if (entityType.isLookup(LkSNEntityType.Sale)) {
                        SaleFlow.stepAborted(SaleFlow.getStepSaleSurvey());
                    } else {
                        SaleFlow.stepAborted(SaleFlow.getStepTransactionSurvey());
                    }

                } catch (Throwable t) {
                    aConfirm.setEnabled(oldConfirm);
                    aCancel.setEnabled(oldCancel);
                    aBack.setEnabled(oldBack);

                    JvUtils.rethrow(t);
                }
            }
        }

    }
    
    private class BackAction extends JvAction {

        public BackAction(IvHR owner) {
            super(owner);

            setIconName("font-awesome-\uf3e5");
        }

        @Override
        public void execute(ActionEvent e) {

            final boolean oldConfirm = aConfirm.isEnabled();
            final boolean oldCancel = aCancel.isEnabled();
            final boolean oldBack = aBack.isEnabled();
            try {

                aConfirm.setEnabled(false);
                aCancel.setEnabled(false);
                aBack.setEnabled(false);

                // Unlike confirm and cancel, slideBack is called after the buttons are disabled;
                // the page navigates back only when the panel returns false.
                if (!pMetaData.slideBack()) {
                    getTaskPad().navigateBack();
                }

            } catch (Throwable t) {
                aConfirm.setEnabled(oldConfirm);
                aCancel.setEnabled(oldCancel);
                aBack.setEnabled(oldBack);

                JvUtils.rethrow(t);
            }
        }

    }

}

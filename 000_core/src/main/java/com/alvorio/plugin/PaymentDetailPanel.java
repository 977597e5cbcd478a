package com.alvorio.plugin;

import com.alvorio.cl.IvHR;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOPayment;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvComponent;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

/**
 * Panel where a payment plugin asks for what it needs to fill a split (card data, account,
 * currency ...). The payment toolbar shows it with the confirm and cancel actions; confirming runs
 * doBeforeConfirm, which fills the split, then tells the listener.
 */
public abstract class PaymentDetailPanel extends JvComponent {

    public final JvAction aDetailConfirm = new ConfirmAction(this);
    public final JvAction aDetailCancel = new CancelAction(this);

    private PlgPayBase pluginInstance = null;
    private DOPayment.Split split = null;
    private ArrayList<DOPayment.Split> splitList = new ArrayList<>();
    private IPaymentDetailListener listener = null;

    public PaymentDetailPanel(IvHR owner) {
        super(owner);
    }

    /** Prepares the panel for a new split of the plugin. */
    void setup(PlgPayBase pluginInstance, DOPayment.Split split, ArrayList<DOPayment.Split> splitList) {
        this.pluginInstance = pluginInstance;
        this.split = split;
        this.splitList = (splitList == null) ? new ArrayList<>() : splitList;
        aDetailConfirm.setEnabled(true);
        doReset();
    }

    public void setListener(IPaymentDetailListener listener) {
        this.listener = listener;
    }

    public void activate() {
        doActivate();
    }

    public PlgPayBase getPluginInstance() {
        return pluginInstance;
    }

    /** The split being filled. */
    public DOPayment.Split getSplit() {
        return split;
    }

    /** The payment's other splits. */
    public ArrayList<DOPayment.Split> getSplitList() {
        return splitList;
    }

    /** Fills the split from the panel; throws to refuse the confirmation. */
    protected void doBeforeConfirm() {
    }

    protected abstract void doActivate();

    protected abstract void doDeactivate();

    /** Clears what the panel holds, before it serves a new split. */
    protected abstract void doReset();

    private class ConfirmAction extends JvAction {
        ConfirmAction(IvHR owner) {
            super(owner);
            setCaption(CFG.getLang().Common.Confirm.getText());
            setIconName("ok.png");
        }

        @Override
        public void execute(ActionEvent e) {
            doBeforeConfirm();
            doDeactivate();
            if (listener != null)
                listener.paymentConfirmed(PaymentDetailPanel.this, split);
        }
    }

    private class CancelAction extends JvAction {
        CancelAction(IvHR owner) {
            super(owner);
            setCaption(CFG.getLang().Common.Abort.getText());
            setIconName("cancel.png");
        }

        @Override
        public void execute(ActionEvent e) {
            doDeactivate();
            if (listener != null)
                listener.paymentAborted(PaymentDetailPanel.this, split);
        }
    }
}

/*
 * Mirrors the sale state onto customer display plugins. The constructor collects the display
 * plugin containers and registers one ChangeAdapter on shop cart totals, payment amounts, the
 * payment step and several application events. Each notification starts a thread that rebuilds the
 * display lines in refreshDisplay and passes them to dispatchWriteLines. That method drops lines
 * equal to the last ones sent, otherwise writing them to every active plugin on another thread.
 * Biometric events show the account name and a message until a Hide action restores the sale view.
 * Portfolio settlement transactions are routed to a separate method instead of refreshDisplay.
 */
package com.alvorio.app.pos.library;

import com.alvorio.JvEventAdapter;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.forms.CustBiometricEvent;
import com.alvorio.cl.IvDataChangeListener;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.document.JvNode;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.CFG;
import com.alvorio.plugin.PlgDspBase;
import com.alvorio.plugin.PluginBase;
import com.alvorio.plugin.PluginContainer;
import com.alvorio.plugin.PluginManager;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.lookup.LkSNDriverType;
import com.alvorio.ticket.lookup.LkSNShopCartItemType;
import com.alvorio.ticket.lookup.LkSNTransactionType;

import java.util.ArrayList;

/**
 * Recive events from the application and dispatches writing to display
 * display plugins are external plugins writes the infirmations to an external (customer) displays
 */
public class DisplayDispatcher extends JvHRObject {

    /**
     * One adapter instance is registered for every field and event, so all notifications share its
     * refresh monitor.
     */
    private ChangeAdapter changeAdapter = new ChangeAdapter(this);
    private ArrayList<PluginContainer> plgContList = new ArrayList();

    /**
     * The last lines sent to the displays, kept so that an identical repeat is not written again.
     */
    ArrayList<String> currentLines = new ArrayList();

    public DisplayDispatcher(IvHR owner) {
        super(owner);

        plgContList = PluginManager.getPluginContainersByType(LkSNDriverType.Display);

        getShopCart().TotalAmount.addDataChangeListener(changeAdapter);
        getShopCart().Reservation.PaidAmount.addDataChangeListener(changeAdapter);
        getShopCart().TotalDue.addDataChangeListener(changeAdapter);
        getShopCart().Transaction.TransactionType.addDataChangeListener(changeAdapter);
        SaleFlow.getStepPayment().getDOPayment().Due.addDataChangeListener(changeAdapter);
        SaleFlow.getStepPayment().getDOPayment().Tendered.addDataChangeListener(changeAdapter);
        SaleFlow.getStepPayment().getDOPayment().Balance.addDataChangeListener(changeAdapter);
        JvEventDispatcher.addListener("EVENT_ItemChanged", changeAdapter);
        JvEventDispatcher.addListener("EVENT_StepChanged", changeAdapter);
        JvEventDispatcher.addListener("EVENT_SelChanged", changeAdapter);
        JvEventDispatcher.addListener("EVENT_TenderedEnoughChanged", changeAdapter);
        JvEventDispatcher.addListener("EVENT_Login", changeAdapter);
        JvEventDispatcher.addListener("EVENT_PortfolioSettlement", changeAdapter);
        SaleFlow.getStepPayment().addItemChangeListener(changeAdapter);

        // Only senders of type CustBiometricEvent are handled, and each one is processed on its
        // own thread so the event source is not blocked.
        JvEventDispatcher.addListener("EVENT_CustBiometric", new JvEventAdapter(this) {
            public void event(Object sender, String eventCode) {
                if (sender instanceof CustBiometricEvent) {
                    JvThreadUtils.run(new Thread() {
                        public void run() {
                            processBiometricEvent((CustBiometricEvent) sender);
                        }
                    });
                }
            }
        });
    }

    /**
     * Synchronized on the dispatcher so that comparing and replacing currentLines is atomic
     * against concurrent refreshes. Lines are compared position by position with isSameText; e.g.
     * ["Welcome"] against ["Welcome"] sends nothing, while a different size always sends.
     */
    private synchronized void dispatchWriteLines(ArrayList<String> lines) {
        boolean dispatchLines = false;
        if (currentLines.size() == lines.size()) {
            for (int i = 0; i < currentLines.size(); i++) {
                if (!JvString.isSameText(currentLines.get(i), lines.get(i))) {
                    dispatchLines = true;
                    break;
                }
            }
        } else {
            dispatchLines = true;
        }
        if (dispatchLines) {
            // Keeps the caller's list itself, which works because every caller builds a new list
            // for each call.
            currentLines = lines;
            // The plugin write runs on a new thread so the refresh does not wait for the device.
            // doWriteLines locks the same monitor, so writes do not overlap with each other or
            // with this check.
            JvThreadUtils.run(new Thread() {
                public void run() {
                    doWriteLines(lines);
                }
            });
        }
    }

    private synchronized void dispatchClearDisplay() {
        // Emptying the remembered lines makes the next write go out even if it matches the text
        // shown before clearing.
        currentLines = new ArrayList();
        JvThreadUtils.run(new Thread() {
            public void run() {
                doClearDisplay();
            }
        });
    }

    private synchronized void doWriteLines(ArrayList<String> lines) {
        for (PluginContainer plgCont : plgContList) {
            // Each container's instance is cast to PlgDspBase. Containers with no instance or with
            // a status other than Active are skipped.
            PlgDspBase dsp = (PlgDspBase) plgCont.getPluginInstance();
            if (dsp != null && dsp.getStatus() == PluginBase.PlgStatus.Active)
                dsp.writeLines(lines);
        }
    }

    private synchronized void doClearDisplay() {
        for (PluginContainer plgCont : plgContList) {
            PlgDspBase dsp = (PlgDspBase) plgCont.getPluginInstance();
            if (dsp != null && dsp.getStatus() == PluginBase.PlgStatus.Active)
                dsp.clearDisplay();
        }
    }

    /**
     * Hide rebuilds the normal sale display. Any other action shows two lines, account name and
     * message, through the same duplicate check.
     */
    private void processBiometricEvent(CustBiometricEvent event) {
        if (event.action == CustBiometricEvent.Action.Hide) {
            refreshDisplay();
        } else {
            ArrayList<String> lines = new ArrayList();
            lines.add(event.accountName);
            lines.add(event.message);
            dispatchWriteLines(lines);
        }
    }

    private DOShopCart getShopCart() {
        return SaleFlow.getShopCart();
    }

    /**
     * Builds one of four displays. An empty cart, or a cart whose prices are hidden, shows the
     * welcome text. An active payment step shows the total due label and the formatted Due amount.
     * Otherwise the selected item shows its product name and price; with no selected item the
     * display is cleared.
     */
    private void refreshDisplay() {
        ArrayList<String> lines = new ArrayList();

        if (!SaleFlow.getStepSelection().isShopCartEmpty() && !SaleFlow.getStepSelection().isShopCartHidePriceVisibility()) {
            if (SaleFlow.getStepPayment().isActive()) {
                lines.add(CFG.getLang().Payment.TotalDue.getText());
                lines.add(CFG.getMainCurrencyFormatter().format(SaleFlow.getStepPayment().getDOPayment().Due, CFG.getRights().ExtDisplayCurrencyFormat.getLkValue()));
                dispatchWriteLines(lines);
            } else {
                DOShopCart.DOShopCartItem item = SaleFlow.shopCartController.getSelItem();
                if (item != null) {
                    // ShowNetPrices chooses net or gross amounts. A unit price of 2.50 with
                    // quantity 3 gives the formatted 2.50 followed by " x 3".
                    boolean netPrices = CFG.getRights().ShowNetPrices.getBoolean();
                    String sValue = CFG.getMainCurrencyFormatter().format(netPrices ? item.UnitNetFull : item.UnitGrossFull, CFG.getRights().ExtDisplayCurrencyFormat.getLkValue()) + " x " + item.Quantity.getInt();
                    // Promo rule lines show their formatted total alone, without the quantity
                    // suffix.
                    if (item.ShopCartItemType.isLookup(new LookupItem[]{LkSNShopCartItemType.PromoRule})) {
                        sValue = CFG.getMainCurrencyFormatter().format(netPrices ? item.TotalNetFull : item.TotalGrossFull, CFG.getRights().ExtDisplayCurrencyFormat.getLkValue());
                    }
                    lines.add(item.ProductName.getString());
                    lines.add(sValue);
                    dispatchWriteLines(lines);
                }
                else dispatchClearDisplay();
            }
        } else {
            lines.add(CFG.getLang().Common.Welcome.getText());
            dispatchWriteLines(lines);
        }
    }

    private void refreshPortfolioSettlement() {
    }

    /**
     * Receives both field data changes and dispatcher events and handles both the same way, with
     * an asynchronous refresh.
     */
    private class ChangeAdapter extends JvHRObject implements IvDataChangeListener, JvEventDispatcher.Listener {

        public ChangeAdapter(IvHR owner) {
            super(owner);
        }

        @Override
        public void event(Object sender, String eventCode) {
            asyncRefresh();
        }

        @Override
        public void dataChanged(Object source, JvNode field) {
            asyncRefresh();
        }

        /**
         * A new thread per notification lets the notifying code return at once, however long the
         * refresh takes.
         */
        private void asyncRefresh() {
            JvThreadUtils.run(new Thread() {
                @Override
                public void run() {
                    doRefresh();
                }
            });
        }

        /**
         * Synchronized on the adapter so that only one refresh computes its lines at a time.
         */
        private synchronized void doRefresh() {
            if (DisplayDispatcher.this.getShopCart().Transaction.TransactionType.isLookup(new LookupItem[]{LkSNTransactionType.PortfolioSettlement})) {
                DisplayDispatcher.this.refreshPortfolioSettlement();
            } else {
                DisplayDispatcher.this.refreshDisplay();
            }
        }
    }
}

/*
 * Shows a fixed list of payments supplied by the caller in a touch grid, without any remote
 * search. For credit card payments that have a document, the receipt column holds a button. Its
 * action asks the web service for that payment's receipt and prints it through the plugin manager
 * with the matching document template.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvString;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.cl.table.JvTableDef;
import com.alvorio.entity.dataobject.DOEnt_DocTemplate;
import com.alvorio.library.CFG;
import com.alvorio.library.OC;
import com.alvorio.library.SearchBridgeBean;
import com.alvorio.library.WsBO;
import com.alvorio.plugin.PluginManager;
import com.alvorio.service.dataobject.DOCmd_Sale;
import com.alvorio.ticket.dataobject.DODocTemplate;
import com.alvorio.ticket.dataobject.DOPaymentRef;
import com.alvorio.ticket.lookup.LkSNPaymentType;
import com.alvorio.ui.TaskPadTabContainer;
import com.alvorio.ui.TaskPadTabContent;
import com.alvorio.ui.TouchGrid;
import com.alvorio.ui.TouchGridAdapter;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvComponent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.border.EmptyBorder;

public class TabPayments extends TaskPadTabContent {

    private final JvTableDef tabledef = new JvTableDef(getClass(), "TabPaymentsTable.xml", "main", VgsDef.FlatListItem.ItemHeight / 2);
    private final TouchGrid<DOPaymentRef> pGrid = new TouchGrid(this, new GridHelper(this), tabledef);
    /**
     * Supplied by the constructor; every search returns this same list.
     */
    private final ArrayList<DOPaymentRef> items;

    public TabPayments(TaskPadTabContainer container, ArrayList<DOPaymentRef> items) {
        super(container);
        // items is assigned before startSearch because the search reads it.
        this.items = items;
        setTitle(CFG.getLang().Payment.Payments.getText());
        setIconName("font-awesome-\uf0d6", true);
        pGrid.startSearch();

        setLayout(new BorderLayout());
        add(pGrid);
    }

    private class GridHelper extends TouchGridAdapter<DOPaymentRef> {

        public GridHelper(IvHR owner) {
            super(owner);
        }

        @Override
        public Component getCellCustomComponent(DOPaymentRef doc, String fieldName) {
            // Only the $ReceiptButton column of credit card payments with HasDocument set gets a
            // button; every other cell gets no custom component.
            if (JvString.isSameText(fieldName, "$ReceiptButton")
                    && doc.PaymentType.isLookup(LkSNPaymentType.CreditCard)
                    && doc.HasDocument.getBoolean()) {
                return new ReceiptButton(this, new ReceiptAction(this, doc));
            }
            return null;
        }

        @Override
        public SearchBridgeBean<DOPaymentRef> performeSearch(int pagePos, int recordPerPage) {
            // Returns the whole list with its size as the record count whatever the paging
            // arguments; for example, three payments give recordCount 3.
            SearchBridgeBean<DOPaymentRef> result = new SearchBridgeBean<>();
            result.items = items;
            result.recordCount = result.items.size();

            return result;
        }

    }

    /**
     * Wraps the receipt button in a bordered panel so it keeps a margin inside its cell.
     */
    private class ReceiptButton extends JvComponent {

        private final JvAppleBtn btn;
        private final int m = VgsDef.BoardBtn.ButtonMargin;

        public ReceiptButton(IvHR owner, JvAction infoAction) {
            super(owner);
            btn = new JvAppleBtn(this, infoAction);
            setLayout(new BorderLayout());
            // EmptyBorder takes top, left, bottom and right, so this adds ButtonMargin space on
            // the left and bottom only.
            setBorder(new EmptyBorder(0, m, m, 0));
            add(btn);
            btn.setIconName("brdgly-receipt.png");
            btn.setIconSize(VgsDef.FlatListItem.IconSize);
        }

    }

    private class ReceiptAction extends JvAction {

        private final DOPaymentRef info;

        public ReceiptAction(IvHR owner, DOPaymentRef info) {
            super(owner);
            this.info = info;
        }

        @Override
        public void execute(ActionEvent e) {

            // Fetches this payment's receipt data by payment id when the button is pressed, on the
            // thread that runs the action.
            DOCmd_Sale.DOAnswer.DOGetPaymentPrintReceiptAnswer receipt = WsBO.sale_GetPaymentPrintReceipt(info.PaymentId.getString());
            // An undefined template means there is nothing to print, so the click then does
            // nothing.
            if (!receipt.Template.isUndefined()) {
                // Loads the document template synchronously by the id in the answer and passes it
                // to the printer with the receipt content.
                DODocTemplate template = OC.getSync(DOEnt_DocTemplate.class, receipt.DocTemplateId.getString()).DocTemplate;
                PluginManager.printReceipt(template, receipt.Template);
            }

        }
    }
}

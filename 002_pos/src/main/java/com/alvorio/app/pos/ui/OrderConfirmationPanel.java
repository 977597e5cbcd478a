/*
 * Lets the cashier choose whether an order confirmation e-mail is created and sent, to which
 * address, and with which document template. The constructor fills a DOPref field list with two
 * switches, an address edit field and a template heading. doAsyncLoad then fetches the templates
 * on a background thread and appends one radio option per template that fits the current shop
 * cart. Finally, on the Swing thread, it swaps the wait glass for the scrollable preference
 * editor. Two change listeners share the changing flag to keep the switches consistent, so sending
 * implies creating. The accessors read the editor's field beans by ID, except getDocTemplateId,
 * which scans the DOPref list.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.IvDataChangeListener;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.JvNode;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.entity.dataobject.DOEnt_OrderConfTemplateList;
import com.alvorio.library.CFG;
import com.alvorio.library.OC;
import com.alvorio.ticket.dataobject.DODocTemplateRef;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.lookup.LkSNDocTemplateType;
import com.alvorio.vcl.DOPref;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.JvWaitGlass;
import com.alvorio.vcl.pref.JvPrefEditorBase;
import com.alvorio.vcl.pref.JvPrefEditorComplex;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class OrderConfirmationPanel extends JvComponent {

    private static final int margin = VgsDef.BoardBtn.ButtonMargin;
    /**
     * Shown while templates load; it is removed from the panel once the fields are handed to the
     * editor.
     */
    private final JvWaitGlass pWait = new JvWaitGlass(this);
    private final JvPrefEditorComplex pPref = new JvPrefEditorComplex(this, CFG.getLang(), null, null);
    /**
     * Added to the panel only after loading finishes, wrapping the editor in a touch-scrollable
     * view.
     */
    private final JvTouchScrollPane pScroll = new JvTouchScrollPane(this, pPref);

    /**
     * Field definitions the editor displays; the template radios are appended here from the loader
     * thread before the list is passed to pPref.
     */
    private final DOPref pref = new DOPref();
    /**
     * Set while a listener writes the other switch, so the listener that this write triggers
     * returns at once instead of writing back.
     */
    private boolean changing = false;

    public OrderConfirmationPanel(IvHR owner, String defaultEmailAddress, boolean showCreateSwitch) {
        super(owner);
        setLayout(new BorderLayout());
        setBorder(new EmptyBorder(margin, margin, margin, margin));

        add(pWait);
        pWait.setForeground(Color.BLACK);
        pWait.setBackground(null);

        DOPref.DOField prefField = pref.Fields.add();
        prefField.ID.setString("CreateOrderConfirmation");
        prefField.Title.setString(CFG.getLang().Sale.CreateConfirmationEmail.getText());
        prefField.Type.setInt(JvPrefEditorBase.TYPE_SWITCH);
        // Both switches start off; CreateChangeListener reacts to later changes of this value.
        prefField.StoredValue.setString("false");
        prefField.StoredValue.addDataChangeListener(new CreateChangeListener(this));
        // Even when hidden, this switch still takes part in the listeners' coupling with the send
        // switch.
        prefField.Visible.setBoolean(showCreateSwitch);

        prefField = pref.Fields.add();
        prefField.ID.setString("SendOrderConfirmation");
        prefField.Title.setString(CFG.getLang().Sale.SendConfirmationEmail.getText());
        prefField.Type.setInt(JvPrefEditorBase.TYPE_SWITCH);
        prefField.StoredValue.setString("false");
        prefField.StoredValue.addDataChangeListener(new SendChangeListener(this));

        prefField = pref.Fields.add();
        prefField.ID.setString("ReceiptEmailAddress");
        prefField.Title.setString(CFG.getLang().Common.EmailAddress.getText());
        prefField.Type.setInt(JvPrefEditorBase.TYPE_EDIT);
        // Prefilled address, read back later through getReceiptEmailAddress.
        prefField.DisplayValue.setString(defaultEmailAddress);

        // Heading without an ID; the template radios added by doAsyncLoad come after it in the
        // field list.
        prefField = pref.Fields.add();
        prefField.Title.setString(CFG.getLang().DocTemplate.DocTemplate.getText());
        prefField.Type.setInt(JvPrefEditorBase.TYPE_CATEGORY);

        doAsyncLoad();
    }

    /**
     * Decides from the current shop cart whether a template may be offered. Without an account,
     * the SaleCompleted flag decides. With an account, SaleForApproval is the default and each
     * selected action overwrites the result in turn, so the last selected one wins. For example,
     * with both ActionResApp and ActionResVal selected, the SaleCompleted flag decides.
     */
    private boolean orderConfTemplateAllowed(DODocTemplateRef docTemplate) {
        boolean result = false;
        DOShopCart shopCart = SaleFlow.getShopCart();

        if (shopCart.AccountId.isNull()) {
            result = docTemplate.SaleCompleted.getBoolean();
        } else {
            result = docTemplate.SaleForApproval.getBoolean();
            if (shopCart.ActionResApp.Selected.getBoolean()) { // alleen goedkeuren
                result = docTemplate.SaleOpen.getBoolean();
            }
            if (shopCart.ActionResPay.Selected.getBoolean()) { // goedkeuren en betalen
                result = docTemplate.SalePaid.getBoolean();
            }
            if (shopCart.ActionResVal.Selected.getBoolean()) { // goedkeuren, betalen en valideren
                result = docTemplate.SaleCompleted.getBoolean();
            }
        }

        return result;
    }

    private void doAsyncLoad() {
        // Runs off the Swing thread because OC.getSync waits for the template list before
        // returning.
        JvThreadUtils.run(new Thread() {
            @Override
            public void run() {
                pWait.startAnimation();
                try {
                    DOEnt_OrderConfTemplateList list = OC.getSync(DOEnt_OrderConfTemplateList.class, null);
                    boolean first = true;
                    // Only templates of the order-confirmation type that orderConfTemplateAllowed
                    // accepts become radio options, all in the DocTemplateId group.
                    for (DODocTemplateRef docTemplate : list.DocTemplateList.getItems()) {
                        if (docTemplate.DocTemplateType.isLookup(new LookupItem[]{LkSNDocTemplateType.OrderConfirmation})) {
                            if (orderConfTemplateAllowed(docTemplate)) {
                                DOPref.DOField prefField = pref.Fields.add();
                                // The radio's ID is the template id, which getDocTemplateId
                                // returns when that radio is selected.
                                prefField.ID.assign(docTemplate.DocTemplateId);
                                prefField.GroupID.setString("DocTemplateId");
                                prefField.Title.setString(docTemplate.DocTemplateName.getString());
                                prefField.Type.setInt(JvPrefEditorBase.TYPE_RADIO);
                                // Preselects the first accepted template: it stores "true" and
                                // every later one stores "false".
                                prefField.StoredValue.setString("" + first);
                                first = false;
                            }
                        }
                    }
                    // Component changes are posted to the Swing event thread, and this is the only
                    // place pPref receives its fields.
                    SwingUtilities.invokeLater(new Thread() {
                        @Override
                        public void run() {
                            remove(pWait);
                            add(pScroll);
                            pPref.setFields(pref.Fields.getItems());
                            forceRepaint();
                        }
                    });
                } finally {
                    pWait.stopAnimation();
                }
            }
        });

    }

    /**
     * Turning the create switch off also turns the send switch off.
     */
    private class CreateChangeListener extends JvHRObject implements IvDataChangeListener {

        public CreateChangeListener(IvHR owner) {
            super(owner);
        }

        @Override
        public void dataChanged(Object source, JvNode field) {
            if (!changing) {
                changing = true;
                try {
                    FtString storedValue = (FtString) field;
                    if (!storedValue.isSameString("true")) {
                        setSendOrderConfirmation(false);
                    }
                } finally {
                    changing = false;
                }
            }
        }

    }

    /**
     * Turning the send switch on also turns the create switch on, so a sent confirmation is always
     * also created.
     */
    private class SendChangeListener extends JvHRObject implements IvDataChangeListener {

        public SendChangeListener(IvHR owner) {
            super(owner);
        }

        @Override
        public void dataChanged(Object source, JvNode field) {
            if (!changing) {
                changing = true;
                try {
                    FtString storedValue = (FtString) field;
                    if (storedValue.isSameString("true")) {
                        setCreateOrderConfirmation(true);
                    }
                } finally {
                    changing = false;
                }
            }
        }

    }

    /**
     * These accessors find fields by ID in the editor, which only knows them after doAsyncLoad's
     * Swing step has called setFields.
     */
    public boolean isCreateOrderConfirmation() {
        return pPref.getFieldBean("CreateOrderConfirmation").field.StoredValue.isSameString("true");
    }

    public void setCreateOrderConfirmation(boolean value) {
        pPref.getFieldBean("CreateOrderConfirmation").field.StoredValue.setString(String.valueOf(value));
    }

    public boolean isSendOrderConfirmation() {
        return pPref.getFieldBean("SendOrderConfirmation").field.StoredValue.isSameString("true");
    }

    /**
     * Setting this fires SendChangeListener, so passing true also switches creation on, while
     * setCreateOrderConfirmation(false) likewise clears sending.
     */
    public void setSendOrderConfirmation(boolean value) {
        pPref.getFieldBean("SendOrderConfirmation").field.StoredValue.setString(String.valueOf(value));
    }

    public String getReceiptEmailAddress() {
        return pPref.getFieldBean("ReceiptEmailAddress").field.DisplayValue.getString();
    }

    public void setReceiptEmailAddress(String value) {
        pPref.getFieldBean("ReceiptEmailAddress").field.DisplayValue.setString(value);
    }

    /**
     * Returns the id of the first template radio whose stored value is "true", or null when no
     * template was accepted or none is selected.
     */
    public String getDocTemplateId() {
        for (DOPref.DOField field : pref.Fields.getItems()) {
            if (field.GroupID.isSameString("DocTemplateId")) {
                if (field.StoredValue.isSameString("true")) {
                    return field.ID.getString();
                }
            }
        }
        return null;
    }

}

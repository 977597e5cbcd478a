/*
 * Lets the operator pick a batch date, a batch number and an optional order-confirmation template,
 * then reprints the sales of that batch one after another. A background thread fills the
 * preference editor with an options section and one radio entry per order-confirmation template.
 * The start action reads those fields back and hands the values to a print thread. That thread
 * searches the batch's sale IDs, loads and prepares each shop cart, optionally prints a header
 * document, and runs a separate ticket-print thread per sale. The print thread, its callbacks and
 * the status dialog coordinate through volatile flags.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.app.pos.forms.FrmBatchPrintStatus;
import com.alvorio.app.pos.forms.IFrmBatchPrintStatus;
import com.alvorio.app.pos.library.BLPos;
import com.alvorio.app.pos.library.IPrintTicketListener;
import com.alvorio.app.pos.library.PrintListener;
import com.alvorio.app.pos.library.PrintTicketThread;
import com.alvorio.app.pos.library.PrintTicketUtils;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.entity.dataobject.DOEnt_DocTemplate;
import com.alvorio.entity.dataobject.DOEnt_OrderConfTemplateList;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.CFG;
import com.alvorio.library.LOG;
import com.alvorio.library.OC;
import com.alvorio.library.WsBO;
import com.alvorio.plugin.PlgPrnBase;
import com.alvorio.plugin.PluginManager;
import com.alvorio.ticket.dataobject.DODocTemplate;
import com.alvorio.ticket.dataobject.DODocTemplateRef;
import com.alvorio.ticket.dataobject.DOPrint_Ticket;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.library.DocTemplateParser;
import com.alvorio.ticket.lookup.LkSNDocTemplateType;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.IMsgDlgListener;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.vcl.DOPref;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvCalendar;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.pref.JvPrefEditorBase;
import com.alvorio.vcl.pref.JvPrefEditorComplex;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class TPB_ResBatch extends TaskPadBody {

    /**
     * Field IDs used both when the preference fields are built and when StartAction reads them
     * back; FIELD_DocTemplateId is a group ID shared by all template radio entries.
     */
    private final static String FIELD_Number = "FIELD_Number";
    private final static String FIELD_SendEmail = "FIELD_SendEmail";
    private final static String FIELD_DocTemplateId = "FIELD_DocTemplateId";
    private final HeaderTitle pHeader = new HeaderTitle(this, CFG.getLang().Reservation.BatchPrinting.getText());
    private final JvAction aStart = new StartAction(this);
    private final JvCalendar pDate = new JvCalendar(this);
    private final JvPrefEditorComplex pPref = new JvPrefEditorComplex(this, CFG.getLang(), null, null);
    private final JvTouchScrollPane pScroll = new JvTouchScrollPane(this, pPref);

    public TPB_ResBatch(IvHR owner) {
        super(owner);
        int m;
        addTool(new JvAppleBtn(this, aBackAction), 1, 2, 1);
        addTool(pHeader, 6, 2, 1);
        addTool(new JvAppleBtn(this, aStart), 1, 4, 1);
        getContentPane().setLayout(new JvGridLayout(8, 7));
        getContentPane().add(JvGridLayout.encode(0, 0, 4, 4), pDate);
        getContentPane().add(JvGridLayout.encode(4, 0, 4, 7), pScroll);
        // Defaults to today when no batch date has been stored in the configuration.
        pDate.setDate2(CFG.Config.LastBatchDate.isNull() ? JvDate2.date() : CFG.Config.LastBatchDate.getDate2());
        m = VgsDef.BoardBtn.ButtonMargin;
        pScroll.setBorder(new EmptyBorder(m, m, m, m));
        // Fills the preference editor asynchronously; until then pPref shows no fields.
        loadTemplates();
    }

    private void loadTemplates() {
        JvThreadUtils.run(new Thread() {

            @Override
            public void run() {
                setLoading(true);
                try {
                    // Fetched with a null key, this returns the list of document templates to
                    // choose from.
                    DOEnt_OrderConfTemplateList list = OC.<DOEnt_OrderConfTemplateList>getSync(DOEnt_OrderConfTemplateList.class, null);
                    DOPref pref = new DOPref();
                    DOPref.DOField prefField;

                    prefField = pref.Fields.add();
                    prefField.Title.setString(CFG.getLang().Common.Options.getText());
                    prefField.Type.setInt(JvPrefEditorBase.TYPE_CATEGORY);

                    prefField = pref.Fields.add();
                    prefField.ID.setString(FIELD_Number);
                    prefField.Title.setString(CFG.getLang().Common.Number.getText());
                    // The last batch number is shown as editable text and is read back from
                    // DisplayValue, not StoredValue.
                    prefField.DisplayValue.setString(CFG.Config.LastBatchNumber.getString());
                    prefField.Type.setInt(JvPrefEditorBase.TYPE_EDIT);

                    prefField = pref.Fields.add();
                    prefField.Title.setString(CFG.getLang().DocTemplate.OrderConfirmation.getText());
                    prefField.Type.setInt(JvPrefEditorBase.TYPE_CATEGORY);

                    prefField = pref.Fields.add();
                    prefField.ID.setString(FIELD_SendEmail);
                    prefField.Title.setString(CFG.getLang().Sale.SendConfirmationEmail.getText());
                    prefField.Type.setInt(JvPrefEditorBase.TYPE_SWITCH);
                    // Switch values are kept as the strings "false" and "true"; StartAction
                    // compares StoredValue with "true".
                    prefField.StoredValue.setString("false");

                    for (DODocTemplateRef docTemplate : list.DocTemplateList.getItems()) {
                        // Only order-confirmation templates are offered. Each radio field takes
                        // the template ID as its own ID, so the selected radio yields the ID
                        // directly.
                        if (docTemplate.DocTemplateType.isLookup(LkSNDocTemplateType.OrderConfirmation)) {
                            prefField = pref.Fields.add();
                            prefField.ID.assign(docTemplate.DocTemplateId);
                            prefField.GroupID.setString(FIELD_DocTemplateId);
                            prefField.Title.setString(docTemplate.DocTemplateName.getString());
                            prefField.Type.setInt(JvPrefEditorBase.TYPE_RADIO);
                        }
                    }

                    // The editor is updated on the Swing event thread; the fields were built on
                    // the background thread.
                    SwingUtilities.invokeLater(new Thread() {
                        @Override
                        public void run() {
                            pPref.setFields(pref.Fields.getItems());
                            forceRepaint();
                        }

                    });

                } finally {
                    setLoading(false);
                }

            }
        });
    }

    private class StartAction extends JvAction {

        public StartAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf144");
        }

        @Override
        public void execute(ActionEvent e) {
            JvDate2 batchDate = pDate.getDate2();
            int batchNumber = 0;
            boolean sendEmail = false;
            String docTemplateId = null;
            // Radio entries are matched by group ID and a StoredValue of "true"; if several were
            // true, the last one in field order wins.
            for (DOPref.DOField field : pPref.getFields()) {
                if (field.ID.isSameString(FIELD_Number)) {
                    // Text that is not an integer falls back to 0, so "12a" searches batch 0.
                    batchNumber = JvString.strToIntDef(field.DisplayValue.getString(), 0);
                } else if (field.ID.isSameString(FIELD_SendEmail)) {
                    sendEmail = field.StoredValue.isSameString("true");
                } else if (field.GroupID.isSameString(FIELD_DocTemplateId) && field.StoredValue.isSameString("true")) {
                    docTemplateId = field.ID.getString();
                }
            }
            // The template ID is dropped unless the email switch is on; a null ID later turns off
            // creating and sending the confirmation.
            JvThreadUtils.run(new BatchPrintThread(batchDate, batchNumber, sendEmail ? docTemplateId : null));
        }

    }

    private class BatchPrintThread extends Thread {

        private final FrmBatchPrintStatus frmStatus;
        private final JvDate2 batchDate;
        private final int batchNumber;
        private final String docTemplateId;
        /**
         * Empty until the batch search in run fills it.
         */
        private String[] saleIDs = new String[]{};
        private DODocTemplate headerTemplate = null;
        private PlgPrnBase headerDevice = null;
        /**
         * The four flags are shared between this thread, the ticket-print thread's callbacks and
         * the status dialog's buttons; volatile lets each polling loop see changes made by the
         * other threads.
         */
        private volatile boolean salePrinting = false;
        private volatile boolean aborted = false;
        private volatile boolean waitingForChoice = false;
        private volatile boolean retryChoice = false;

        public BatchPrintThread(JvDate2 batchDate, int batchNumber, String docTemplateId) {
            // statusAdapter is a field initializer and runs before the constructor body, so it is
            // already set when the dialog is created.
            this.frmStatus = new FrmBatchPrintStatus(null, statusAdapter);
            this.batchDate = batchDate;
            this.batchNumber = batchNumber;
            this.docTemplateId = docTemplateId;
        }

        private final IFrmBatchPrintStatus statusAdapter = new IFrmBatchPrintStatus() {
            @Override
            public void retry() {
                frmStatus.lblError.setText("");
                frmStatus.btnRetry.setEnabled(false);
                // retryChoice is set before waitingForChoice is cleared, so the loop in
                // printFailed reads the final choice once it exits.
                retryChoice = true;
                waitingForChoice = false;
            }

            @Override
            public void abort() {
                retryChoice = false;
                aborted = true;
                waitingForChoice = false;
            }

        };

        private final IPrintTicketListener printTicketAdapter = new IPrintTicketListener() {
            @Override
            public void printStarted() {
            }

            @Override
            public void printSuspended(int printed, int inactive) {
                // A suspension ends the wait for the current sale and clears aborted, so the batch
                // moves on to the next sale.
                salePrinting = false;
                aborted = false;
            }

            @Override
            public boolean printFailed(int position, String tdssn, Throwable error, boolean ticketVoided) {
                frmStatus.lblError.setText(CFG.getLang().Reservation.BatchPrintError.getText(new String[]{tdssn}));
                frmStatus.btnRetry.setEnabled(true);
                // Wait until the user chooses retry or abort
                waitingForChoice = true;
                while (waitingForChoice) {
                    JvThreadUtils.sleep(10);
                }

                if (!retryChoice) {
                    frmStatus.btnRetry.setEnabled(false);
                    frmStatus.btnAbort.setEnabled(false);
                    frmStatus.btnAbort.setLoading(true);
                }
                // Returns false after a retry and true after an abort, when the abort button has
                // also been disabled and set to loading.
                return !retryChoice;
            }

            @Override
            public void positionChanged(int position, int total) {
                frmStatus.setMediaPos(position);
                frmStatus.setMediaMax(total);
            }

        };

        private final PrintListener printAdapter = new PrintListener() {
            @Override
            public void printFailed() {
                // A failure ends the wait for the current sale and marks the batch aborted, so the
                // loop stops after this sale's post step.
                aborted = true;
                salePrinting = false;
            }

            @Override
            public void printDone() {
                salePrinting = false;
            }
        };

        private void initHeaderTemplate() {
            // Header printing is only prepared when the rights name a template. The first driver
            // whose printer plugin instance is found becomes the device.
            if (!CFG.getRights().ResBatch_DocTemplateId.isNull()) {
                headerTemplate = (OC.<DOEnt_DocTemplate>getSync(DOEnt_DocTemplate.class, CFG.getRights().ResBatch_DocTemplateId.getString())).DocTemplate;
                for (DODocTemplate.DODocDriver driver : headerTemplate.DriverList.getItems()) {
                    PlgPrnBase deviceItem = PluginManager.<PlgPrnBase>findPluginInstanceByClassAlias(PlgPrnBase.class, driver.ClassAlias.getString(), driver.DeviceAlias.getString());
                    if (deviceItem != null) {
                        headerDevice = deviceItem;
                        break;
                    }
                }
                if (headerDevice == null) {
                    // Thrown inside run's try, this stops the batch before any sale; the finally
                    // hides the status dialog and no completion dialog is shown.
                    throw new RuntimeException(CFG.getLang().Ticket.NoValidTemplate.getText(new String[]{headerTemplate.DocTemplateName.getEmptyString()}));
                }
            }
        }

        private void printOrderHeader(DOShopCart shopCart) {
            // Does nothing when no header template is configured.
            if ((headerTemplate != null) && (headerDevice != null)) {
                try {
                    final DOPrint_Ticket doc = new DOPrint_Ticket();
                    PrintTicketUtils.fillPrintTicket_Transaction(doc, shopCart);
                    DocTemplateParser docParser = new DocTemplateParser(CFG.getLang(), CFG.docTemplateFormatter, null);
                    docParser.addDataSource(null, doc);
                    DODocTemplate docTemplate = new DODocTemplate();
                    docTemplate.assign(headerTemplate);
                    // The template's DocData is replaced by its parsed text, filled from this
                    // cart's transaction fields, and sent to the header device under the sale
                    // code.
                    docTemplate.DocData.setString(docParser.parse(docTemplate.DocData.getString()));
                    headerDevice.processDoc(docTemplate, false, shopCart.Reservation.SaleCode.getString());
                } catch (Throwable e) {
                    LOG.error(e);
                }
            }
        }

        @Override
        public void run() {
            // The wait panel is hidden in the finally even when the search throws.
            FrmMain.getInstance().showMessagePanel(CFG.getLang().Common.PleaseWait.getText());
            try {
                saleIDs = WsBO.sale_SearchBatch(batchDate, batchNumber);
            } finally {
                FrmMain.getInstance().hideMessagePanel();
            }
            // An empty search result shows a warning instead of the status dialog.
            if (saleIDs.length != 0) {
                frmStatus.setBatchDate(batchDate);
                frmStatus.setBatchNumber(batchNumber);
                frmStatus.setOrderMax(saleIDs.length);
                frmStatus.showDialog();
                try {
                initHeaderTemplate();
                for (int i = 0; i < saleIDs.length; i++) {
                    // Set before the print thread starts; the wait below ends only when a print
                    // callback clears it.
                    salePrinting = true;
                    frmStatus.setOrderPos(i + 1);
                    frmStatus.setCurrentPNR("(loading)");
                    DOShopCart shopCart = WsBO.shopCart_LoadShopCart(saleIDs[i]);
                    // Every sale is encoded and printed, but validated only if it is paid.
                    shopCart.Reservation.WishedEnc.setBoolean(true);
                    shopCart.Reservation.WishedPrint.setBoolean(true);
                    shopCart.Reservation.WishedValidation.setBoolean(shopCart.Reservation.Paid.getBoolean());
                    frmStatus.setCurrentPNR(shopCart.Reservation.SaleCode.getString());
                    // An order confirmation is created and sent only when a template ID was
                    // passed.
                    shopCart.CreateOrderConfirmation.setBoolean(docTemplateId != null);
                    shopCart.SendOrderConfirmation.assign(shopCart.CreateOrderConfirmation);
                    shopCart.OrderDocTemplateId.setString(docTemplateId);
                    //Init:
                    BLPos.initTransaction(shopCart);
                    printOrderHeader(shopCart);
                    JvThreadUtils.run(new PrintTicketThread(shopCart, printAdapter, printTicketAdapter));
                    while (salePrinting) {
                        JvThreadUtils.sleep(10);
                    }
                    //Post:
                    BLPos.prepareUploadTransaction(shopCart);
                    // Checked after the post step, so an aborted sale is still prepared for upload
                    // before the loop stops.
                    if (aborted) {
                        break;
                    }
                }
                } finally {
                    frmStatus.hideDialog();
                }
                // Shown after the loop whether it finished or was aborted; OK navigates the task
                // pad back.
                MsgDlg.showDialog("font-awesome-\uf02f", CFG.getLang().Reservation.BatchPrinting, CFG.getLang().Common.Completed, new IMsgDlgListener() {
                    @Override
                    public void btnClicked(MsgDlgBtn btn) {
                        getTaskPad().navigateBack();
                    }

                }, MsgDlgBtn.btnOk);
            } else {
                String text = CFG.getLang().Reservation.BatchPrintNoOrderError.getText();
                MsgDlg.showDialog("warning.png", CFG.getLang().Common.Warning.getText(), text, null, MsgDlgBtn.btnOk);
            }
        }

    }

}

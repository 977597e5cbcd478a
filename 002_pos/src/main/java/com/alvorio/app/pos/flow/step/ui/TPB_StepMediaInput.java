/*
 * Collects media codes for each detail of the items this sale step returns, then writes the
 * accepted codes back into the cart and reports the step done. doActivate builds one preference
 * category per item and one custom field per detail, and each custom field becomes a
 * ThisFieldEntry that adds itself to entryList. Codes arrive by typing and pressing Enter, by a
 * media read on the focused entry, or by a file import run on a worker thread that fills entries
 * in list order. Each code set is length-checked, checked for reuse and checked through
 * WsBO.product_CheckMediaInput, and the result sets the entry status. Confirm is enabled only when
 * every entry is OK and no work is running.
 */
package com.alvorio.app.pos.flow.step.ui;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.flow.step.StepSelection;
import com.alvorio.cl.EUserException;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.JvMultiLang;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Product.DOAnswer.DOCheckMediaInputAnswer;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.dataobject.DOShopCart.DONewMedia;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem.DOShopCartItemDetail;
import com.alvorio.ticket.lookup.LkSNShopCartItemType;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.IMsgDlgListener;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgAdapter;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.vcl.DOPref;
import com.alvorio.vcl.DOPref.DOField;
import com.alvorio.vcl.IvChangeListener;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvDBLabel;
import com.alvorio.vcl.JvFormPanel;
import com.alvorio.vcl.JvTouchEdit;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.pref.JvPrefEditorBase;
import com.alvorio.vcl.pref.JvPrefEditorComplex;
import com.alvorio.vcl.pref.JvPrefFieldEntry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.JFileChooser;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class TPB_StepMediaInput extends TaskPadBody {

    /**
     * The same margin is used on all four sides of the content pane border.
     */
    private final int margin = VgsDef.BoardBtn.ButtonMargin;

    private final JvAction aConfirm = new ConfirmAction(this);
    private final JvAction aCancel = new CancelAction(this);
    private final JvAction aLoadFromFile = new LoadFromFileAction(this);

    private final HeaderTitle pTitle = new HeaderTitle(this, "Media Input");
    private final JvTouchScrollPane pScrollPane = new JvTouchScrollPane(this);
    /**
     * Keys are random UUID strings made fresh on every activation, so a field ID only resolves
     * against the maps of the current activation.
     */
    private final HashMap<String, DOShopCartItem> mapItem = new HashMap<>();
    private final HashMap<String, DOShopCartItemDetail> mapDetail = new HashMap<>();
    /**
     * Filled by the ThisFieldEntry constructor in creation order; focusNext, findEmptyEntry and
     * the import all rely on this order, since line i of a file goes to entry i.
     */
    private final ArrayList<ThisFieldEntry> entryList = new ArrayList<>();

    private DOPref pref = null;
    private ThisPrefEditor pPref = null;

    /**
     * True while an import runs or confirm writes into the cart; while true, all three actions are
     * disabled.
     */
    private boolean processing = false;

    public TPB_StepMediaInput(IvHR owner) {
        super(owner);

        // The child toolbar holds the confirm and cancel buttons.
        setTPBChildToolBar(new TPB_ThisToolBar(this));

        getContentPane().setLayout(new BorderLayout());
        getContentPane().setBorder(new EmptyBorder(margin, margin, margin, margin));
        getContentPane().add(pScrollPane, BorderLayout.CENTER);

        addTool(pTitle, 7, 2, 1);
        addTool(new JvAppleBtn(this, aLoadFromFile), 1, 4, 1);

        setListenMediaReadEvent(true);
    }

    @Override
    protected void doActivate() {
        // All per-activation state is reset here, so entries and keys from an earlier activation
        // are dropped before the fields are rebuilt.
        super.doActivate();

        processing = false;
        mapItem.clear();
        mapDetail.clear();

        entryList.clear();

        pref = new DOPref();

        // An item with two details yields three fields: a category titled with the item's grouping
        // description, then custom fields titled "1" and "2".
        for (DOShopCartItem item : SaleFlow.getStepMediaInput().getMediaInputItems()) {
            String itemID = JvUtils.newSqlStrUUID();
            mapItem.put(itemID, item);
            DOField prefField = pref.Fields.add();
            prefField.Title.setString(StepSelection.getItemGroupingDesc(item));
            prefField.Type.setInt(JvPrefEditorBase.TYPE_CATEGORY);
            prefField.ID.setString(itemID);

            int i = 1;
            for (DOShopCartItemDetail detail : item.ItemDetailList.getItems()) {
                String detailID = JvUtils.newSqlStrUUID();
                mapDetail.put(detailID, detail);
                prefField = pref.Fields.add();
                // The custom field ID packs both map keys as "itemID;detailID" so decodeFieldId
                // can find the item and detail again when the entry is built.
                prefField.ID.setString(encodeFieldId(itemID, detailID));
                prefField.Title.setString(i + "");
                prefField.Type.setInt(JvPrefEditorBase.TYPE_CUSTOM);

                i++;
            }
        }

        // The previous editor is freed before it is replaced, unless it is already destroyed.
        if (pPref != null) {
            if (!pPref.getHRWrapper().isDestroyed()) {
                pPref.free();
            }
        }
        // Entries are created through handleCustomField of ThisPrefEditor, which adds each one to
        // entryList.
        pPref = new ThisPrefEditor(this, pref.Fields.getItems());

        pScrollPane.setContent(pPref);

        // Just to update the actions status
        updateActions();
    }

    private void setProcessing(boolean value) {
        if (processing != value) {
            processing = value;
            updateActions();
        }
    }

    /**
     * With no entries, findEmptyEntry returns null, so confirm is enabled unless processing is
     * set.
     */
    private void updateActions() {
        boolean enabled = false;

        ThisFieldEntry entry = findEmptyEntry(0);
        if (entry == null) {
            enabled = true;
        }
        aConfirm.setEnabled(enabled && !processing);
        aCancel.setEnabled(!processing);
        aLoadFromFile.setEnabled(!processing);
    }

    public DOShopCart getShopCart() {
        return SaleFlow.getShopCart();
    }

    /**
     * The focus owner is the inner component of a JvTouchEdit, so its parent is matched by
     * identity against each entry's txt; the result is null when focus is anywhere else.
     */
    private ThisFieldEntry getActiveEntry() {
        ThisFieldEntry result = null;
        Component comp = FrmMain.getInstance().getWindow().getFocusOwner();
        if (comp != null) {
            //Parent is the JvTouchEdit!!!
            comp = comp.getParent();
        }
        if (comp != null) {
            if (comp instanceof JvTouchEdit) {
                JvTouchEdit txtFocused = (JvTouchEdit) comp;
                for (ThisFieldEntry entry : entryList) {
                    if (entry.txt == txtFocused) {
                        result = entry;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Acts only when an entry has focus and its text differs from the read code; setText runs the
     * full validation, and the read data is stored after it.
     */
    protected void doMediaRead(String mediaCode, String data, boolean rfid, boolean silent) {
        ThisFieldEntry entry = getActiveEntry();
        if (entry != null) {
            if (!JvString.isSameText(entry.txt.getText(), mediaCode)) {
                entry.setText(mediaCode);
                entry.setData(data);
            }
        }
    }

    /**
     * Holds the item and detail that a custom field ID points to.
     */
    private class FieldData {

        DOShopCartItem item;
        DOShopCartItemDetail detail;
    }

    private String encodeFieldId(String itemID, String detailID) {
        return itemID + ";" + detailID;
    }

    /**
     * splits[0] is the item key and splits[1] the detail key; a key not in the maps yields null.
     */
    private FieldData decodeFieldId(String fieldId) {
        String[] splits = JvArray.stringToArray(fieldId, ";");
        FieldData result = new FieldData();
        result.item = mapItem.get(splits[0]);
        result.detail = mapDetail.get(splits[1]);
        return result;
    }

    /**
     * One entry per item detail. mediaCodes holds the last accepted codes, data the media data
     * that goes with them, and check the answer later used by doStepConfirm.
     */
    private class ThisFieldEntry extends JvPrefFieldEntry {

        /**
         * Status starts at 0, so the first setStatus(STATUS_WAIT) counts as a change and sets the
         * icon.
         */
        private static final int STATUS_WAIT = 1;
        private static final int STATUS_OK = 2;
        private static final int STATUS_FAIL = 3;

        private final JvTouchEdit txt = new JvTouchEdit(this);
        private final DOShopCartItem item;
        private final DOShopCartItemDetail detail;

        private int status = 0;
        private String[] mediaCodes = new String[0];
        private String data;

        /**
         * Seeded from the detail's existing portfolio and account values, so a detail that is
         * already linked keeps them if no new check runs.
         */
        private DOCheckMediaInputAnswer check = new DOCheckMediaInputAnswer();

        public ThisFieldEntry(IvHR owner, DOField field) {
            super(owner, JvMultiLang.translate(field.Title.getString()), null);

            FieldData fieldData = decodeFieldId(field.ID.getString());
            item = fieldData.item;
            detail = fieldData.detail;

            setStatus(STATUS_WAIT);
            setValue(txt);

            VgsDef.Text.TextFieldFont.assignTo(txt);
            txt.setTransparent(true);
            txt.setForeground(VgsDef.Text.PrefFieldColor);
            txt.setHorizontalAlignment(SwingConstants.RIGHT);
            txt.setBackground(Color.RED);
            txt.setTextHint(CFG.getLang().Media.SelectMediaCode.getText());
            txt.addKeyListener(keyAdapter);
            txt.addChangeListener(new ChangeAdapter(this));

            check.PortfolioId.assign(detail.PortfolioId);
            check.AccountId.assign(detail.AccountId);
            check.AccountCode.assign(detail.AccountCode);
            check.AccountName.assign(detail.AccountName);
            check.WalletBalance.assign(detail.WalletBalance);

            // Existing MediaCodeRef codes win over MediaCodeNew; if either has codes, the entry
            // starts as OK without calling the service again.
            setData(detail.MediaData.getString());
            mediaCodes = detail.MediaCodeRef.getArray();
            if (mediaCodes.length == 0) {
                mediaCodes = detail.MediaCodeNew.getArray();
            }

            txt.setText(JvArray.arrayToString(mediaCodes, ";"));
            if (mediaCodes.length > 0) {
                setStatus(STATUS_OK);
            }
            // Only entries that start empty ask for default focus.
            if (JvString.getNull(txt.getText()) == null) {
                txt.setDefaultFocus(true);
            }

            // Re-evaluates confirm as each entry registers, because an entry that starts as WAIT
            // blocks it.
            entryList.add(this);
            updateActions();
        }

        /**
         * Searches from this entry's own index, which it skips once it is OK, then wraps to the
         * start; if every entry is OK, nothing gets focus.
         */
        private void focusNext() {
            ThisFieldEntry entry = findEmptyEntry(entryList.indexOf(this));
            if (entry == null) {
                entry = findEmptyEntry(0);
            }
            if (entry != null) {
                entry.txt.requestFocus();
            }
            updateActions();
        }

        /**
         * Runs only for items with MediaExclusiveUse, but compares against the accepted codes of
         * every other entry of any item; for example, codes {A, B} against another entry's {B}
         * throw.
         */
        private void checkMediaAlreadyUsed(String[] mediaCodes) {
            if (item.MediaExclusiveUse.getBoolean()) {
                for (ThisFieldEntry entry : entryList) {
                    if (entry != this) {
                        String[] ar = JvArray.intersect(mediaCodes, entry.mediaCodes);
                        if (ar.length > 0) {
                            throw new RuntimeException(CFG.getLang().Media.MediaCodeAlreadyUsed.getText());
                        }
                    }
                }
            }
        }

        public void setText(String text) {
            setMediaCodes(JvArray.stringToArray(text, ";"));
        }

        /**
         * Order of checks: minimum length, display, reuse, then the service. For example, "12345"
         * fails on length before any call. Any Throwable puts the message in the hint, clears the
         * text and data, and marks the entry FAIL.
         */
        public void setMediaCodes(String[] mediaCodes) {
            try {

                for (String mediaCode : mediaCodes) {
                    if (mediaCode.length() < 6) {
                        throw new EUserException("\"" + mediaCode + "\": " + CFG.getLang().Common.BarcodeTooShortError.getText("6"));
                    }
                }

                // The text is shown before the remaining checks, and a later failure clears it
                // again.
                String text = mediaCodesToText(mediaCodes);
                txt.setText(text);

                // Fail if the media codes are already used on another entry
                checkMediaAlreadyUsed(mediaCodes);

                // The service answer replaces check and carries the portfolio and account values
                // used at confirm.
                check = WsBO.product_CheckMediaInput(
                        getShopCart().Transaction.TransactionType.getLkValue(),
                        item.ProductId.getString(),
                        item.MediaId.getString(),
                        mediaCodes);

                // Codes are stored only after every check has passed.
                this.mediaCodes = mediaCodes;

                setStatus(STATUS_OK);
                focusNext();

            } catch (Throwable t) {
                txt.setTextHint(JvUtils.getErrorMessage(t));
                txt.setText("");
                setData(null);
                setStatus(STATUS_FAIL);
            }
        }

        /**
         * Enter re-validates the typed text split on ';' and clears data, since typed codes carry
         * no read data.
         */
        private final transient KeyListener keyAdapter = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent ke) {
                if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
                    setText(txt.getText());
                    setData(null);
                }
            }
        };

        /**
         * Emptying the text returns the entry to WAIT and drops its codes, data and check answer,
         * which disables confirm again.
         */
        private class ChangeAdapter extends JvHRObject implements IvChangeListener {

            public ChangeAdapter(IvHR owner) {
                super(owner);
            }

            @Override
            public void changed(Object source, Object item) {
                if (JvString.getNull(txt.getText()) == null) {
                    mediaCodes = new String[0];
                    setData(null);
                    check.clear();
                    setStatus(STATUS_WAIT);
                    updateActions();
                }
            }
        }

        /**
         * Any status other than the three constants throws, including the initial 0.
         */
        private String getStatusIconName(int status) {
            switch (status) {
                case STATUS_WAIT:
                    return "clock_sym.png";
                case STATUS_OK:
                    return "ok.png";
                case STATUS_FAIL:
                    return "cancel.png";
                default:
                    throw new RuntimeException("Invalid status " + status);
            }
        }

        /**
         * The icon is updated only when the status actually changes.
         */
        public void setStatus(int status) {
            if (this.status != status) {
                setLabelIconName(getStatusIconName(status));
                this.status = status;
            }
        }

        public int getStatus() {
            return status;
        }

        public void setData(String data) {
            this.data = data;
        }
    }

    private class ThisPrefEditor extends JvPrefEditorComplex {

        public ThisPrefEditor(IvHR owner, ArrayList<DOField> fields) {
            super(owner, CFG.getLang(), null, null, fields);
        }

        /**
         * Every custom field gets a ThisFieldEntry as its editing component.
         */
        protected void handleCustomField(DOField field, JvPrefEditorBase.FieldBean fb, JvFormPanel form, JvDBLabel lblDisplayValue) {
            fb.pField = new ThisFieldEntry(this, field);
        }
    }

    public class TPB_ThisToolBar extends TaskPadBody {

        public TPB_ThisToolBar(IvHR owner) {
            super(owner);
            addTool(new JvAppleBtn(this, aConfirm), 2, 2, 1);
            addTool(new JvAppleBtn(this, aCancel), 2, 2, 1);
        }
    }

    /**
     * Returns the first entry at or after idxStart whose status is WAIT or FAIL, or null if all
     * are OK.
     */
    private ThisFieldEntry findEmptyEntry(int idxStart) {
        for (int i = idxStart; i < entryList.size(); i++) {
            ThisFieldEntry entry = entryList.get(i);
            if (entry.getStatus() != ThisFieldEntry.STATUS_OK) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Loading and processing are set on the calling thread before the worker starts; importEnd
     * clears both.
     */
    private void importStart(String fileName) {
        setLoading(true);
        setProcessing(true);
        ImportThread thread = new ImportThread(fileName);
        thread.start();
    }

    /**
     * Display joins with a separator other than ';', while parsing uses ';'.
     */
    private String mediaCodesToText(String[] mediaCodes) {
        return JvArray.arrayToString(mediaCodes, "\u25CF");
    }

    /**
     * The worker writes these fields and importEnd reads them after the worker hands over through
     * invokeLater.
     */
    private class ImportThread extends Thread {

        private final String fileName;
        /**
         * Index of the current entry and line; after a full pass it equals the entry count, and on
         * error it marks where the import stopped.
         */
        private int pos = 0;
        private String errorMsg = null;
        private String[] firstCodes = null;
        private String[] lastCodes = null;
        private String leftText = null;
        private String usedText = "";

        public ImportThread(String fileName) {
            this.fileName = fileName;
        }

        @Override
        public void run() {
            super.run();
            try {

                // Starting from the first line, each entry gets the codes of one line
                String[] lines = JvArray.loadStringsFromFile(fileName);
                // For example, 3 entries and 2 lines fail here before any entry is touched, with
                // pos 0 and lastCodes null.
                if (lines.length < entryList.size()) {
                    throw new RuntimeException("Import file does not have enough codes: required " + entryList.size() + ", provided " + lines.length);
                }

                pos = 0;
                while (pos < entryList.size()) {
                    ThisFieldEntry entry = entryList.get(pos);
                    String line = lines[pos];

                    // Commas and tabs are accepted as separators too
                    line = JvString.replace(line, ",", ";");
                    line = JvString.replace(line, '\t', ";");

                    // For example, the line "AAA111,BBB222\tCCC333" becomes three codes.
                    String[] mcs = JvArray.stringToArray(line, ";");
                    if (pos == 0) {
                        firstCodes = mcs;
                    }
                    lastCodes = mcs;
                    // usedText keeps the raw line, separators unchanged.
                    usedText += lines[pos] + JvString.LINE_SEPARATOR;

                    // The field is enabled only while the codes are set and left disabled
                    // afterwards.
                    // setMediaCodes catches its own errors, so a bad line marks only that entry as
                    // failed and the import goes on; errorMsg is set only by the file load or the
                    // line-count check.
                    SwingUtilities.invokeAndWait(() -> {
                        // invokeAndWait blocks the worker until the event thread has finished this
                        // entry, so entries are filled one at a time in order.
                        entry.txt.setEnabled(true);
                        entry.setMediaCodes(mcs);
                        entry.txt.setEnabled(false);
                    });

                    pos++;
                }

                // Keep the lines that were not used
                String[] left = Arrays.copyOfRange(lines, pos, lines.length);
                leftText = JvArray.arrayToString(left, JvString.LINE_SEPARATOR);
                System.gc();

            } catch (Throwable t) {
                errorMsg = JvUtils.getErrorMessage(t);
            }
            // importEnd is scheduled on the event thread whether the import succeeded or failed.
            SwingUtilities.invokeLater(() -> importEnd(this));
        }
    }

    private void importEnd(ImportThread thread) {
        setLoading(false);
        setProcessing(false);

        if (thread.errorMsg != null) {
            // Low level error
            String msg = "File name: <b>" + thread.fileName + "</b><br>Line: <b>" + (thread.pos + 1) + "</b><br>Codes: <b>" + mediaCodesToText(thread.lastCodes) + "</b><br>&nbsp;<br>" + thread.errorMsg;
            MsgDlg.showError(CFG.getLang().Common.Error.getText(), msg, null);

        } else {
            // On success, Codes read equals the number of entries.
            String msg = "File name: <b>" + thread.fileName + "</b><br>Codes read: <b>" + thread.pos + "</b><br>First codes: <b>" + mediaCodesToText(thread.firstCodes) + "</b><br>Last codes: <b>" + mediaCodesToText(thread.lastCodes) + "</b>";

            MsgDlgBtn[] buttons = {MsgDlgBtn.btnOk, MsgDlgBtn.btnAbort};
            IMsgDlgListener dlgListener = new MsgDlgAdapter() {

                protected void doBtnClicked(MsgDlgBtn btn) {
                    if (btn == MsgDlgBtn.btnOk) {
                        // Ok asks for a target file for the used lines; Abort leaves both files
                        // untouched.
                        JFileChooser dlg = new JFileChooser();
                        dlg.setDialogType(JFileChooser.SAVE_DIALOG);
                        if (dlg.showSaveDialog(TPB_StepMediaInput.this) == JFileChooser.APPROVE_OPTION) {
                            String newFileName = dlg.getSelectedFile().getPath();
                            // Throwing here happens before any write, so the source file stays
                            // unchanged.
                            if (JvString.isSameText(thread.fileName, newFileName)) {
                                throw new RuntimeException("Cannot save on same source file");
                            }
                            // Order matters: used lines are saved before the source is
                            // overwritten, and the step is confirmed only after both writes
                            // and only when every entry is OK.
                            JvString.saveStringToFile(thread.usedText, newFileName);
                            JvString.saveStringToFile(thread.leftText, thread.fileName);
                            if (findEmptyEntry(0) == null) {
                                doStepConfirm();
                            }
                        }
                    }
                }

            };
            MsgDlg.showDialog("ok.png", CFG.getLang().Common.Ok.getText(), msg, dlgListener, buttons);
        }
    }

    private class ConfirmAction extends JvAction {

        public ConfirmAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf00c");
        }

        @Override
        public void execute(ActionEvent e) {
            doStepConfirm();
        }
    }

    /**
     * An entry with no portfolio in its check answer is new media: a Media-type item gets one
     * NewMedia per code, all sharing the entry's data and the item's ext system type, while other
     * items store the codes in MediaCodeNew. An entry with a portfolio copies the account values
     * into the detail and stores the codes in MediaCodeRef. processing is cleared in finally even
     * on failure, and stepDone is reached only if no exception escapes.
     */
    private void doStepConfirm() {
        setProcessing(true);
        try {

            for (ThisFieldEntry entry : entryList) {
                if (entry.check.PortfolioId.isNull()) {

                    if (entry.item.ShopCartItemType.isLookup(LkSNShopCartItemType.Media)) {

                        for (String code : entry.mediaCodes) {
                            DONewMedia media = entry.item.NewMediaList.add();
                            media.MediaCode.setString(code);
                            media.MediaData.setString(entry.data);
                            media.ExtSystemType.assign(entry.item.MediaRef.ExtSystemType);
                        }

                    } else {

                        // Classic product with new medias
                        entry.detail.MediaCodeNew.setArray(entry.mediaCodes);
                        entry.detail.MediaData.setString(entry.data);
                    }

                } else {
                    entry.detail.PortfolioId.assign(entry.check.PortfolioId);
                    entry.detail.AccountId.assign(entry.check.AccountId);
                    entry.detail.AccountCode.assign(entry.check.AccountCode);
                    entry.detail.AccountName.assign(entry.check.AccountName);
                    entry.detail.WalletBalance.assign(entry.check.WalletBalance);

                    entry.detail.MediaCodeRef.setArray(entry.mediaCodes);
                    entry.detail.MediaData.setString(entry.data);
                }
            }

        } finally {
            setProcessing(false);
        }

        SaleFlow.stepDone(SaleFlow.getStepMediaInput());
    }

    private class CancelAction extends JvAction {

        public CancelAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf00d");
        }

        @Override
        public void execute(ActionEvent e) {
            // Aborts the step without writing anything to the cart.
            SaleFlow.stepAborted(SaleFlow.getStepMediaInput());
        }
    }

    private class LoadFromFileAction extends JvAction {

        public LoadFromFileAction(IvHR owner) {
            super(owner);
            setCaption(CFG.getLang().Common.Import.getText());
            setIconName("font-awesome-\uf07c");
        }

        @Override
        public void execute(ActionEvent e) {
            // If the dialog is not approved, no import starts.
            JFileChooser dlg = new JFileChooser();
            dlg.setDialogType(JFileChooser.OPEN_DIALOG);
            if (dlg.showOpenDialog(TPB_StepMediaInput.this) == JFileChooser.APPROVE_OPTION) {
                importStart(dlg.getSelectedFile().getPath());
            }
        }
    }
}

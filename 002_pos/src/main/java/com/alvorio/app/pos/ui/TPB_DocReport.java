/*
 * Lets the operator pick a document template from the server, fill in its parameters and download
 * the generated document. The constructor lays out the scroll pane and header, then
 * loadDocTemplates fetches the template list on a worker thread and shows one radio field per
 * template. The first template, and each template clicked later, is passed to the toolbar's
 * setDocTemplateId. The toolbar loads the full template through OC.getLazy and builds one editor
 * field per parameter in setDocTemplate. On apply it validates those fields, builds a docproc URL
 * from their values, saves the response to a temp file and opens it. Location, OpArea and
 * Workstation fields form a chain: choosing a parent clears the values below it, and a child list
 * only opens once its parent holds a concrete value.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.cl.EUserException;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvIO;
import com.alvorio.cl.JvMultiLang;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.entity.dataobject.DOEnt_DocTemplate;
import com.alvorio.library.CFG;
import com.alvorio.library.LOG;
import com.alvorio.library.LazyListener;
import com.alvorio.library.OC;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_CommonList;
import com.alvorio.service.dataobject.DOCmd_DocTemplate;
import com.alvorio.ticket.dataobject.DODocTemplate;
import com.alvorio.ticket.library.SnappUtils;
import com.alvorio.ticket.lookup.LkSNAuditLocationFilter;
import com.alvorio.ticket.lookup.LkSNDocEditorType;
import com.alvorio.ticket.lookup.LkSNMetaFieldDataType;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.TPB_Pref;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.vcl.DOPref;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvPrefAdapter;
import com.alvorio.vcl.JvSlidablePanel;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.pref.JvPrefEditorBase;
import com.alvorio.vcl.pref.JvPrefEditorComplex;
import com.alvorio.vcl.pref.JvPrefEditorList;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.swing.border.EmptyBorder;

public class TPB_DocReport extends TaskPadBody {
    /**
     * Group IDs set on parameter fields in initParamPrefField. fireCustomClick uses them to choose
     * which server list to load, and fireDone uses them to decide which dependent fields to clear.
     */
    private static final String CommonList_Location = "location";
    private static final String CommonList_OpArea = "oparea";
    private static final String CommonList_AccArea = "accarea";
    private static final String CommonList_Workstation = "workstation";
    private static final String CommonList_User = "user";
    private static final String CommonList_TagProductType = "tag-prodtype";
    private static final String CommonList_Organization = "organization";
    /**
     * ID of the output-format field that setDocTemplate adds only for DataExport templates.
     * fireApply looks it up by this ID to append OutputFormat to the request.
     */
    private static final String DataExportOutputFormatID = "ExportOutputFormatID";
    private final int margin = VgsDef.BoardBtn.ButtonMargin;
    private final HeaderTitle pHeaderTitle = new HeaderTitle(this, CFG.getLang().DocTemplate.Reports.getText());
    private final TPB_ThisToolbar toolbar = new TPB_ThisToolbar(this);
    private final JvTouchScrollPane pScrollPane = new JvTouchScrollPane(this);

    public TPB_DocReport(IvHR owner) {
        super(owner);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().setBorder(new EmptyBorder(margin, margin, margin, margin));
        getContentPane().add(pScrollPane, BorderLayout.CENTER);
        addTool(new JvAppleBtn(this, aBackAction), 1, 2, 1); // back
        addTool(pHeaderTitle, 6, 2, 1);
        setTPBChildToolBar(toolbar);
        setApp(true);
        // Runs last, after the toolbar is attached, because loading ends by calling
        // toolbar.setDocTemplateId.
        loadDocTemplates();
    }

    private void loadDocTemplates() {
        // The busy state is switched on here and switched off in the finally block, so the
        // indicator clears even if the search or the editor build throws.
        setLoading(true);
        JvThreadUtils.run(new Thread() {
            @Override
            public void run() {
                try {
                    DOCmd_DocTemplate.DOAnswer.DOSearchAnswer ansDO = WsBO.docTemplate_Search();
                    DOPref pref = new DOPref();
                    // The first field is a category header, so the template radios appear under a
                    // title.
                    DOPref.DOField field = pref.Fields.add();
                    field.Title.setString(CFG.getLang().DocTemplate.DocTemplate.getText());
                    field.Type.setInt(JvPrefEditorBase.TYPE_CATEGORY);
                    // Holds the ID of the first template returned. It stays null when the search
                    // returns no templates, and then nothing is preselected or loaded.
                    String firstDocTemplateId = null;
                    for (DOCmd_DocTemplate.DOAnswer.DOSearchAnswer.DOSearchItem item : ansDO.DocTemplateList.getItems()) {
                        if (firstDocTemplateId == null) {
                            firstDocTemplateId = item.DocTemplateId.getString();
                        }
                        field = pref.Fields.add();
                        field.IconName.assign(item.IconName);
                        field.GroupID.setString("DOCTEMPLATE");
                        field.ID.assign(item.DocTemplateId);
                        field.Title.assign(item.DocTemplateName);
                        field.Type.setInt(JvPrefEditorBase.TYPE_RADIO);
                        // The boolean is concatenated to text, giving "true" or "false". For IDs
                        // A, B, C, A gets "true" and B and C get "false", so the first template
                        // shows as checked.
                        field.StoredValue.setString(item.DocTemplateId.isSameString(firstDocTemplateId) + "");
                    }
                    // The editor is built only after every field has been added, because it takes
                    // the complete field list at construction.
                    JvPrefEditorComplex pPref = new JvPrefEditorComplex(TPB_DocReport.this, CFG.getLang(), null, null, pref.Fields.getItems());
                    // Each radio click sends that template's ID to the toolbar, which reloads the
                    // parameter form for it.
                    pPref.addPrefListener(new JvPrefAdapter(TPB_DocReport.this) {
                        @Override
                        public void fieldClicked(JvPrefEditorBase.FieldBean fb) {
                            // handles DocTemplate selection
                            toolbar.setDocTemplateId(fb.ID);
                        }
                    });
                    pScrollPane.setContent(pPref);
                    // Loads the preselected template so the parameter form matches the checked
                    // radio without a click.
                    if (firstDocTemplateId != null) {
                        toolbar.setDocTemplateId(firstDocTemplateId);
                    }
                } finally {
                    setLoading(false);
                }
            }
        });
    }

    /**
     * Toolbar holding the parameter form for the selected template. The template in docTemplate
     * drives field creation, validation and the request built on apply.
     */
    private class TPB_ThisToolbar extends TPB_Pref {
        /**
         * Stays null until lazyAdapter delivers a template. fireApply, checkRequiredFields and
         * getParamByName read its ParamList and other fields.
         */
        private DODocTemplate docTemplate = null;

        public TPB_ThisToolbar(IvHR owner) {
            super(owner, null);
            aApply.setIconName("font-awesome-\uF019");
            aReset.setIconName("font-awesome-\uF12D");
            aReset.setSubIcon(null);
        }

        /**
         * A null ID clears the form at once. Any other ID starts an asynchronous load whose result
         * arrives in lazyAdapter, which also ends the busy state.
         */
        public void setDocTemplateId(String docTemplateId) {
            if (docTemplateId == null) {
                setLoading(false);
                TPB_DocReport.this.toolbar.setDocTemplate(null);
            } else {
                setLoading(true);
                OC.getLazy(DOEnt_DocTemplate.class, docTemplateId, lazyAdapter);
            }
        }

        /**
         * Ends the busy state first, whatever the outcome. On an error it logs and clears the
         * form. If no object and no error come back, the previous template and form are left
         * unchanged.
         */
        private final transient LazyListener<DOEnt_DocTemplate> lazyAdapter = new LazyListener<DOEnt_DocTemplate>() {
            @Override
            public void lazyReturn(DOEnt_DocTemplate obj, Throwable t) {
                setLoading(false);
                if (t != null) {
                    LOG.error(t);
                    setDocTemplate(null);
                } else if (obj != null) {
                    setDocTemplate(obj.DocTemplate);
                }
            }
        };

        /**
         * Builds the download path from the translated template name in the temp directory,
         * replacing both slash kinds with '-' so the name cannot introduce subdirectories. The
         * extension comes from the editor type and the output format, which is null for templates
         * other than DataExport.
         */
        private String getDownloadFileName(DODocTemplate docTemplate, String outputFormat) {
            String extension = "." + SnappUtils.getFileExtByDocEditorType(docTemplate.DocEditorType.getLkValue(), outputFormat);
            String docName = JvMultiLang.translate(CFG.getLang(), docTemplate.DocTemplateName.getString());
            docName = JvString.replace(docName, "/", "-");
            docName = JvString.replace(docName, "\\", "-");
            String fileName = docName + extension;
            // An existing file is deleted and its name reused. Only a failed delete moves to the
            // next suffix: "Sales/Day" with extension ext gives "Sales-Day.ext", and if that file
            // is locked the next try is "Sales-Day (1).ext", then "Sales-Day (2).ext".
            int idx = 0;
            while (true) {
                String fullFileName = JvString.addTrailingSlash(JvIO.getTempDir(), File.separator) + fileName;
                boolean good = true;
                if (JvIO.filedirExists(fullFileName)) {
                    File f = new File(fullFileName);
                    good = f.delete();
                    if (!good) {
                        idx++;
                        fileName = docName + " (" + idx + ")" + extension;
                        continue;
                    }
                }
                return fullFileName;
            }
        }

        @Override
        protected void fireApply() {
            super.fireApply();

            // Throws EUserException when fields are missing or the date range is too wide, so no
            // request is sent and no file is written.
            checkRequiredFields();

            // The request always carries the template, the current workstation and the current
            // user account, and the parameters are appended after them.
            String sUrl = WsBO.getBaseUrl() + "/docproc?id=" + docTemplate.DocTemplateId.getString() +
                    "&WorkstationId=" + CFG.getCurrWorkstation().WorkstationId.getEmptyString() +
                    "&UserAccountId=" + CFG.getCurrUser().AccountId.getEmptyString();
            // params
            for (DODocTemplate.DODocParam param : docTemplate.ParamList.getItems()) {
                // Parameters without a field, such as EntityChangeId ones skipped by
                // setDocTemplate, are left out of the URL.
                DOPref.DOField field = findField(param.DocParamName.getString());
                if (field != null) {
                    // Text parameters send the typed text held in DisplayValue; every other type
                    // sends the selected ID held in StoredValue.
                    String value = param.DocParamType.isLookup(LkSNMetaFieldDataType.Text) ?
                            field.DisplayValue.getEmptyString() :
                            field.StoredValue.getEmptyString();
                    // An "all" choice is sent as an empty value for Location, OpArea, AccessArea,
                    // Workstation and User. For Tag_ProductType and Organization the literal "all"
                    // is sent, for example p_Org=all.
                    if ("all".equals(value)) {
                        if (param.DocParamType.isLookup(LkSNMetaFieldDataType.Location,
                                LkSNMetaFieldDataType.OpArea,
                                LkSNMetaFieldDataType.AccessArea,
                                LkSNMetaFieldDataType.Workstation,
                                LkSNMetaFieldDataType.User)) {
                            value = "";
                        }
                    }
                    // Only the value is URL-encoded; the parameter name is appended as it is.
                    sUrl += "&p_" + param.DocParamName.getEmptyString() + "=" + JvString.urlEncode(value);
                }
            }
            // The field exists only for DataExport templates, so other templates send no
            // OutputFormat and pass a null format to getDownloadFileName.
            DOPref.DOField outputField = findField(DataExportOutputFormatID);
            String outputFormat = null;
            if (outputField != null) {
                outputFormat = getField(DataExportOutputFormatID).StoredValue.getString();
                sUrl += "&OutputFormat=" + outputFormat;
                // Saves the choice in CFG; setDocTemplate reads CFG.Config.DataExportOutputFormat
                // for the field's initial value.
                CFG.updateDataExportOutputFormat(outputFormat);
            }
            try {
                String fileName = getDownloadFileName(docTemplate, outputFormat);
                URLConnection uc = new URL(sUrl).openConnection();
                JvIO.saveStreamToFile(uc.getInputStream(), fileName);
                // Html and Report output is shown inside the app by sliding in a TPB_Browser on
                // the saved file. Other types are handed to JvIO.openFile.
                if (docTemplate.DocEditorType.isLookup(LkSNDocEditorType.Html, LkSNDocEditorType.Report)) {
                    TPB_DocReport.this.getTaskPad().setActiveBody(new TPB_Browser(null, fileName), JvSlidablePanel.AnimationEffect.R2L, true);
                } else {
                    JvIO.openFile(fileName);
                }
            } catch (Throwable t) {
                // Any failure in naming, connecting or saving is passed on through
                // JvUtils.rethrow, so the caller sees the original error.
                JvUtils.rethrow(t);
            }
        }

        /**
         * Collects the titles of missing fields and then checks the date range, raising one
         * combined error at the end. A parameter is required when it is Mandatory, or when it is a
         * Date whose name contains "datefrom" or "dateto", in any letter case.
         */
        private void checkRequiredFields() {
            JvDate2 dtFrom = null;
            JvDate2 dtTo = null;
            String[] missingItems = new String[0];
            int maxDateRangeDays = docTemplate.MaxDateRangeDays.getInt();
            for (DODocTemplate.DODocParam param : docTemplate.ParamList.getItems()) {
                DOPref.DOField field = findField(param.DocParamName.getString());
                if (field != null) {
                    String value = param.DocParamType.isLookup(LkSNMetaFieldDataType.Text) ?
                            field.DisplayValue.getEmptyString() :
                            field.StoredValue.getEmptyString();
                    if (param.Mandatory.getBoolean()
                            || (param.DocParamType.isLookup(LkSNMetaFieldDataType.Date) && (param.DocParamName.getString().toLowerCase().contains("datefrom")
                            || param.DocParamName.getString().toLowerCase().contains("dateto")))) {
                        if (value == null || value.isEmpty()) {
                            missingItems = JvArray.add(field.Title.getString(), missingItems);
                            // A missing value skips the date parsing below, so an empty date is
                            // never passed to createByXML.
                            continue;
                        }
                    }
                    if (param.DocParamType.isLookup(LkSNMetaFieldDataType.Date)) {
                        if (param.DocParamName.getString().toLowerCase().contains("datefrom")) {
                            dtFrom = JvDate2.createByXML(value);
                        } else if (param.DocParamName.getString().toLowerCase().contains("dateto")) {
                            dtTo = JvDate2.createByXML(value);
                        }
                    }
                }
            }
            // A positive MaxDateRangeDays requires both a datefrom and a dateto value. If either
            // is absent, including when the template has no such parameter, the range message is
            // added.
            if (maxDateRangeDays > 0) {
                if ((dtFrom == null) || (dtTo == null)) {
                    missingItems = JvArray.add(CFG.getLang().Common.MaxDateRangeDaysExceeded.getText(), missingItems);
                } else {
                    // The range counts both ends. With a maximum of 7 and a start on day 1, the
                    // limit is day 1+6 = day 7: an end on day 7 passes, and an end on day 8 is
                    // after day 7 and fails.
                    if (dtFrom.addDays(maxDateRangeDays - 1).isBefore(dtTo)){
                        missingItems = JvArray.add(CFG.getLang().Common.MaxDateRangeDaysExceeded.getText(), missingItems);
                    }
                }
            }
            if (missingItems.length > 0) {
                // The items are joined as HTML lines, each starting with "- ", under the localized
                // heading.
                throw new EUserException(CFG.getLang().Common.CheckRequiredFields.getText() + ":<br>- " + JvArray.arrayToString(missingItems, "<br>- "));
            }
        }

        /**
         * Chooses the editor type from the parameter's data type and applies the decoded default.
         * Location, OpArea, Workstation and User are only prefilled when the default equals the
         * current workstation's or user's ID, using its name as display text; otherwise they start
         * empty. AccessArea, Tag_ProductType and Organization never start with a value. Any other
         * type stays TYPE_CUSTOM with no group, so clicking it opens no list.
         */
        private void initParamPrefField(DOPref.DOField field, DODocTemplate.DODocParam param) {
            field.Type.setInt(JvPrefEditorBase.TYPE_CUSTOM);
            String value = decodeParamDefault(param.DocParamDefault.getNullString());
            if (param.DocParamType.isLookup(LkSNMetaFieldDataType.Text)) {
                field.Type.setInt(JvPrefEditorBase.TYPE_EDIT);
                // Text fields keep their value in DisplayValue, which is the property fireApply
                // and checkRequiredFields read for Text parameters.
                field.DisplayValue.setString(value);
            } else if (param.DocParamType.isLookup(LkSNMetaFieldDataType.Date)) {
                field.Type.setInt(JvPrefEditorBase.TYPE_DATE_PICK);
                // The stored value keeps the XML date form that checkRequiredFields parses, while
                // the display value is reformatted to the short date format.
                field.StoredValue.setString(value);
                field.DisplayValue.setString(JvDate2.createByXML(value).format(VgsDef.ShortDateFormat));
            } else if (param.DocParamType.isLookup(LkSNMetaFieldDataType.Location)) {
                field.Type.setInt(JvPrefEditorBase.TYPE_CUSTOM);
                field.GroupID.setString(CommonList_Location);
                if (CFG.getCurrWorkstation().LocationId.isSameString(value)) {
                    field.DisplayValue.assign(CFG.getCurrWorkstation().LocationName);
                    field.StoredValue.setString(value);
                }
            } else if (param.DocParamType.isLookup(LkSNMetaFieldDataType.OpArea)) {
                field.Type.setInt(JvPrefEditorBase.TYPE_CUSTOM);
                field.GroupID.setString(CommonList_OpArea);
                if (CFG.getCurrWorkstation().OpAreaId.isSameString(value)) {
                    field.DisplayValue.assign(CFG.getCurrWorkstation().OpAreaName);
                    field.StoredValue.setString(value);
                }
            } else if (param.DocParamType.isLookup(LkSNMetaFieldDataType.AccessArea)) {
                field.Type.setInt(JvPrefEditorBase.TYPE_CUSTOM);
                field.GroupID.setString(CommonList_AccArea);
            } else if (param.DocParamType.isLookup(LkSNMetaFieldDataType.Workstation)) {
                field.Type.setInt(JvPrefEditorBase.TYPE_CUSTOM);
                field.GroupID.setString(CommonList_Workstation);
                if (CFG.getCurrWorkstation().WorkstationId.isSameString(value)) {
                    field.DisplayValue.assign(CFG.getCurrWorkstation().WorkstationName);
                    field.StoredValue.setString(value);
                }
            } else if (param.DocParamType.isLookup(LkSNMetaFieldDataType.User)) {
                field.Type.setInt(JvPrefEditorBase.TYPE_CUSTOM);
                field.GroupID.setString(CommonList_User);
                if (CFG.getCurrUser().AccountId.isSameString(value)) {
                    field.DisplayValue.assign(CFG.getCurrUser().AccountName);
                    field.StoredValue.setString(value);
                }
            } else if (param.DocParamType.isLookup(LkSNMetaFieldDataType.Tag_ProductType)) {
                field.Type.setInt(JvPrefEditorBase.TYPE_CUSTOM);
                field.GroupID.setString(CommonList_TagProductType);
            } else if (param.DocParamType.isLookup(LkSNMetaFieldDataType.Organization)) {
                field.Type.setInt(JvPrefEditorBase.TYPE_CUSTOM);
                field.GroupID.setString(CommonList_Organization);
            }
        }

        private String decodeParamDefault(String value) {
            String trimmed = JvString.getEmpty(value).trim();
            if (JvString.isSameText(trimmed, "[@CurrentDate]")) {
                // The current date comes from the fiscal date in CFG, not from the clock; only
                // CurrentDateTime reads JvDate2.now().
                return CFG.getFiscalDate().getXMLDate();
            }
            if (JvString.isSameText(trimmed, "[@CurrentDateTime]")) {
                return JvDate2.now().getXMLDateTime();
            }
            if (JvString.isSameText(trimmed, "[@CurrentWorkstationCode]")) {
                return CFG.getCurrWorkstation().WorkstationCode.getString();
            }
            if (JvString.isSameText(trimmed, "[@CurrentWorkstationId]")) {
                return CFG.getCurrWorkstation().WorkstationId.getString();
            }
            if (JvString.isSameText(trimmed, "[@CurrentUserId]")) {
                return CFG.getCurrUser().AccountId.getString();
            }
            if (JvString.isSameText(trimmed, "[@CurrentUserCode]")) {
                return CFG.getCurrUser().AccountCode.getString();
            }
            if (JvString.isSameText(trimmed, "[@CurrentUserName]")) {
                return CFG.getCurrUser().UserName.getString();
            }
            if (JvString.isSameText(trimmed, "[@CurrentLocationCode]")) {
                // LocationCode is passed to LocationCodeExt.isNull as the fallback value; OpArea
                // codes below use the same pattern.
                return CFG.getCurrWorkstation().LocationCodeExt.isNull(CFG.getCurrWorkstation().LocationCode.getString());
            }
            if (JvString.isSameText(trimmed, "[@CurrentLocationId]")) {
                return CFG.getCurrWorkstation().LocationId.getString();
            }
            if (JvString.isSameText(trimmed, "[@CurrentOpAreaCode]")) {
                return CFG.getCurrWorkstation().OpAreaCodeExt.isNull(CFG.getCurrWorkstation().OpAreaCode.getString());
            }
            if (JvString.isSameText(trimmed, "[@CurrentOpAreaId]")) {
                return CFG.getCurrWorkstation().OpAreaId.getString();
            }
            return value;
        }

        /**
         * Stores the template and rebuilds the form; null empties the form. The Parameters header
         * is added only when the template has parameters. EntityChangeId parameters get no field,
         * so they are neither validated nor sent. The title takes the translated caption, or the
         * name when there is no caption, plus " (*) " for required ones.
         */
        private void setDocTemplate(DODocTemplate docTemplate) {
            this.docTemplate = docTemplate;
            if (docTemplate == null) {
                setDocument(null);
            } else {
                DOPref prefParams = new DOPref();
                if (!docTemplate.ParamList.isEmpty()) {
                    // headers
                    DOPref.DOField field = prefParams.Fields.add();
                    field.Title.setString(CFG.getLang().Common.Parameters.getText());
                    field.Type.setInt(JvPrefEditorBase.TYPE_CATEGORY);
                    // params
                    for (DODocTemplate.DODocParam param : docTemplate.ParamList.getItems()) {
                        if (param.DocParamType.isLookup(LkSNMetaFieldDataType.EntityChangeId)) {
                            continue;
                        }
                        field = prefParams.Fields.add();
                        field.ID.setString(param.DocParamName.getString());
                        field.Title.setString(JvMultiLang.translate(CFG.getLang(),
                                param.DocParamCaption.getNullString() == null ? param.DocParamName.getString() : param.DocParamCaption.getString())
                                + (checkMandatoryField(param) ? " (*) " : ""));
                        initParamPrefField(field, param);
                    }
                    // For DataExport templates an empty category row separates the parameters from
                    // the format selector added below.
                    if (docTemplate.DocEditorType.isLookup(LkSNDocEditorType.DataExport)) {
                        // add empty line
                        field = prefParams.Fields.add();
                        field.Type.setInt(JvPrefEditorBase.TYPE_CATEGORY);
                    }
                }
                // output format
                if (docTemplate.DocEditorType.isLookup(LkSNDocEditorType.DataExport)) {
                    // Offers CSV and XLS; the caption of the saved format is looked up through
                    // SnappUtils.
                    DOPref.DOField field = prefParams.Fields.add();
                    field.ID.setString(DataExportOutputFormatID);
                    field.Title.setString(CFG.getLang().Common.Format.getText());
                    field.Type.setInt(JvPrefEditorBase.TYPE_LIST);
                    field.StoredValue.setString(CFG.Config.DataExportOutputFormat.getString());
                    field.DisplayValue.setString(SnappUtils.findDataExportOutputFormatDesc(field.StoredValue.getString()));
                    DOPref.DOField.DOListItem item = field.Items.add();
                    item.ItemID.setString("CSV");
                    item.ItemCaption.setString("CSV");
                    item = field.Items.add();
                    item.ItemID.setString("XLS");
                    item.ItemCaption.setString("Excel");
                }
                setDocument(prefParams);
            }
        }

        /**
         * Marks a parameter as required if it is Mandatory or its name contains "datefrom" or
         * "dateto", whatever its data type. This flag only affects the " (*) " title mark;
         * checkRequiredFields enforces names only for Date parameters.
         */
        private boolean checkMandatoryField(DODocTemplate.DODocParam param) {
            boolean retVal = false;
            retVal = param.Mandatory.getBoolean();
            if (param.DocParamName.getString().toLowerCase().contains("datefrom") || param.DocParamName.getString().toLowerCase().contains("dateto")) {
                retVal = true;
            }

            return retVal;
        }

        /**
         * Returns the first field in document order with that group, so when several fields share
         * a group only the first is read or reset.
         */
        private DOPref.DOField findFieldByGroupId(String groupId) {
            for (DOPref.DOField field : getDocument().Fields.getItems()) {
                if (field.GroupID.isSameString(groupId)) {
                    return field;
                }
            }
            return null;
        }

        /**
         * Turns an "all" choice (any letter case) into null. A dependent list then treats "All
         * locations" the same as no selection and beeps.
         */
        private String findFieldValueByGroupId(String groupId) {
            DOPref.DOField field = findFieldByGroupId(groupId);
            if (field == null) return null;
            String result = field.StoredValue.getNullString();
            if (JvString.isSameText(result, "all")) {
                result = null;
            }
            return result;
        }

        /**
         * Clears both the stored ID and the shown text, so the field appears empty and sends an
         * empty value.
         */
        private void resetFieldValueByGroupId(String groupId) {
            DOPref.DOField field = findFieldByGroupId(groupId);
            if (field != null) {
                field.StoredValue.setString(null);
                field.DisplayValue.setString(null);
            }
        }

        private void addFieldItem(FtList<DOPref.DOField.DOListItem> list, String id, String caption) {
            DOPref.DOField.DOListItem item = list.add();
            item.ItemID.setString(id);
            item.ItemCaption.setString(caption);
        }

        /**
         * Fills the field's items. An "All" entry comes first when allowAll is set and the
         * parameter is not Mandatory, or when no parameter matches the field ID. With showCode, an
         * item with name North and code N1 is captioned "North [N1]"; items without a code show
         * the name only.
         */
        private JvPrefEditorBase createListEditor(DOPref.DOField field, ArrayList<DOCmd_CommonList.DOListItem> items, boolean showCode, boolean allowAll) {
            DODocTemplate.DODocParam param = getParamByName(field.ID.getNullString());
            if (allowAll && ((param == null) || !param.Mandatory.getBoolean())) {
                addFieldItem(field.Items, "all", CFG.getLang().Common.All.getText());
            }
            for (DOCmd_CommonList.DOListItem itemDO : items) {
                String caption = itemDO.ItemName.getString();
                if (showCode && !itemDO.ItemCode.isNull()) {
                    caption += " [" + itemDO.ItemCode.getString() + "]";
                }
                addFieldItem(field.Items, itemDO.ItemId.getString(), caption);
            }
            return new JvPrefEditorList(this, CFG.getLang(), getActivePref(), field, true, false);
        }

        /**
         * The name must match exactly, including letter case; a null name returns null without
         * searching.
         */
        private DODocTemplate.DODocParam getParamByName(String pName) {
            if (pName != null) {
                for (DODocTemplate.DODocParam param : docTemplate.ParamList.getItems()) {
                    if (param.DocParamName.getString().equals(pName)) {
                        return param;
                    }
                }
            }
            return null;
        }

        /**
         * Any existing editor is freed and the field's items cleared first. Each click then
         * rebuilds the list from fresh server data without duplicating entries.
         */
        @Override
        protected void fireCustomClick(JvPrefEditorBase.FieldBean fb) {
            super.fireCustomClick(fb);
            if (fb.editor != null) {
                fb.editor.free();
                fb.editor = null;
                fb.field.Items.clear();
            }
            if (fb.field.GroupID.isSameString(CommonList_Location)) {
                // The Location list offers "All" only when the user's AuditLocationFilter right is
                // All.
                fb.editor = createListEditor(fb.field,
                        WsBO.commonList_Locations(true),
                        false,
                        CFG.getRights().AuditLocationFilter.isLookup(LkSNAuditLocationFilter.All));
            } else if (fb.field.GroupID.isSameString(CommonList_OpArea)) {
                // OpArea and AccArea lists are loaded for the chosen location. With no location,
                // or with "all", there is only a beep and no editor opens.
                String locationId = findFieldValueByGroupId(CommonList_Location);
                if (locationId == null) {
                    Toolkit.getDefaultToolkit().beep();
                } else {
                    fb.editor = createListEditor(fb.field,
                            WsBO.commonList_OpAreas(locationId),
                            false,
                            true);
                }
            } else if (fb.field.GroupID.isSameString(CommonList_AccArea)) {
                String locationId = findFieldValueByGroupId(CommonList_Location);
                if (locationId == null) {
                    Toolkit.getDefaultToolkit().beep();
                } else {
                    fb.editor = createListEditor(fb.field,
                            WsBO.commonList_AccAreas(locationId),
                            false,
                            true);
                }
            } else if (fb.field.GroupID.isSameString(CommonList_Workstation)) {
                // The Workstation list depends on the OpArea choice in the same way.
                String opAreaId = findFieldValueByGroupId(CommonList_OpArea);
                if (opAreaId == null) {
                    Toolkit.getDefaultToolkit().beep();
                } else {
                    fb.editor = createListEditor(fb.field,
                            WsBO.commonList_Workstations(opAreaId),
                            false,
                            true);
                }
            } else if (fb.field.GroupID.isSameString(CommonList_User)) {
                // User, Tag_ProductType and Organization lists need no parent field and show item
                // codes beside names.
                fb.editor = createListEditor(fb.field,
                        WsBO.commonList_Users(),
                        true,
                        true);
            } else if (fb.field.GroupID.isSameString(CommonList_TagProductType)) {
                fb.editor = createListEditor(fb.field,
                        WsBO.commonList_TagsProductType(),
                        true, true);
            } else if (fb.field.GroupID.isSameString(CommonList_Organization)) {
                fb.editor = createListEditor(fb.field,
                        WsBO.commonList_Organization(),
                        true, true);
            }
            // Nothing is shown when no group matched or a required parent was missing.
            if (fb.editor != null) {
                showDetail(fb.editor, fb.ID);
            }
        }

        @Override
        protected void fireDone(JvPrefEditorBase pref) {
            super.fireDone(pref);
            // reset those editors having subitems dependent on parent editor
            if (pref.getField().GroupID.isSameString(CommonList_Location)) {
                resetFieldValueByGroupId(CommonList_OpArea);
                resetFieldValueByGroupId(CommonList_AccArea);
                resetFieldValueByGroupId(CommonList_Workstation);
            } else if (pref.getField().GroupID.isSameString(CommonList_OpArea)) {
                resetFieldValueByGroupId(CommonList_Workstation);
            }
        }
    }
}

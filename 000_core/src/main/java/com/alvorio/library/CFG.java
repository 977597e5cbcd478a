package com.alvorio.library;

import com.alvorio.cl.JvCurrency;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtDate;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvFieldNode;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.dataobject.DOWsLang;
import com.alvorio.entity.dataobject.DOEnt_User;
import com.alvorio.entity.dataobject.DOEnt_Workstation;
import com.alvorio.ticket.dataobject.DOCurrency;
import com.alvorio.ticket.dataobject.DODynBase;
import com.alvorio.ticket.dataobject.DOLastSerial;
import com.alvorio.ticket.dataobject.DOMembershipPoint;
import com.alvorio.ticket.dataobject.DOPerformanceRef;
import com.alvorio.ticket.dataobject.DORightRoot;
import com.alvorio.ticket.dataobject.DOSaleChannel;
import com.alvorio.ticket.dataobject.DOSurvey;
import com.alvorio.ticket.library.IDocTemplateOutput;
import com.alvorio.ticket.library.SnappUtils;
import com.alvorio.ticket.lookup.LkSNLogLevel;

import java.awt.print.PrinterException;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.JEditorPane;

/**
 * The configuration of the running program: the local config file (Config), and what the back
 * office sent for this workstation and user (workstation, rights, language, currencies), the
 * fiscal date, the local directories and the local log.
 */
public class CFG {

    /** The local config document, read from and saved to one file (see Application). */
    public static class DOConfig extends JvDocument {
        /** The back office address, e.g. http://server:8080/alvorio. */
        public final FtString SystemUrl = new FtString(this);
        /** The access key that names this workstation to the back office. */
        public final FtString WorkstationAK = new FtString(this);
        /** The licence id, part of the request token. */
        public final FtInteger LID = new FtInteger(this);
        /** A user logged in without the login screen at start, when set. */
        public final FtString AutoLoginName = new FtString(this);
        public final FtBoolean TestSystem = new FtBoolean(this);
        public final FtString LangISO = new FtString(this);
        public final FtUUID LastAccountId = new FtUUID(this);
        public final FtString LastSaleCode = new FtString(this);
        public final FtDate LastTransactionDate = new FtDate(this);
        public final FtDate LastBatchDate = new FtDate(this);
        public final FtInteger LastBatchNumber = new FtInteger(this);
        public final FtInteger LastUpdateSequence = new FtInteger(this);
        public final FtTimestamp LastStoreSnapshot = new FtTimestamp(this);
        public final FtString DataExportOutputFormat = new FtString(this);
        public final FtList<DOLastSerial> LastSerialList = new FtList<>(this, DOLastSerial.class, "LastSerial");

        private String fileName = null;

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        /** Writes the config to its file (XML). */
        public synchronized void saveToFile() {
            if (fileName != null)
                saveToFile(fileName, FileFormat.XML);
        }
    }

    /** The surveys the workstation runs during a sale. */
    public static class DOSurveySetup extends JvDocument {
        public final FtList<DOSurvey> SurveyList = new FtList<>(this, DOSurvey.class, "Survey");
    }

    public static final DOConfig Config = new DOConfig();

    /** The program's own log: lines go to the appenders (log panels) and to the log file. */
    public static final LocalLogger localLogger = new LocalLogger();

    /** Formats values inside document templates with the workstation's settings. */
    public static final DocTemplateFormatter docTemplateFormatter = new DocTemplateFormatter();

    /** Where document templates take dynamic data from; texts are escaped for HTML. */
    public static final IDocTemplateOutput htmlOutput = new IDocTemplateOutput() {
        @Override
        public DODynBase getDynDataSource(LookupItem entityType, String entityId) {
            return CFG.getDynDataSource(entityType, entityId);
        }

        @Override
        public String escape(String text) {
            return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    .replace("\"", "&quot;").replace("\n", "<br/>");
        }
    };

    private static final DOEnt_Workstation entWorkstation = new DOEnt_Workstation();
    private static final DORightRoot rights = new DORightRoot();
    private static final DOSurveySetup surveySetup = new DOSurveySetup();
    private static final Map<String, DOSaleChannel> saleChannels = new HashMap<>();
    private static final Map<String, DODynBase> dynDataSources = new HashMap<>();
    private static DOWsLang.DOLangItem lang = new DOWsLang.DOLangItem();
    private static String langISO = "en";
    private static DOEnt_User.DOUser currUser = null;
    private static DOEnt_User.DOUser supUser = null;
    private static JvDate2 boxFiscalDate = null;
    private static String baseDir = new File("").getAbsolutePath();

    ////////////////////////////////////////////////////////////////////
    //// Local config

    /** Reads the config file; a missing file is created with empty settings to fill in. */
    public static void loadConfig(String fileName) {
        File f = new File(fileName);
        baseDir = f.getAbsoluteFile().getParent();
        Config.setFileName(f.getAbsolutePath());
        if (f.exists())
            Config.loadFromFile(f.getAbsolutePath());
        else
            Config.saveToFile();
        if (!Config.LangISO.isNull())
            langISO = Config.LangISO.getString();
    }

    public static void updateDataExportOutputFormat(String format) {
        Config.DataExportOutputFormat.setString(format);
        Config.saveToFile();
    }

    public static void updateBatchInfo(JvDate2 batchDate, int batchNumber) {
        Config.LastBatchDate.setDate2(batchDate);
        Config.LastBatchNumber.setInt(batchNumber);
        Config.saveToFile();
    }

    ////////////////////////////////////////////////////////////////////
    //// Directories

    /** A folder beside the config file, created when missing. */
    public static String getDir(String name) {
        File d = new File(baseDir, name);
        if (!d.exists())
            d.mkdirs();
        return d.getAbsolutePath();
    }

    public static String getDir_Cache() {
        return getDir("cache");
    }

    public static String getDir_CurrTrn() {
        return getDir("currtrn");
    }

    public static String getDir_UpQueue() {
        return getDir("upqueue");
    }

    public static String getDir_Libraries() {
        return getDir("lib");
    }

    public static String getDir_Log() {
        return getDir("log");
    }

    ////////////////////////////////////////////////////////////////////
    //// Language

    public static DOWsLang.DOLangItem getLang() {
        return lang;
    }

    public static String getLangISO() {
        return langISO;
    }

    /** Makes the language current; actions and forms follow through EVENT_LangChanged. */
    public static void setLang(String iso, DOWsLang.DOLangItem newLang) {
        langISO = iso;
        lang = newLang;
        JvEventDispatcher.fire(null, "EVENT_LangChanged");
    }

    public static Locale getLocale() {
        return new Locale(langISO == null ? "en" : langISO);
    }

    public static String format(JvDate2 date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern, getLocale()).format(date.getDate());
    }

    /** The date of a date or timestamp field ("" when empty). */
    public static String format(JvFieldNode field, String pattern) {
        return field == null || field.isNull() ? "" : format(field.getDate2(), pattern);
    }

    ////////////////////////////////////////////////////////////////////
    //// Workstation, user, rights

    public static DOEnt_Workstation.DOWorkstation getCurrWorkstation() {
        return entWorkstation.Workstation;
    }

    /** Takes over the workstation the back office sent; rights follow it until a user logs in. */
    public static void setCurrWorkstation(DOEnt_Workstation ent) {
        synchronized (entWorkstation) {
            entWorkstation.assign(ent);
            surveySetup.SurveyList.assign(entWorkstation.Workstation.SurveyList);
            boxFiscalDate = entWorkstation.Workstation.BoxFiscalDate.isNull() ? null : entWorkstation.Workstation.BoxFiscalDate.getDate2();
        }
        synchronized (CFG.class) {
            saleChannels.clear();
        }
        if (currUser == null)
            setRights(entWorkstation.Workstation.Rights);
    }

    public static DORightRoot getRights() {
        return rights;
    }

    public static void setRights(DORightRoot newRights) {
        rights.assign(newRights);
        // JvString.formatCurr and the money fields' display text follow the main currency
        if (getMainCurrency() != null)
            JvCurrency.setDefault(getMainCurrencyFormatter());
        JvEventDispatcher.fire(null, "EVENT_RightsChanged");
    }

    /** The logged in user, or null. */
    public static DOEnt_User.DOUser getCurrUser() {
        return currUser;
    }

    /** Sets the logged in user (null on logout); the rights become the user's (or the workstation's). */
    public static void setCurrUser(DOEnt_User.DOUser user) {
        currUser = user;
        setRights(user != null && !user.Rights.isEmpty() ? user.Rights : entWorkstation.Workstation.Rights);
    }

    /** The supervisor who authorized the current operation, or null. */
    public static DOEnt_User.DOUser getSupUser() {
        return supUser;
    }

    /**
     * Sets the supervisor (null: none). A change fires EVENT_RightsChanged: what the user may do
     * follows the supervisor (the cart's supervisor, actions that need one).
     */
    public static void setSupUser(DOEnt_User.DOUser user) {
        if (supUser == user)
            return;
        supUser = user;
        JvEventDispatcher.fire(null, "EVENT_RightsChanged");
    }

    /** The ids an entity right can name for the current user: the user and its roles. */
    public static String[] getUserTreeIDs() {
        if (currUser == null)
            return new String[0];
        String[] roles = currUser.RoleIDs.getArray();
        String[] ids = new String[roles.length + 1];
        ids[0] = currUser.AccountId.getString();
        System.arraycopy(roles, 0, ids, 1, roles.length);
        return ids;
    }

    /** The ids an entity right can name for this workstation: itself, its area and its location. */
    public static String[] getWorkstationTreeIDs() {
        DOEnt_Workstation.DOWorkstation w = getCurrWorkstation();
        return new String[] {w.WorkstationId.getString(), w.OpAreaId.getString(), w.LocationId.getString()};
    }

    public static boolean isSiae() {
        return getCurrWorkstation().Siae.getBoolean();
    }

    public static DOSurveySetup getSurveySetup() {
        return surveySetup;
    }

    public static DOMembershipPoint findMembershipPoint(String membershipPointId) {
        for (DOMembershipPoint mp : getCurrWorkstation().MembershipPointList)
            if (mp.MembershipPointId.isSameString(membershipPointId))
                return mp;
        return null;
    }

    /** The sale channel with the given id, as the back office lists them (kept after the first call). */
    public static synchronized DOSaleChannel findSaleChannel(String saleChannelId) {
        if (saleChannelId == null)
            return null;
        if (!saleChannels.containsKey(saleChannelId) && WsBO.isConnected()) {
            for (DOSaleChannel sc : WsBO.saleChannel_search(null).SaleChannelList)
                saleChannels.put(sc.SaleChannelId.getString(), sc);
        }
        return saleChannels.get(saleChannelId);
    }

    /** The data of an entity that a document template shows (kept after the first call). */
    public static synchronized DODynBase getDynDataSource(LookupItem entityType, String entityId) {
        String key = (entityType == null ? "" : entityType.getCode()) + "|" + entityId;
        DODynBase result = dynDataSources.get(key);
        if (result == null) {
            result = WsBO.docTemplate_LoadDynDataSource(entityType, entityId);
            dynDataSources.put(key, result);
        }
        return result;
    }

    ////////////////////////////////////////////////////////////////////
    //// Fiscal date

    /** The fiscal day now: before the switch hour of the rights it is still the day before. */
    public static JvDate2 getFiscalDate() {
        return getFiscalDate(JvDate2.now());
    }

    public static JvDate2 getFiscalDate(JvDate2 dateTime) {
        JvDate2 day = dateTime.getDatePart();
        if (dateTime.getHour() < getRights().FiscalDateSwitchHour.getInt())
            day = day.addDays(-1);
        return day;
    }

    /** The fiscal date of the open box, or null when no box is open. */
    public static JvDate2 getBoxFiscalDate() {
        return boxFiscalDate;
    }

    public static void setBoxFiscalDate(JvDate2 date) {
        boxFiscalDate = date;
        if (date == null)
            getCurrWorkstation().BoxFiscalDate.setNull();
        else
            getCurrWorkstation().BoxFiscalDate.setDate2(date);
    }

    ////////////////////////////////////////////////////////////////////
    //// Currencies

    /** The main currency of the workstation: the one marked main, else the first. */
    public static DOCurrency getMainCurrency() {
        DOCurrency first = null;
        for (DOCurrency c : getCurrWorkstation().CurrencyList) {
            if (c.MainCurrency.getBoolean())
                return c;
            if (first == null)
                first = c;
        }
        return first;
    }

    public static DOCurrency findCurrency(String iso) {
        for (DOCurrency c : getCurrWorkstation().CurrencyList)
            if (c.ISOCode.isSameString(iso))
                return c;
        return null;
    }

    public static DOCurrency getCurrency(String iso) {
        DOCurrency c = findCurrency(iso);
        if (c == null)
            throw new IllegalArgumentException("Currency not configured: " + iso);
        return c;
    }

    public static JvCurrency getMainCurrencyFormatter() {
        DOCurrency c = getMainCurrency();
        if (c == null)
            return JvCurrency.getDefault();
        return SnappUtils.getJvCurrency(c, getRights().DecimalSeparator.getString(), getRights().ThousandSeparator.getString());
    }

    public static String formatMainCurr(long money) {
        return getMainCurrencyFormatter().format(money);
    }

    public static String formatMainCurr(float amount) {
        return getMainCurrencyFormatter().format(amount, true);
    }

    public static String formatMainCurr(FtCurrency field) {
        return getMainCurrencyFormatter().format(field);
    }

    public static String formatPerformanceRef(DOPerformanceRef perf) {
        String date = perf.DateTimeFrom.isNull() ? "" : format(perf.DateTimeFrom.getDate2(), "yyyy-MM-dd HH:mm");
        return perf.EventName.getEmptyString() + (date.isEmpty() ? "" : " - " + date);
    }

    /** An address of the media server: relative ones are taken from the back office. */
    public static String mediaServer(String url) {
        if (url == null || url.isEmpty())
            return null;
        if (url.contains("://"))
            return url;
        return WsBO.getBaseUrl() + (url.startsWith("/") ? "" : "/") + url;
    }

    /** Prints an HTML document on the default printer. */
    public static void printHTML(String html) {
        JEditorPane pane = new JEditorPane("text/html", html);
        try {
            pane.print(null, null, false, null, null, false);
        } catch (PrinterException e) {
            throw JvUtils.rethrow(e);
        }
    }

    ////////////////////////////////////////////////////////////////////
    //// Local log

    public static boolean getLogActive() {
        return localLogger.isEnabled();
    }

    public static void setLogActive(boolean active) {
        localLogger.setEnabled(active);
    }

    /** A log line of the program: written to the local log, and errors always. */
    public static void log(LookupItem logType, LookupItem logLevel, LookupItem logDataType, String logText, int durationMS,
            LookupItem entityType, String entityId) {
        StringBuilder sb = new StringBuilder();
        sb.append(logType == null ? "-" : logType.getName()).append(' ');
        if (entityType != null)
            sb.append('[').append(entityType.getName()).append(' ').append(entityId == null ? "" : entityId).append("] ");
        sb.append(logText);
        if (durationMS > 0)
            sb.append(" (").append(durationMS).append(" ms)");
        boolean error = logLevel != null && logLevel.isLookup(LkSNLogLevel.Error, LkSNLogLevel.Fatal);
        localLogger.log(logLevel == null ? "INFO" : logLevel.getName().toUpperCase(), sb.toString(), error);
    }

}

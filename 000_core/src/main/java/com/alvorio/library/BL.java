package com.alvorio.library;

import com.alvorio.Application;
import com.alvorio.action.ActionManager;
import com.alvorio.cl.EUserException;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.dataobject.DOToolbar;
import com.alvorio.dataobject.DOWsLang;
import com.alvorio.entity.dataobject.DOEnt_User;
import com.alvorio.entity.dataobject.DOEnt_Workstation;
import com.alvorio.forms.FrmMain;
import com.alvorio.forms.FrmSetupLogin;
import com.alvorio.service.dataobject.DOCmd_Login;
import com.alvorio.snapp.dataobject.DOSaveNotifyLogRequest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * The business start-up shared by both programs: the workstation and the language from the back
 * office (kept in the cache folder for an offline start), login and logout (also offline, against
 * the last successful login of the user), and the system actions.
 */
public class BL {
    public static final String EVENT_Login = "EVENT_Login";
    public static final String EVENT_Logout = "EVENT_Logout";

    /** The back office messages of the notification center; runs once a user is logged in. */
    public static final MessageSyncThread messageSyncThread = new MessageSyncThread();

    private static ActionManager actionMan = null;
    private static boolean offlineLogin = false;
    private static boolean langLoaded = false;
    private static DOSaveNotifyLogRequest unsentNotifyLogs = null;

    public static synchronized ActionManager getActionMan() {
        if (actionMan == null)
            actionMan = new ActionManager(Application.hr);
        return actionMan;
    }

    /** The default (empty) toolbar layout of the board; a layout saved in the rights replaces it. */
    public static DOToolbar getToolbar() {
        return new DOToolbar();
    }

    ////////////////////////////////////////////////////////////////////
    //// Workstation and language

    /**
     * Asks the back office for the workstation of CFG.Config.WorkstationAK (the cached copy of the
     * last start when offline) and makes it current, with its language.
     */
    public static void loadCurrWorkstation() {
        String ak = CFG.Config.WorkstationAK.getNullString();
        if (ak == null)
            throw new EUserException("WorkstationAK missing in " + CFG.Config.getFileName());
        File cache = new File(CFG.getDir_Cache(), "workstation.xml");
        DOEnt_Workstation ent;
        if (WsBO.isConnected()) {
            try {
                ent = WsBO.workstation_LoadEntWorkstationByAK(ak);
                ent.saveToFile(cache.getAbsolutePath());
            } catch (com.alvorio.cl.ENetworkException e) {
                ent = loadCached(new DOEnt_Workstation(), cache, e);
            }
        } else {
            ent = loadCached(new DOEnt_Workstation(), cache, null);
        }
        CFG.setCurrWorkstation(ent);
        if (!langLoaded)
            loadLang(CFG.getCurrWorkstation().Rights.LangISO.isNull(new String[] {"en"}));
    }

    private static <T extends JvDocument> T loadCached(T doc, File file, RuntimeException error) {
        if (!file.exists())
            throw error != null ? error : new EUserException("Back office not reachable and no local copy of " + file.getName());
        doc.loadFromFile(file.getAbsolutePath());
        return doc;
    }

    /** Loads the texts of the language (the cached copy when offline; built-in texts when none). */
    public static void loadLang(String langISO) {
        if (langLoaded && langISO.equalsIgnoreCase(CFG.getLangISO()))
            return;
        File cache = new File(CFG.getDir_Cache(), "lang-" + langISO + ".xml");
        DOWsLang.DOLangItem lang = new DOWsLang.DOLangItem();
        try {
            if (WsBO.isConnected()) {
                lang.assign(WsBO.lang_LoadLang(langISO));
                lang.saveToFile(cache.getAbsolutePath());
            } else if (cache.exists()) {
                lang.loadFromFile(cache.getAbsolutePath());
            }
        } catch (com.alvorio.cl.ENetworkException e) {
            if (cache.exists())
                lang.loadFromFile(cache.getAbsolutePath());
        }
        langLoaded = true;
        CFG.Config.LangISO.setString(langISO);
        CFG.Config.saveToFile();
        CFG.setLang(langISO, lang);
    }

    ////////////////////////////////////////////////////////////////////
    //// Login

    /**
     * Logs the user in: autoLogin logs CFG.Config.AutoLoginName in without password. Offline the
     * password is checked against the user's last online login here. newPassword changes the
     * password with the login.
     */
    public static void login(String userName, String password, String newPassword, boolean autoLogin) {
        if (CFG.getCurrWorkstation().WorkstationId.isNull())
            loadCurrWorkstation();
        String wksId = CFG.getCurrWorkstation().WorkstationId.getString();
        if (autoLogin)
            userName = CFG.Config.AutoLoginName.getNullString();
        if (userName == null || userName.isEmpty())
            throw new EUserException(CFG.getLang().Common.UserName.getText() + "?");
        DOEnt_User.DOUser user;
        boolean offline = false;
        if (WsBO.isConnected()) {
            try {
                DOCmd_Login.DOAnswer.DOLoginAnswer ans = autoLogin ? WsBO.login_autoLogin(wksId, userName)
                        : WsBO.login_login(wksId, userName, password, newPassword, false);
                user = ans.User;
                if (!autoLogin)
                    saveOfflineCredentials(userName, newPassword != null ? newPassword : password, user);
            } catch (com.alvorio.cl.ENetworkException e) {
                user = checkOfflineCredentials(userName, password, autoLogin);
                offline = true;
            }
        } else {
            user = checkOfflineCredentials(userName, password, autoLogin);
            offline = true;
        }
        setOfflineLogin(offline);
        CFG.setSupUser(null);
        CFG.setCurrUser(user);
        if (!messageSyncThread.isAlive())
            messageSyncThread.start();
        else
            messageSyncThread.forceUpdate();
        JvEventDispatcher.fire(user, EVENT_Login);
    }

    /**
     * True when a user is logged in. Otherwise the login screen is shown and false returned; the
     * listener hears when the login ends.
     */
    public static boolean checkLogin(LoginListener listener) {
        if (CFG.getCurrUser() != null)
            return true;
        FrmMain.getInstance().setMainPanel(new FrmSetupLogin(null, listener));
        return false;
    }

    /** Ends the user's session (at the back office too when online). */
    public static void logout() {
        if (WsBO.isConnected() && !offlineLogin) {
            try {
                WsBO.login_logout();
            } catch (Throwable t) {
                LOG.error(t);
            }
        }
        setOfflineLogin(false);
        CFG.setSupUser(null);
        CFG.setCurrUser(null);
        JvEventDispatcher.fire(null, EVENT_Logout);
    }

    /** True when the current user logged in while the back office was not reachable. */
    public static boolean isOfflineLogin() {
        return offlineLogin;
    }

    public static void setOfflineLogin(boolean value) {
        offlineLogin = value;
    }

    private static File getCredentialFile(String userName, String ext) {
        return new File(CFG.getDir_Cache(), "user-" + hash(userName.toLowerCase(), "") .substring(0, 16) + ext);
    }

    private static void saveOfflineCredentials(String userName, String password, DOEnt_User.DOUser user) {
        try {
            DOEnt_User ent = new DOEnt_User();
            ent.User.assign(user);
            ent.saveToFile(getCredentialFile(userName, ".xml").getAbsolutePath());
            Files.write(getCredentialFile(userName, ".pwd").toPath(),
                    hash(userName.toLowerCase(), password).getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            LOG.error(t);
        }
    }

    private static DOEnt_User.DOUser checkOfflineCredentials(String userName, String password, boolean autoLogin) {
        File userFile = getCredentialFile(userName, ".xml");
        File pwdFile = getCredentialFile(userName, ".pwd");
        try {
            if (userFile.exists() && (autoLogin || (pwdFile.exists()
                    && new String(Files.readAllBytes(pwdFile.toPath()), StandardCharsets.UTF_8).equals(hash(userName.toLowerCase(), password))))) {
                DOEnt_User ent = new DOEnt_User();
                ent.loadFromFile(userFile.getAbsolutePath());
                return ent.User;
            }
        } catch (java.io.IOException e) {
            throw JvUtils.rethrow(e);
        }
        throw new EUserException(CFG.getLang().Common.ConnectionError.getText());
    }

    private static String hash(String salt, String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest((salt + ":" + (text == null ? "" : text)).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d)
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw JvUtils.rethrow(e);
        }
    }

    ////////////////////////////////////////////////////////////////////
    //// Notify logs

    /** Sends the collected operator logs on their own when online; offline they wait for the next sale. */
    public static void flushPendingNotifyLogsIfOnline() {
        if (!WsBO.isConnected() || (!NotifyManager.hasLogs() && unsentNotifyLogs == null))
            return;
        DOSaveNotifyLogRequest req = unsentNotifyLogs != null ? unsentNotifyLogs : new DOSaveNotifyLogRequest();
        unsentNotifyLogs = null;
        for (DOSaveNotifyLogRequest.DONotifyLogItem item : NotifyManager.flushLogs())
            req.NotifyLogList.add().assign(item);
        try {
            WsBO.notifyLog_Save(req);
        } catch (Throwable t) {
            unsentNotifyLogs = req;
            LOG.error(t);
        }
    }
}

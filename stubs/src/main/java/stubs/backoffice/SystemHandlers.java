package stubs.backoffice;

import com.alvorio.cl.JvDate2;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvFieldNode;
import com.alvorio.cl.document.JvNode;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.dataobject.DOEnt_EventList;
import com.alvorio.dataobject.DOWsLang;
import com.alvorio.entity.dataobject.DOEnt_Account;
import com.alvorio.entity.dataobject.DOEnt_Calendar;
import com.alvorio.entity.dataobject.DOEnt_Catalog;
import com.alvorio.entity.dataobject.DOEnt_Category;
import com.alvorio.entity.dataobject.DOEnt_DocTemplate;
import com.alvorio.entity.dataobject.DOEnt_Event;
import com.alvorio.entity.dataobject.DOEnt_Mask;
import com.alvorio.entity.dataobject.DOEnt_OrderConfTemplateList;
import com.alvorio.entity.dataobject.DOEnt_PerformanceList;
import com.alvorio.entity.dataobject.DOEnt_Product;
import com.alvorio.entity.dataobject.DOEnt_ProductFamily;
import com.alvorio.entity.dataobject.DOEnt_PromoRule;
import com.alvorio.entity.dataobject.DOEnt_PromoRuleList;
import com.alvorio.entity.dataobject.DOEnt_SeatMap;
import com.alvorio.entity.dataobject.DOEnt_Tax;
import com.alvorio.entity.dataobject.DOEnt_Translation;
import com.alvorio.entity.dataobject.DOEnt_User;
import com.alvorio.entity.dataobject.DOEnt_Workstation;
import com.alvorio.library.RotationsCounter;
import com.alvorio.service.dataobject.DOCmd_CCAuth;
import com.alvorio.service.dataobject.DOCmd_CommonList;
import com.alvorio.service.dataobject.DOCmd_DocTemplate;
import com.alvorio.service.dataobject.DOCmd_Entity;
import com.alvorio.service.dataobject.DOCmd_EntityChange;
import com.alvorio.service.dataobject.DOCmd_GetStoreSnapshot;
import com.alvorio.service.dataobject.DOCmd_Lang;
import com.alvorio.service.dataobject.DOCmd_Lock;
import com.alvorio.service.dataobject.DOCmd_Login;
import com.alvorio.service.dataobject.DOCmd_Message;
import com.alvorio.service.dataobject.DOCmd_MetaData;
import com.alvorio.service.dataobject.DOCmd_NotifyLog;
import com.alvorio.service.dataobject.DOCmd_PostTransaction;
import com.alvorio.service.dataobject.DOCmd_Repository;
import com.alvorio.service.dataobject.DOCmd_Right;
import com.alvorio.service.dataobject.DOCmd_Serial;
import com.alvorio.service.dataobject.DOCmd_Siae;
import com.alvorio.service.dataobject.DOCmd_Upload;
import com.alvorio.service.dataobject.DOCmd_Workstation;
import com.alvorio.snapp.dataobject.DOSaveNotifyLogRequest;
import com.alvorio.ticket.dataobject.DOCategoryEvent;
import com.alvorio.ticket.dataobject.DOCategoryProduct;
import com.alvorio.ticket.dataobject.DODocTemplateRef;
import com.alvorio.ticket.dataobject.DODynBase;
import com.alvorio.ticket.dataobject.DOMessage;
import com.alvorio.ticket.dataobject.DOMetaDataItem;
import com.alvorio.ticket.dataobject.DOMetaField;
import com.alvorio.ticket.dataobject.DOPortfolio;
import com.alvorio.ticket.dataobject.DORightRoot;
import com.alvorio.ticket.dataobject.DOSiaeFullDetail;
import com.alvorio.ticket.lookup.LkSNCCAuthStatus;
import com.alvorio.ticket.lookup.LkSNDocEditorType;
import com.alvorio.ticket.lookup.LkSNDocTemplateType;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNRightType;
import com.alvorio.ticket.lookup.LkSNUploadStatus;
import com.alvorio.ticket.lookup.LkSNUploadType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import stubs.backoffice.BackOfficeServer.BoError;
import stubs.backoffice.BackOfficeServer.Registry;

/**
 * The stand-in's handlers for sessions and settings: login, workstation, language, rights,
 * messages, notify logs, locks, serials, short lists, cached entities and their changes, document
 * templates, meta data, the repository, the upload queue, card authorizations and fiscal seals.
 */
public final class SystemHandlers {
    private static final Random random = new Random();

    private SystemHandlers() {
    }

    static void register(Registry r) {
        r.on(DOCmd_Login.class, "Login", SystemHandlers::login);
        r.on(DOCmd_Login.class, "Logout", (cmd, c) -> {
            String userId = c.st.sessions.remove(c.session);
            if (userId != null)
                c.st.loggedIn.remove(BoStore.key(userId));
        });
        r.on(DOCmd_Login.class, "OfflineLogin", SystemHandlers::offlineLogin);
        r.on(DOCmd_Workstation.class, "LoadEntWorkstation", (cmd, c) -> {
            DOCmd_Workstation.DORequest.DOLoadEntWorkstationRequest q = cmd.Request.LoadEntWorkstation;
            DOEnt_Workstation.DOWorkstation ws = q.WorkstationId.isNull() ? c.st.workstationByAK(q.WorkstationAK.getString())
                    : c.st.workstation(q.WorkstationId.getString());
            if (ws == null)
                throw BoError.notFound("Workstation " + q.WorkstationId.isNull(q.WorkstationAK.getEmptyString()));
            cmd.Answer.LoadEntWorkstation.Workstation.assign(ws);
            cmd.Answer.LoadEntWorkstation.Workstation.Rights.assign(workstationRights(c.st, ws));
        });
        r.on(DOCmd_Workstation.class, "Search", (cmd, c) -> {
            for (DOEnt_Workstation ent : c.st.workstations.values()) {
                DOCmd_Workstation.DOAnswer.DOSearchAnswer.DOWorkstation w = cmd.Answer.Search.WorkstationList.add();
                w.WorkstationId.assign(ent.Workstation.WorkstationId);
                w.WorkstationName.assign(ent.Workstation.WorkstationName);
                w.WorkstationType.assign(ent.Workstation.WorkstationType);
                w.StationSerial.assign(ent.Workstation.StationSerial);
            }
        });
        r.on(DOCmd_Lang.class, "LoadLang", (cmd, c) -> {
            String iso = cmd.Request.LoadLang.LangISO.getEmptyString().toLowerCase();
            DOWsLang.DOLangItem lang = c.st.langs.containsKey(iso) ? c.st.langs.get(iso) : c.st.langs.get("en");
            if (lang == null)
                throw BoError.notFound("Language " + iso);
            cmd.Answer.LoadLang.assign(lang);
        });
        r.on(DOCmd_Right.class, "Save", SystemHandlers::saveRights);
        r.on(DOCmd_Message.class, "Search", SystemHandlers::messageSearch);
        r.on(DOCmd_Message.class, "SetAsRead", (cmd, c) -> {
            BoStore.MessageRec m = findMessage(c.st, cmd.Request.SetAsRead.MessageId.getString());
            c.st.readMessages.add(BoStore.key(m.msg.MessageId) + "|" + BoStore.key(c.userId()));
        });
        r.on(DOCmd_NotifyLog.class, "SaveNotifyLog", (cmd, c) -> {
            DOSaveNotifyLogRequest q = cmd.Request.SaveNotifyLog;
            if (q.NotifyLogList.isEmpty())
                throw BoError.bad("No notify log sent");
            saveNotifyLogs(c.st, q.NotifyLogList);
        });
        r.on(DOCmd_Lock.class, "AcquireLock", SystemHandlers::acquireLock);
        r.on(DOCmd_Lock.class, "ReleaseLock", (cmd, c) -> {
            DOCmd_Lock.DORequest.DOReleaseLockRequest q = cmd.Request.ReleaseLock;
            String k = q.EntityType.getInt() + "|" + BoStore.key(q.EntityId);
            BoStore.LockRec lock = c.st.locks.get(k);
            if (lock != null && !BoStore.key(lock.workstationId).equals(BoStore.key(c.wsId())))
                throw new BoError(BackOfficeServer.STATUS_FORBIDDEN, "Locked by " + lock.info.WorkstationName.getEmptyString());
            c.st.locks.remove(k);
        });
        r.on(DOCmd_Serial.class, "OtherDate", (cmd, c) -> {
            DOCmd_Serial.DORequest.DOOtherDate q = cmd.Request.OtherDate;
            if (q.EntityType.isNull() || q.FiscalDate.isNull())
                throw BoError.bad("Entity type and fiscal date needed");
            int next = c.st.lastSerial(c.wsId(), q.EntityType.getLkValue(), q.FiscalDate.getDate2()) + 1;
            c.st.noteSerial(c.wsId(), q.EntityType.getLkValue(), q.FiscalDate.getDate2(), next);
            cmd.Answer.OtherDate.Serial.setInt(next);
        });
        r.on(DOCmd_CommonList.class, "", SystemHandlers::commonList);
        r.on(DOCmd_Entity.class, "", (cmd, c) -> {
            JvDocument doc = entity(c.st, cmd.Request.EntityClass.getEmptyString(), cmd.Request.EntityId.getNullString());
            cmd.Answer.EntityXML.setString(doc.getXMLString());
        });
        r.on(DOCmd_EntityChange.class, "", SystemHandlers::entityChanges);
        r.on(DOCmd_GetStoreSnapshot.class, "", (cmd, c) -> {
            cmd.Answer.CatalogIDs.setArray(ids(c.st, DOEnt_Catalog.class));
            cmd.Answer.EventIDs.setArray(ids(c.st, DOEnt_Event.class));
            cmd.Answer.ProductIDs.setArray(ids(c.st, DOEnt_Product.class));
            cmd.Answer.PromoRuleIDs.setArray(ids(c.st, DOEnt_PromoRule.class));
            cmd.Answer.MaskIDs.setArray(ids(c.st, DOEnt_Mask.class));
            cmd.Answer.DocTemplateIDs.setArray(ids(c.st, DOEnt_DocTemplate.class));
            cmd.Answer.CalendarIDs.setArray(ids(c.st, DOEnt_Calendar.class));
            cmd.Answer.TaxIDs.setArray(ids(c.st, DOEnt_Tax.class));
        });
        r.on(DOCmd_DocTemplate.class, "Search", (cmd, c) -> {
            // the document reports: the templates the back office runs (/docproc), not the print layouts
            for (DOEnt_DocTemplate t : BoStore.filter(c.st.entities(DOEnt_DocTemplate.class),
                    t -> t.DocTemplate.DocEditorType.isLookup(LkSNDocEditorType.Report, LkSNDocEditorType.DataExport))) {
                DOCmd_DocTemplate.DOAnswer.DOSearchAnswer.DOSearchItem item = cmd.Answer.Search.DocTemplateList.add();
                item.DocTemplateId.assign(t.DocTemplate.DocTemplateId);
                item.DocTemplateName.assign(t.DocTemplate.DocTemplateName);
                item.IconName.assign(t.DocTemplate.IconName);
            }
        });
        r.on(DOCmd_DocTemplate.class, "LoadDynDataSource", SystemHandlers::dynDataSource);
        r.on(DOCmd_MetaData.class, "LoadMetaData", (cmd, c) -> {
            DOCmd_MetaData.DORequest.DOLoadMetaDataRequest q = cmd.Request.LoadMetaData;
            for (DOMetaDataItem m : metaDataOf(c.st, q.EntityType.getLkValue(), q.EntityId.getNullString())) {
                DOMetaDataItem item = cmd.Answer.LoadMetaData.MetaDataList.add();
                item.assign(m);
                DOMetaField f = metaField(c.st, m);
                if (f != null) {
                    item.MetaFieldId.assign(f.MetaFieldId);
                    item.MetaFieldCode.assign(f.MetaFieldCode);
                }
            }
        });
        r.on(DOCmd_MetaData.class, "RandomRegenerate", SystemHandlers::randomMetaValue);
        r.on(DOCmd_Repository.class, "Save", SystemHandlers::repositorySave);
        r.on(DOCmd_Upload.class, "Add", SystemHandlers::upload);
        r.on(DOCmd_CCAuth.class, "PostCCAuthRequest", SystemHandlers::ccAuth);
        r.on(DOCmd_CCAuth.class, "GetCCAuthStatus", (cmd, c) -> {
            BoStore.AuthRec a = c.st.ccAuths.get(BoStore.key(cmd.Request.GetCCAuthStatus.AuthId));
            if (a == null)
                throw BoError.notFound("Authorization " + cmd.Request.GetCCAuthStatus.AuthId.getEmptyString());
            DOCmd_CCAuth.DOAnswer.DOGetCCAuthStatusAnswer ans = cmd.Answer.GetCCAuthStatus;
            ans.AuthId.setString(a.authId);
            ans.ReqStatus.setLkValue(LkSNUploadStatus.Success);
            ans.AuthStatus.setLkValue(a.approved ? LkSNCCAuthStatus.Approved : LkSNCCAuthStatus.Declined);
            ans.AuthTxtMessage.setString(a.message);
            ans.CustomData.setString(a.customData);
        });
        r.on(DOCmd_CCAuth.class, "PostSignature", (cmd, c) -> {
            BoStore.AuthRec a = c.st.ccAuths.get(BoStore.key(cmd.Request.PostSignature.AuthId));
            if (a == null)
                throw BoError.notFound("Authorization " + cmd.Request.PostSignature.AuthId.getEmptyString());
            if (cmd.Request.PostSignature.Image.isNull())
                throw BoError.bad("Signature image missing");
            BoStore.RepoRec sig = new BoStore.RepoRec(); // kept in the repository, beside the authorization
            sig.repositoryId = BoStore.newId();
            sig.entityId = a.authId;
            sig.data = cmd.Request.PostSignature.Image.getString();
            c.st.repository.put(BoStore.key(sig.repositoryId), sig);
        });
        r.on(DOCmd_Siae.class, "CheckProduct", (cmd, c) -> {
            DOEnt_Product p = c.st.product(cmd.Request.CheckProduct.ProductId.getString());
            if (p == null)
                throw BoError.notFound("Product " + cmd.Request.CheckProduct.ProductId.getEmptyString());
            cmd.Answer.CheckProduct.IsSIAE.setBoolean(p.Product.FiscalProduct.getBoolean());
            cmd.Answer.CheckProduct.IsSmaterializzato.setBoolean(p.Product.SiaeSmaterializzato.getBoolean());
        });
        r.on(DOCmd_Siae.class, "GetSealsAndSave", SystemHandlers::sealsAndSave);
        r.on(DOCmd_Siae.class, "GetSiaeData", (cmd, c) -> {
            Object[] pm = c.st.mediaById(cmd.Request.GetSiaeData.MediaId.getString());
            DOSiaeFullDetail seal = null;
            if (pm != null)
                for (DOPortfolio.DOMediaCode mc : ((DOPortfolio.DOMedia) pm[1]).MediaCodeList)
                    for (Map.Entry<String, String> e : c.st.sealMedia.entrySet())
                        if (e.getValue().equalsIgnoreCase(mc.MediaCode.getEmptyString()))
                            seal = c.st.seals.get(e.getKey());
            if (seal == null)
                throw BoError.notFound("Fiscal seal of media " + cmd.Request.GetSiaeData.MediaId.getEmptyString());
            cmd.Answer.GetSiaeData.Seal.assign(seal);
        });
        r.on(DOCmd_Siae.class, "IsVoidAllowed", (cmd, c) -> {
            Object[] pt = c.st.ticket(cmd.Request.IsVoidAllowed.TicketId.getString());
            if (pt == null)
                throw BoError.notFound("Ticket " + cmd.Request.IsVoidAllowed.TicketId.getEmptyString());
            String why = AccountHandlers.voidRefusal(c.st, (DOPortfolio) pt[0], (DOPortfolio.DOTicket) pt[1]);
            cmd.Answer.IsVoidAllowed.IsAllowed.setBoolean(why == null);
            cmd.Answer.IsVoidAllowed.Message.setString(why);
        });
        r.on(DOCmd_Siae.class, "ReissueSeals", (cmd, c) -> {
            for (String code : cmd.Request.ReissueSeals.SealCodes.getArray()) {
                DOSiaeFullDetail old = voidSeal(c.st, code, "Reissue");
                DOSiaeFullDetail seal = newSeal(c.st, c.st.sealMedia.get(code), old.PrezzoTitolo.getFloat(), old.PrezzoPrevendita.getFloat());
                seal.TitoloEvento.assign(old.TitoloEvento);
                seal.DataOraEvento.assign(old.DataOraEvento);
                for (String f : new String[] {"IvaTitolo", "IvaPrevendita", "TipoTitolo", "TipoTitoloDesc"})
                    seal.findChildField(f).assign(old.findChildField(f));
                seal.SigilloAnnullo.setString(code);
                cmd.Answer.SealList.add().assign(seal);
            }
        });
        r.on(DOCmd_Siae.class, "VoidSealsPrintError", (cmd, c) -> {
            for (String code : cmd.Request.VoidSealsPrintError.SealCodes.getArray())
                voidSeal(c.st, code, "Print error");
        });
    }

    ////////////////////////////////////////////////////////////////////
    //// Login

    private static void login(DOCmd_Login cmd, BoCall c) {
        DOCmd_Login.DORequest.DOLoginRequest q = cmd.Request.Login;
        BoStore.UserRec u = c.st.userByName(q.UserName.getString());
        if (u == null)
            throw new BoError(BackOfficeServer.STATUS_LOGIN_REFUSED, "Unknown user: " + q.UserName.getEmptyString());
        if (q.AutoLogin.getBoolean()) {
            if (!u.autoLogin)
                throw new BoError(BackOfficeServer.STATUS_LOGIN_REFUSED, "User " + q.UserName.getString() + " may not log in automatically");
        } else if (!u.password.equals(q.Password.getEmptyString()))
            throw new BoError(BackOfficeServer.STATUS_LOGIN_REFUSED, "Wrong password for " + q.UserName.getString());
        if (q.Supervisor.getBoolean() && !u.supervisor)
            throw new BoError(BackOfficeServer.STATUS_FORBIDDEN, q.UserName.getString() + " is not a supervisor");
        String wsId = q.WorkstationId.isNull() ? c.wsId() : q.WorkstationId.getString();
        DOEnt_Workstation.DOWorkstation ws = c.st.workstation(wsId);
        if (ws == null)
            throw BoError.notFound("Workstation " + wsId);
        if (!q.NewPassword.isNull()) {
            if (q.NewPassword.getString().length() < 4)
                throw BoError.bad("The new password needs 4 characters at least");
            u.password = q.NewPassword.getString();
        }
        cmd.Answer.Login.User.assign(u.ent.User);
        cmd.Answer.Login.User.Rights.assign(effectiveRights(c.st, ws, u));
        if (!q.Supervisor.getBoolean()) {
            c.st.sessions.put(c.session, u.ent.User.AccountId.getString());
            c.st.loggedIn.put(BoStore.key(u.ent.User.AccountId), wsId);
        }
    }

    /** The workstation's rights (workstationRights) with the user's own rights over them. */
    static DORightRoot effectiveRights(BoStore st, DOEnt_Workstation.DOWorkstation ws, BoStore.UserRec u) {
        DORightRoot r = workstationRights(st, ws);
        overlay(r, u.ent.User.Rights);
        return r;
    }

    /**
     * The rights a workstation gets: those saved for its location, those of its operating area
     * over them, its own over both. POS_ToolbarPosition names the level whose toolbar layout wins.
     */
    static DORightRoot workstationRights(BoStore st, DOEnt_Workstation.DOWorkstation ws) {
        DORightRoot r = new DORightRoot();
        LookupItem position = null;
        Object[][] levels = {{LkSNEntityType.Location, st.areaRights.get(BoStore.key(ws.LocationId))},
                {LkSNEntityType.OperatingArea, st.areaRights.get(BoStore.key(ws.OpAreaId))}, {LkSNEntityType.Workstation, ws.Rights}};
        for (Object[] level : levels) {
            DORightRoot lr = (DORightRoot) level[1];
            if (lr == null)
                continue;
            overlay(r, lr);
            if (!lr.POS_ToolbarJSON.isNull())
                position = (LookupItem) level[0];
        }
        r.POS_ToolbarPosition.setLkValue(position);
        return r;
    }

    private static void overlay(JvNode dst, JvNode src) {
        for (JvNode s : src.getChildNodes()) {
            JvNode d = dst.findChildNode(s.getNodeName());
            if (d == null)
                continue;
            if (s instanceof JvFieldNode) {
                if (!((JvFieldNode) s).isNull())
                    d.assign(s);
            } else if (s instanceof FtList) {
                if (!s.isEmpty())
                    d.assign(s);
            } else
                overlay(d, s);
        }
    }

    /** The user logged in offline at the request's workstation; the answer names where the user was logged in. */
    private static void offlineLogin(DOCmd_Login cmd, BoCall c) {
        String userId = cmd.Request.OfflineLogin.UserAccountId.getNullString();
        String wsId = cmd.Request.OfflineLogin.WorkstationId.isNull(c.wsId());
        if (c.st.user(userId) == null)
            throw BoError.notFound("User " + userId);
        DOEnt_Workstation.DOWorkstation ws = c.st.workstation(wsId);
        if (ws == null)
            throw BoError.notFound("Workstation " + wsId);
        String before = c.st.loggedIn.get(BoStore.key(userId));
        DOEnt_Workstation.DOWorkstation shown = before == null ? ws : c.st.workstation(before);
        cmd.Answer.OfflineLogin.WorkstationId.assign(shown.WorkstationId);
        cmd.Answer.OfflineLogin.WorkstationName.assign(shown.WorkstationName);
        c.st.loggedIn.put(BoStore.key(userId), wsId);
        c.st.sessions.put(c.session, userId);
    }

    /**
     * Stores the rights sent (the toolbar layout; none clears it) for a workstation, a user, or a
     * location or operating area, whose workstations get them below their own (workstationRights).
     */
    private static void saveRights(DOCmd_Right cmd, BoCall c) {
        DOCmd_Right.DORequest.DOSaveRequest q = cmd.Request.Save;
        String id = q.EntityId.getNullString();
        LookupItem type = q.EntityType.getLkValue();
        DORightRoot rights;
        DOEnt_Workstation.DOWorkstation ws = c.st.workstation(id);
        BoStore.UserRec u = c.st.user(id);
        boolean area = type != null && type.isLookup(LkSNEntityType.Location, LkSNEntityType.OperatingArea);
        if (area) {
            if (BoStore.filter(c.st.list(type.isLookup(LkSNEntityType.Location) ? "Locations" : "OpAreas"), li -> BoStore.key(li.id).equals(BoStore.key(id))).isEmpty())
                throw BoError.notFound(type.getDescription() + " " + id);
            rights = c.st.areaRights.computeIfAbsent(BoStore.key(id), k -> new DORightRoot());
        } else if (ws != null)
            rights = ws.Rights;
        else if (u != null)
            rights = u.ent.User.Rights;
        else
            throw BoError.notFound("Entity " + id);
        if (q.RightList.isEmpty())
            throw BoError.bad("No right sent");
        for (DOCmd_Right.DORight right : q.RightList) {
            if (!right.RightType.isLookup(LkSNRightType.ToolbarJSON))
                throw BoError.bad("Right type " + right.RightType.getInt() + " cannot be saved");
            rights.POS_ToolbarJSON.assign(right.RightValue);
        }
        if (!area)
            c.st.changed(ws != null ? LkSNEntityType.Workstation : LkSNEntityType.Person, id, true);
        else // the workstations there load their rights again
            for (DOEnt_Workstation w : c.st.workstations.values())
                if (BoStore.same(w.Workstation.LocationId, id) || BoStore.same(w.Workstation.OpAreaId, id))
                    c.st.changed(LkSNEntityType.Workstation, w.Workstation.WorkstationId.getString(), true);
    }

    ////////////////////////////////////////////////////////////////////
    //// Messages, notify logs, locks

    private static BoStore.MessageRec findMessage(BoStore st, String id) {
        for (BoStore.MessageRec m : st.messages)
            if (BoStore.same(m.msg.MessageId, id))
                return m;
        throw BoError.notFound("Message " + id);
    }

    private static void messageSearch(DOCmd_Message cmd, BoCall c) {
        String wsId = cmd.Request.Search.WorkstationId.isNull(c.wsId());
        String userId = cmd.Request.Search.UserAccountId.isNull(c.userId());
        List<BoStore.MessageRec> list = BoStore.filter(c.st.messages, m -> (m.workstationId == null || BoStore.key(m.workstationId).equals(BoStore.key(wsId)))
                && (m.userAccountId == null || BoStore.key(m.userAccountId).equals(BoStore.key(userId))));
        list.sort((a, b) -> b.msg.CreateDateTime.getDate2().compareTo(a.msg.CreateDateTime.getDate2()));
        for (BoStore.MessageRec m : list) {
            DOMessage item = cmd.Answer.Search.MessageList.add();
            item.assign(m.msg);
            item.ReadByUser.setBoolean(c.st.readMessages.contains(BoStore.key(m.msg.MessageId) + "|" + BoStore.key(userId)));
        }
        Long limit = c.st.boxCashLimits.get(BoStore.key(wsId));
        BoStore.BoxRec box = SaleHandlers.openBox(c.st, wsId);
        cmd.Answer.Search.BoxCashLimitWarn.setBoolean(limit != null && box != null && SaleHandlers.cashInBox(c.st, box) > limit);
    }

    static void saveNotifyLogs(BoStore st, FtList<DOSaveNotifyLogRequest.DONotifyLogItem> items) {
        for (DOSaveNotifyLogRequest.DONotifyLogItem item : items) {
            DOSaveNotifyLogRequest.DONotifyLogItem copy = st.notifyLogs.NotifyLogList.add();
            copy.assign(item);
            if (copy.LogDateTime.isNull())
                copy.LogDateTime.setDate2(JvDate2.now());
        }
    }

    private static void acquireLock(DOCmd_Lock cmd, BoCall c) {
        DOCmd_Lock.DORequest.DOAcquireLockRequest q = cmd.Request.AcquireLock;
        if (q.EntityId.isNull())
            throw BoError.bad("Entity id missing");
        String k = q.EntityType.getInt() + "|" + BoStore.key(q.EntityId);
        BoStore.LockRec lock = c.st.locks.get(k);
        if (lock != null && !BoStore.key(lock.workstationId).equals(BoStore.key(c.wsId()))) {
            cmd.Answer.AcquireLock.Acquired.setBoolean(false);
            cmd.Answer.AcquireLock.LockInfo.assign(lock.info);
            return;
        }
        if (lock == null) {
            lock = new BoStore.LockRec();
            lock.info.LockId.newUUID();
            c.st.locks.put(k, lock);
        }
        DOEnt_Workstation.DOWorkstation ws = c.ws();
        lock.workstationId = c.wsId();
        lock.strong = q.StrongLock.getBoolean();
        lock.info.LockDateTime.setDate2(JvDate2.now());
        lock.info.WorkstationName.setString(ws == null ? c.wsId() : ws.WorkstationName.getString());
        lock.info.UserAccountName.setString(c.userName());
        lock.info.EntityDesc.setString(q.EntityType.getLookupDesc() + " " + q.EntityId.getString());
        cmd.Answer.AcquireLock.Acquired.setBoolean(true);
    }

    ////////////////////////////////////////////////////////////////////
    //// Short lists, entities, changes

    private static void commonList(DOCmd_CommonList cmd, BoCall c) {
        String type = cmd.Request.ListType.getEmptyString();
        String parent = cmd.Request.ParentId.getNullString();
        FtList<DOCmd_CommonList.DOListItem> out = cmd.Answer.ItemList;
        switch (type) {
            case "Locations":
            case "OpAreas":
            case "AccAreas":
            case "TagsProductType":
                String name = type.equals("AccAreas") ? "AccessAreas" : type.equals("TagsProductType") ? "Tags" : type;
                for (BoStore.ListItem li : c.st.list(name))
                    if (parent == null || li.parentId == null || BoStore.key(li.parentId).equals(BoStore.key(parent)))
                        BoStore.fill(out.add(), li.id, li.code, li.name);
                break;
            case "Workstations":
                for (DOEnt_Workstation ent : c.st.workstations.values())
                    if (parent == null || BoStore.same(ent.Workstation.OpAreaId, parent))
                        BoStore.fill(out.add(), ent.Workstation.WorkstationId.getString(), ent.Workstation.WorkstationCode.getString(),
                                ent.Workstation.WorkstationName.getString());
                break;
            case "Users":
                for (BoStore.UserRec u : c.st.users.values())
                    BoStore.fill(out.add(), u.ent.User.AccountId.getString(), u.ent.User.UserName.getString(), u.ent.User.AccountName.getString());
                break;
            case "Organization":
                for (DOEnt_Account a : c.st.entities(DOEnt_Account.class))
                    if (a.Account.EntityType.isLookup(LkSNEntityType.Organization)
                            && (!cmd.Request.ActiveOnly.getBoolean() || a.Account.AccountStatus.isNull() || a.Account.AccountStatus.getInt() == 1))
                        BoStore.fill(out.add(), a.Account.AccountId.getString(), a.Account.AccountCode.getString(), a.Account.DisplayName.getString());
                break;
            default:
                throw BoError.bad("Unknown list " + type);
        }
    }

    /** The entity a cache asks for by class name and id (lists are built from the store). */
    static JvDocument entity(BoStore st, String className, String id) {
        JvDocument doc = null;
        switch (className) {
            case "DOEnt_Workstation":
                DOEnt_Workstation.DOWorkstation ws = st.workstation(id);
                if (ws != null) {
                    DOEnt_Workstation ent = new DOEnt_Workstation();
                    ent.Workstation.assign(ws);
                    ent.Workstation.Rights.assign(workstationRights(st, ws));
                    doc = ent;
                }
                break;
            case "DOEnt_User":
                BoStore.UserRec u = st.user(id);
                if (u != null) {
                    DOEnt_User ent = new DOEnt_User();
                    ent.User.assign(u.ent.User);
                    doc = ent;
                }
                break;
            case "DOCategoryProduct":
                if (st.entity(DOEnt_Category.class, id) != null) {
                    DOCategoryProduct cp = new DOCategoryProduct();
                    cp.ProductIDs.setArray(BoStore.filter(st.categoryProducts.get(BoStore.key(id)), p -> st.product(p) != null).toArray(new String[0]));
                    doc = cp;
                }
                break;
            case "DOCategoryEvent":
                if (st.entity(DOEnt_Category.class, id) != null) {
                    DOCategoryEvent ce = new DOCategoryEvent();
                    ce.EventIDs.setArray(BoStore.filter(st.categoryEvents.get(BoStore.key(id)), e -> st.entity(DOEnt_Event.class, e) != null)
                            .toArray(new String[0]));
                    doc = ce;
                }
                break;
            case "DOEnt_PromoRuleList":
                DOEnt_PromoRuleList prl = new DOEnt_PromoRuleList();
                for (DOEnt_PromoRule p : st.entities(DOEnt_PromoRule.class))
                    prl.PromoRuleList.add().ProductId.assign(p.PromoRule.ProductId);
                doc = prl;
                break;
            case "DOEnt_OrderConfTemplateList":
                DOEnt_OrderConfTemplateList ocl = new DOEnt_OrderConfTemplateList();
                for (DOEnt_DocTemplate t : st.entities(DOEnt_DocTemplate.class))
                    // (the template's type field is typed with the editor types: compared by code)
                    if (t.DocTemplate.DocTemplateType.getInt() == LkSNDocTemplateType.OrderConfirmation.getCode()) {
                        DODocTemplateRef ref = ocl.DocTemplateList.add();
                        // id, name and the sale states the seed's template serves
                        ref.assign(st.docTemplateRefs.get(BoStore.key(t.DocTemplate.DocTemplateId)));
                        ref.DocTemplateType.setLkValue(LkSNDocTemplateType.OrderConfirmation);
                    }
                doc = ocl;
                break;
            case "DOEnt_EventList":
                doc = new DOEnt_EventList();
                break;
            case "DOEnt_PerformanceList":
                if (id == null || st.entity(DOEnt_Event.class, id) != null)
                    doc = new DOEnt_PerformanceList();
                break;
            case "DOEnt_Translation":
                if (id == null || st.langs.containsKey(id.toLowerCase()))
                    doc = new DOEnt_Translation();
                break;
            case "DOEnt_Account":
                if (st.account(id) != null)
                    AccountHandlers.account(st, id); // counts and credit brought up to date
                doc = st.account(id);
                break;
            default:
                for (Class<?> cls : new Class<?>[] {DOEnt_Catalog.class, DOEnt_Category.class, DOEnt_Product.class, DOEnt_Event.class,
                        DOEnt_ProductFamily.class, DOEnt_SeatMap.class, DOEnt_DocTemplate.class, DOEnt_PromoRule.class, DOEnt_Mask.class,
                        DOEnt_Calendar.class, DOEnt_Tax.class})
                    if (cls.getSimpleName().equals(className))
                        doc = st.entity(cls.asSubclass(JvDocument.class), id);
        }
        if (doc == null)
            throw BoError.notFound(className + " " + id);
        return doc;
    }

    private static String[] ids(BoStore st, Class<?> cls) {
        Map<String, JvDocument> m = st.entities.get(cls);
        List<String> r = new ArrayList<>();
        if (m != null)
            r.addAll(m.keySet());
        if (cls == DOEnt_Catalog.class) // the roots only: the nodes below come with them
            r.removeIf(id -> !st.entity(DOEnt_Catalog.class, id).Catalog.ParentCatalogId.isNull());
        return r.toArray(new String[0]);
    }

    private static void entityChanges(DOCmd_EntityChange cmd, BoCall c) {
        final int pageSize = 100;
        long last = cmd.Request.LastSequence.getLong();
        int[] types = cmd.Request.EntityTypes.getArray();
        List<BoStore.ChangeRec> list = BoStore.filter(c.st.changes, ch -> {
            if (ch.sequence <= last)
                return false;
            if (types.length == 0)
                return true;
            for (int t : types)
                if (t == ch.entityType.getCode())
                    return true;
            return false;
        });
        for (BoStore.ChangeRec ch : list.subList(0, Math.min(pageSize, list.size()))) {
            DOCmd_EntityChange.DOAnswer.DOEntity e = cmd.Answer.EntityList.add();
            e.EntityId.setString(ch.entityId);
            e.EntityType.setLkValue(ch.entityType);
            e.InsertUpdate.setBoolean(ch.insertUpdate);
            e.Sequence.setLong(ch.sequence);
        }
        cmd.Answer.HasMoreData.setBoolean(list.size() > pageSize);
        cmd.Answer.MostRecentSequence.setLong(c.st.lastSequence);
    }

    /** What a template prints of an entity: its type, its name and its meta data. */
    private static void dynDataSource(DOCmd_DocTemplate cmd, BoCall c) {
        LookupItem type = cmd.Request.LoadDynDataSource.EntityType.getLkValue();
        String id = cmd.Request.LoadDynDataSource.EntityId.getNullString();
        DODynBase ans = cmd.Answer.LoadDynDataSource;
        for (DOMetaDataItem m : metaDataOf(c.st, type, id))
            ans.MetaDataList.add().assign(m);
        DOEnt_Account a = c.st.account(id);
        ans.EntityType.setLkValue(a == null ? type : a.Account.EntityType.getLkValue());
        if (a != null)
            ans.DisplayName.assign(a.Account.DisplayName);
        else if (type.isLookup(LkSNEntityType.Workstation))
            ans.DisplayName.assign(c.st.workstation(id).WorkstationName);
        else if (type.isLookup(LkSNEntityType.ProductType))
            ans.DisplayName.assign(c.st.product(id).Product.ProductName);
        else if (type.isLookup(LkSNEntityType.Event))
            ans.DisplayName.assign(c.st.entity(DOEnt_Event.class, id).Event.EventName);
        else if (type.isLookup(LkSNEntityType.Sale))
            ans.DisplayName.assign(c.st.sales.get(BoStore.key(id)).sale.SaleCode);
        else if (type.isLookup(LkSNEntityType.Transaction))
            ans.DisplayName.setString(c.st.transactions.get(BoStore.key(id)).code);
    }

    private static boolean entityExists(BoStore st, LookupItem type, String id) {
        if (type == null || id == null)
            return false;
        if (BoStore.isAccountType(type))
            return st.account(id) != null;
        if (type.isLookup(LkSNEntityType.Workstation))
            return st.workstation(id) != null;
        if (type.isLookup(LkSNEntityType.ProductType))
            return st.product(id) != null;
        if (type.isLookup(LkSNEntityType.Event))
            return st.entity(DOEnt_Event.class, id) != null;
        Map<String, ?> m = type.isLookup(LkSNEntityType.Sale) ? st.sales : type.isLookup(LkSNEntityType.Transaction) ? st.transactions
                : type.isLookup(LkSNEntityType.Portfolio) ? st.portfolios : type.isLookup(LkSNEntityType.Media) ? st.medias
                : type.isLookup(LkSNEntityType.Voucher) ? st.vouchers : null;
        return m != null && m.containsKey(BoStore.key(id));
    }

    ////////////////////////////////////////////////////////////////////
    //// Meta data and repository

    /** The meta data of an entity: an account's own list, else what was stored for the entity. */
    static List<DOMetaDataItem> metaDataOf(BoStore st, LookupItem type, String id) {
        DOEnt_Account a = st.account(id);
        if (a != null)
            return a.Account.MetaDataList.getItems();
        if (!entityExists(st, type, id))
            throw BoError.notFound("Entity " + id);
        List<DOMetaDataItem> l = st.metaData.get(BoStore.key(id));
        return l == null ? new ArrayList<>() : l;
    }

    private static DOMetaField metaField(BoStore st, DOMetaDataItem m) {
        for (DOMetaField f : st.metaFields)
            if (BoStore.same(f.MetaFieldId, m.MetaFieldId.getNullString()) || !m.MetaFieldType.isNull() && f.MetaFieldType.isLookup(m.MetaFieldType.getLkValue()))
                return f;
        return null;
    }

    /** A new random code for the meta field, unused by any account. */
    private static void randomMetaValue(DOCmd_MetaData cmd, BoCall c) {
        String fieldId = cmd.Request.RandomRegenerate.MetaFieldId.getNullString();
        DOMetaField field = null;
        for (DOMetaField f : c.st.metaFields)
            if (BoStore.same(f.MetaFieldId, fieldId))
                field = f;
        if (field == null)
            throw BoError.notFound("Meta field " + fieldId);
        List<String> used = new ArrayList<>();
        for (DOEnt_Account a : c.st.entities(DOEnt_Account.class))
            for (DOMetaDataItem m : a.Account.MetaDataList)
                if (BoStore.same(m.MetaFieldId, fieldId))
                    used.add(m.Value.getEmptyString());
        String value;
        do
            value = String.format("%010d", Math.abs(random.nextLong() % 10000000000L));
        while (used.contains(value));
        cmd.Answer.RandomRegenerate.Value.setString(value);
    }

    private static void repositorySave(DOCmd_Repository cmd, BoCall c) {
        DOCmd_Repository.DORequest.DOSaveRequest q = cmd.Request.Save;
        if (q.DocData.isNull())
            throw BoError.bad("No file data");
        if (!q.EntityId.isNull() && !entityExists(c.st, q.EntityType.getLkValue(), q.EntityId.getString()))
            throw BoError.notFound("Entity " + q.EntityId.getString());
        BoStore.RepoRec r = new BoStore.RepoRec();
        r.repositoryId = BoStore.newId();
        r.entityId = q.EntityId.getNullString();
        r.entityType = q.EntityType.getLkValue();
        r.data = q.DocData.getString();
        c.st.repository.put(BoStore.key(r.repositoryId), r);
        DOEnt_Account a = r.entityId == null ? null : c.st.account(r.entityId);
        if (q.ProfilePicture.getBoolean() && a != null) {
            a.Account.ProfilePictureId.setString(r.repositoryId);
            for (DOPortfolio p : c.st.portfolios.values())
                if (BoStore.same(p.AccountId, r.entityId))
                    p.AccountProfilePictureId.setString(r.repositoryId);
            c.st.changed(a.Account.EntityType.getLkValue(), r.entityId, true);
        }
        cmd.Answer.Save.RepositoryId.setString(r.repositoryId);
    }

    ////////////////////////////////////////////////////////////////////
    //// Upload queue

    private static void upload(DOCmd_Upload cmd, BoCall c) throws Exception {
        DOCmd_Upload.DORequest.DOAddRequest q = cmd.Request.Add;
        if (q.MsgRequest.isNull())
            throw BoError.bad("Empty upload");
        String uploadId = BoStore.key(q.UploadId);
        if (c.st.uploads.containsKey(uploadId))
            return; // sent again after a lost answer: taken once
        if (q.UploadType.isLookup(LkSNUploadType.PostTransaction)) {
            DOCmd_PostTransaction trn = new DOCmd_PostTransaction();
            trn.setXMLString(q.MsgRequest.getString());
            SaleHandlers.post(c, trn);
        } else if (q.UploadType.isLookup(LkSNUploadType.Rotations)) {
            RotationsCounter.DORotations rot = new RotationsCounter.DORotations();
            rot.setXMLString(q.MsgRequest.getString());
            for (RotationsCounter.DORotations.DOAptRotations apt : rot.AccessPointList) {
                if (c.st.accessPoint(apt.AccessPointId.getString()) == null)
                    throw BoError.notFound("Access point " + apt.AccessPointId.getString());
                int[] counts = c.st.rotations.computeIfAbsent(BoStore.key(apt.AccessPointId), k -> new int[2]);
                counts[0] += apt.EntryCount.getInt();
                counts[1] += apt.ExitCount.getInt();
            }
        } else
            throw BoError.bad("Unknown upload type " + q.UploadType.getInt());
        c.st.uploads.put(uploadId, true);
    }

    ////////////////////////////////////////////////////////////////////
    //// Card authorizations

    /** Authorizes a card payment: a card number must pass the Luhn check and the card must not be expired. */
    private static void ccAuth(DOCmd_CCAuth cmd, BoCall c) {
        DOCmd_CCAuth.DORequest.DOPostCCAuthRequestRequest q = cmd.Request.PostCCAuthRequest;
        if (q.Amount.isNull())
            throw BoError.bad("Amount missing");
        String number = q.CardNumber.getEmptyString();
        if (number.isEmpty() && !q.Track2.isNull())
            number = q.Track2.getString().replaceAll("^;?(\\d+).*$", "$1");
        BoStore.AuthRec a = new BoStore.AuthRec();
        a.authId = BoStore.newId();
        a.amount = q.Amount.getMoney();
        JvDate2 exp = q.CardExpDate.getDate2();
        if (!isCardNumber(number))
            a.message = "Card number not valid";
        else if (exp != null && exp.getEndOfMonth().isBefore(JvDate2.date()))
            a.message = "Card expired";
        else
            a.approved = true;
        if (a.approved) {
            a.message = "Approved, code " + String.format("%06d", Math.abs((a.authId + a.amount).hashCode()) % 1000000);
            a.customData = "AUTH=" + a.message.substring(a.message.length() - 6) + ";AMOUNT=" + a.amount;
        }
        c.st.ccAuths.put(BoStore.key(a.authId), a);
        cmd.Answer.PostCCAuthRequest.AuthId.setString(a.authId);
    }

    /** 12 to 19 digits ending in a right Luhn check digit (the card terminal stand-in checks its cards so too). */
    public static boolean isCardNumber(String number) {
        return number.matches("\\d{12,19}") && luhn(number);
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        boolean dbl = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = digits.charAt(i) - '0';
            if (dbl && (d *= 2) > 9)
                d -= 9;
            sum += d;
            dbl = !dbl;
        }
        return sum % 10 == 0;
    }

    ////////////////////////////////////////////////////////////////////
    //// Fiscal seals

    private static void sealsAndSave(DOCmd_Siae cmd, BoCall c) {
        FtList<DOCmd_Siae.DORequest.DOSealRequest> requests = cmd.Request.GetSealsAndSave.SealList;
        if (requests.isEmpty())
            throw BoError.bad("No seal asked");
        for (DOCmd_Siae.DORequest.DOSealRequest q : requests) {
            DOSiaeFullDetail seal = newSeal(c.st, q.MediaCode.getNullString(), q.TotalPrice.getFloat(), q.Prevendita.getFloat());
            BoStore.PerfRec p = c.st.performance(q.PerformanceId.getString());
            if (p != null) {
                seal.TitoloEvento.assign(p.ref.EventName);
                seal.DataOraEvento.assign(p.ref.DateTimeFrom);
            }
            DOEnt_Product prod = c.st.product(q.ProductId.getString());
            if (prod != null)
                seal.TipoTitoloDesc.assign(prod.Product.ProductName);
            // the VAT the prices hold at the product's taxes; the ticket type by the price paid: free
            // (O1), below the product's price (R1), else full (I1)
            long price = q.TotalPrice.getMoney(), tax = SaleHandlers.lineTax(c.st, q.ProductId.getString(), false, price, null);
            Long list = prod == null ? null : CatalogHandlers.price(prod.Product, c.ws() == null ? null : c.ws().SaleChannelId.getNullString());
            seal.IvaTitolo.setFloat(tax / 100f);
            seal.IvaPrevendita.setFloat(SaleHandlers.lineTax(c.st, q.ProductId.getString(), false, q.Prevendita.getMoney(), null) / 100f);
            seal.TipoTitolo.setString(price == 0 ? "O1" : list != null && price - tax - q.Prevendita.getMoney() < list ? "R1" : "I1");
            cmd.Answer.SealList.add().assign(seal);
        }
    }

    private static DOSiaeFullDetail newSeal(BoStore st, String mediaCode, float price, float presale) {
        DOSiaeFullDetail seal = new DOSiaeFullDetail();
        int serial = st.seals.size() + 1;
        String code = String.format("%016X", ((long) (st.licenseId * 1000003L + serial) * 0x9E3779B97F4A7C15L) >>> 1);
        seal.Sigillo.setString(code);
        seal.ProgressivoCarta.setString(String.format("%08d", serial));
        seal.CodiceCarta.setString(String.format("CS%08d", st.licenseId));
        seal.DataOraEmissione.setDate2(JvDate2.now());
        seal.PrezzoTitolo.setFloat(price);
        seal.PrezzoPrevendita.setFloat(presale);
        seal.Stato.setString("V");
        seal.StatoDesc.setString("Valid");
        st.seals.put(code, seal);
        if (mediaCode != null)
            st.sealMedia.put(code, mediaCode);
        return seal;
    }

    private static DOSiaeFullDetail voidSeal(BoStore st, String code, String reason) {
        DOSiaeFullDetail seal = st.seals.get(code);
        if (seal == null)
            throw BoError.notFound("Seal " + code);
        if ("A".equals(seal.Stato.getString()))
            throw BoError.bad("Seal " + code + " is void already");
        seal.Stato.setString("A");
        seal.StatoDesc.setString("Void");
        seal.CausaleAnnullamentoDesc.setString(reason);
        seal.DataOraEmissioneAnnullo.setDate2(JvDate2.now());
        return seal;
    }
}

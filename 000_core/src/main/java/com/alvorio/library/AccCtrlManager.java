package com.alvorio.library;

import com.alvorio.cl.ENetworkException;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.entity.dataobject.DOEnt_Workstation;
import com.alvorio.plugin.AccessPointBase;
import com.alvorio.service.dataobject.DOCmd_Validate;
import com.alvorio.ticket.lookup.LkSNTicketUsageType;
import com.alvorio.ticket.lookup.LkSNValidateResult;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The access points of the workstation and how their media codes are validated. While the back
 * office is reachable the online level applies, otherwise the offline level:
 * <ul>
 * <li>Full: the back office decides.</li>
 * <li>AllowValidMedia: the back office decides, but a media it knows always passes.</li>
 * <li>CodeValidation: no back office; a code passes when it is well formed.</li>
 * <li>NoValidation: every code passes.</li>
 * </ul>
 */
public class AccCtrlManager {
    public static final String EVENT_AptListChanged = "EVENT_AptListChanged";

    public enum OnlineValidationLevel {
        Full, AllowValidMedia, CodeValidation, NoValidation
    }

    public enum OfflineValidationLevel {
        CodeValidation, NoValidation
    }

    /** A well formed media code: 4 to 64 letters, digits or - _ . : # @. */
    private static final Pattern CODE_PATTERN = Pattern.compile("[0-9A-Za-z\\-_.:#@]{4,64}");

    private static final List<AptContainer> aptContainers = new ArrayList<>();
    private static volatile OnlineValidationLevel onlineValidationLevel = OnlineValidationLevel.Full;
    private static volatile OfflineValidationLevel offlineValidationLevel = OfflineValidationLevel.CodeValidation;

    ////////////////////////////////////////////////////////////////////
    //// Access points

    /**
     * Replaces the loaded access points with those of the current workstation. With asyncInit
     * each device starts on its own thread.
     */
    public static void loadAptsFromCfg(IvHR owner, boolean asyncInit) {
        unloadAllApts(null);
        List<AptContainer> created = new ArrayList<>();
        for (DOEnt_Workstation.DOWorkstation.DOAccessPoint aptDO : CFG.getCurrWorkstation().AccessPointList)
            created.add(new AptContainer(owner, aptDO, false));
        synchronized (aptContainers) {
            aptContainers.addAll(created);
        }
        for (final AptContainer cont : created) {
            if (asyncInit)
                JvThreadUtils.run(new Thread(cont::start, "AptInit-" + cont.getDescription()));
            else
                cont.start();
        }
        JvEventDispatcher.fire(null, EVENT_AptListChanged);
    }

    public static ArrayList<AptContainer> getAptContainers() {
        synchronized (aptContainers) {
            return new ArrayList<>(aptContainers);
        }
    }

    /** The container whose access point has the logical code, or null. */
    public static AptContainer getAptContainerByLogicalCode(String logicalCode) {
        for (AptContainer cont : getAptContainers())
            if (cont.getLogicalCode() != null && cont.getLogicalCode().equalsIgnoreCase(logicalCode))
                return cont;
        return null;
    }

    public static AptContainer getAptContainerById(String accessPointId) {
        for (AptContainer cont : getAptContainers())
            if (cont.getAccessPointId() != null && cont.getAccessPointId().equalsIgnoreCase(accessPointId))
                return cont;
        return null;
    }

    /** Stops and drops the access points of the owner (all of them when owner is null). */
    public static void unloadAllApts(IvHR owner) {
        List<AptContainer> removed = new ArrayList<>();
        synchronized (aptContainers) {
            for (AptContainer cont : aptContainers)
                if (owner == null || cont.getHRWrapper().getOwner() == owner)
                    removed.add(cont);
            aptContainers.removeAll(removed);
        }
        for (AptContainer cont : removed) {
            try {
                cont.free();
            } catch (Throwable t) {
                LOG.error(t);
            }
        }
        if (!removed.isEmpty())
            JvEventDispatcher.fire(null, EVENT_AptListChanged);
    }

    ////////////////////////////////////////////////////////////////////
    //// Validation levels

    public static OnlineValidationLevel getOnlineValidationLevel() {
        return onlineValidationLevel;
    }

    public static void setOnlineValidationLevel(OnlineValidationLevel level) {
        onlineValidationLevel = level;
    }

    public static void setOfflineValidationLevel(OfflineValidationLevel level) {
        offlineValidationLevel = level;
    }

    /**
     * Validates a media code read at the access point following the level in force; network
     * failures fall back to the offline level.
     */
    public static DOCmd_Validate validate(String accessPointId, String mediaCode, LookupItem operatorCmd,
            AccessPointBase.AptAccessType accessType) {
        if (WsBO.isConnected()) {
            OnlineValidationLevel level = onlineValidationLevel;
            if (level == OnlineValidationLevel.NoValidation)
                return localAnswer(true, "No validation");
            if (level == OnlineValidationLevel.CodeValidation)
                return codeAnswer(mediaCode);
            try {
                DOCmd_Validate ans = WsBO.validate(buildRequest(accessPointId, mediaCode, operatorCmd, accessType));
                if (level == OnlineValidationLevel.AllowValidMedia && !isGood(ans)
                        && !ans.Answer.ResultCode.isLookup(LkSNValidateResult.MediaNotFound)) {
                    ans.Answer.ResultCode.setLkValue(LkSNValidateResult.Good);
                    ans.Answer.OperatorMsg.setString("Valid media allowed: " + ans.Answer.OperatorMsg.getEmptyString());
                }
                return ans;
            } catch (ENetworkException e) {
                // the back office went away: the offline level decides
            } catch (Throwable t) {
                return systemError(JvUtils.getErrorMessage(t));
            }
        }
        if (offlineValidationLevel == OfflineValidationLevel.NoValidation)
            return localAnswer(true, "Offline: no validation");
        return codeAnswer(mediaCode);
    }

    public static boolean isGood(DOCmd_Validate ans) {
        return ans != null && ans.Answer.ResultCode.getLkValue() != null && LkSNValidateResult.isGood(ans.Answer.ResultCode.getLkValue());
    }

    /** True when the code is well formed (see CODE_PATTERN). */
    public static boolean isValidMediaCode(String mediaCode) {
        return mediaCode != null && CODE_PATTERN.matcher(mediaCode.trim()).matches();
    }

    static DOCmd_Validate buildRequest(String accessPointId, String mediaCode, LookupItem operatorCmd,
            AccessPointBase.AptAccessType accessType) {
        DOCmd_Validate req = new DOCmd_Validate();
        req.Request.MediaCode.setString(mediaCode);
        req.Request.OperatorCmd.setLkValue(operatorCmd);
        req.Request.RedemptionPoint.AccessPointId.setString(accessPointId);
        req.Request.RedemptionPoint.UsageType.setLkValue(
                accessType == AccessPointBase.AptAccessType.Exit ? LkSNTicketUsageType.Exit : LkSNTicketUsageType.Entry);
        return req;
    }

    private static DOCmd_Validate codeAnswer(String mediaCode) {
        return isValidMediaCode(mediaCode) ? localAnswer(true, "Code valid") : localAnswer(false, "Invalid code");
    }

    private static DOCmd_Validate localAnswer(boolean good, String msg) {
        DOCmd_Validate ans = new DOCmd_Validate();
        ans.Answer.ResultCode.setLkValue(good ? LkSNValidateResult.Good : LkSNValidateResult.Denied);
        ans.Answer.OperatorMsg.setString(msg);
        ans.Answer.CustomerMsg.setString(good ? "Welcome" : "Not valid");
        ans.Answer.Reentry.setBoolean(false);
        ans.Answer.Flash.setBoolean(false);
        return ans;
    }

    private static DOCmd_Validate systemError(String msg) {
        DOCmd_Validate ans = localAnswer(false, msg);
        ans.Answer.ResultCode.setLkValue(LkSNValidateResult.SystemError);
        ans.Answer.CustomerMsg.setString("Call the operator");
        return ans;
    }
}

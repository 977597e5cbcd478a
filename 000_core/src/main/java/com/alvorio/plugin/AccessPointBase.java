package com.alvorio.plugin;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Validate;
import com.alvorio.ticket.lookup.LkSNAccessPointControl;
import com.alvorio.ticket.lookup.LkSNTicketUsageType;
import com.alvorio.ticket.lookup.LkSNValidateResult;

/**
 * Base of an access point driver (turnstile, gate, virtual access point). It keeps the state the
 * monitor shows: status, lock, entry and exit control, lights, operator message, passage counters
 * and validation times. A read media code goes through doMediaRead: it is validated by the media
 * code validator when one is set, else by the back office (WsBO.validate); a good answer grants
 * one passage, which the device later reports with rotateIn or rotateOut. Every change fires
 * "EVENT_AptChanged" with the access point id as sender.
 */
public abstract class AccessPointBase extends JvHRObject {

    public enum AptStatus {
        Active, Warning, Error
    }

    /** Direction of a passage. */
    public enum AptAccessType {
        Entry, Exit
    }

    /** Reader side: Front reads for entry, Back for exit. */
    public enum AptReadPosition {
        Front, Back
    }

    /** What kind of reader produced the code. */
    public enum AptReadDataType {
        Barcode, RFID, Magnetic, Biometric
    }

    /** Result code of an answer made here (validator missing, locked, closed, failure). */
    public static final int RESULT_SYSTEM_ERROR = 999;

    private String accessPointId = null;
    private LookupItem entryControl = LkSNAccessPointControl.Controlled;
    private LookupItem exitControl = LkSNAccessPointControl.Controlled;
    private String settings = null;

    private AptStatus status = AptStatus.Warning;
    private String errorMsg = "Not initialized";
    private boolean locked = false;
    private boolean readerActive = false;
    private IMediaCodeValidator mediaCodeValidator = null;

    private String operatorMessage = "";
    private boolean goodLight = false;
    private boolean badLight = false;
    private boolean reentryLight = false;
    private boolean flashLight = false;

    private int waitingRotationsIn = 0;
    private int totalEntries = 0;
    private int totalExits = 0;
    private long validationCount = 0;
    private long validationTotalMs = 0;

    public AccessPointBase(IvHR owner) {
        super(owner);
    }

    /**
     * Configures and starts the access point, then fires "EVENT_NewApt".
     *
     * @param entryControl LkSNAccessPointControl item for entries (null: Controlled)
     * @param exitControl  LkSNAccessPointControl item for exits (null: Controlled)
     * @param settings     driver settings (a JSON text), or null
     */
    public void initApt(String accessPointId, LookupItem entryControl, LookupItem exitControl, String settings) {
        this.accessPointId = accessPointId;
        if (entryControl != null)
            this.entryControl = entryControl;
        if (exitControl != null)
            this.exitControl = exitControl;
        this.settings = settings;
        try {
            doInit();
        } catch (Throwable t) {
            setStatus(AptStatus.Error, JvUtils.getErrorMessage(t));
        }
        JvEventDispatcher.fire(accessPointId, "EVENT_NewApt");
    }

    /** Stops the device; the access point is then in Error "Finalized". */
    public void finalizeApt() {
        try {
            doFinalize();
        } finally {
            readerActive = false;
            setStatus(AptStatus.Error, "Finalized");
        }
    }

    /** Opens the device and sets the status. */
    protected abstract void doInit();

    /** Hook: releases the device. */
    protected void doFinalize() {
    }

    /** Hook: the device lets one person pass in the given direction. */
    protected void doOpen(AptAccessType accessType) {
    }

    /**
     * A media code was read. Validates it and, when good, grants one passage.
     *
     * @param operatorCmd LkSNAccessPointOperatorCmd item
     * @return the validation answer (never null)
     */
    public DOCmd_Validate.DOAnswer doMediaRead(String mediaCode, LookupItem operatorCmd, AptReadPosition readPosition,
            AptReadDataType dataType) {
        AptAccessType accessType = (readPosition == AptReadPosition.Back) ? AptAccessType.Exit : AptAccessType.Entry;
        LookupItem control = (accessType == AptAccessType.Exit) ? exitControl : entryControl;
        DOCmd_Validate cmd;
        long start = System.currentTimeMillis();
        if (status != AptStatus.Active)
            cmd = errorAnswer("Access point not active: " + errorMsg);
        else if (locked)
            cmd = errorAnswer("Access point locked");
        else if (control.isLookup(LkSNAccessPointControl.Closed))
            cmd = errorAnswer(accessType + " closed");
        else
            cmd = validate(mediaCode, operatorCmd, dataType, accessType);
        long elapsed = System.currentTimeMillis() - start;

        DOCmd_Validate.DOAnswer answer = cmd.Answer;
        LookupItem result = (answer.ResultCode.getInt() == RESULT_SYSTEM_ERROR) ? null : answer.ResultCode.getLkValue();
        boolean good = (result != null) && LkSNValidateResult.isGood(result);
        synchronized (this) {
            validationCount++;
            validationTotalMs += elapsed;
            operatorMessage = answer.OperatorMsg.getEmptyString();
            goodLight = good;
            badLight = !good;
            reentryLight = good && answer.Reentry.getBoolean();
            flashLight = answer.Flash.getBoolean();
        }
        if (good)
            grantPassage(accessType, control);
        else
            changed();
        return answer;
    }

    private DOCmd_Validate validate(String mediaCode, LookupItem operatorCmd, AptReadDataType dataType,
            AptAccessType accessType) {
        try {
            IMediaCodeValidator validator = mediaCodeValidator;
            if (validator != null)
                return validator.ValidateMediaCode(accessPointId, this, mediaCode, operatorCmd, dataType, accessType, false, false,
                        null, null);
            DOCmd_Validate req = new DOCmd_Validate();
            req.Request.MediaCode.setString(mediaCode);
            req.Request.RedemptionPoint.AccessPointId.setString(accessPointId);
            req.Request.RedemptionPoint.UsageType
                    .setLkValue((accessType == AptAccessType.Exit) ? LkSNTicketUsageType.Exit : LkSNTicketUsageType.Entry);
            return WsBO.validate(req);
        } catch (Throwable t) {
            return errorAnswer(JvUtils.getErrorMessage(t));
        }
    }

    private static DOCmd_Validate errorAnswer(String msg) {
        DOCmd_Validate result = new DOCmd_Validate();
        result.Answer.ResultCode.setInt(RESULT_SYSTEM_ERROR);
        result.Answer.OperatorMsg.setString(msg);
        result.Answer.CustomerMsg.setString("Call the operator");
        result.Answer.Reentry.setBoolean(false);
        result.Answer.Flash.setBoolean(false);
        return result;
    }

    /** One passage is allowed: the device opens, or the passage is counted at once (SimRotation). */
    private void grantPassage(AptAccessType accessType, LookupItem control) {
        if (accessType == AptAccessType.Entry)
            synchronized (this) {
                waitingRotationsIn++;
            }
        if (control.isLookup(LkSNAccessPointControl.SimRotation)) {
            if (accessType == AptAccessType.Exit)
                rotateOut(1);
            else
                rotateIn(1);
        } else {
            doOpen(accessType);
            changed();
        }
    }

    /** Lets one person in without validation. */
    public void openSingleEntry() {
        grantPassage(AptAccessType.Entry, entryControl);
    }

    /** The device reports count entries. */
    public void rotateIn(int count) {
        synchronized (this) {
            totalEntries += count;
            waitingRotationsIn = Math.max(0, waitingRotationsIn - count);
        }
        changed();
    }

    /** The device reports count exits. */
    public void rotateOut(int count) {
        synchronized (this) {
            totalExits += count;
        }
        changed();
    }

    protected void changed() {
        JvEventDispatcher.fire(accessPointId, "EVENT_AptChanged");
    }

    protected void setStatus(AptStatus status, String errorMsg) {
        this.status = status;
        this.errorMsg = (errorMsg == null) ? "" : errorMsg;
        changed();
    }

    protected void setReaderActive(boolean readerActive) {
        this.readerActive = readerActive;
        changed();
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        changed();
    }

    public boolean getLocked() {
        return locked;
    }

    public void setMediaCodeValidator(IMediaCodeValidator mediaCodeValidator) {
        this.mediaCodeValidator = mediaCodeValidator;
    }

    public IMediaCodeValidator getMediaCodeValidator() {
        return mediaCodeValidator;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public String getSettings() {
        return settings;
    }

    public AptStatus getStatus() {
        return status;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public LookupItem getEntryControl() {
        return entryControl;
    }

    public LookupItem getExitControl() {
        return exitControl;
    }

    public boolean getReaderActive() {
        return readerActive;
    }

    public String getOperatorMessage() {
        return operatorMessage;
    }

    public boolean getGoodLightStatus() {
        return goodLight;
    }

    public boolean getBadLightStatus() {
        return badLight;
    }

    public boolean getReentryLightStatus() {
        return reentryLight;
    }

    public boolean getFlashLightStatus() {
        return flashLight;
    }

    public int getWaitingRotationsIn() {
        return waitingRotationsIn;
    }

    public int getTotalEntries() {
        return totalEntries;
    }

    public int getTotalExits() {
        return totalExits;
    }

    /** Average validation time, e.g. "0.42s"; "-" before the first validation. */
    public synchronized String getValidationAverageTimeStr() {
        if (validationCount == 0)
            return "-";
        return String.format(java.util.Locale.ROOT, "%.2fs", validationTotalMs / (validationCount * 1000.0));
    }
}

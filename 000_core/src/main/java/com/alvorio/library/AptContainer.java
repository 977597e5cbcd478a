/*
 * Wraps one access point of the workstation data and the driver created for it. start resolves the
 * driver class with findDriverClass, builds it with this container as owner, sets this container
 * as its media code validator and calls initApt. Codes the driver reads come back through
 * ValidateMediaCode, which hands them to AccCtrlManager.validate and logs the answer with its
 * time. The monitor getters forward to the driver once it exists; before that, or when creation
 * failed, they return Error status, the stored creation error, zeros or off. free finalizes the
 * driver before the container itself is released.
 */
package com.alvorio.library;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.entity.dataobject.DOEnt_Workstation;
import com.alvorio.plugin.AccessPointBase;
import com.alvorio.plugin.IMediaCodeValidator;
import com.alvorio.plugin.PluginManager;
import com.alvorio.service.dataobject.DOCmd_Validate;
import com.alvorio.ticket.lookup.LkSNAccessPointControl;

/**
 * One access point of the workstation: it creates the driver the workstation data names (a class
 * registered with PluginManager under that name, else the class of that full name), validates
 * what the driver reads through AccCtrlManager (unless another validator took over) and shows the
 * driver's state to the monitor. A driver that cannot start leaves the container in Error.
 */
public class AptContainer extends JvHRObject implements IMediaCodeValidator {
    private final DOEnt_Workstation.DOWorkstation.DOAccessPoint aptDO;
    private AccessPointBase aptInstance = null;
    /**
     * getErrorMsg returns this while no driver exists, so it reads "Not started" until start runs
     * or fails.
     */
    private String createError = "Not started";

    public AptContainer(IvHR owner, DOEnt_Workstation.DOWorkstation.DOAccessPoint aptDO) {
        this(owner, aptDO, true);
    }

    /**
     * AccCtrlManager passes false, so the container is already in its list before the device
     * starts, possibly on its own thread.
     */
    AptContainer(IvHR owner, DOEnt_Workstation.DOWorkstation.DOAccessPoint aptDO, boolean start) {
        super(owner);
        this.aptDO = aptDO;
        if (start)
            start();
    }

    /** Creates and starts the driver. */
    void start() {
        try {
            Class<?> cls = findDriverClass(aptDO.DriverClassAlias.getString());
            // The driver class needs a public constructor taking an IvHR; it receives this
            // container.
            AccessPointBase apt = (AccessPointBase) cls.getConstructor(IvHR.class).newInstance(this);
            apt.setMediaCodeValidator(this);
            // Set before initApt: if initApt throws, status and error message still come from the
            // driver, and createError only reaches the log.
            aptInstance = apt;
            apt.initApt(getAccessPointId(), aptDO.EntryControl.getLkValue(), aptDO.ExitControl.getLkValue(),
                    aptDO.Settings.getNullString());
            LOG.localTrace(getDescription(), "Started: " + apt.getStatus() + " " + apt.getErrorMsg());
        } catch (Throwable t) {
            createError = JvUtils.getErrorMessage(t);
            LOG.localError(getDescription(), createError);
            // The event, keyed by access point id, lets listeners refresh after a failed start.
            JvEventDispatcher.fire(getAccessPointId(), "EVENT_AptChanged");
        }
    }

    /**
     * A registered plugin name wins over a full class name. Every failure surfaces as
     * ClassNotFoundException, which start catches; for example an unknown alias "X" gives "Access
     * point driver not found: X".
     */
    private static Class<?> findDriverClass(String driver) throws ClassNotFoundException {
        if (driver == null || driver.isEmpty())
            throw new ClassNotFoundException("Access point without driver");
        Class<?> cls;
        try {
            cls = PluginManager.findPluginClass(driver);
        } catch (ClassNotFoundException e) {
            try {
                cls = Class.forName(driver);
            } catch (ClassNotFoundException e2) {
                throw new ClassNotFoundException("Access point driver not found: " + driver);
            }
        }
        // Checked here so the cast in start cannot fail; a wrong class gives a readable message
        // instead.
        if (!AccessPointBase.class.isAssignableFrom(cls))
            throw new ClassNotFoundException(driver + " is not an access point driver");
        return cls;
    }

    /** Validation of what the driver reads: the levels of AccCtrlManager, logged locally. */
    @Override
    public DOCmd_Validate ValidateMediaCode(String accessPointId, AccessPointBase apt, String mediaCode, LookupItem operatorCmd,
            AccessPointBase.AptReadDataType dataType, AccessPointBase.AptAccessType accessType, boolean includeLastUsage,
            boolean skipBioCheck, LookupItem userUsageType, String userUsageId) {
        long start = System.currentTimeMillis();
        // Time measured from here includes any back office round trip or offline fallback inside
        // validate.
        DOCmd_Validate ans = AccCtrlManager.validate(accessPointId, mediaCode, operatorCmd, accessType);
        LOG.localTrace(getDescription(), accessType + " " + mediaCode + " -> "
                + (AccCtrlManager.isGood(ans) ? "GOOD" : "BAD") + " " + ans.Answer.OperatorMsg.getEmptyString()
                + " (" + (System.currentTimeMillis() - start) + " ms)");
        return ans;
    }

    @Override
    public void free() {
        // Returns at once when the wrapper is already destroyed, so finalizeApt is not run on it
        // again.
        if (getHRWrapper().isDestroyed())
            return;
        if (aptInstance != null) {
            try {
                aptInstance.finalizeApt();
            } catch (Throwable t) {
                // A failing driver is only logged, so super.free still runs.
                LOG.error(t);
            }
        }
        super.free();
    }

    ////////////////////////////////////////////////////////////////////
    //// What the monitor shows

    public AccessPointBase getAptInstance() {
        return aptInstance;
    }

    public String getAccessPointId() {
        return aptDO.AccessPointId.getNullString();
    }

    public String getLogicalCode() {
        return aptDO.AccessPointCode.getNullString();
    }

    public String getDescription() {
        // The name, else the code, else an empty string.
        return aptDO.AccessPointName.isNull(aptDO.AccessPointCode.getEmptyString());
    }

    /** False when the workstation data disables the access point. */
    public boolean getEnabled() {
        // A missing Enabled value counts as enabled.
        return aptDO.Enabled.isNull() || aptDO.Enabled.getBoolean();
    }

    public AccessPointBase.AptStatus getStatus() {
        return aptInstance == null ? AccessPointBase.AptStatus.Error : aptInstance.getStatus();
    }

    public String getErrorMsg() {
        return aptInstance == null ? createError : aptInstance.getErrorMsg();
    }

    /** An image for the status (notification center). */
    public String getStatusIconName() {
        // Active and Warning have their own images; Error and any other status get error.png.
        switch (getStatus()) {
            case Active:
                return "accesspoint.png";
            case Warning:
                return "warning.png";
            default:
                return "error.png";
        }
    }

    public LookupItem getEntryControl() {
        if (aptInstance != null)
            return aptInstance.getEntryControl();
        // Without a driver, the control comes from the workstation data, with Controlled when it
        // is not set.
        return aptDO.EntryControl.isNull() ? LkSNAccessPointControl.Controlled : aptDO.EntryControl.getLkValue();
    }

    public LookupItem getExitControl() {
        if (aptInstance != null)
            return aptInstance.getExitControl();
        return aptDO.ExitControl.isNull() ? LkSNAccessPointControl.Controlled : aptDO.ExitControl.getLkValue();
    }

    public boolean getReaderActive() {
        // Without a driver, the reader and the lights read as off, the counters as zero and the
        // average time as "-".
        return aptInstance != null && aptInstance.getReaderActive();
    }

    public String getOperatorMessage() {
        return aptInstance == null ? "" : aptInstance.getOperatorMessage();
    }

    public int getWaitingRotationsIn() {
        return aptInstance == null ? 0 : aptInstance.getWaitingRotationsIn();
    }

    public int getTotalEntries() {
        return aptInstance == null ? 0 : aptInstance.getTotalEntries();
    }

    public int getTotalExits() {
        return aptInstance == null ? 0 : aptInstance.getTotalExits();
    }

    public String getValidationAverageTimeStr() {
        return aptInstance == null ? "-" : aptInstance.getValidationAverageTimeStr();
    }

    public boolean getGoodLightStatus() {
        return aptInstance != null && aptInstance.getGoodLightStatus();
    }

    public boolean getBadLightStatus() {
        return aptInstance != null && aptInstance.getBadLightStatus();
    }

    public boolean getReentryLightStatus() {
        return aptInstance != null && aptInstance.getReentryLightStatus();
    }

    public boolean getFlashLightStatus() {
        return aptInstance != null && aptInstance.getFlashLightStatus();
    }
}

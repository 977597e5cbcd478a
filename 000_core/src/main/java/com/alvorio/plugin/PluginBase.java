package com.alvorio.plugin;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.ticket.dataobject.DOPlugin;

/**
 * Base of every plugin (payment method, printer, drawer, display, reader, admission server ...).
 * PluginManager creates a plugin from the workstation's plugin list, hands it its configuration
 * (loadConfigProperties) and starts it (init). A plugin reports how it is doing through its
 * status and error message; each change fires "EVENT_PluginChanged" with the plugin as sender.
 */
public abstract class PluginBase extends JvHRObject {

    /** State of a plugin. A plugin starts as Warning until its init has run. */
    public enum PlgStatus {
        Active, Warning, Error, Disabled
    }

    private final String classAlias;
    private final LookupItem pluginType;
    private final String name;
    private final String iconName;
    private final Class<?>[] requiredClasses;

    private String pluginId = null;
    private String pluginName = null;
    private String deviceAlias = null;
    private String settings = null;
    private PlgStatus status = PlgStatus.Warning;
    private String errorMsg = "";
    private boolean initialized = false;

    /**
     * @param classAlias the driver alias the class is registered under (or the plugin's own key)
     * @param pluginType LkSNPluginType item
     * @param name the driver's name, used as description when the configuration gives none
     * @param requiredClasses plugin classes whose instances must be initialized before this one
     */
    public PluginBase(IvHR owner, String classAlias, LookupItem pluginType, String name, String iconName,
            Class<?>[] requiredClasses) {
        super(owner);
        this.classAlias = classAlias;
        this.pluginType = pluginType;
        this.name = name;
        this.iconName = iconName;
        this.requiredClasses = (requiredClasses == null) ? new Class<?>[0] : requiredClasses;
    }

    public PluginBase(IvHR owner, String classAlias, LookupItem pluginType, String name, String iconName) {
        this(owner, classAlias, pluginType, name, iconName, null);
    }

    /** Takes the configured identity and settings, then lets the plugin read its own settings. */
    public void loadConfigProperties(DOPlugin plgInfo) {
        pluginId = plgInfo.PluginId.getString();
        pluginName = plgInfo.PluginName.getString();
        deviceAlias = plgInfo.DeviceAlias.getString();
        settings = plgInfo.PluginSettings.getString();
        doLoadConfigProperties(plgInfo);
    }

    /** Starts the plugin. A failing start leaves the plugin in Error with the failure's message. */
    public void init() {
        try {
            doInit();
        } catch (Throwable t) {
            setStatus(PlgStatus.Error, JvUtils.getErrorMessage(t));
        }
        initialized = true;
    }

    /** Releases what the plugin holds; the plugin then counts as not initialized. */
    public void finalizePlugin() {
        initialized = false;
        setStatus(PlgStatus.Disabled, "");
    }

    /** Hook: reads the plugin specific part of the configuration. */
    protected void doLoadConfigProperties(DOPlugin plgInfo) {
    }

    /** Opens the device or whatever the plugin needs, and sets the status. */
    protected abstract void doInit();

    /** Hook: an interactive test of the device (a test form), for plugins that have one. */
    public void test() {
    }

    public void setStatus(PlgStatus status, String errorMsg) {
        String msg = (errorMsg == null) ? "" : errorMsg;
        boolean changed;
        synchronized (this) {
            changed = (this.status != status) || !this.errorMsg.equals(msg);
            this.status = status;
            this.errorMsg = msg;
        }
        if (changed)
            JvEventDispatcher.fire(this, "EVENT_PluginChanged");
    }

    public PlgStatus getStatus() {
        return status;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public String getPluginId() {
        return pluginId;
    }

    public String getClassAlias() {
        return classAlias;
    }

    public String getDeviceAlias() {
        return deviceAlias;
    }

    public LookupItem getPluginType() {
        return pluginType;
    }

    /** The configured name of this instance, else the driver's name. */
    public String getDescription() {
        return (pluginName == null || pluginName.isEmpty()) ? name : pluginName;
    }

    public String getIconName() {
        return iconName;
    }

    /** The plugin's settings as configured (a JSON text), or null. */
    public String getSettings() {
        return settings;
    }

    Class<?>[] getRequiredClasses() {
        return requiredClasses;
    }
}

package com.alvorio.plugin;

import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.ticket.dataobject.DOPlugin;

/**
 * One entry of the workstation's plugin list together with the plugin made from it. When the
 * plugin could not be created the container still stands, with no instance and status Error, so
 * the notification center can show what failed.
 */
public class PluginContainer {

    private final DOPlugin plgInfo;
    private final PluginBase pluginInstance;
    private final String loadError;

    PluginContainer(DOPlugin plgInfo, PluginBase pluginInstance, String loadError) {
        this.plgInfo = plgInfo;
        this.pluginInstance = pluginInstance;
        this.loadError = loadError;
    }

    public PluginBase getPluginInstance() {
        return pluginInstance;
    }

    public DOPlugin getPluginInfo() {
        return plgInfo;
    }

    /** LkSNDriverType item of the entry. */
    public LookupItem getDriverType() {
        return plgInfo.DriverType.getLkValue();
    }

    public PluginBase.PlgStatus getStatus() {
        if (pluginInstance == null)
            return plgInfo.Disabled.getBoolean() ? PluginBase.PlgStatus.Disabled : PluginBase.PlgStatus.Error;
        return pluginInstance.getStatus();
    }

    public String getErrorMsg() {
        return (pluginInstance == null) ? loadError : pluginInstance.getErrorMsg();
    }

    public String getDescription() {
        if (pluginInstance != null)
            return pluginInstance.getDescription();
        return plgInfo.PluginName.isNull() ? plgInfo.ClassAlias.getString() : plgInfo.PluginName.getString();
    }

    /** Image name that shows the status. */
    public String getStatusIconName() {
        switch (getStatus()) {
            case Active:
                return "ok.png";
            case Warning:
                return "warning.png";
            case Disabled:
                return "cancel.png";
            default:
                return "error.png";
        }
    }
}

package com.alvorio.plugin;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.lookup.LookupItem;

/**
 * Base of a cash drawer device.
 */
public abstract class PlgCdwBase extends PluginBase {

    public PlgCdwBase(IvHR owner, String classAlias, LookupItem pluginType, String name, String iconName) {
        super(owner, classAlias, pluginType, name, iconName);
    }

    /** Opens the drawer; throws when the drawer is not working. */
    public void openDrawer() {
        if (getStatus() == PlgStatus.Error || getStatus() == PlgStatus.Disabled)
            throw new RuntimeException(getDescription() + ": " + getErrorMsg());
        doOpenDrawer();
    }

    protected abstract void doOpenDrawer();
}

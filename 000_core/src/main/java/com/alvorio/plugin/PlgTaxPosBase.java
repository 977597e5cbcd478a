package com.alvorio.plugin;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.ticket.library.ITaxPlugin;

/**
 * Base of a tax plugin: a tax whose PosPluginId names the plugin is computed by the plugin's tax
 * calculator instead of by its rate.
 */
public abstract class PlgTaxPosBase extends PluginBase {

    public PlgTaxPosBase(IvHR owner, String classAlias, LookupItem pluginType, String name, String iconName) {
        super(owner, classAlias, pluginType, name, iconName);
    }

    public abstract ITaxPlugin getTaxCalc();
}

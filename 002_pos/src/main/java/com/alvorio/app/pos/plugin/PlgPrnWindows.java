/*
 * Registers the Windows printer plugin under the alias prn_windows; printing is inherited from
 * PlgPrnWindowsBase, and the plugin reports that it cannot read media codes.
 */
package com.alvorio.app.pos.plugin;

import com.alvorio.cl.IvHR;
import com.alvorio.plugin.PlgPrnWindowsBase;
import com.alvorio.ticket.lookup.LkSNPluginType;

public class PlgPrnWindows extends PlgPrnWindowsBase {
    public static final String pluginClassAlias = "prn_windows";

    public PlgPrnWindows(IvHR owner) {
        super(owner, pluginClassAlias, LkSNPluginType.Device, "Windows printer", "");
    }

    @Override
    protected String[] doGetMediaCodes() {
        // Always empty, which is consistent with canReadMediaCodes returning false.
        return new String[0];
    }

    @Override
    public boolean canReadMediaCodes() {
        return false;
    }
}

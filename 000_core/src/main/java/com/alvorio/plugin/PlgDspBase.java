package com.alvorio.plugin;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.lookup.LookupItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of a customer display device (a line display). Writes and clears reach the device one at
 * a time.
 */
public abstract class PlgDspBase extends PluginBase {

    public PlgDspBase(IvHR owner, String classAlias, LookupItem pluginType, String name, String iconName) {
        super(owner, classAlias, pluginType, name, iconName);
    }

    public synchronized void writeLines(ArrayList<String> lines) {
        doWriteLines(new ArrayList<>(lines));
    }

    public synchronized void clearDisplay() {
        doClear();
    }

    protected abstract void doWriteLines(List<String> lines);

    protected abstract void doClear();
}

/*
 * Stands in for a customer display by printing each line to standard output between start and end
 * banners. Init marks the plugin Active at once, and clearing or loading settings does nothing, so
 * it needs no configuration.
 */
package com.alvorio.app.pos.plugin;

import com.alvorio.cl.IvHR;
import com.alvorio.plugin.PlgDspBase;
import com.alvorio.ticket.dataobject.DOPlugin;
import com.alvorio.ticket.lookup.LkSNPluginType;

import java.util.List;

/**
 * Virtual display plugin
 */
public class PlgDspVirtual extends PlgDspBase {

    /**
     * Class alias constant
     */
    public static final String pluginClassAlias = "dsp_virtual";

    /**
     * Constructor
     *
     * @param owner
     */
    public PlgDspVirtual(IvHR owner) {
        super(owner, pluginClassAlias, LkSNPluginType.Device, "Virtual display", "");
    }

    /**
     * Implement write lines
     *
     * @param lines
     */
    @Override
    protected void doWriteLines(List<String> lines) {
        System.out.println("----------- VIRTUAL DISPLAY START -----------");
        // Lines are printed in list order; an empty list prints only the two banners.
        for (String line : lines) {
            System.out.println(line);
        }
        System.out.println("------------ VIRTUAL DISPLAY END ------------");
    }

    @Override
    protected void doInit() {
        setStatus(PlgStatus.Active, "");
    }

    @Override
    protected void doClear() {
        // nothing here
    }

    @Override
    protected void doLoadConfigProperties(DOPlugin plgInfo) {
        // nothing to do here
    }
}

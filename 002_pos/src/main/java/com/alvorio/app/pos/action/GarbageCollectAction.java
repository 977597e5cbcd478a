/*
 * Empties OC's cache and then asks the JVM for a garbage collection. Users with either the
 * VGSSupport or the POS_ShowMemoryUsage right can run it.
 */
package com.alvorio.app.pos.action;

import com.alvorio.action.VgsBaseAction;
import com.alvorio.cl.IvHR;
import com.alvorio.library.CFG;
import com.alvorio.library.OC;

import java.awt.event.ActionEvent;

public class GarbageCollectAction extends VgsBaseAction {
    public GarbageCollectAction(IvHR parent) {
        super(parent,"8500a307-c072-435b-9721-d304d4fa78c3", "System", "2.System_Cache");
        setIconName("font-awesome-\uf2ed");
        // The caption is fixed text; there is no initText override to translate it.
        setCaption("Garbage collect");
    }

    @Override
    protected void doRefreshEnabled() {
        setEnabled(
                CFG.getRights().VGSSupport.getBoolean()
                || CFG.getRights().POS_ShowMemoryUsage.getBoolean()
        );
    }

    @Override
    protected void doExecute(ActionEvent e) {
        // Clearing first drops the cache's references, so the following request can reclaim those
        // entries.
        OC.cache.clear();
        System.gc();
    }
}

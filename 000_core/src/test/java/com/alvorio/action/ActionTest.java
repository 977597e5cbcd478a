/*
 * Checks that a base action re-evaluates its enabled state on connection and rights events only
 * once a current program exists and has been initialized. It also checks that the shake action's
 * selected state follows JvShakeThread's shake mode. The current program and the shake mode are
 * static, so tearDown resets both after each test.
 */
package com.alvorio.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvorio.Application;
import com.alvorio.app.AppBase;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.vcl.JvShakeThread;

import java.awt.event.ActionEvent;

import org.junit.After;
import org.junit.Test;

/** The registered actions follow the program's state; the toolbar edit action follows the mode. */
public class ActionTest {

    /** Counts how often its enabled state is re-evaluated. */
    static class CountingAction extends VgsBaseAction {
        /**
         * Raised by one on each doRefreshEnabled call.
         */
        int refreshed = 0;

        CountingAction() {
            super(null, "ID", "Operation", "3.Operation_Misc");
        }

        @Override
        protected void doRefreshEnabled() {
            refreshed++;
        }

        @Override
        protected void doExecute(ActionEvent e) {
        }
    }

    @After
    public void tearDown() {
        Application.setCurrentApp(null);
        JvShakeThread.setShakeMode(false);
    }

    @Test
    public void refreshOnConnectionAndRightsOnceInitialized() {
        CountingAction action = new CountingAction();
        // No current program is set yet, so the event must not refresh the action.
        JvEventDispatcher.fire(null, "EVENT_RightsChanged");
        assertEquals("no program yet", 0, action.refreshed);

        AppBase app = new AppBase(null) {
            @Override
            public void finalizeApp() {
            }
        };
        Application.setCurrentApp(app);
        JvEventDispatcher.fire(null, "EVENT_ConnectionStatusChanged");
        assertEquals("program not initialized yet", 0, action.refreshed);
        // Once initialized, each of the two events below refreshes once, giving the count of 2.
        app.initialize();
        JvEventDispatcher.fire(null, "EVENT_ConnectionStatusChanged");
        JvEventDispatcher.fire(null, "EVENT_RightsChanged");
        assertEquals(2, action.refreshed);
    }

    @Test
    public void shakeActionIsSelectedWhileToolbarsAreEdited() {
        // Taken from a fresh ActionManager; executing it turns shake mode on.
        VgsBaseAction shake = new ActionManager(null).aSystemShake;
        shake.execute(null);
        assertTrue(JvShakeThread.isShakeMode());
        assertTrue(shake.isSelected());
        JvShakeThread.setShakeMode(false); // saving the layout ends the mode
        assertFalse(shake.isSelected());
    }
}

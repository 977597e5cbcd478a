/*
 * Creates the program's system actions and wires them into the action catalogue. Exit, toolbar
 * edit and training mode are registered with AppBase under the "System" category, so they can be
 * found by id and listed by category. The system functions action is kept only as a field and is
 * not registered, so it never appears in the popup it opens. That popup lists the visible
 * registered "System" actions except exit and toolbar edit. Training mode tells listeners about
 * each change through EVENT_TrainingModeChanged. The toolbar edit action keeps its selected state
 * in step with JvShakeThread's mode.
 */
package com.alvorio.action;

import com.alvorio.Application;
import com.alvorio.app.AppBase;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.library.CFG;
import com.alvorio.ui.BoardPopup;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvShakeThread;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * The system actions every program offers (BL.getActionMan()): exit, toolbar edit (shake mode),
 * training mode and the popup of the system functions.
 */
public class ActionManager {
    public static final String EVENT_TrainingModeChanged = "EVENT_TrainingModeChanged";

    public final VgsBaseAction aSystemExit;
    public final VgsBaseAction aSystemShake;
    public final VgsBaseAction aTrainingMode;
    public final JvAction aSystemFunctions;

    /**
     * registerAction returns its argument, so each field holds the same instance the catalogue
     * lists; registering it twice adds no duplicate entry.
     */
    public ActionManager(IvHR owner) {
        aSystemExit = AppBase.registerAction(new SystemExitAction(owner));
        aSystemShake = AppBase.registerAction(new SystemShakeAction(owner));
        aTrainingMode = AppBase.registerAction(new TrainingModeAction(owner));
        aSystemFunctions = new SystemFunctionsAction(owner);
    }

    /** Ends the program after a confirmation. */
    private static class SystemExitAction extends VgsBaseAction {
        SystemExitAction(IvHR owner) {
            super(owner, "6A3C1D7E-2B5F-4E8A-9C10-3D4E5F607182", "System", "1.System_Misc");
            setIconName("font-awesome-\uf011");
            setConfirmRequired(true);
        }

        @Override
        protected void initText() {
            super.initText();
            setCaption(CFG.getLang().Common.Exit.getText());
            setTextHint(CFG.getLang().Common.ExitHint.getText());
        }

        @Override
        protected void doExecute(ActionEvent e) {
            Application.terminate();
        }
    }

    /**
     * Switches the edit mode of the toolbars (the buttons shake and can be moved) on and off; it is
     * selected while the mode is on, whoever switched it (saving the layout ends it).
     */
    private static class SystemShakeAction extends VgsBaseAction {
        SystemShakeAction(IvHR owner) {
            super(owner, "9E1F2A3B-4C5D-4E6F-8A7B-1C2D3E4F5061", "System", "1.System_Misc");
            setIconName("font-awesome-\uf0ad");
            // The inherited refreshEventAdapter calls refreshEnabled on each shake mode change,
            // which reaches doRefreshEnabled below, so the selection follows the mode even when
            // other code switches it.
            JvEventDispatcher.addListener(JvShakeThread.EVENT_SHAKE_MODE_CHANGED, refreshEventAdapter);
        }

        @Override
        protected void doRefreshEnabled() {
            // The selected state mirrors the global shake mode rather than toggling locally, so it
            // cannot drift from JvShakeThread.
            setSelected(JvShakeThread.isShakeMode());
        }

        @Override
        protected void initText() {
            super.initText();
            setCaption("Edit toolbar");
        }

        @Override
        protected void doExecute(ActionEvent e) {
            JvShakeThread.setShakeMode(!JvShakeThread.isShakeMode());
        }
    }

    /** Training mode: sales are neither stored nor uploaded while it is selected. */
    private static class TrainingModeAction extends VgsBaseAction {
        TrainingModeAction(IvHR owner) {
            super(owner, "2D4F6A8C-0E1B-4C3D-9E5F-7A8B9C0D1E2F", "System", "1.System_Misc");
            setIconName("font-awesome-\uf19d");
            setConfirmRequired(true);
        }

        @Override
        protected void initText() {
            super.initText();
            setCaption("Training mode");
        }

        @Override
        public void setSelected(boolean value) {
            // The event fires only on a real change: setting the current value again fires
            // nothing, and doExecute's toggle always fires once.
            if (value != isSelected()) {
                super.setSelected(value);
                JvEventDispatcher.fire(this, EVENT_TrainingModeChanged);
            }
        }

        @Override
        protected void doExecute(ActionEvent e) {
            setSelected(!isSelected());
        }
    }

    /** Opens the popup of the registered "System" actions. */
    private class SystemFunctionsAction extends JvAction {
        SystemFunctionsAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf013");
        }

        @Override
        protected void initText() {
            super.initText();
            setCaption(CFG.getLang().System.Functions.getText());
        }

        @Override
        public void execute(ActionEvent e) {
            List<JvAction> list = new ArrayList<>();
            // getActions("System") comes back sorted by group name as a plain string, so
            // "1.System_Misc" comes before any group starting with "2".
            for (VgsBaseAction a : AppBase.getActions("System"))
                if (a != aSystemExit && a != aSystemShake && a.isVisible())
                    list.add(a);
            BoardPopup.popup(e, list.toArray(new JvAction[0]));
        }
    }
}

package com.alvorio.app;

import com.alvorio.action.VgsBaseAction;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvHRObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of a program (AppAccessCtrl, AppPOS): it keeps the registered actions, is initialized
 * once the program is ready and finalized when the program ends.
 */
public abstract class AppBase extends JvHRObject {
    private static final List<VgsBaseAction> actions = new ArrayList<>();

    /** Set once initialize() has built the program. */
    protected boolean initialized = false;

    public AppBase(IvHR owner) {
        super(owner);
    }

    /** Adds the action to the registered ones and returns it. */
    public static <T extends VgsBaseAction> T registerAction(T action) {
        synchronized (actions) {
            if (!actions.contains(action))
                actions.add(action);
        }
        return action;
    }

    public static List<VgsBaseAction> getActions() {
        synchronized (actions) {
            return new ArrayList<>(actions);
        }
    }

    /** The registered action with this id (AK, case ignored), or null. */
    public static VgsBaseAction findAction(String actionId) {
        for (VgsBaseAction a : getActions())
            if (a.getActionId() != null && a.getActionId().equalsIgnoreCase(actionId))
                return a;
        return null;
    }

    /** The registered actions of a category ("System", "Cart", ...), ordered by their group. */
    public static List<VgsBaseAction> getActions(String category) {
        List<VgsBaseAction> list = new ArrayList<>();
        for (VgsBaseAction a : getActions())
            if (category.equalsIgnoreCase(a.getCategory()))
                list.add(a);
        list.sort((a, b) -> String.valueOf(a.getGroup()).compareTo(String.valueOf(b.getGroup())));
        return list;
    }

    /** Marks the program as initialized and brings every registered action up to date. */
    public void initialize() {
        initialized = true;
        for (VgsBaseAction a : getActions())
            a.refreshEnabled();
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** Releases what the program holds (devices, forms) before the process ends. */
    public abstract void finalizeApp();
}

package com.alvorio.action;

import com.alvorio.Application;
import com.alvorio.JvEventAdapter;
import com.alvorio.app.AppBase;
import com.alvorio.cl.IvDataChangeListener;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.document.JvNode;
import com.alvorio.vcl.JvAction;

import java.awt.event.ActionEvent;

/**
 * The base of the program's registered actions. Each has a fixed id and a place in the action
 * catalogue: a category ("System", "Cart", "Operation") and a group inside it ("1.System_Misc",
 * ...). Once the program is initialized every action re-evaluates its enabled state when the
 * connection to the back office or the rights (user, supervisor) change. Errors of doExecute are
 * shown to the user.
 */
public abstract class VgsBaseAction extends JvAction {
    private static final long serialVersionUID = 1L;

    private final String actionId;
    private final String category;
    private final String group;

    /** Re-evaluates the enabled state on any event it is registered for. */
    protected final transient JvEventAdapter refreshEventAdapter = new JvEventAdapter(this) {
        @Override
        public void event(Object sender, String eventCode) {
            refreshEnabled();
        }
    };

    /** Re-evaluates the enabled state on any change of a field it is registered on. */
    protected final transient IvDataChangeListener refreshChangeAdapter = new IvDataChangeListener() {
        @Override
        public void dataChanged(Object source, JvNode field) {
            if (!getHRWrapper().isDestroyed())
                refreshEnabled();
        }
    };

    /** Refreshes on connection and rights changes, once the program is initialized. */
    private final transient JvEventAdapter stateEventAdapter = new JvEventAdapter(this) {
        @Override
        public void event(Object sender, String eventCode) {
            AppBase app = Application.getCurrentApp();
            if (app != null && app.isInitialized())
                refreshEnabled();
        }
    };

    public VgsBaseAction(IvHR owner, String actionId, String category, String group) {
        super(owner);
        this.actionId = actionId;
        this.category = category;
        this.group = group;
        JvEventDispatcher.addListener("EVENT_ConnectionStatusChanged", stateEventAdapter);
        JvEventDispatcher.addListener("EVENT_RightsChanged", stateEventAdapter);
        // the POS marks itself initialized after the login (its rights event came before) and fires this
        JvEventDispatcher.addListener("EVENT_AppPosInitialized", stateEventAdapter);
    }

    /** The fixed id (AK) that a toolbar action tile names the action by. */
    public String getActionId() {
        return actionId;
    }

    public String getCategory() {
        return category;
    }

    public String getGroup() {
        return group;
    }

    @Override
    public final void execute(ActionEvent e) {
        try {
            doExecute(e);
        } catch (Throwable t) {
            Application.handleException(t);
        }
    }

    /** Does the work of the action. */
    protected abstract void doExecute(ActionEvent e);
}

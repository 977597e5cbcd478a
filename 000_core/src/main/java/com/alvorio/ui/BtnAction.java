package com.alvorio.ui;

import com.alvorio.action.VgsBaseAction;
import com.alvorio.cl.IvHR;
import com.alvorio.dataobject.DOToolbar;

/**
 * A toolbar tile that runs a registered action: it shows the action's icon, caption and state and
 * is saved as ButtonType BtnAction with BtnAction.ActionAK = the action's id.
 */
public class BtnAction extends BtnBase {
    private final VgsBaseAction action;

    public BtnAction(IvHR owner, VgsBaseAction action) {
        super(owner, action);
        this.action = action;
    }

    @Override
    public DOToolbar.Tool encodeTool() {
        DOToolbar.Tool tool = super.encodeTool();
        tool.ButtonType.setString(NButtonType.BtnAction.name());
        tool.BtnAction.ActionAK.setString(action.getActionId());
        return tool;
    }
}

/*
 * Terminates the application once the user confirms. The action is its own event listener and sets
 * its enabled state on every step-changed and item-changed event, enabling itself only while the
 * selection step is active and the cart is empty.
 */
package com.alvorio.app.pos.action;

import com.alvorio.Application;
import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.flow.step.StepSelection;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.library.CFG;

import java.awt.event.ActionEvent;

public class POSExitAction extends VgsBaseAction implements JvEventDispatcher.Listener {

    public POSExitAction(IvHR hr) {
        super(hr, "9D91A116-55DD-403F-80A8-4A98ABF6F967", null, null);

        setIconName("font-awesome-\uf011");
        // Flags the action as needing confirmation before it executes.
        setConfirmRequired(true);
        // Registers this object, not refreshEventAdapter, so enablement is set directly in event.
        JvEventDispatcher.addListener("EVENT_StepChanged", this);
        JvEventDispatcher.addListener("EVENT_ItemChanged", this);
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

    @Override
    public void event(Object sender, String eventCode) {
        StepSelection stepSelection = SaleFlow.getStepSelection();
        // With no selection step yet, the enabled state is left as it was.
        if (stepSelection != null) {
            setEnabled(stepSelection.isActive() && stepSelection.isShopCartEmpty());
        }
    }

}

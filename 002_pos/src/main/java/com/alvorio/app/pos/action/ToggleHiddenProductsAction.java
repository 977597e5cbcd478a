/*
 * A toggle that flips its selected state and fires a named event, so that subscribers can show or
 * hide hidden products. It is visible only on two fixed computer names.
 */
package com.alvorio.app.pos.action;

import com.alvorio.action.VgsBaseAction;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvUtils;
import com.alvorio.library.CFG;

import java.awt.event.ActionEvent;

@SuppressWarnings("serial")
public class ToggleHiddenProductsAction extends VgsBaseAction {
	/**
	 * Event name fired on every toggle; listeners subscribe under this name.
	 */
	public static final String EVENT_ToggleHiddenProducts = "EVENT_ToggleHiddenProducts";

	public ToggleHiddenProductsAction(IvHR owner) {
		super(owner, "CA863116-48C4-4E32-A305-C26ED437545A", "System", "1.System_Misc");

		setIconName("font-awesome-\uF06E");
		// Compared case-insensitively against the local computer name; any other machine hides the
		// action.
		setVisible("WORKSTATION-A".equalsIgnoreCase(JvUtils.getComputerName())
				|| "WORKSTATION-B".equalsIgnoreCase(JvUtils.getComputerName()));
	}

	@Override
	protected void initText() {
		super.initText();
		this.setCaption(CFG.getLang().Common.ToggleHiddenProducts.getText());
	}

	protected void doExecute(ActionEvent e) {
		// The selection is flipped before the event fires, so listeners reading it see the new
		// state.
		this.setSelected(!this.isSelected());
		JvEventDispatcher.fire(this, EVENT_ToggleHiddenProducts);
	}
}

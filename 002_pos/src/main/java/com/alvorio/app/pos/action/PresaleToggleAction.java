/*
 * Toggles presale selection on and off. Its selected state is reset from the presale default right
 * at each login, and listeners are told whenever it changes.
 */
package com.alvorio.app.pos.action;

import com.alvorio.JvEventAdapter;
import com.alvorio.action.VgsBaseAction;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.library.CFG;

import java.awt.event.ActionEvent;

/**
 * This is the master presale action
 *
 */
public class PresaleToggleAction extends VgsBaseAction {
	/**
	 * Fired by setSelected only when the selected value actually changes.
	 */
	public static final String EVENT_PresaleSelectionChanged = "EVENT_PresaleSelectionChanged";

	/**
	 * Runs on EVENT_Login, so each login starts from the PresaleDefault right.
	 */
	private final transient JvEventAdapter setDefaultAdapter = new JvEventAdapter( null ) {
		@Override
		public void event( Object sender, String eventCode ) {
			setSelected( CFG.getRights().PresaleDefault.getBoolean() );
		}
	};

	public PresaleToggleAction( IvHR owner ) {
		super( owner, "B45EF0F0-5589-4DB8-982B-D3033680EB2E", "Operation", "3.Operation_Misc");

		refreshIconName();

		JvEventDispatcher.addListener( "EVENT_Login", setDefaultAdapter );
	}

	@Override
	protected void initText() {
		super.initText();

		setCaption( CFG.getLang().Product.Presale.getText() );
	}

	@Override
	protected void doRefreshEnabled() {
		// Users without the PresaleSelection right cannot toggle, but the login default still sets
		// the state.
		setEnabled( CFG.getRights().PresaleSelection.getBoolean() );
	}

	private void refreshIconName() {
		setIconName( "font-awesome-\uF1DA" );
	}

	@Override
	public void setSelected( boolean value ) {
		// Setting the same value returns early, so no event is fired and the icon is not
		// refreshed.
		if( value != isSelected() ) {
			super.setSelected( value );
			refreshIconName();

			JvEventDispatcher.fire( this, EVENT_PresaleSelectionChanged );
		}
	}

	@Override
	protected void doExecute( ActionEvent e ) {
		setSelected( !isSelected() );
	}
}

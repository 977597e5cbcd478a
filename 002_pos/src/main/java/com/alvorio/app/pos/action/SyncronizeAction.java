/*
 * Forces a refresh of the local cache and of message synchronisation. A status-change listener
 * mirrors the cache thread's updating state into the loading indicator and re-runs the enabled
 * check, which keeps the button disabled while an update is running.
 */
package com.alvorio.app.pos.action;

import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.library.CacheUpdateThread;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvHRObject;
import com.alvorio.library.BL;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;

import java.awt.event.ActionEvent;

public class SyncronizeAction extends VgsBaseAction {
	public SyncronizeAction(IvHR owner) {
		super(owner, "F51CA0FF-B67C-469E-8041-0B86290CD704", "System", "2.System_Cache");
		
		setIconName("font-awesome-\uf2f1");
		JvEventDispatcher.addListener("EVENT_StatusChange", new StatusChangeAdapter(this));
	}

	@Override
	protected void initText() {
		super.initText();
		setCaption(CFG.getLang().Common.Syncronize.getText());
	}

	@Override
	protected void doRefreshEnabled() {
		setEnabled(WsBO.isConnected() && !CacheUpdateThread.isUpdating());
	}

	@Override
	protected void doExecute(ActionEvent e) {
		// The action returns right after these two requests; progress is shown through the
		// status-change listener.
		CacheUpdateThread.setForceUpdate(true);
		BL.messageSyncThread.forceUpdate();
	}

	private class StatusChangeAdapter extends JvHRObject implements JvEventDispatcher.Listener {
		public StatusChangeAdapter(IvHR owner) {
			super(owner);
		}

		@Override
		public void event(Object sender, String eventCode) {
			// Loading is set before the refresh so both reflect the same updating state.
			SyncronizeAction.this.setLoading(CacheUpdateThread.isUpdating());
			SyncronizeAction.this.refreshEnabled();
		}
	}
}

/*
 * Preferences-style page that stress-tests the current access point and shows running counters in
 * fields of the AptStressTestResults.xml document. A child toolbar turns its apply button into a
 * start/stop toggle. Starting creates one worker thread that repeatedly rotates the access point
 * in and then out, counting each move; stopping flags every registered worker to end. The worker
 * list is guarded by its own lock and the counter fields by the page's monitor, because workers
 * update them from background threads.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.app.pos.library.AppPOS;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.library.LOG;
import com.alvorio.plugin.AccessPointBase;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.TPB_Pref;
import com.alvorio.vcl.pref.JvPrefUtils;

import java.util.ArrayList;

public class TPB_AptStressTest extends TPB_Pref {
	private class AptStressToolbar extends TPB_Pref {
		public AptStressToolbar(IvHR owner) {
			super(owner, null);
		}

		@Override
		protected void doEnableDisable() {
			super.doEnableDisable();
			// Apply is the only control left visible; its icon shows whether a test is running.
			aReset.setVisible(false);
			if (TPB_AptStressTest.this.isRunning()) {
				aApply.setIconName("font-awesome-\uf28d");
			} else {
				aApply.setIconName("font-awesome-\uf144");
			}
		}

		@Override
		protected void fireApply() {
			// The finally clears the loading state even when starting throws because no access
			// point is available.
			aApply.setLoading(true);
			try {
				TPB_AptStressTest.this.setRunning(!TPB_AptStressTest.this.isRunning());
			} finally {
				aApply.setLoading(false);
			}
			// Refreshes the toolbar so the apply icon can follow the new running state.
			refreshTools();
		}
	}

	private final HeaderTitle pHeader = new HeaderTitle(this, "Access Point Stress Test");
	private final AptStressToolbar tpbToolbar = new AptStressToolbar(this);
	private final ArrayList<AptStressThread> threads = new ArrayList<TPB_AptStressTest.AptStressThread>();
	private boolean running = false;

	public TPB_AptStressTest(IvHR owner) {
		super(owner, null);
		setDocument(JvPrefUtils.loadFromStream(getClass().getResourceAsStream("AptStressTestResults.xml")));
		setTPBChildToolBar(tpbToolbar);
		addTool(pHeader, 8, 2, 1);
		setApp(true);
	}

	@Override
	protected void doEnableDisable() {
		super.doEnableDisable();
		// Hides the page's own buttons, because the child toolbar provides the start/stop control.
		aApply.setVisible(false);
		aDone.setVisible(false);
		aReset.setVisible(false);
	}

	private void refreshThreadCount() {
		setIntResult("thread-count", threads.size());
	}

	private synchronized String getStrResult(String fieldId) {
		return JvPrefUtils.getField(getDocument(), fieldId).DisplayValue.getString();
	}

	private synchronized void setStrResult(String fieldId, String value) {
		JvPrefUtils.getField(getDocument(), fieldId).DisplayValue.setString(value);
	}

	private int getIntResult(String fieldId) {
		// Text that does not parse as a number reads as 0.
		return JvString.strToIntDef(getStrResult(fieldId), 0);
	}

	private void setIntResult(String fieldId, long value) {
		setStrResult(fieldId, String.valueOf(value));
	}

	/**
	 * Synchronized on the page, so the read and the write form one step: two workers incrementing
	 * from 5 end at 7, not 6.
	 */
	private synchronized void incIntResult(String fieldId) {
		setIntResult(fieldId, getIntResult(fieldId) + 1);
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		// Each call with true starts one more worker, even if one is already running; the flag is
		// set only after the worker has started.
		if (running) {
			if (AppPOS.getAptContainer() == null || AppPOS.getAptContainer().getAptInstance() == null) {
				throw new RuntimeException("No access point fount");
			}
			(new AptStressThread(AppPOS.getAptContainer().getAptInstance())).start();
			this.running = running;
		} else {
			// Workers check the flag only at the top of their loop, so one may first finish its
			// current cycle, up to about half a second of sleeps.
			this.running = running;
			synchronized (threads) {
				for (AptStressThread thread : threads)
					thread.terminated = true;
			}
		}
	}

	private class AptStressThread extends Thread {
		/**
		 * Volatile so that a flag set from the UI thread is seen by the worker's loop.
		 */
		public volatile boolean terminated = false;

		private AccessPointBase aptInstance;

		public AptStressThread(AccessPointBase aptInstance) {
			super();
			this.aptInstance = aptInstance;
			// Registers before start, so the thread count rises as soon as the worker is
			// constructed.
			addThread(this);

		}

		@Override
		public void run() {
			try {
				while (!terminated) {
					try {
						// One cycle: rotate in, count, wait 20 ms, rotate out, count, wait 500 ms,
						// which gives just under two cycles a second plus call time.
						aptInstance.rotateIn(1);
						incIntResult("entry-rpt-count");
						JvThreadUtils.sleep(20);
						aptInstance.rotateOut(1);
						incIntResult("exit-rpt-count");
						JvThreadUtils.sleep(500);
					} catch (Throwable e) {
						// Errors are logged and the loop continues, so a failing call does not end
						// the test.
						LOG.error(e);
					}
				}
			} finally {
				// The finally keeps the list and the displayed count accurate however the loop
				// ends.
				removeThread(this);
			}
		}

	}

	private void addThread(AptStressThread thread) {
		synchronized (threads) {
			threads.add(thread);
			refreshThreadCount();
		}
	}

	private void removeThread(AptStressThread thread) {
		synchronized (threads) {
			threads.remove(thread);
			refreshThreadCount();
		}
	}
}

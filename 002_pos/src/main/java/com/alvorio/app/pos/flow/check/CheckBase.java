/*
 * Base for one check that, once execute finishes its work, reports success or failure to its
 * manager; with a null manager both reports do nothing.
 */
package com.alvorio.app.pos.flow.check;

public abstract class CheckBase {

	protected CheckManagerBase manager;

	public CheckBase(CheckManagerBase aManager) {
		manager = aManager;
	}

	protected abstract void execute();

	protected void doCheckDone() {
		if (manager != null) {
			manager.checkDone();
		}
	}

	protected void doCheckFailed() {
		if (manager != null) {
			manager.checkFailed();
		}
	}

}

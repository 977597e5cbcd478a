/*
 * Callback that receives a platform ID string when the choice is done.
 */
package com.alvorio.app.pos.ui;

public interface IFrmIntercompanyCostCenter {
	void done(String platformId);
}

/*
 * Lookup callback: reports the picked item, or a request for a new one.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.service.dataobject.DOCmd_FullTextLookup;

public interface IEntityLookupListener {
	void done(DOCmd_FullTextLookup.DOFTLookupItem item);
	void newItem();
}

/*
 * Callback that gets a chosen lookup item with a relation type and name.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.service.dataobject.DOCmd_FullTextLookup;

public interface IAddRelationListener {
  void done(DOCmd_FullTextLookup.DOFTLookupItem item, String relType, String relName);
}

/*
 * Callback that receives a list of metadata items when the form finishes.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.cl.document.FtList;
import com.alvorio.ticket.dataobject.DOMetaDataItem;

public interface IFrmMaskPaymentListener {
		void done(FtList<DOMetaDataItem> dbl);
}

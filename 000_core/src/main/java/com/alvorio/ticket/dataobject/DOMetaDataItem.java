package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNMetaFieldType;

/** A metadata value: one field of a mask filled for an account, a sale or a payment. */
public class DOMetaDataItem extends JvDocument {
    public final FtString MetaFieldCode = new FtString(this);
    public final FtUUID MetaFieldId = new FtUUID(this);
    public final FtLookup<LkSNMetaFieldType> MetaFieldType = new FtLookup<>(this, LkSNMetaFieldType.class);
    public final FtString Value = new FtString(this);

    public DOMetaDataItem() {
    }

    public DOMetaDataItem(JvNode parentNode) {
        super(parentNode);
    }
}

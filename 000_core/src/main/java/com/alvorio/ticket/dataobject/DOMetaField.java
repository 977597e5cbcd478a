/*
 * Defines a metadata field by id, code and name, with a list of DOMetaFieldItem choices. Two
 * separate lookups describe it: MetaFieldType for its kind and FieldDataType for its value type.
 * DOMetaFieldItem is public and static, and DOMask.DOMaskItem reuses it for the choice list it
 * carries.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNMetaFieldDataType;
import com.alvorio.ticket.lookup.LkSNMetaFieldType;

/** A metadata field: a value an account or a sale can carry (first name, e-mail ...). */
public class DOMetaField extends JvDocument {
    public final FtUUID MetaFieldId = new FtUUID(this);
    public final FtString MetaFieldCode = new FtString(this);
    public final FtString MetaFieldName = new FtString(this);
    public final FtLookup<LkSNMetaFieldType> MetaFieldType = new FtLookup<>(this, LkSNMetaFieldType.class);
    public final FtLookup<LkSNMetaFieldDataType> FieldDataType =
            new FtLookup<>(this, LkSNMetaFieldDataType.class);
    public final FtList<DOMetaFieldItem> MetaFieldItemList = new FtList<>(this, DOMetaFieldItem.class);

    /** An item a metadata field can take. */
    public static class DOMetaFieldItem extends JvDocument {
        /**
         * ITL_Name is a list of DOConfigLang.DOTranslationItem kept beside the plain
         * MetaFieldItemName, the same pattern DOMask.DOMaskItem uses for its caption.
         */
        public final FtList<DOConfigLang.DOTranslationItem> ITL_Name =
                new FtList<>(this, DOConfigLang.DOTranslationItem.class);
        public final FtString MetaFieldItemCode = new FtString(this);
        public final FtString MetaFieldItemName = new FtString(this);

        public DOMetaFieldItem() {
        }

        public DOMetaFieldItem(JvNode parentNode) {
            super(parentNode);
        }
    }

    public DOMetaField() {
    }

    public DOMetaField(JvNode parentNode) {
        super(parentNode);
    }
}

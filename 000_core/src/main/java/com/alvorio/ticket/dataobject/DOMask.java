/*
 * Defines a data entry mask as a name plus a list of items. Each item copies a metadata field's
 * identity (id, code, name) and data type, and adds settings of its own: caption, default and
 * required. The item lists reuse DOMetaField.DOMetaFieldItem and DOConfigLang.DOTranslationItem,
 * so each mask item carries the field's choices and its caption translations inline.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNMaskDefaultType;
import com.alvorio.ticket.lookup.LkSNMetaFieldDataType;

/** A data entry mask: the metadata fields asked together. */
public class DOMask extends JvDocument {
    public final FtList<DOMaskItem> MaskItemList = new FtList<>(this, DOMaskItem.class);
    public final FtString MaskName = new FtString(this);

    /** A field of the mask. */
    public static class DOMaskItem extends JvDocument {
        public final FtString Caption = new FtString(this);
        public final FtString DefaultValue = new FtString(this);
        /**
         * Same lookup type as DOMetaField.FieldDataType; the mask item has no counterpart for
         * DOMetaField.MetaFieldType.
         */
        public final FtLookup<LkSNMetaFieldDataType> FieldDataType =
                new FtLookup<>(this, LkSNMetaFieldDataType.class);
        public final FtList<DOConfigLang.DOTranslationItem> ITL_Caption =
                new FtList<>(this, DOConfigLang.DOTranslationItem.class);
        /**
         * DefaultValue is a plain string while MaskDefaultType is a separate lookup, so the two
         * are set independently of each other.
         */
        public final FtLookup<LkSNMaskDefaultType> MaskDefaultType =
                new FtLookup<>(this, LkSNMaskDefaultType.class);
        public final FtString MetaFieldCode = new FtString(this);
        public final FtUUID MetaFieldId = new FtUUID(this);
        public final FtList<DOMetaField.DOMetaFieldItem> MetaFieldItemList =
                new FtList<>(this, DOMetaField.DOMetaFieldItem.class);
        public final FtString MetaFieldName = new FtString(this);
        public final FtBoolean Required = new FtBoolean(this);

        public DOMaskItem() {
        }

        public DOMaskItem(JvNode parentNode) {
            super(parentNode);
        }
    }

    public DOMask() {
    }

    public DOMask(JvNode parentNode) {
        super(parentNode);
    }
}

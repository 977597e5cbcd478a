package com.alvorio.vcl;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import org.w3c.dom.Document;

/**
 * A preference document: the fields a settings or filter panel shows (ID, Type, Title, the
 * StoredValue the program keeps and the DisplayValue it shows, list items and sub-fields). Panels
 * read them from XML resources such as AccCtrlPref.xml through JvPrefUtils, or build them in code.
 */
public class DOPref extends JvDocument {
    public final FtList<DOField> Fields = new FtList<>(this, DOField.class, "Field");

    public DOPref() {
    }

    public DOPref(JvNode parentNode) {
        super(parentNode);
    }

    /** Reads the fields from a parsed preference XML (a Fields element of Field elements). */
    public void setDoc(Document doc) {
        readXML(doc.getDocumentElement());
    }

    /** A field. */
    public static class DOField extends JvDocument {
        public final FtString DisplayValue = new FtString(this);
        public final FtString FieldCode = new FtString(this);
        public final FtList<DOField> Fields = new FtList<>(this, DOField.class, "Field");
        public final FtString GroupID = new FtString(this);
        public final FtString ID = new FtString(this);
        public final FtString IconName = new FtString(this);
        public final FtList<DOListItem> Items = new FtList<>(this, DOListItem.class, "Item");
        public final FtInteger MaxLength = new FtInteger(this);
        public final FtString StoredValue = new FtString(this);
        public final FtString Title = new FtString(this);
        public final FtInteger Type = new FtInteger(this);
        public final FtString ValueColor = new FtString(this);
        public final FtBoolean Visible = new FtBoolean(this);

        public DOField() {
        }

        public DOField(JvNode parentNode) {
            super(parentNode);
        }

        /** A field of the given type code with its title, as the screens build them in code. */
        public DOField(JvNode parentNode, int type, String title) {
            super(parentNode);
            Type.setInt(type);
            Title.setString(title);
        }

        /** A list item. */
        public static class DOListItem extends JvNode {
            public final FtString ItemCaption = new FtString(this);
            public final FtString ItemID = new FtString(this);

            public DOListItem(JvNode parentNode) {
                super(parentNode);
            }
        }
    }
}

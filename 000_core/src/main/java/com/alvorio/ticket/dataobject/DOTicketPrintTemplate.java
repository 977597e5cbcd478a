package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtFloat;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** A ticket layout for the printers that take one: its width and controls. */
public class DOTicketPrintTemplate extends JvDocument {
    /** The unit of the sizes and positions: mm (when empty), in, pt or dot. */
    public final FtString UnitOfMeasure = new FtString(this);
    public final FtList<DOControlItem> ControlsList = new FtList<>(this, DOControlItem.class);
    public final FtFloat Width = new FtFloat(this);

    /** A control of a ticket layout: a text, a barcode or an image, where and how it is printed. */
    public static class DOControlItem extends JvDocument {
        public final FtString BarcodeModule = new FtString(this);
        public final FtString BarcodeRatio = new FtString(this);
        public final FtString BarcodeType = new FtString(this);
        public final FtString Caption = new FtString(this);
        public final FtString ControlType = new FtString(this);
        public final FtString FontName = new FtString(this);
        public final FtFloat Height = new FtFloat(this);
        public final FtFloat Left = new FtFloat(this);
        public final FtInteger Rotation = new FtInteger(this);
        public final FtFloat Top = new FtFloat(this);
        public final FtFloat Width = new FtFloat(this);

        public DOControlItem() {
        }

        public DOControlItem(JvNode parentNode) {
            super(parentNode);
        }
    }

    public DOTicketPrintTemplate() {
    }

    public DOTicketPrintTemplate(JvNode parentNode) {
        super(parentNode);
    }
}

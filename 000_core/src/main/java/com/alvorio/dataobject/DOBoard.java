package com.alvorio.dataobject;

import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/**
 * The layout of a board: its background and the panels placed on its grid (class name, row,
 * column and span of each).
 */
public class DOBoard extends JvDocument {
    public final FtString BackgroundColor = new FtString(this);
    public final FtList<Item> Items = new FtList<>(this, Item.class, "Item");

    public DOBoard() {
    }

    public DOBoard(JvNode parentNode) {
        super(parentNode);
    }

    /** An item. */
    public static class Item extends JvDocument {
        public final FtString ClassName = new FtString(this);
        public final FtInteger Col = new FtInteger(this);
        public final FtInteger ForCols = new FtInteger(this);
        public final FtInteger ForRows = new FtInteger(this);
        public final FtInteger Row = new FtInteger(this);

        public Item() {
        }

        public Item(JvNode parentNode) {
            super(parentNode);
        }
    }
}

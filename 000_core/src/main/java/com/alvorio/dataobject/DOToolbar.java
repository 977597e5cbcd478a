/*
 * Holds a saved toolbar as a document tree. The DOToolbar root owns a list of Tool nodes. Each
 * Tool owns its grid cell (Row, Col), a ButtonType text and one settings group for every kind of
 * button, and all of these are built with the Tool as parent. Each settings group is a JvNode of
 * ids and texts only, so a Tool always carries all eight groups whatever its ButtonType says.
 * Nothing in these classes picks a group from ButtonType or checks that two tools do not share a
 * cell.
 */
package com.alvorio.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/**
 * A toolbar layout as saved and restored: the tools placed on the board, each with its grid
 * position, its button type and the settings of that button kind.
 */
public class DOToolbar extends JvDocument {
    /**
     * The list's elements are named Tool and are of class Tool. Tool has only the constructor that
     * takes a parent node, so every tool is made inside a tree and never on its own.
     */
    public final FtList<Tool> ToolList = new FtList<>(this, Tool.class, "Tool");

    /**
     * Builds a free-standing toolbar document; the other constructor places the toolbar under an
     * existing node instead.
     */
    public DOToolbar() {
    }

    public DOToolbar(JvNode parentNode) {
        super(parentNode);
    }

    /** A tool. */
    public static class Tool extends JvNode {
        /**
         * All eight setting groups exist on every Tool from the moment it is built, so code that
         * reads a tool's settings must choose the group itself. BtnPromo and BtnTicket2 each
         * declare a ProductId, and these are two separate nodes.
         */
        public final DOBtnAction BtnAction = new DOBtnAction(this);
        public final DOBtnCatalog BtnCatalog = new DOBtnCatalog(this);
        public final DOBtnCategory BtnCategory = new DOBtnCategory(this);
        public final DOBtnEvent BtnEvent = new DOBtnEvent(this);
        public final DOBtnFavouriteURL BtnFavouriteURL = new DOBtnFavouriteURL(this);
        public final DOBtnProductFamily BtnProductFamily = new DOBtnProductFamily(this);
        public final DOBtnPromo BtnPromo = new DOBtnPromo(this);
        public final DOBtnTicket2 BtnTicket2 = new DOBtnTicket2(this);
        /**
         * Plain text rather than a lookup item, so any value can be stored. It is the only field
         * here that names the tool's kind.
         */
        public final FtString ButtonType = new FtString(this);
        /**
         * The tool's cell on the grid. Unlike DOBoard.Item there is no ForRows or ForCols span,
         * only a row and a column.
         */
        public final FtInteger Col = new FtInteger(this);
        public final FtInteger Row = new FtInteger(this);

        public Tool(JvNode parentNode) {
            super(parentNode);
        }

        /** An action tile: the AK of the registered action it runs. */
        public static class DOBtnAction extends JvNode {
            /**
             * Kept as text, while the catalog, category and product references of the other groups
             * are UUIDs.
             */
            public final FtString ActionAK = new FtString(this);

            public DOBtnAction(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** A btn catalog. */
        public static class DOBtnCatalog extends JvNode {
            public final FtUUID CatalogId = new FtUUID(this);
            /**
             * RootCatalogId recurs in four groups (catalog, event, product family and ticket),
             * each time next to that group's own id, so each group stores its own copy.
             */
            public final FtUUID RootCatalogId = new FtUUID(this);

            public DOBtnCatalog(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** A btn category. */
        public static class DOBtnCategory extends JvNode {
            public final FtUUID CategoryId = new FtUUID(this);
            public final FtUUID RootCategoryId = new FtUUID(this);

            public DOBtnCategory(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** A btn event. */
        public static class DOBtnEvent extends JvNode {
            public final FtString EventAK = new FtString(this);
            public final FtUUID EventCatalogId = new FtUUID(this);
            public final FtUUID RootCatalogId = new FtUUID(this);

            public DOBtnEvent(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** A btn favourite url. */
        public static class DOBtnFavouriteURL extends JvNode {
            /**
             * A flag stored beside the Title and URL texts; this node holds the values and does no
             * check on the URL.
             */
            public final FtBoolean NewWindow = new FtBoolean(this);
            public final FtString Title = new FtString(this);
            public final FtString URL = new FtString(this);

            public DOBtnFavouriteURL(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** A btn product family. */
        public static class DOBtnProductFamily extends JvNode {
            public final FtUUID FamilyCatalogId = new FtUUID(this);
            public final FtUUID ProductFamilyId = new FtUUID(this);
            public final FtUUID RootCatalogId = new FtUUID(this);

            public DOBtnProductFamily(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** A btn promo. */
        public static class DOBtnPromo extends JvNode {
            public final FtUUID ProductId = new FtUUID(this);

            public DOBtnPromo(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** A btn ticket2. */
        public static class DOBtnTicket2 extends JvNode {
            public final FtUUID ParentCatalogId = new FtUUID(this);
            public final FtUUID ProductId = new FtUUID(this);
            public final FtUUID RootCatalogId = new FtUUID(this);

            public DOBtnTicket2(JvNode parentNode) {
                super(parentNode);
            }
        }
    }
}

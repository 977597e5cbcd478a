/*
 * Declares the note exchange for an entity. AddNote carries the entity id and type with the note
 * text, and Search asks for one page of an entity's notes. Both sit beside a Command string. Only
 * Search has an answer node, which returns DONote entries and the total record count.
 */
package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.ticket.dataobject.DONote;
import com.alvorio.ticket.lookup.LkSNEntityType;

/**
 * The Note command of the back office: the notes of an entity: search and add.
 */
public class DOCmd_Note extends DOCmdBase {
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        /**
         * Both sub-requests are final fields built with the request, whichever Command is sent,
         * and the answer has no node for AddNote.
         */
        public final DOAddNoteRequest AddNote = new DOAddNoteRequest(this);
        public final FtString Command = new FtString(this);
        public final DOSearchRequest Search = new DOSearchRequest(this);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }

        /** The AddNote request. */
        public static class DOAddNoteRequest extends JvNode {
            public final FtUUID EntityId = new FtUUID(this);
            /**
             * AddNote names the entity by id and type, while Search below takes the id alone.
             */
            public final FtLookup<LkSNEntityType> EntityType = new FtLookup<>(this, LkSNEntityType.class);
            public final FtString Note = new FtString(this);

            public DOAddNoteRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The Search request. */
        public static class DOSearchRequest extends JvNode {
            public final FtUUID EntityId = new FtUUID(this);
            /**
             * PagePos picks the page and RecordPerPage sets its size, and TotalRecordCount in the
             * answer gives the full count across pages.
             */
            public final FtInteger PagePos = new FtInteger(this);
            public final FtInteger RecordPerPage = new FtInteger(this);

            public DOSearchRequest(JvNode parentNode) {
                super(parentNode);
            }
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        public final DOSearchAnswer Search = new DOSearchAnswer(this);

        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }

        /** The answer to Search. */
        public static class DOSearchAnswer extends JvNode {
            /**
             * The list is given DONote.class for its entries and the name "Note" for them.
             */
            public final FtList<DONote> NoteList = new FtList<>(this, DONote.class, "Note");
            public final FtInteger TotalRecordCount = new FtInteger(this);

            public DOSearchAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }
    }
}

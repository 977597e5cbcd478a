/*
 * Holds one note with the time it was written and the writer's account name and profile picture
 * id; the entity the note belongs to is not among its fields.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** A note written on an entity. */
public class DONote extends JvDocument {
    public final FtString Note = new FtString(this);
    public final FtTimestamp NoteDateTime = new FtTimestamp(this);
    public final FtString UserAccountName = new FtString(this);
    public final FtUUID UserProfilePictureId = new FtUUID(this);

    public DONote() {
    }

    public DONote(JvNode parentNode) {
        super(parentNode);
    }
}

/*
 * Board dialog for typing a free-text note and storing it against an entity. The entity type and
 * id are fixed at construction. Add passes them with the text area content to WsBO.note_AddNote
 * and then closes the dialog; Cancel closes it without sending anything.
 */
package com.alvorio.app.pos.forms;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.ui.BoardDialogBase;
import com.alvorio.ui.BoardDialogButtonPanel;
import com.alvorio.ui.BoardDialogTitle;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvTextArea;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

public class FrmAddNote extends BoardDialogBase {

    // UI Elements --------------------------------------------------------------------------------
    private final BoardDialogTitle pHeader = new BoardDialogTitle(this, "note.png", CFG.getLang().Common.Notes.getText());
    private final JvComponent pBody = new JvComponent(this);
    private final JvTextArea pTextArea = new JvTextArea(this);
    private final JvAction aAdd = new AddAction(this);
    private final JvAction aCancel = new CancelAction(this);
    private final BoardDialogButtonPanel pFooter = new BoardDialogButtonPanel(this, new JvAction[]{aAdd, aCancel});
    // Data ---------------------------------------------------------------------------------------
    private final LookupItem entityType;
    private final String entityId;

    public FrmAddNote(IvHR owner, LookupItem entityType, String entityId) {
        super(owner);
        this.entityType = entityType;
        this.entityId = entityId;
        // 1. Layout
        setLayout(new BorderLayout());
        add(pHeader, BorderLayout.NORTH);
        add(pBody, BorderLayout.CENTER);
        add(pFooter, BorderLayout.SOUTH);
        // The text area is 7 button sizes wide by 4 high; the header and footer come on top of
        // this.
        pBody.setPreferredSize(7 * VgsDef.BoardBtn.ButtonSize, 4 * VgsDef.BoardBtn.ButtonSize);
        pBody.setLayout(new BorderLayout());
        pBody.add(pTextArea);

        // 2. Initialize form
        VgsDef.Text.TextFieldFont.assignTo(pTextArea);
    }

    @Override
    public void showDialog() {
        super.showDialog();
        // Moves keyboard focus into the note text after the base showDialog call.
        pTextArea.requestFocusInWindow();
    }

    // Event handlers  ----------------------------------------------------------------------------
    private class AddAction extends JvAction {

        public AddAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-" + '\uf067');
        }

        @Override
        public void execute(ActionEvent e) {
            // Runs on the calling thread, so the dialog stays open until the call returns; the
            // text is sent as typed.
            WsBO.note_AddNote(entityType, entityId, pTextArea.getText());
            hideDialog();
        }
    }

    private class CancelAction extends JvAction {

        public CancelAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-" + '\uf00d');
        }

        @Override
        public void execute(ActionEvent e) {
            // Closes without storing anything.
            hideDialog();
        }
    }
}

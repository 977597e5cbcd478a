/*
 * Lists the notes of one entity in a paged touch grid and opens a note's full text in a dialog
 * when its row is clicked. The tab starts hidden, and each search shows or hides it depending on
 * whether any notes were found. setEntity stores the id and starts a search. The note-add event
 * and a forced activation reset the search, which queries the web service through
 * NoteGridHelper.performeSearch.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.JvEventAdapter;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvString;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.cl.table.JvTableDef;
import com.alvorio.library.CFG;
import com.alvorio.library.SearchBridgeBean;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Note;
import com.alvorio.ticket.dataobject.DONote;
import com.alvorio.ui.ITouchGridHelper;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.ui.TaskPadTabContainer;
import com.alvorio.ui.TaskPadTabContent;
import com.alvorio.ui.TouchGrid;
import com.alvorio.ui.TouchGridRow;

import java.awt.BorderLayout;
import java.awt.Component;

public class TabNote extends TaskPadTabContent {

    /**
     * Rows are half the standard flat list item height.
     */
    private final JvTableDef tabledef = new JvTableDef(getClass(), "NoteTable.xml", "main", VgsDef.FlatListItem.ItemHeight / 2);
    private final TouchGrid<DONote> pGrid = new TouchGrid(this, new NoteGridHelper(), tabledef);
    /**
     * Null until setEntity is called; a search before that passes null as the entity id.
     */
    private String entityId = null;

    public TabNote(TaskPadTabContainer container) {
        super(container);
        setVisible(false);
        setTitle(CFG.getLang().Common.Notes.getText());
        setIconName("font-awesome-\uf040");
        setToolbar(new TaskPadBody(this));
        setLayout(new BorderLayout());
        add(pGrid);

        // Any added note reloads the grid, whatever entity it belongs to.
        JvEventDispatcher.addListener("EVENT_NoteAdd", new JvEventAdapter(this) {

            @Override
            public void event(Object sender, String eventCode) {
                reloadData();
            }
        });
    }

    @Override
    protected void doActivate(boolean force) {
        super.doActivate(force);
        if (force) {
            reloadData();
        }
    }

    public void reloadData() {
        pGrid.resetSearch();
    }

    public void setEntity(LookupItem entityType, String entityId) {
        this.entityId = entityId;
        pGrid.startSearch();
    }

    // TouchGrid methods
    private class NoteGridHelper implements ITouchGridHelper<DONote> {

        /**
         * Selection, status and custom rows are not used; these callbacks do nothing or return
         * null.
         */
        @Override
        public void checkedChanged() {
        }

        @Override
        public String getCellCustomValue(DONote doc, String fieldName, String defaultValue) {
            // The $icon column gets the same icon for every note; other fields keep the grid's
            // default value.
            if (JvString.isSameText(fieldName, "$icon")) {
                return "account_prs.png";
            }
            return defaultValue;
        }

        @Override
        public Component getCellCustomComponent(DONote doc, String fieldName) {
            return null;
        }

        @Override
        public TouchGridRow<DONote> createRow(DONote doc) {
            return null;
        }

        @Override
        public void rowClicked(TouchGridRow<DONote> row) {
            // The title is the note's short date-time and the author's account name joined by a
            // separator; the body is the note's HTML.
            String title = CFG.format(row.getDoc().NoteDateTime.getDate2(), VgsDef.ShortDateTimeFormat) + "   \ufffd   " + row.getDoc().UserAccountName.getString();
            MsgDlg.showDialog("note.png", title, row.getDoc().Note.getHtmlString(), null, new MsgDlgBtn[]{MsgDlgBtn.btnOk});
        }

        @Override
        public LookupItem findCommonStatus(DONote doc) {
            return null;
        }

        @Override
        public void dataLoaded(boolean reset) {
        }

        @Override
        public SearchBridgeBean<DONote> performeSearch(int pagePos, int recordPerPage) {
            // Fetches one page of notes for the current entity; the total comes from the answer,
            // not from the page size.
            DOCmd_Note.DOAnswer.DOSearchAnswer ansDO = WsBO.note_Search(entityId, pagePos, recordPerPage);

            SearchBridgeBean<DONote> result = new SearchBridgeBean<>();
            result.items = ansDO.NoteList.getItems();
            result.recordCount = ansDO.TotalRecordCount.getInt();

            // Visibility follows the total record count, so an entity with no notes hides the tab.
            setVisible(result.recordCount > 0);

            return result;
        }

    }
}

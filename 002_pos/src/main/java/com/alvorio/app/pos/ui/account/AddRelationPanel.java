/*
 * Lets the user pick a relation type and then a person, and reports both to an
 * IAddRelationListener. The panel first shows a scroll list built from the current workstation's
 * relation list. Clicking an item remembers that relation and slides to a person lookup panel.
 * When the lookup finishes with an item or asks for a new one, the adapter passes the item, or
 * null for a new entity, to the listener together with the remembered relation's id and name.
 */
package com.alvorio.app.pos.ui.account;

import com.alvorio.app.pos.ui.EntityLookupPanel;
import com.alvorio.app.pos.ui.IAddRelationListener;
import com.alvorio.app.pos.ui.IEntityLookupListener;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.service.dataobject.DOCmd_FullTextLookup;
import com.alvorio.ticket.dataobject.DORelation;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ui.TaskPadListItem;
import com.alvorio.ui.TaskPadScrollList;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvSlidablePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;

public class AddRelationPanel extends JvComponent {

    // *
    // Embedded Classes
    // *
    private class EntityLookupAdapter implements IEntityLookupListener {

        @Override
        public void done(DOCmd_FullTextLookup.DOFTLookupItem item) {
            // With a null listener, both lookup callbacks do nothing.
            if (listener != null) {
                listener.done(item, relation.RelationId.getString(), relation.RelationName.getString());
            }
        }

        @Override
        public void newItem() {
            if (listener != null) {
                // A new-item request is reported as a null item, with the same relation id and
                // name as a picked entity.
                listener.done(null, relation.RelationId.getString(), relation.RelationName.getString());
            }
        }
    }

    // *
    // Event Handlers
    // *
    private class RelationItemPanel extends TaskPadListItem {

        private final JvLabel lblRelationName = new JvLabel(this);
        private final DORelation rel;

        public RelationItemPanel(IvHR parent, DORelation rel) {
            super(parent);
            this.rel = rel;
            
            setLayout(new BorderLayout());
            add(lblRelationName);
            VgsDef.Text.TitleFont.assignTo(lblRelationName);
            // Each item shows the relation name followed by the reverse relation name in
            // parentheses.
            lblRelationName.setText(rel.RelationName.getString() + " (" + rel.ReverseRelationName.getString() + ")");
        }

        @Override
        protected void doClick() {
            // relation must be set before the slide, because the lookup callbacks read it when
            // they report to the listener.
            relation = rel;
            pSlide.slide(pEntityLookup, JvSlidablePanel.AnimationEffect.R2L);
        }
    }

    // *
    // Variable Declaration
    // *
    private final JvSlidablePanel pSlide = new JvSlidablePanel(this);
    private final EntityLookupPanel pEntityLookup = new EntityLookupPanel(this, LkSNEntityType.Person, true, new EntityLookupAdapter());
    private final JvComponent pRelationContainer = new JvComponent(this);
    private final TaskPadScrollList<RelationItemPanel> pRelationScroll = new TaskPadScrollList<>(this, RelationItemPanel.class);

    private final transient IAddRelationListener listener;
    /**
     * Stays null until a relation item is clicked; the lookup panel is only reached through that
     * click.
     */
    private DORelation relation = null;

    // *
    // Callers
    // *
    public AddRelationPanel(IvHR parent, IAddRelationListener listener) {
        super(parent);
        this.listener = listener;

        setFillColor(Color.WHITE);
        setLayout(new BorderLayout());

        // Sized three button sizes wide and four high; for example, 300 by 400 when ButtonSize is
        // 100.
        setPreferredSize(VgsDef.BoardBtn.ButtonSize * 3, VgsDef.BoardBtn.ButtonSize * 4);


        pRelationContainer.setLayout(new BorderLayout());
        pRelationContainer.add(pRelationScroll, BorderLayout.CENTER);
        ArrayList<RelationItemPanel> panels = new ArrayList<>();
        // Builds one list item per relation of the current workstation, in list order.
        for (DORelation rel : CFG.getCurrWorkstation().RelationList.getItems()) {
            panels.add(new RelationItemPanel(this, rel));
        }

        pRelationScroll.setItems(panels, true);
        add(pSlide);
        pSlide.setContent(pRelationContainer);
    }

}

/*
 * Builds a header box with a square event picture on the left and a column of text labels beside
 * it. The constructor stores the performance before it calls setEvent, because setEvent falls back
 * to the performance's event name and picture when no event is given. Whether a performance is
 * given decides the text column's shape. Without one, the name label fills the whole column. With
 * one, the name, start date-time and location each take one cell. setEvent can be called again
 * later to change the name and picture, but the date-time and location stay as the constructor set
 * them.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOEvent;
import com.alvorio.ticket.dataobject.DOPerformanceRef;
import com.alvorio.ui.BaseHeaderGroupBox;
import com.alvorio.ui.ProfilePicturePanel;
import com.alvorio.ui.TaskPadListItem;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.fontawesome.JvFA;

import java.awt.BorderLayout;

import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Compact header box of an event: its picture (or the calendar icon), its name and, when a
 * performance is given, the performance's start date-time and location below the name.
 */
public class EventTitleBox extends BaseHeaderGroupBox {
    private final ProfilePicturePanel pPicture = new ProfilePicturePanel(this);
    private final JvComponent pText = new JvComponent(this);
    private final JvLabel lblName = TaskPadListItem.createLBL(pText, null, true, SwingConstants.LEFT, SwingConstants.CENTER);
    private final JvLabel lblDateTime = TaskPadListItem.createLBL(pText, null, false, SwingConstants.LEFT, SwingConstants.CENTER);
    private final JvLabel lblLocation = TaskPadListItem.createLBL(pText, null, false, SwingConstants.LEFT, SwingConstants.CENTER);
    /**
     * Read by setEvent as the fallback source of the name and picture, so it must be assigned
     * before the constructor's setEvent call.
     */
    private DOPerformanceRef perf = null;

    public EventTitleBox(IvHR owner) {
        this(owner, null, null);
    }

    public EventTitleBox(IvHR owner, DOEvent event, DOPerformanceRef perf) {
        super(owner);
        this.perf = perf;
        setLayout(new BorderLayout(MARGIN, 0));
        setBorder(new EmptyBorder(MARGIN, MARGIN, MARGIN, MARGIN));
        // An icon name is given to the picture panel before any picture id is set by setEvent.
        pPicture.setIconName("font-awesome-\uf133");
        // the picture is a square as high as the header row
        pPicture.setPreferredSize(VgsDef.BoardBtn.ButtonSize - 2 * MARGIN, VgsDef.BoardBtn.ButtonSize - 2 * MARGIN);
        add(pPicture, BorderLayout.WEST);
        add(pText, BorderLayout.CENTER);

        // Both sub-line icons are drawn at half the list item's icon size and in the subtitle
        // colour.
        int iconSize = VgsDef.FlatListItem.IconSize / 2;
        lblDateTime.setIcon(JvFA.getIcon("font-awesome-\uf017", iconSize, VgsDef.Text.SubTitleColor));
        lblLocation.setIcon(JvFA.getIcon("font-awesome-\uf3c5", iconSize, VgsDef.Text.SubTitleColor));
        pText.setLayout(new JvGridLayout(1, 3));
        // Without a performance, the date-time and location labels are never added to the column,
        // and the name's cell spans all three rows of the grid.
        if (perf == null) {
            pText.add(JvGridLayout.encode(0, 0, 1, 3), lblName);
        } else {
            pText.add(JvGridLayout.encode(0, 0, 1, 1), lblName);
            pText.add(JvGridLayout.encode(0, 1, 1, 1), lblDateTime);
            pText.add(JvGridLayout.encode(0, 2, 1, 1), lblLocation);
            lblDateTime.setText(CFG.format(perf.DateTimeFrom, VgsDef.ShortDateTimeFormat));
            // A performance with a null LocationId shows the localized "location not defined" text
            // instead of a location name.
            lblLocation.setText(perf.LocationId.isNull() ? CFG.getLang().Performance.LocationNotDefined.getText()
                    : perf.LocationName.getString());
        }
        setEvent(event);
    }

    /** Shows the event's name and picture; null shows the performance's event, if any. */
    public void setEvent(DOEvent event) {
        if (event != null) {
            lblName.setText(event.EventName.getString());
            pPicture.setProfilePictureId(event.ProfilePictureId.getString());
        } else {
            // With both the event and the performance null, as from the one-argument constructor,
            // the name is empty and the picture id is null.
            lblName.setText(perf == null ? "" : perf.EventName.getString());
            pPicture.setProfilePictureId(perf == null ? null : perf.EventProfilePictureId.getString());
        }
    }
}

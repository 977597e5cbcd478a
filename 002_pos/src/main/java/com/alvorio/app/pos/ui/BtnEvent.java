/*
 * A toolbar tile for one event. It loads the event for its id through OC.getLazy, then shows the
 * event's name, colours and picture, and a click opens the event's catalog body. Load results,
 * cache updates and the setters call enableDisable, and two dispatcher events go to
 * enableDisableAdapter. doEnableDisable then sets loading, enabled and visible from the loaded
 * event, the rights in CFG and the connection. The three ids are written to and read back from a
 * DOToolbar.Tool, so decodeTool also starts the event load.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.Application;
import com.alvorio.app.pos.library.AppPOS;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvString;
import com.alvorio.cl.VgsDef;
import com.alvorio.dataobject.DOToolbar;
import com.alvorio.entity.dataobject.DOEnt_Event;
import com.alvorio.library.CFG;
import com.alvorio.library.LazyListener;
import com.alvorio.library.OC;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.dataobject.DOEvent;
import com.alvorio.ticket.lookup.LkSNCrossEventStatus;
import com.alvorio.ticket.lookup.LkSNEventStatus;
import com.alvorio.ui.BtnBase;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvColor;
import com.alvorio.vcl.JvRectangle;
import com.alvorio.vcl.JvSlidablePanel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;

public class BtnEvent extends BtnBase {
    /**
     * Id of the shown event, compared with JvString.isSameText both in setEventId and in
     * cacheChanged.
     */
    private String eventId = null;
    private String rootCatalogId = null;
    private String eventCatalogId = null;
    /**
     * Null until the lazy load returns; doEnableDisable treats a null event as still loading
     * unless error is set.
     */
    private DOEvent event = null;

    /**
     * Load failure from the lazy adapter; once set, the tile stops showing as loading even though
     * event stays null.
     */
    private Throwable error = null;
    /**
     * Set when the cache reports the event gone; keeps the tile hidden while the hidden-products
     * toggle is off.
     */
    private boolean removed = false;

    public BtnEvent(final IvHR owner) {
        super(owner);
        // Visibility depends on the hidden-products toggle and on the connection, so both events
        // re-run the enable/disable logic.
        JvEventDispatcher.addListener("EVENT_ToggleHiddenProducts", enableDisableAdapter);
        JvEventDispatcher.addListener("EVENT_ConnectionStatusChanged", enableDisableAdapter);
        // With no event and no error yet, this first pass shows the tile as loading and hides it,
        // since statusOK needs an event.
        enableDisable();
    }

    public BtnEvent(final IvHR owner, String eventId, String rootCatalogId, String eventCatalogId) {
        this(owner);
        // Setting the id first starts the lazy event load; the catalog ids only feed encodeTool
        // and the click target.
        setEventId(eventId);
        setRootCatalogId(rootCatalogId);
        setEventCatalogId(eventCatalogId);
    }

    @Override
    public String getEntityId() {
        return eventId;
    }

    @Override
    protected void doEnableDisable() {
        super.doEnableDisable();

        // OnSaleFrom is checked against the fiscal date, OnSaleTo against today's date, and a null
        // bound passes; e.g. OnSaleFrom equal to the fiscal date with OnSaleTo yesterday gives
        // dateFromOK true and dateToOK false.
        final boolean dateFromOK = (event != null) && (event.OnSaleFrom.isNull() ? true : event.OnSaleFrom.getDate2().getDatePart().isBeforeOrEquals(CFG.getFiscalDate()));
        final boolean dateToOK = (event != null) && (event.OnSaleTo.isNull() ? true : event.OnSaleTo.getDate2().getDatePart().isAfterOrEquals(JvDate2.date()));
        // A null EventStatus passes without any sale-window check; otherwise the status must be
        // OnSale and both date checks must hold.
        boolean statusOK = (event != null) && (event.EventStatus.isNull() ? true : event.EventStatus.isLookup(LkSNEventStatus.OnSale) && dateFromOK && dateToOK);

        // Events with a CrossPlatformId also need a non-null CrossEventStatus equal to Enabled;
        // events without one are not affected.
        statusOK = statusOK && (event != null) && (event.CrossPlatformId.isNull() ? true : (!event.CrossEventStatus.isNull()) && event.CrossEventStatus.isLookup(LkSNCrossEventStatus.Enabled));

        boolean tagOk = true;
        if (event != null) {
            // With tag filtering on, the event must share a tag with EventTags: rights tags [A, B]
            // and event tags [B] intersect in one element, so tagOk stays true.
            if (CFG.getRights().TagFilters.getBoolean()) {
                tagOk = tagOk && (JvArray.intersect(CFG.getRights().EventTags.getArray(), event.TagIDs.getArray()).length > 0);
            }
            // Any shared excluded tag hides the event: excluded [C] against event tags [B, C]
            // intersects in one element and sets tagOk false.
            if (CFG.getRights().EventNotTags.getArray().length > 0) {
                tagOk = tagOk && (JvArray.intersect(CFG.getRights().EventNotTags.getArray(), event.TagIDs.getArray()).length == 0);
            }
        }

        setLoading(event == null && error == null);
        // Enabling needs a loaded event and a live connection but not a passing status; the status
        // and tag rules act only on visibility.
        setEnabled(event != null && WsBO.isConnected());
        setVisible(!removed && statusOK && tagOk);

        // With hidden products shown, every tile is made visible and only those that passed the
        // visibility rules stay enabled.
        if (AppPOS.aToggleHiddenProducts.isSelected()) {
            setEnabled(isVisible());
            setVisible(true);
        }
    }

    @Override
    public DOToolbar.Tool encodeTool() {
        final DOToolbar.Tool tool = super.encodeTool();
        // The event id is stored in the EventAK field; getEventAK returns the same value as
        // getEntityId.
        tool.BtnEvent.EventAK.setString(getEventAK());
        tool.BtnEvent.RootCatalogId.setString(getRootCatalogId());
        tool.BtnEvent.EventCatalogId.setString(getEventCatalogId());
        return tool;
    }

    @Override
    public void decodeTool(DOToolbar.Tool tool) {
        // Base fields are restored first; setEventId then loads the stored id, and an id equal to
        // the current one starts no load.
        super.decodeTool(tool);
        setEventId(tool.BtnEvent.EventAK.getString());
        setRootCatalogId(tool.BtnEvent.RootCatalogId.getString());
        setEventCatalogId(tool.BtnEvent.EventCatalogId.getString());
    }

    /**
     * Only entries whose id matches eventId count: an insert or update applies the new event,
     * anything else clears it and marks the tile removed.
     */
    protected void cacheChanged(Class<?> clazz, String id, Object obj, boolean insertUpdate) {
        if (eventId != null) {
            if (JvString.isSameText(eventId, id)) {
                if (insertUpdate) {
                    setEvent(((DOEnt_Event) obj).Event);
                } else {
                    setEvent(null);
                    removed = true;
                    // setEvent(null) runs before removed is set and skips enableDisable when event
                    // was already null, so this call applies the removed state.
                    enableDisable();
                }
            }
        }
    }

    // [=============================================================================================]
    // [= LAZY ADAPTERS] =============================================================================] 
    // [=============================================================================================]
    private final transient LazyListener<DOEnt_Event> eventLazyAdapter = new LazyListener<DOEnt_Event>() {
        @Override
        public void lazyReturn(DOEnt_Event obj, Throwable error) {
            // A failure is kept so the tile leaves the loading state; a success goes through
            // setEvent.
            if (error != null) {
                BtnEvent.this.error = error;
                enableDisable();
            } else {
                setEvent(obj.Event);
            }
        }
    };

    // [=============================================================================================]
    // [= GET/SET] ===================================================================================] 
    // [=============================================================================================]
    public String getEventAK() {
        return eventId;
    }

    public void setEventId(String eventId) {
        if (!JvString.isSameText(eventId, this.eventId)) {
            this.eventId = eventId;
            // The result is delivered to eventLazyAdapter.lazyReturn, which sets either event or
            // error.
            OC.getLazy(DOEnt_Event.class, eventId, eventLazyAdapter);
        }
    }

    public String getRootCatalogId() {
        return rootCatalogId;
    }

    public void setRootCatalogId(String rootCatalogId) {
        if (!JvString.isSameText(rootCatalogId, this.rootCatalogId)) {
            this.rootCatalogId = rootCatalogId;
            enableDisable();
        }
    }

    public String getEventCatalogId() {
        return eventCatalogId;
    }

    public void setEventCatalogId(String eventCatalogId) {
        if (!JvString.isSameText(eventCatalogId, this.eventCatalogId)) {
            this.eventCatalogId = eventCatalogId;
            enableDisable();
        }
    }

    public DOEvent getEvent() {
        return event;
    }

    public void setEvent(DOEvent event) {
        // Reference comparison: the same DOEvent instance is ignored, while a new instance from a
        // cache update is applied.
        if (this.event != event) {
            this.event = event;
            // A null event keeps the previous picture, caption and colours; only the
            // enable/disable state is recomputed.
            if (event != null) {
                setProfilePictureId(event.ProfilePictureId.getString());
                // With ShowNameExt, paintForeground draws the name as a description instead of a
                // caption and icon; the sort text gets a 1_ prefix either way, so caption Concert
                // sorts as 1_Concert.
                if (event.ShowNameExt.getBoolean()) {
                    setDefaultIconName(null);
                    setCaption(null);
                    setDescription(event.EventNameExt.isNull(event.EventName.getString()));
                    setSortText("1_" + getDescription());
                } else {
                    setDefaultIconName("font-awesome-\uf133");
                    setCaption(event.EventName.getString());
                    setDescription(null);
                    setSortText("1_" + getCaption());
                }
                // Colours come from hex strings, with the tile background colour and white as the
                // defaults.
                setBackground(JvColor.fromHexDef(event.BackgroundColor.getString(), JvAppleBtn.TILE_BGCOLOR));
                setForeground(JvColor.fromHexDef(event.ForegroundColor.getString(), Color.WHITE));
            }
            enableDisable();
        }
    }

    // + DESCRIPTION +
    private String description = null;

    public String getDescription() {
        return description;
    }

    private void setDescription(String description) {
        // The cached image is invalidated before repaint so the new description is rendered.
        this.description = description;
        invalidateImgCache();
        repaint();
    }

    @Override
    protected void paintForeground(final Graphics2D g2, final Shape shape, final boolean isPressed) {
        super.paintForeground(g2, shape, isPressed);

        // Draws text only when a description is set, which setEvent does only in ShowNameExt mode.
        if (JvString.getNull(description) != null) {
            final JvRectangle rClient = new JvRectangle(shape.getBounds());
            // The text area runs from the top of the tile down to blackBandY and is then inflated
            // by -MARGIN and -MARGIN + 2.
            rClient.height = blackBandY - rClient.y;
            rClient.inflate(-MARGIN, -MARGIN + 2);
            final JvRectangle rDesc = new JvRectangle(rClient);
            final String text = description;
            g2.setPaint(Color.WHITE);
            final Font font = VgsDef.Text.TitleFont.getFont();
            g2.setFont(font);
            drawText(g2, text, rDesc, 0, 0, getForeground());
        }
    }

    // [=============================================================================================]
    // [= ACTION] ====================================================================================] 
    // [=============================================================================================]
    @Override
    protected void doClick() {
        super.doClick();

        // In shake mode a click only runs the base behaviour and does not navigate.
        if (!isShakeMode()) {
            // Opens the event body with the stored ids, sliding in from right to left.
            Application.tpMain.setActiveBody(new TPB_Event(null, eventId, rootCatalogId, eventCatalogId), JvSlidablePanel.AnimationEffect.R2L, true);
        }

    }

}

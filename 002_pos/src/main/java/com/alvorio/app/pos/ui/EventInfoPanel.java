/*
 * Shows one DOEvent as a vertical list inside a touch-scroll pane. setEvent rebuilds the content
 * from scratch on each call, adding the picture, title, extended name, detail rows and product
 * rows only for fields that are set. The picture takes clicks: pictureMouseAdapter reads the
 * current event and the task pad given by setTaskPad when the click happens, and opens a
 * PictureBody on that pad. So setTaskPad may come before or after setEvent, and with no pad set a
 * click does nothing.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvMouseAdapter;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOEvent;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.ProfilePicturePanel;
import com.alvorio.ui.TaskPad;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.ui.TaskPadListItem;
import com.alvorio.ui.TaskPadTitleItem;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvCursor;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvSlidablePanel;
import com.alvorio.vcl.JvTextArea;
import com.alvorio.vcl.JvTouchScrollPane;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;

import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * Scrolling recap of an event: its picture, name and extended name, status, sale period and the
 * products it sells. A click on the picture shows it full size on the task pad.
 */
public class EventInfoPanel extends JvComponent {
    /**
     * Holds every row; the block layout stacks them at the full width.
     */
    private final JvComponent pContent = new JvComponent(this);
    /**
     * Scrolls pContent; setEvent resets its offset.
     */
    private final JvTouchScrollPane pScroll = new JvTouchScrollPane(this, pContent);
    private TaskPad taskPad = null;
    /**
     * Kept for the click handler, which needs the picture id and the name.
     */
    private DOEvent event = null;

    public EventInfoPanel(IvHR owner) {
        super(owner);
        setLayout(new BorderLayout());
        add(pScroll, BorderLayout.CENTER);
        pContent.setLayout(new JvBlockLayout());
    }

    /** The task pad the full-size picture is shown on. */
    public void setTaskPad(TaskPad taskPad) {
        this.taskPad = taskPad;
    }

    /** Shows the event from the top; null empties the panel. */
    public void setEvent(DOEvent event) {
        this.event = event;
        // Drops the previous event's rows; without this, rows from each event would pile up.
        pContent.removeAndFreeAll();
        if (event != null) {
            // The picture and its click listener exist only when there is an id, so PictureBody
            // opens only for events with a picture.
            if (!event.ProfilePictureId.isNull()) {
                ProfilePicturePanel pPicture = new ProfilePicturePanel(pContent, null, event.ProfilePictureId.getString());
                pPicture.setLargeImage(true);
                // Width 0 because the block layout gives each child the full width anyway; the
                // height is three button sizes.
                pPicture.setPreferredSize(0, VgsDef.BoardBtn.ButtonSize * 3);
                pPicture.setCursor(JvCursor.HandCursor);
                pPicture.addMouseListener(pictureMouseAdapter);
                pContent.add(pPicture);
            }

            pContent.add(new TaskPadTitleItem(pContent, event.EventName.getString(), "font-awesome-\uf133", null));
            // Shown only when set and different from the name.
            if (!event.EventNameExt.isNull() && !event.EventNameExt.isSameString(event.EventName)) {
                int m = VgsDef.BoardBtn.ButtonMargin * 2;
                JvTextArea txtNameExt = new JvTextArea(pContent);
                txtNameExt.setEditable(false);
                txtNameExt.setFocusable(false);
                txtNameExt.setOpaque(false);
                txtNameExt.setForeground(VgsDef.Text.TitleColor);
                VgsDef.Text.SubTitleFont.assignTo(txtNameExt);
                txtNameExt.setBorder(new EmptyBorder(m, m, m, m));
                txtNameExt.setText(event.EventNameExt.getString());
                pContent.add(txtNameExt);
            }

            // Each detail row appears only when its field is set. Statuses show their lookup text
            // in the current language, and dates use the short format.
            if (!event.EventStatus.isNull())
                pContent.add(createDetailRow(CFG.getLang().Common.Status.getText(), event.EventStatus.getLookupDesc(CFG.getLang())));
            if (!event.OnSaleFrom.isNull())
                pContent.add(createDetailRow(CFG.getLang().Common.ValidFrom.getText(), CFG.format(event.OnSaleFrom, VgsDef.ShortDateFormat)));
            if (!event.OnSaleTo.isNull())
                pContent.add(createDetailRow(CFG.getLang().Common.ValidTo.getText(), CFG.format(event.OnSaleTo, VgsDef.ShortDateFormat)));

            if (!event.ProductList.isEmpty()) {
                // The product count is given to the title as text.
                pContent.add(new TaskPadTitleItem(pContent, CFG.getLang().Product.ProductTypes.getText(), "font-awesome-\uf02b",
                        String.valueOf(event.ProductList.getSize())));
                for (DOEvent.DOProductItem prod : event.ProductList.getItems())
                    pContent.add(createProductRow(prod));
            }
        }
        // Starts each new event at the top, even if the previous one was scrolled down.
        pScroll.setOffsetY(0);
        pContent.forceRepaint();
    }

    /** A row with a caption on the left third and its value on the rest. */
    private TaskPadListItem createDetailRow(String caption, String value) {
        TaskPadListItem row = createRow();
        // Three columns: the caption takes column 0, and the value spans columns 1 and 2.
        row.setLayout(new JvGridLayout(3, 1));
        row.add(JvGridLayout.encode(0, 0, 1, 1), TaskPadListItem.createLBL(row, caption, false, SwingConstants.LEFT, SwingConstants.CENTER));
        row.add(JvGridLayout.encode(1, 0, 2, 1), TaskPadListItem.createLBL(row, value, true, SwingConstants.LEFT, SwingConstants.CENTER));
        return row;
    }

    /** A row with the product's name and, on the right, its status. */
    private TaskPadListItem createProductRow(DOEvent.DOProductItem prod) {
        TaskPadListItem row = createRow();
        row.setLayout(new BorderLayout());
        row.add(TaskPadListItem.createLBL(row, prod.ProductName.getString(), true, SwingConstants.LEFT, SwingConstants.CENTER), BorderLayout.CENTER);
        // The status label is added on the east only when the product has a status.
        if (!prod.ProductStatus.isNull())
            row.add(TaskPadListItem.createLBL(row, prod.ProductStatus.getLookupDesc(CFG.getLang()), false, SwingConstants.RIGHT, SwingConstants.CENTER),
                    BorderLayout.EAST);
        return row;
    }

    private TaskPadListItem createRow() {
        int m = VgsDef.BoardBtn.ButtonMargin * 2;
        TaskPadListItem row = new TaskPadListItem(pContent);
        row.setSelectOnMouseDown(false);
        // The list item border is outside, with horizontal padding of m inside it.
        row.setBorder(new CompoundBorder(VgsDef.FlatListItem.Border, new EmptyBorder(0, m, 0, m)));
        return row;
    }

    private final transient JvMouseAdapter pictureMouseAdapter = new JvMouseAdapter() {
        @Override
        public void mouseEasyClicked(MouseEvent e) {
            // A drag-scroll that ends on the picture is not taken as a click.
            if (taskPad != null && event != null && !JvTouchScrollPane.wasDragged())
                taskPad.setActiveBody(new PictureBody(event), JvSlidablePanel.AnimationEffect.R2L, true);
        }
    };

    /** The event's picture over the whole body, with a back button and the event's name. */
    private static class PictureBody extends TaskPadBody {
        PictureBody(DOEvent event) {
            super(null);
            // Built from the event given at click time, so it keeps showing that event even if
            // setEvent is called again later.
            ProfilePicturePanel pPicture = new ProfilePicturePanel(this, null, event.ProfilePictureId.getString());
            pPicture.setLargeImage(true);
            getContentPane().add(pPicture, BorderLayout.CENTER);
            addTool(new JvAppleBtn(this, aBackAction), 1, 2, 1);
            addTool(new HeaderTitle(this, event.EventName.getString()), 6, 2, 1);
        }
    }
}

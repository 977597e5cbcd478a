/*
 * Builds the status bar's labels and keeps them current from two sources. A one-second Swing timer
 * rewrites only the clock. Event-dispatcher listeners for login, logout and connection changes
 * schedule a full refreshAll. doLayout adds the members of the two lists as children the first
 * time it runs and places them from each edge. destroy stops the timer.
 */
package com.alvorio.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvLabel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * The status bar under the board: the user and workstation on the left, the connection state and
 * the clock on the right. Subclasses put their own items in compFromLeft / compFromRight (they are
 * laid out in that order from each edge) and refresh them in refreshAll.
 */
public class StatusBarPanel extends JvComponent {
    protected final List<Component> compFromLeft = new ArrayList<>();
    /**
     * The first item sits at the right edge, so the clock is rightmost and the connection state is
     * to its left.
     */
    protected final List<Component> compFromRight = new ArrayList<>();
    private final JvLabel lblUser = new JvLabel(this);
    private final JvLabel lblWorkstation = new JvLabel(this);
    private final JvLabel lblConnection = new JvLabel(this);
    private final JvLabel lblClock = new JvLabel(this);
    /**
     * A Swing Timer fires on the event thread, so refreshClock can set the label directly.
     */
    private final Timer clock = new Timer(1000, e -> refreshClock());

    public StatusBarPanel(IvHR owner) {
        super(owner);
        setFillColor(VgsDef.Board.BackgroundColor);
        setBorder(new EmptyBorder(2, VgsDef.BoardBtn.ButtonMargin, 2, VgsDef.BoardBtn.ButtonMargin));
        initLabel(lblUser, "font-awesome-\uf007");
        initLabel(lblWorkstation, "font-awesome-\uf108");
        // No icon: the connection state shows only as text and colour.
        initLabel(lblConnection, null);
        initLabel(lblClock, "font-awesome-\uf017");
        compFromLeft.add(lblUser);
        compFromLeft.add(lblWorkstation);
        compFromRight.add(lblClock);
        compFromRight.add(lblConnection);
        // One listener serves all three events; it ignores the event code and always refreshes
        // everything.
        JvEventDispatcher.Listener refresher = new Refresher(this);
        JvEventDispatcher.addListener("EVENT_Login", refresher);
        JvEventDispatcher.addListener("EVENT_Logout", refresher);
        JvEventDispatcher.addListener("EVENT_ConnectionStatusChanged", refresher);
        clock.start();
        // Shows the initial state before any event arrives.
        refreshAll();
    }

    @Override
    protected void destroy() {
        // Stopping the timer first keeps it from touching the label after the panel is destroyed.
        clock.stop();
        super.destroy();
    }

    /** Sets a label up in the status bar style, with an optional icon. */
    protected void initLabel(JvLabel lbl, String iconName) {
        lbl.setForeground(Color.WHITE);
        VgsDef.Text.SubTitleFont.assignTo(lbl);
        lbl.setIconTextGap(4);
        lbl.setBorder(new EmptyBorder(0, 4, 0, 4));
        if (iconName != null)
            lbl.setIcon(com.alvorio.vcl.JvImageCache.getIcon(iconName, VgsDef.FlatListItem.IconSize / 2, null, Color.WHITE));
    }

    /** Shows the current state of every item. */
    public void refreshAll() {
        // With nobody logged in the user label shows empty text but keeps its icon.
        lblUser.setText(CFG.getCurrUser() == null ? "" : CFG.getCurrUser().AccountName.getString());
        // Expects a current workstation; its result is used without a null check.
        lblWorkstation.setText(CFG.getCurrWorkstation().WorkstationName.getString());
        lblConnection.setText(WsBO.isConnected() ? CFG.getLang().Common.Connected.getText() : CFG.getLang().Common.OffLine.getText());
        // When offline, the text is drawn in the warning colour.
        lblConnection.setForeground(WsBO.isConnected() ? Color.WHITE : VgsDef.Board.WarnBGColor);
        refreshClock();
        forceRepaint();
    }

    private void refreshClock() {
        lblClock.setText(new SimpleDateFormat(VgsDef.ShortTimeFormat).format(new Date()));
    }

    @Override
    public Dimension getPreferredSize() {
        int h = 0;
        for (Component c : getComponents())
            h = Math.max(h, c.getPreferredSize().height);
        Insets in = getInsets();
        // Width 0 leaves the width to the parent. The height is the tallest child, but at least
        // half the icon size, plus the insets. Example: 18-pixel labels, IconSize 48 and insets
        // 2+2 give max(18, 24) + 4 = 28.
        return new Dimension(0, Math.max(h, VgsDef.FlatListItem.IconSize / 2) + in.top + in.bottom);
    }

    /** Lays compFromLeft out from the left edge and compFromRight from the right one. */
    @Override
    public void doLayout() {
        // Adding here rather than in the constructor lets items that subclasses append later
        // appear too; the parent check keeps each item from being added again.
        for (Component c : compFromLeft)
            if (c.getParent() != this)
                add(c);
        for (Component c : compFromRight)
            if (c.getParent() != this)
                add(c);
        Insets in = getInsets();
        int h = getHeight() - in.top - in.bottom;
        int x = in.left;
        // Left items follow one another at their preferred width and full inner height; hidden
        // ones take no space.
        for (Component c : compFromLeft)
            if (c.isVisible()) {
                int w = c.getPreferredSize().width;
                c.setBounds(x, in.top, w, h);
                x += w;
            }
        int right = getWidth() - in.right;
        // Right items are placed from the right edge inwards, each moving the edge left by its
        // width.
        for (Component c : compFromRight)
            if (c.isVisible()) {
                int w = c.getPreferredSize().width;
                right -= w;
                c.setBounds(right, in.top, w, h);
            }
    }

    private class Refresher extends JvHRObject implements JvEventDispatcher.Listener {
        Refresher(IvHR owner) {
            super(owner);
        }

        @Override
        public void event(Object sender, String eventCode) {
            // Moves the refresh onto the event thread, whatever thread the dispatcher calls from.
            SwingUtilities.invokeLater(StatusBarPanel.this::refreshAll);
        }
    }
}

package com.alvorio.vcl;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvHRList;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

/**
 * A vertical scroll pane for touch screens. The content is as wide as the pane and as high as its
 * preferred height; it is scrolled by dragging anywhere on it (or with the mouse wheel). The
 * offset is the content's y position, 0 at the top and negative when scrolled down. A drag longer
 * than a few pixels counts as a scroll gesture: buttons ask wasDragged() and do not click.
 */
public class JvTouchScrollPane extends JvComponent {
    private static final long serialVersionUID = 1L;
    private static final int DRAG_THRESHOLD = 8;
    private static final int WHEEL_STEP = 40;

    private static volatile boolean dragged = false;

    static {
        // every press starts a new gesture, wherever it happens
        Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
            if (e.getID() == MouseEvent.MOUSE_PRESSED)
                dragged = false;
        }, AWTEvent.MOUSE_EVENT_MASK);
    }

    private final JvComponent pViewport;
    private JvComponent content = null;
    private int offsetY = 0;
    private final JvHRList<IvChangeListener> offsetListeners = new JvHRList<>(this);
    private final transient AWTEventListener mouseTracker = this::trackMouse;
    private Point pressPoint = null;
    private int pressOffset = 0;
    private boolean dragging = false;

    /** A pane with an empty content panel of its own. */
    public JvTouchScrollPane(IvHR owner) {
        this(owner, null);
        setContent(new JvComponent(this));
    }

    public JvTouchScrollPane(IvHR owner, JvComponent content) {
        super(owner);
        pViewport = new JvComponent(this);
        pViewport.setLayout(new ViewportLayout());
        setLayout(new ViewportLayout());
        add(pViewport);
        setContent(content);
        // Listeners on the pane make the mouse events over the content reach the pane when no child
        // takes them; all handling is in trackMouse, which also sees the events of the children.
        MouseAdapter target = new MouseAdapter() {
            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                setOffsetY(offsetY - e.getWheelRotation() * WHEEL_STEP);
            }
        };
        addMouseListener(target);
        addMouseMotionListener(target);
        addMouseWheelListener(target);
    }

    /** True when the last mouse gesture (until the next press) was a scroll drag. */
    public static boolean wasDragged() {
        return dragged;
    }

    public JvComponent getContent() {
        return content;
    }

    /** Shows the new content from the top; the old one is removed but not freed. */
    public void setContent(JvComponent newContent) {
        if (content != null)
            pViewport.remove(content);
        content = newContent;
        if (content != null)
            pViewport.add(content);
        offsetY = 0;
        forceRepaint();
    }

    public int getOffsetY() {
        return offsetY;
    }

    /** Scrolls to the offset (clamped to the content) and tells the offset listeners. */
    public void setOffsetY(int value) {
        int v = clamp(value);
        if (v != offsetY) {
            offsetY = v;
            pViewport.revalidate();
            pViewport.repaint();
            repaint();
            for (IvChangeListener l : new ArrayList<>(offsetListeners))
                l.changed(this, offsetY);
        }
    }

    public void addOffsetListener(IvChangeListener listener) {
        offsetListeners.add(listener);
    }

    private int getContentHeight() {
        if (content == null)
            return 0;
        return Math.max(pViewport.getHeight(), content.getPreferredSize().height);
    }

    private int clamp(int value) {
        int min = Math.min(0, pViewport.getHeight() - getContentHeight());
        return Math.max(min, Math.min(0, value));
    }

    @Override
    public Dimension getPreferredSize() {
        if (isPreferredSizeSet() || content == null)
            return super.getPreferredSize();
        Dimension d = content.getPreferredSize();
        java.awt.Insets in = getInsets();
        return new Dimension(d.width + in.left + in.right, d.height + in.top + in.bottom);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        Toolkit.getDefaultToolkit().addAWTEventListener(mouseTracker,
                AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    @Override
    public void removeNotify() {
        Toolkit.getDefaultToolkit().removeAWTEventListener(mouseTracker);
        super.removeNotify();
    }

    private void trackMouse(AWTEvent event) {
        if (!(event instanceof MouseEvent))
            return;
        MouseEvent e = (MouseEvent) event;
        Component src = e.getComponent();
        if (src == null || !isShowing() || !SwingUtilities.isDescendingFrom(src, this) || innerPane(src) != this)
            return;
        Point p = SwingUtilities.convertPoint(src, e.getPoint(), this);
        switch (e.getID()) {
            case MouseEvent.MOUSE_PRESSED:
                pressPoint = p;
                pressOffset = offsetY;
                dragging = false;
                break;
            case MouseEvent.MOUSE_DRAGGED:
                if (pressPoint != null) {
                    int dy = p.y - pressPoint.y;
                    if (!dragging && Math.abs(dy) > DRAG_THRESHOLD && getContentHeight() > pViewport.getHeight())
                        dragging = true;
                    if (dragging) {
                        dragged = true;
                        setOffsetY(pressOffset + dy);
                    }
                }
                break;
            case MouseEvent.MOUSE_RELEASED:
                pressPoint = null;
                dragging = false;
                repaint();
                break;
            default:
                break;
        }
    }

    /** The innermost touch scroll pane holding c, so nested panes scroll on their own. */
    private static JvTouchScrollPane innerPane(Component c) {
        for (Component p = c; p != null; p = p.getParent())
            if (p instanceof JvTouchScrollPane)
                return (JvTouchScrollPane) p;
        return null;
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        int ch = getContentHeight();
        int vh = pViewport.getHeight();
        if (ch > vh && vh > 0) {
            // a thin position indicator on the right edge
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int h = Math.max(20, vh * vh / ch);
            int y = pViewport.getY() + (int) ((long) (vh - h) * -offsetY / (ch - vh));
            g2.setColor(new Color(0, 0, 0, dragging ? 110 : 60));
            g2.fillRoundRect(pViewport.getX() + pViewport.getWidth() - 5, y, 4, h, 4, 4);
            g2.dispose();
        }
    }

    /** Places the viewport inside the border, and the content in the viewport at the offset. */
    private class ViewportLayout implements LayoutManager {
        @Override
        public void addLayoutComponent(String name, Component comp) {
        }

        @Override
        public void removeLayoutComponent(Component comp) {
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            return getPreferredSize();
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            return new Dimension(0, 0);
        }

        @Override
        public void layoutContainer(Container parent) {
            if (parent == JvTouchScrollPane.this) {
                pViewport.setBounds(getInnerRect());
            } else if (content != null) {
                offsetY = clamp(offsetY);
                content.setBounds(0, offsetY, pViewport.getWidth(), getContentHeight());
            }
        }
    }
}

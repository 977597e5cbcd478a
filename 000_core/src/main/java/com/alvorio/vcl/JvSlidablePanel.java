/*
 * Swaps the one visible child component, either at once or with an animated slide. slide keeps the
 * old component as outgoing, sets progress to 0 and starts a Swing Timer. Each tick works out
 * progress from the elapsed time, and SlideLayout reads progress, effect and outgoing to place
 * both components edge to edge. finishSlide stops the timer, removes the outgoing component and
 * sets progress back to 1. It runs at the end of each slide and at the start of the next, so
 * slides never overlap. A focus target waits in focusAfterSlide until the slide ends.
 */
package com.alvorio.vcl;

import com.alvorio.cl.IvHR;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.Timer;

/**
 * A panel that shows one content component and changes it with a sliding animation: the new
 * content pushes the old one out in the direction of the effect (R2L: the new one comes in from
 * the right). The old content is removed when the slide ends, not freed.
 */
public class JvSlidablePanel extends JvComponent {
    private static final long serialVersionUID = 1L;
    /**
     * Length of a slide: progress is elapsed milliseconds divided by this, so a tick at 125 ms
     * puts the slide at progress 0.5.
     */
    private static final int DURATION_MS = 250;
    private static final int STEP_MS = 15;

    /** The direction of a slide. */
    public enum AnimationEffect {
        L2R,
        R2L,
        T2B,
        B2T
    }

    private Component content = null;
    private Component outgoing = null;
    private AnimationEffect effect = null;
    /**
     * Fraction of the current slide that is done, from 0 to 1; finishSlide puts it back to 1.
     */
    private float progress = 1f;
    private Timer timer = null;
    private Component focusAfterSlide = null;

    public JvSlidablePanel(IvHR owner) {
        this(owner, null);
    }

    public JvSlidablePanel(IvHR owner, Component content) {
        super(owner);
        setLayout(new SlideLayout());
        if (content != null)
            setContent(content);
    }

    public Component getContent() {
        return content;
    }

    /** Shows the component at once. */
    public void setContent(Component newContent) {
        slide(newContent, null);
    }

    /** Slides the component in and then gives the focus to focusComp. */
    public void slide(Component newContent, AnimationEffect ae, Component focusComp) {
        slide(newContent, ae);
        // Set after the two-argument slide, because that call clears it. If the change happened at
        // once there is no timer and the focus moves now; otherwise the final tick moves it.
        focusAfterSlide = focusComp;
        if (timer == null)
            focusNow();
    }

    private void focusNow() {
        if (focusAfterSlide != null) {
            focusAfterSlide.requestFocusInWindow();
            focusAfterSlide = null;
        }
    }

    /** Slides the component in; a null effect changes the content at once. */
    public void slide(Component newContent, AnimationEffect ae) {
        focusAfterSlide = null;
        // Ending a running slide first removes its outgoing component, so a new slide never starts
        // while an old one is still in progress.
        finishSlide();
        if (newContent == content)
            return;
        Component old = content;
        content = newContent;
        if (content != null && content.getParent() != this)
            add(content);
        // There is no animation when nothing is pushed out, no effect is given, or the panel is
        // not on screen; the old component is removed straight away.
        if (old == null || ae == null || !isShowing()) {
            if (old != null && old != content)
                remove(old);
            forceRepaint();
            return;
        }
        outgoing = old;
        effect = ae;
        progress = 0f;
        long start = System.currentTimeMillis();
        timer = new Timer(STEP_MS, e -> {
            // Progress comes from the clock, not from a count of ticks, so late ticks do not make
            // the slide last longer than DURATION_MS.
            progress = Math.min(1f, (System.currentTimeMillis() - start) / (float) DURATION_MS);
            if (progress >= 1f) {
                finishSlide();
                focusNow();
            }
            else
                forceRepaint();
        });
        timer.start();
        forceRepaint();
    }

    private void finishSlide() {
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        if (outgoing != null) {
            if (outgoing != content)
                remove(outgoing);
            outgoing = null;
        }
        progress = 1f;
        forceRepaint();
    }

    @Override
    protected void destroy() {
        // Stops the timer so that no further tick runs on a destroyed panel.
        if (timer != null)
            timer.stop();
        super.destroy();
    }

    /** The content fills the panel; during a slide the two components are offset. */
    private class SlideLayout implements LayoutManager {
        @Override
        public void layoutContainer(Container parent) {
            Rectangle r = getInnerRect();
            // eased position: fast start, soft end
            float p = 1f - (1f - progress) * (1f - progress);
            int dx = 0;
            int dy = 0;
            if (outgoing != null && effect != null) {
                switch (effect) {
                    case R2L:
                        // Example for R2L with width 200 and p 0.75: dx = 50, so the new content
                        // sits 50 px right of its place. At p 0 it starts a full width to the
                        // right.
                        dx = Math.round(r.width * (1f - p));
                        break;
                    case L2R:
                        dx = -Math.round(r.width * (1f - p));
                        break;
                    case B2T:
                        dy = Math.round(r.height * (1f - p));
                        break;
                    case T2B:
                        dy = -Math.round(r.height * (1f - p));
                        break;
                    default:
                        break;
                }
                // The outgoing component stays one full width or height from the content, on the
                // other side, so their edges touch: with dx 50 and width 200, ox = -150.
                int ox = dx > 0 ? dx - r.width : dx < 0 ? dx + r.width : 0;
                int oy = dy > 0 ? dy - r.height : dy < 0 ? dy + r.height : 0;
                outgoing.setBounds(r.x + ox, r.y + oy, r.width, r.height);
            }
            if (content != null)
                content.setBounds(r.x + dx, r.y + dy, r.width, r.height);
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            // The preferred size is the content's preferred size plus the insets; with no content
            // it is just the insets.
            Dimension d = content == null ? new Dimension(0, 0) : content.getPreferredSize();
            java.awt.Insets in = getInsets();
            return new Dimension(d.width + in.left + in.right, d.height + in.top + in.bottom);
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            return new Dimension(0, 0);
        }

        @Override
        public void addLayoutComponent(String name, Component comp) {
        }

        @Override
        public void removeLayoutComponent(Component comp) {
        }
    }
}

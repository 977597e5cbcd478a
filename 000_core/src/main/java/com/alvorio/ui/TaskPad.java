package com.alvorio.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvSlidablePanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;

/**
 * A panel of the board that shows one TaskPadBody at a time, with a header row of tools above it
 * and a footer row below. Bodies are navigated like pages: setActiveBody with trackHistory keeps
 * the page left behind so navigateBack returns to it; goToDefault returns to the home body. A body
 * created without owner is adopted by the task pad and freed once it is neither shown nor kept in
 * the history. Fixed tools (addFixedTool) stay whatever body is shown.
 */
public class TaskPad extends JvComponent {
    private final TaskPadToolRow pHeader = new TaskPadToolRow(this);
    private final TaskPadToolRow pFooter = new TaskPadToolRow(this);
    private final HeaderTitle pBodyTitle = new HeaderTitle(this);
    private final JvSlidablePanel pBody = new JvSlidablePanel(this);
    private final List<TaskPadToolContainer> fixedTools = new ArrayList<>();
    private final LinkedList<TaskPadBody> history = new LinkedList<>();
    private final Set<TaskPadBody> adopted = new HashSet<>();
    private TaskPadBody activeBody = null;
    private TaskPadBody homeChild = null;
    private boolean footerVisible = true;
    private int toolUpdateCount = 0;

    public TaskPad(IvHR owner) {
        super(owner);
        setLayout(new BorderLayout());
        setOpaque(true);
        setBackground(VgsDef.Board.PanelBGColor);
        pHeader.setBorder(new MatteBorder(0, 0, 1, 0, VgsDef.Board.BorderColor));
        pFooter.setBorder(new MatteBorder(1, 0, 0, 0, VgsDef.Board.BorderColor));
        add(pHeader, BorderLayout.NORTH);
        add(pBody, BorderLayout.CENTER);
        add(pFooter, BorderLayout.SOUTH);
        pFooter.setVisible(false);
    }

    /**
     * The number of tool columns of the header, from the task pad's width: the nearest whole number
     * of buttons, so a column may be a little narrower than a button (a board item 8 cells wide,
     * a cell being half a button, has 4 columns).
     */
    public int getCols() {
        int w = getWidth() > 0 ? getWidth() : getPreferredSize().width;
        int cols = Math.round((w - VgsDef.BoardBtn.ButtonMargin) / (float) VgsDef.BoardBtn.ButtonSize);
        return cols > 0 ? cols : 8;
    }

    /** The area the bodies are shown in. */
    public JvComponent getBody() {
        return pBody;
    }

    @Override
    public void doLayout() {
        int cols = getCols();
        if (cols != pHeader.getCols()) {
            pHeader.setCols(cols);
            pFooter.setCols(cols);
            // the body's title takes the columns the tools leave free
            refreshTools();
        }
        super.doLayout();
    }

    // ---- bodies ----

    public TaskPadBody getActiveBody() {
        return activeBody;
    }

    public boolean isActiveBody(Class<?> bodyClass) {
        return bodyClass.isInstance(activeBody);
    }

    /** The body goToDefault returns to. */
    public void setHomeChild(TaskPadBody body) {
        homeChild = body;
    }

    public void setActiveBody(TaskPadBody body, JvSlidablePanel.AnimationEffect ae) {
        setActiveBody(body, ae, false);
    }

    /** Shows body; with trackHistory the body left is kept for navigateBack. The home body (where goToDefault returns) clears the history. */
    public void setActiveBody(final TaskPadBody body, final JvSlidablePanel.AnimationEffect ae, final boolean trackHistory) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    setActiveBody(body, ae, trackHistory);
                }
            });
            return;
        }
        if (body == activeBody)
            return;
        if (body != null && body == home()) {
            showHome(body, ae); // home again, where goToDefault returns: no older page to come back to
            return;
        }
        TaskPadBody old = activeBody;
        if (old != null && trackHistory)
            history.push(old);
        show(body, ae);
        if (!trackHistory)
            release(old);
    }

    /** Returns to the body shown before; with no history, to the default body. */
    public void navigateBack() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    navigateBack();
                }
            });
            return;
        }
        if (history.isEmpty()) {
            goToDefault();
            return;
        }
        // through setActiveBody, whose rules a pad may set (the POS main pad changes pages only during selection)
        TaskPadBody back = history.peek();
        setActiveBody(back, JvSlidablePanel.AnimationEffect.L2R, false);
        if (activeBody != back)
            return;
        history.remove(back); // gone already when back was home
        // the lists of the page shown again show what their search finds now (a record of them may have been saved meanwhile)
        refreshGrids(activeBody);
    }

    private static void refreshGrids(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof TouchGrid)
                ((TouchGrid<?>) child).refresh();
            else if (child instanceof Container)
                refreshGrids((Container) child);
        }
    }

    /** Clears the history and shows the home body (or the first page of the history). */
    public void goToDefault() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    goToDefault();
                }
            });
            return;
        }
        showHome(home() != null ? home() : activeBody, JvSlidablePanel.AnimationEffect.L2R);
    }

    /** Where goToDefault returns: the home body, else the first page of the history (null when there is none). */
    private TaskPadBody home() {
        return homeChild != null ? homeChild : history.peekLast();
    }

    private void showHome(TaskPadBody target, JvSlidablePanel.AnimationEffect ae) {
        List<TaskPadBody> dropped = new ArrayList<>(history);
        history.clear();
        TaskPadBody old = activeBody;
        if (target != null && target != old) {
            show(target, ae);
            release(old);
        }
        for (TaskPadBody b : dropped)
            release(b);
    }

    private void show(TaskPadBody body, JvSlidablePanel.AnimationEffect ae) {
        TaskPadBody old = activeBody;
        if (body != null && body.getHRWrapper().getOwner() == null) {
            body.getHRWrapper().setOwner(this);
            adopted.add(body);
        }
        if (old != null)
            old.setActiveState(false);
        activeBody = body;
        if (body != null)
            body.attach(this);
        if (ae == null || body == null || !isShowing())
            pBody.setContent(body);
        else
            pBody.slide(body, ae);
        if (body != null)
            body.setActiveState(true);
        activeBodyChanged();
    }

    /** Frees an adopted body that is no longer shown nor kept in the history. */
    private void release(final TaskPadBody body) {
        if (body == null || body == activeBody || history.contains(body) || body == homeChild || !adopted.remove(body))
            return;
        // freed after the slide has let go of it
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (body != activeBody && !history.contains(body))
                    body.free();
                else
                    adopted.add(body);
            }
        });
    }

    /** Runs after the active body (or what it shows) changed. */
    protected void activeBodyChanged() {
        refreshTools();
    }

    // ---- tools ----

    /** A tool that stays whatever body is shown. */
    public void addFixedTool(Component tool, int cols, int hAlign, int vAlign) {
        removeFixed(tool);
        fixedTools.add(new TaskPadToolContainer(tool, cols, hAlign, vAlign));
        refreshTools();
    }

    public void removeTool(Component tool) {
        if (removeFixed(tool))
            refreshTools();
    }

    private boolean removeFixed(Component tool) {
        for (TaskPadToolContainer t : fixedTools)
            if (t.getComponent() == tool) {
                fixedTools.remove(t);
                return true;
            }
        return false;
    }

    /** The fixed tools. */
    public List<TaskPadToolContainer> getTools() {
        return new ArrayList<>(fixedTools);
    }

    public void toolBeginUpdate() {
        toolUpdateCount++;
    }

    public void toolEndUpdate() {
        if (--toolUpdateCount <= 0) {
            toolUpdateCount = 0;
            refreshTools();
        }
    }

    public void setFooterVisible(boolean visible) {
        footerVisible = visible;
        refreshTools();
    }

    /** Lays out the header and footer with the fixed tools and the active body's tools. */
    public void refreshTools() {
        if (toolUpdateCount > 0)
            return;
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    refreshTools();
                }
            });
            return;
        }
        List<TaskPadToolContainer> top = new ArrayList<>();
        List<TaskPadToolContainer> bottom = new ArrayList<>();
        List<TaskPadToolContainer> all = new ArrayList<>(fixedTools);
        if (activeBody != null)
            all.addAll(activeBody.getVisibleTools());
        for (TaskPadToolContainer t : all)
            (t.getVAlign() == SwingConstants.BOTTOM ? bottom : top).add(t);
        addBodyTitle(top);
        pHeader.setTools(top);
        pFooter.setTools(bottom);
        pFooter.setVisible(footerVisible && !bottom.isEmpty());
        revalidate();
        repaint();
    }

    /**
     * Shows the active body's title and subtitle in the header columns its tools leave free, unless
     * the body shows a title of its own (a HeaderTitle tool).
     */
    private void addBodyTitle(List<TaskPadToolContainer> top) {
        if (activeBody == null || activeBody.getTitle() == null)
            return;
        int used = 0;
        for (TaskPadToolContainer t : top) {
            if (t.getComponent() instanceof HeaderTitle)
                return;
            if (t.getComponent().isVisible())
                used += t.getCols();
        }
        int free = pHeader.getCols() - used;
        if (free <= 0)
            return;
        pBodyTitle.setTitle(activeBody.getTitle());
        pBodyTitle.setSubTitle(activeBody.getSubTitle());
        top.add(new TaskPadToolContainer(pBodyTitle, free, SwingConstants.LEFT, SwingConstants.TOP));
    }
}

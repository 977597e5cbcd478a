package com.alvorio.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.VgsDef;
import com.alvorio.forms.FrmMain;
import com.alvorio.framework.FrameworkManager;
import com.alvorio.plugin.ExternalReadEvent;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvComponent;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * A page of a task pad. The body is its own content pane; its tools (addTool) show in the task
 * pad's header (vAlign TOP) or footer (vAlign BOTTOM) while it is the active body. A body that is
 * an "app" hides the toolbar's context tools while active, and a body may bring a child toolbar
 * that the toolbar task pad shows meanwhile.
 */
public class TaskPadBody extends JvComponent {
    /** Goes back one page; doBackAction may do something else first. */
    public final JvAction aBackAction;
    /** The gap subclasses leave around and between their parts. */
    protected final int margin = VgsDef.BoardBtn.ButtonMargin;

    private final List<TaskPadToolContainer> tools = new ArrayList<>();
    private TaskPad taskPad = null;
    private String title = null;
    private String subTitle = null;
    private boolean initialized = false;
    private boolean active = false;
    private boolean loading = false;
    private boolean app = false;
    private TaskPadBody childToolBar = null;
    private TaskPadBody child = null;
    private Color waitBackground = new Color(255, 255, 255, 160);
    private Color waitForeground = VgsDef.Text.SubTitleColor;
    private MediaReadListener mediaReadListener = null;

    public TaskPadBody(IvHR owner) {
        super(owner);
        aBackAction = new BackAction(this);
        setLayout(new java.awt.BorderLayout());
        setOpaque(false);
    }

    /** Subclasses put their content here. */
    public JvComponent getContentPane() {
        return this;
    }

    /** Makes sure the optional frameworks this body needs are there (FrameworkManager). */
    protected void addRequiredFramework(String[] names) {
        FrameworkManager.checkFrameworks(names);
    }

    /**
     * The body's title: the task pad header shows it (with the subtitle) in the columns the body's
     * tools leave free, unless the body has a HeaderTitle tool of its own.
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        titleChanged();
    }

    /** The line under the title (a date, a place). */
    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
        titleChanged();
    }

    private void titleChanged() {
        if (taskPad != null && active)
            taskPad.refreshTools();
    }

    public TaskPad getTaskPad() {
        return taskPad;
    }

    void attach(TaskPad pad) {
        taskPad = pad;
        if (!initialized) {
            initialized = true;
            doInitialize();
        }
    }

    /** Runs once, when the body first joins a task pad; getTaskPad is set. */
    protected void doInitialize() {
    }

    public boolean isActive() {
        return active;
    }

    void setActiveState(boolean value) {
        if (active == value)
            return;
        active = value;
        if (value)
            doActivate();
        else
            doDeactivate();
    }

    /** Runs when the body becomes the active one of its task pad. */
    protected void doActivate() {
    }

    protected void doDeactivate() {
    }

    // ---- tools ----

    public void addTool(Component tool, int cols, int hAlign, int vAlign) {
        removeToolEntry(tool);
        tools.add(new TaskPadToolContainer(tool, cols, hAlign, vAlign));
        refreshTools();
    }

    public void removeTool(Component tool) {
        if (removeToolEntry(tool))
            refreshTools();
    }

    private boolean removeToolEntry(Component tool) {
        for (TaskPadToolContainer t : tools)
            if (t.getComponent() == tool) {
                tools.remove(t);
                return true;
            }
        return false;
    }

    public List<TaskPadToolContainer> getTools() {
        return new ArrayList<>(tools);
    }

    /** The tools the task pad shows while this body is active. */
    protected List<TaskPadToolContainer> getVisibleTools() {
        return new ArrayList<>(tools);
    }

    /** Shows the current tools again. */
    public void refreshTools() {
        if (taskPad != null && active)
            taskPad.refreshTools();
    }

    // ---- app and child toolbar ----

    /** An app body hides the toolbar's context tools while it is active. */
    public void setApp(boolean app) {
        this.app = app;
    }

    public boolean isApp() {
        return app;
    }

    /** The body the toolbar task pad shows while this body is active. */
    public void setTPBChildToolBar(TaskPadBody toolbar) {
        childToolBar = toolbar;
        if (taskPad != null && active)
            taskPad.activeBodyChanged();
    }

    /** The toolbar body shown with this body: for a body with tabs, the active tab's when it has one. */
    public TaskPadBody getTPBChildToolBar() {
        return getActiveChildToolBar();
    }

    /** The body the summary task pad shows while this body is active (instead of its home). */
    public void setTPBChild(TaskPadBody child) {
        this.child = child;
        if (taskPad != null && active)
            taskPad.activeBodyChanged();
    }

    public TaskPadBody getTPBChild() {
        return child;
    }

    /** The child toolbar in force now; a tab container answers with its active tab's toolbar. */
    public TaskPadBody getActiveChildToolBar() {
        return childToolBar;
    }

    // ---- loading ----

    /** Veils the body with a wait sign; may be called from any thread. */
    public void setLoading(final boolean value) {
        loading = value;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                repaint();
            }
        });
    }

    public boolean isLoading() {
        return loading;
    }

    /** The colour of the veil shown while loading. */
    public void setWaitBackground(Color color) {
        waitBackground = color;
    }

    /** The colour of the wait text shown while loading. */
    public void setWaitForeground(Color color) {
        waitForeground = color;
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        if (loading) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(waitBackground);
            g2.fillRect(0, 0, getWidth(), getHeight());
            g2.setColor(waitForeground);
            g2.setFont(VgsDef.Text.TitleFont.getFont());
            String text = com.alvorio.library.CFG.getLang().Common.Loading.getText() + "...";
            FontMetrics fm = g2.getFontMetrics();
            g2.drawString(text, (getWidth() - fm.stringWidth(text)) / 2, getHeight() / 2);
            g2.dispose();
        }
    }

    // ---- back ----

    /** What the back action does: goes back one page of the task pad. */
    protected void doBackAction() {
        if (taskPad != null)
            taskPad.navigateBack();
    }

    // ---- media reads ----

    /**
     * While listening, a media read by an external reader (EVENT_ExternalRead) reaches doMediaRead
     * when this body is active and no dialog covers the board.
     */
    public void setListenMediaReadEvent(boolean listen) {
        if (listen && mediaReadListener == null) {
            mediaReadListener = new MediaReadListener(this);
            JvEventDispatcher.addListener("EVENT_ExternalRead", mediaReadListener);
        } else if (!listen && mediaReadListener != null) {
            JvEventDispatcher.removeListener("EVENT_ExternalRead", mediaReadListener);
            mediaReadListener.free();
            mediaReadListener = null;
        }
    }

    /** Handles a read media code now, as a reader's read would. */
    public void mediaRead(String mediaCode, String data, boolean rfid, boolean silent) {
        doMediaRead(mediaCode, data, rfid, silent);
    }

    /** Handles a read code; silent reads report no "not found". */
    protected void doMediaRead(String mediaCode, String data, boolean rfid, boolean silent) {
    }

    private class MediaReadListener extends JvHRObject implements JvEventDispatcher.Listener {
        MediaReadListener(IvHR owner) {
            super(owner);
        }

        @Override
        public void event(Object sender, String eventCode) {
            if (!(sender instanceof ExternalReadEvent))
                return;
            final ExternalReadEvent read = (ExternalReadEvent) sender;
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (isActive() && isShowing() && !FrmMain.getInstance().isDarkLayerVisible())
                        mediaRead(read.mediaCode, read.mediaData, read.rfid, false);
                }
            });
        }
    }

    private class BackAction extends JvAction {
        BackAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf053");
        }

        @Override
        public void execute(ActionEvent e) {
            doBackAction();
        }
    }
}

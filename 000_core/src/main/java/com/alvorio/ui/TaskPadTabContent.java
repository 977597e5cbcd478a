package com.alvorio.ui;

import com.alvorio.vcl.JvComponent;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingConstants;

/**
 * One tab of a TaskPadTabContainer: its page, a title and icon for its tab button, its own tools
 * (shown with the container's while the tab is active) and optionally a child toolbar for the
 * toolbar task pad. doActivate(false) runs when the tab becomes active, doActivate(true) when the
 * active tab is activated again (a refresh).
 */
public class TaskPadTabContent extends JvComponent {
    private final TaskPadTabContainer container;
    private final List<TaskPadToolContainer> tools = new ArrayList<>();
    private String title = null;
    private String iconName = null;
    private boolean iconOnly = false;
    private String profilePictureId = null;
    private TaskPadBody toolbar = null;
    private boolean active = false;

    public TaskPadTabContent(TaskPadTabContainer container) {
        super(container);
        this.container = container;
    }

    public TaskPadTabContainer getTabContainer() {
        return container;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        container.refreshTabButton(this);
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        setIconName(iconName, false);
    }

    /** With iconOnly the tab button shows the icon without the title. */
    public void setIconName(String iconName, boolean iconOnly) {
        this.iconName = iconName;
        this.iconOnly = iconOnly;
        container.refreshTabButton(this);
    }

    public boolean isIconOnly() {
        return iconOnly;
    }

    public String getProfilePictureId() {
        return profilePictureId;
    }

    /** The tab button shows this repository picture instead of the icon. */
    public void setProfilePictureId(String profilePictureId) {
        this.profilePictureId = profilePictureId;
        container.refreshTabButton(this);
    }

    /** The body the toolbar task pad shows while this tab is active. */
    public void setToolbar(TaskPadBody toolbar) {
        this.toolbar = toolbar;
        container.tabToolbarChanged(this);
    }

    public TaskPadBody getToolbar() {
        return toolbar;
    }

    // ---- activation ----

    public boolean isActive() {
        return active;
    }

    /** Activating a tab makes it the container's active tab. */
    public void setActive(boolean value) {
        if (value)
            container.setActiveTab(this);
    }

    void activate(boolean force) {
        active = true;
        doActivate(force);
    }

    void deactivate() {
        if (active) {
            active = false;
            doDeactivate();
        }
    }

    protected void doActivate(boolean force) {
    }

    protected void doDeactivate() {
    }

    /** Hiding a tab hides its tab button; a hidden active tab gives way to the next visible one. */
    @Override
    public void setVisible(boolean visible) {
        boolean changed = visible != isVisible();
        super.setVisible(visible);
        if (changed && container != null)
            container.refreshTabs();
    }

    // ---- tools ----

    public void addTool(Component tool, int cols, int hAlign) {
        addTool(tool, cols, hAlign, SwingConstants.TOP);
    }

    public void addTool(Component tool, int cols, int hAlign, int vAlign) {
        removeEntry(tool);
        tools.add(new TaskPadToolContainer(tool, cols, hAlign, vAlign));
        if (active)
            container.refreshTools();
    }

    public void removeTool(Component tool) {
        if (removeEntry(tool) && active)
            container.refreshTools();
    }

    private boolean removeEntry(Component tool) {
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
}

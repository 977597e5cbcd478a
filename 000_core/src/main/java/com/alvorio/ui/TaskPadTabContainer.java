package com.alvorio.ui;

import com.alvorio.cl.IvHR;

import java.awt.BorderLayout;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingConstants;

/**
 * A task pad body made of tabs: the active tab fills the body, a button per visible tab sits in
 * the footer, and the active tab's tools and child toolbar join the body's own.
 */
public class TaskPadTabContainer extends TaskPadBody {
    private final Map<TaskPadTabContent, TaskPadTabButton> tabs = new LinkedHashMap<>();
    private TaskPadTabContent activeTab = null;

    public TaskPadTabContainer(IvHR owner) {
        super(owner);
        setLayout(new BorderLayout());
    }

    public void addTab(TaskPadTabContent tab) {
        if (tabs.containsKey(tab))
            return;
        tabs.put(tab, new TaskPadTabButton(this, tab));
        if (activeTab == null && tab.isVisible())
            setActiveTab(tab);
        else
            refreshTools();
    }

    /** The tab shown now. */
    public TaskPadTabContent getActiveTab2() {
        return activeTab;
    }

    /** Shows tab; the tab already active is activated again with force. */
    public void setActiveTab(TaskPadTabContent tab) {
        if (tab == null || !tabs.containsKey(tab))
            return;
        if (tab == activeTab) {
            tab.activate(true);
            return;
        }
        TaskPadTabContent old = activeTab;
        if (old != null) {
            old.deactivate();
            remove(old);
        }
        activeTab = tab;
        add(tab, BorderLayout.CENTER);
        tab.activate(false);
        for (Map.Entry<TaskPadTabContent, TaskPadTabButton> e : tabs.entrySet())
            if (e.getValue().isAutoSelect())
                e.getValue().setSelected(e.getKey() == tab);
        revalidate();
        repaint();
        tabToolbarChanged(tab);
    }

    /** After a tab was shown or hidden: keeps a visible tab active and the buttons in step. */
    void refreshTabs() {
        if (activeTab != null && !activeTab.isVisible())
            for (TaskPadTabContent t : tabs.keySet())
                if (t.isVisible()) {
                    setActiveTab(t);
                    break;
                }
        if (activeTab == null)
            for (TaskPadTabContent t : tabs.keySet())
                if (t.isVisible()) {
                    setActiveTab(t);
                    break;
                }
        refreshTools();
    }

    void refreshTabButton(TaskPadTabContent tab) {
        TaskPadTabButton btn = tabs.get(tab);
        if (btn != null)
            btn.refresh();
    }

    void tabToolbarChanged(TaskPadTabContent tab) {
        if (tab == activeTab && getTaskPad() != null && isActive())
            getTaskPad().activeBodyChanged();
        else
            refreshTools();
    }

    @Override
    protected List<TaskPadToolContainer> getVisibleTools() {
        List<TaskPadToolContainer> result = super.getVisibleTools();
        if (activeTab != null)
            result.addAll(activeTab.getTools());
        if (tabs.size() > 1)
            for (Map.Entry<TaskPadTabContent, TaskPadTabButton> e : tabs.entrySet())
                if (e.getKey().isVisible())
                    result.add(new TaskPadToolContainer(e.getValue(), 1, SwingConstants.LEFT, SwingConstants.BOTTOM));
        return result;
    }

    @Override
    public TaskPadBody getActiveChildToolBar() {
        if (activeTab != null && activeTab.getToolbar() != null)
            return activeTab.getToolbar();
        return super.getActiveChildToolBar();
    }
}

package com.alvorio.vcl;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvDataChangeAdapter;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvHRWrapper;
import com.alvorio.cl.document.JvActionNode;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgBtn;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * A user action shown by buttons and popups. It carries caption (Action.NAME), hint
 * (SHORT_DESCRIPTION), icon name, sub-icon, background colour, enabled, visible, selected
 * (SELECTED_KEY) and loading; each change is a property change the buttons follow.
 * actionPerformed asks for confirmation first when the action requires it, then calls execute.
 * initText() reads the texts from the language; it runs on construction and again on
 * EVENT_LangChanged and EVENT_Login. An action bound to action nodes of a document
 * (addBinding) follows their Enabled and Selected values.
 */
public abstract class JvAction extends AbstractAction implements IvHR {
    private static final long serialVersionUID = 1L;

    public static final String ICONNAME = "ICONNAME";
    public static final String SUBICON = "SUBICON";
    public static final String BACKGROUNDCOLOR = "BACKGROUNDCOLOR";
    public static final String VISIBLE = "VISIBLE";
    public static final String LOADING = "LOADING";
    /** The command of the ActionEvent a click (not a key) sends. */
    public static final String CMD_CLICK = "click";

    private static final Map<JvAction, Boolean> allActions = Collections.synchronizedMap(new WeakHashMap<>());

    static {
        JvEventDispatcher.Listener textRefresher = (sender, eventCode) -> SwingUtilities.invokeLater(() -> {
            JvAction[] actions;
            synchronized (allActions) {
                actions = allActions.keySet().toArray(new JvAction[0]);
            }
            for (JvAction a : actions)
                a.initText();
        });
        JvEventDispatcher.addListener("EVENT_LangChanged", textRefresher);
        JvEventDispatcher.addListener("EVENT_Login", textRefresher);
    }

    private final transient JvHRWrapper hrWrapper;
    private boolean visible = true;
    private boolean loading = false;
    private boolean confirmRequired = false;
    private String confirmationMessage = null;

    public JvAction(IvHR owner) {
        hrWrapper = new JvHRWrapper(this, owner);
        putValue(SELECTED_KEY, Boolean.FALSE);
        allActions.put(this, Boolean.TRUE);
        initText();
    }

    /** Sets the texts from the current language; overrides call super.initText() first. */
    protected void initText() {
    }

    /** Does the work of the action. */
    public abstract void execute(ActionEvent e);

    /** Runs the action when enabled, after a confirmation when one is required. */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (!isEnabled())
            return;
        if (confirmRequired)
            MsgDlg.showConfirm(getConfirmationMessage(), btn -> {
                if (btn == MsgDlgBtn.btnYes)
                    execute(e);
            });
        else
            execute(e);
    }

    /** Re-evaluates the enabled state when the event it listens to is fired. */
    protected final transient JvEventDispatcher.Listener refreshEnabledEventAdapter = (sender, eventCode) -> refreshEnabled();

    /** Re-evaluates the enabled state through doRefreshEnabled. */
    public void refreshEnabled() {
        doRefreshEnabled();
    }

    /** Sets the enabled state from the current conditions. */
    protected void doRefreshEnabled() {
    }

    /** Follows the Enabled and Selected values of the node from now on. */
    public void addBinding(JvActionNode node) {
        node.addDataChangeListener(new JvDataChangeAdapter(this) {
            @Override
            public void dataChanged(Object source, JvNode field) {
                updateFromActionNode(node);
            }
        });
        updateFromActionNode(node);
    }

    /** Copies the node's state into the action. */
    protected void updateFromActionNode(JvActionNode node) {
        setEnabled(node.Enabled.getBoolean());
        setSelected(node.Selected.getBoolean());
        if (!node.Visible.isNull())
            setVisible(node.Visible.getBoolean());
    }

    protected KeyStroke getSimpleKeyStroke(int keyCode) {
        return KeyStroke.getKeyStroke(keyCode, 0);
    }

    public String getCaption() {
        return (String) getValue(NAME);
    }

    public void setCaption(String caption) {
        putValue(NAME, caption);
    }

    public String getTextHint() {
        return (String) getValue(SHORT_DESCRIPTION);
    }

    public void setTextHint(String hint) {
        putValue(SHORT_DESCRIPTION, hint);
    }

    public String getIconName() {
        return (String) getValue(ICONNAME);
    }

    public void setIconName(String iconName) {
        putValue(ICONNAME, iconName);
    }

    public NvSubIcon getSubIcon() {
        NvSubIcon s = (NvSubIcon) getValue(SUBICON);
        return s == null ? NvSubIcon.None : s;
    }

    public void setSubIcon(NvSubIcon subIcon) {
        putValue(SUBICON, subIcon == null ? NvSubIcon.None : subIcon);
    }

    public Color getBackgroundColor() {
        return (Color) getValue(BACKGROUNDCOLOR);
    }

    public void setBackgroundColor(Color color) {
        putValue(BACKGROUNDCOLOR, color);
    }

    public boolean isSelected() {
        return Boolean.TRUE.equals(getValue(SELECTED_KEY));
    }

    public void setSelected(boolean selected) {
        putValue(SELECTED_KEY, selected);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        boolean old = this.visible;
        this.visible = visible;
        firePropertyChange(VISIBLE, old, visible);
    }

    public boolean isLoading() {
        return loading;
    }

    /** Shows a busy indicator on the buttons while true. */
    public void setLoading(boolean loading) {
        boolean old = this.loading;
        this.loading = loading;
        firePropertyChange(LOADING, old, loading);
    }

    public void setConfirmRequired(boolean confirmRequired) {
        this.confirmRequired = confirmRequired;
    }

    /** The question asked before running; the caption followed by "?" when none was set. */
    public String getConfirmationMessage() {
        if (confirmationMessage != null)
            return confirmationMessage;
        return (getCaption() == null ? "" : getCaption()) + "?";
    }

    public void setConfirmationMessage(String confirmationMessage) {
        this.confirmationMessage = confirmationMessage;
    }

    @Override
    public JvHRWrapper getHRWrapper() {
        return hrWrapper;
    }

    @Override
    public void freeNotification(IvHR obj) {
    }

    @Override
    public void free() {
        allActions.remove(this);
        hrWrapper.destroy();
    }
}

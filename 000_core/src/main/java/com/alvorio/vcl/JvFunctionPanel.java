/*
 * A list row that runs a JvAction and mirrors it: the constructor lays out the labels, then
 * listens to the action so that every property change refreshes icon, texts, enabled state and
 * visibility. A click on the enabled row calls the action with the click command, and destroy
 * stops listening before the base teardown.
 */
package com.alvorio.vcl;

import com.alvorio.cl.IvHR;
import com.alvorio.vcl.fontawesome.JvFA;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * A list row that runs an action: the action's icon, its caption in bold with its hint below,
 * and a chevron. Icon, caption and hint can be given instead of the action's own. The row is
 * enabled and visible as the action is.
 */
public class JvFunctionPanel extends JvFormPanel.FieldBasePanel {
    private static final long serialVersionUID = 1L;
    private static final int ICON_SIZE = 32;

    private final JvAction action;
    private final String iconName;
    private final String caption;
    private final String hint;
    private final JvLabel lblIcon = new JvLabel(this);
    private final JvLabel lblCaption = new JvLabel(this);
    private final JvLabel lblHint = new JvLabel(this);
    /**
     * Any property change of the action triggers a full refresh, not just the changed property.
     */
    private final transient PropertyChangeListener actionListener = e -> refresh();

    public JvFunctionPanel(IvHR owner, JvAction action) {
        this(owner, action, null, null, null);
    }

    public JvFunctionPanel(IvHR owner, JvAction action, String iconName, String caption, String hint) {
        super(owner);
        this.action = action;
        this.iconName = iconName;
        this.caption = caption;
        this.hint = hint;
        setSelectable(true);
        // Keeps the base row's separator line outside and adds padding inside it.
        setBorder(new javax.swing.border.CompoundBorder(getBorder(), new EmptyBorder(4, 8, 4, 8)));
        lblCaption.setFont(lblCaption.getFont().deriveFont(Font.BOLD));
        lblCaption.setVerticalAlignment(SwingConstants.BOTTOM);
        lblHint.setForeground(JvFormPanel.clrLabel);
        lblHint.setVerticalAlignment(SwingConstants.TOP);
        lblIcon.setHorizontalAlignment(SwingConstants.CENTER);
        JvLabel lblChevron = new JvLabel(this, JvFA.getIcon("font-awesome-\uf054", ICON_SIZE / 2, new Color(0, 0, 0, 96)));
        // Twelve columns by two rows: the icon spans columns 0 to 1 on both rows, the caption and
        // hint share columns 2 to 10, and the chevron takes column 11.
        setLayout(new JvGridLayout(12, 2));
        add(JvGridLayout.encode(0, 0, 2, 2), lblIcon);
        add(JvGridLayout.encode(2, 0, 9, 1), lblCaption);
        add(JvGridLayout.encode(2, 1, 9, 1), lblHint);
        add(JvGridLayout.encode(11, 0, 1, 2), lblChevron);
        // An explicit size turns off the base row's minimum height; 44 * 3 / 2 gives 66 pixels,
        // and width 0 leaves the width to the parent's layout.
        setPreferredSize(0, JvFormPanel.ROW_HEIGHT * 3 / 2);
        action.addPropertyChangeListener(actionListener);
        refresh();
    }

    private void refresh() {
        // A given icon name replaces only the name; the sub-icon always comes from the action.
        lblIcon.setIcon(JvImageCache.getIcon(iconName != null ? iconName : action.getIconName(), ICON_SIZE, action.getSubIcon()));
        lblCaption.setText(caption != null ? caption : action.getCaption());
        lblHint.setText(hint != null ? hint : action.getTextHint());
        // The base row's setEnabled also enables or disables every label in it.
        setEnabled(action.isEnabled());
        setVisible(action.isVisible());
    }

    @Override
    protected void doClick() {
        action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, JvAction.CMD_CLICK));
    }

    @Override
    protected void destroy() {
        action.removePropertyChangeListener(actionListener);
        super.destroy();
    }
}

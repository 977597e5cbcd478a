package com.alvorio.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;
import com.alvorio.forms.FrmMain;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvTouchScrollPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * A popup on the main window's dark layer, opened beside the component that asked for it. It shows
 * either a panel or a column of action buttons; pressing a button closes the popup and runs the
 * action (JvAction asks the Yes/No confirmation when the action requires one). A click beside the popup,
 * Escape or popout closes it.
 */
public class BoardPopup extends JvComponent {
    private static final List<BoardPopup> open = new ArrayList<>();
    private final Component content;

    protected BoardPopup(Component content) {
        super(null);
        this.content = content;
        int m = VgsDef.BoardBtn.ButtonMargin;
        setLayout(new BorderLayout());
        setOpaque(true);
        setBackground(Color.WHITE);
        setBorder(new CompoundBorder(new LineBorder(VgsDef.Board.BorderColor, 1), new EmptyBorder(m, m, m, m)));
        // a panel that nobody owns is freed with the popup; an owned one is only lent to it
        if (content instanceof IvHR && ((IvHR) content).getHRWrapper().getOwner() == null)
            ((IvHR) content).getHRWrapper().setOwner(this);
        add(content, BorderLayout.CENTER);
    }

    public static BoardPopup popup(ActionEvent e, JvAction... actions) {
        return popup(sourceOf(e), actions);
    }

    /** Shows the visible actions as buttons beside source; a column taller than the window scrolls. */
    public static BoardPopup popup(Component source, JvAction... actions) {
        JvTouchScrollPane pScroll = new JvTouchScrollPane(null);
        JvComponent pButtons = pScroll.getContent();
        pButtons.setOpaque(false);
        int m = VgsDef.BoardBtn.ButtonMargin;
        pButtons.setLayout(new GridLayout(0, 1, m, m));
        int count = 0;
        for (JvAction a : actions)
            if (a != null && a.isVisible()) {
                pButtons.add(new JvAppleBtn(pButtons, new PopupAction(pButtons, a)));
                count++;
            }
        int size = VgsDef.BoardBtn.ButtonSize;
        pButtons.setPreferredSize(new Dimension(size * 4, count * size + Math.max(0, count - 1) * m));
        return popup(source, pScroll);
    }

    public static BoardPopup popup(ActionEvent e, Component panel) {
        return popup(sourceOf(e), panel);
    }

    /** Shows panel beside source (centred when source is null). */
    public static BoardPopup popup(Component source, Component panel) {
        BoardPopup popup = new BoardPopup(panel);
        synchronized (open) {
            open.add(popup);
        }
        FrmMain.getInstance().showForm(popup, source, true, true);
        return popup;
    }

    /** Closes the popup opened last. */
    public static void popout() {
        BoardPopup top;
        synchronized (open) {
            top = open.isEmpty() ? null : open.get(open.size() - 1);
        }
        if (top != null)
            top.close();
    }

    public void close() {
        FrmMain.getInstance().closeForm(this);
    }

    public Component getContent() {
        return content;
    }

    @Override
    protected void destroy() {
        synchronized (open) {
            open.remove(this);
        }
        // a lent panel leaves before the popup is freed, so it can be shown again
        if (!(content instanceof IvHR) || ((IvHR) content).getHRWrapper().getOwner() != this)
            remove(content);
        super.destroy();
    }

    private static Component sourceOf(ActionEvent e) {
        return (e != null && e.getSource() instanceof Component) ? (Component) e.getSource() : null;
    }

    /** A popup button's action: shows the real action's face and runs it after closing the popup. */
    private static class PopupAction extends JvAction {
        private final JvAction action;

        PopupAction(IvHR owner, JvAction action) {
            super(owner);
            this.action = action;
            setCaption(action.getCaption());
            setIconName(action.getIconName());
            setTextHint(action.getTextHint());
            setEnabled(action.isEnabled());
        }

        @Override
        public void execute(ActionEvent e) {
            popout();
            // JvAction.actionPerformed skips a disabled action and asks the confirmation it requires
            action.actionPerformed(e);
        }
    }
}

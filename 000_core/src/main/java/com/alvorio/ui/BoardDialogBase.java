package com.alvorio.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;
import com.alvorio.forms.FrmMain;
import com.alvorio.vcl.JvComponent;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * A dialog shown on the main window's dark layer, centred over the board, or above another window
 * of the program when it is asked from there. showDialog opens it; hideDialog closes it. A dialog
 * without an owner is freed then (JvComponent calls destroy); one with an owner is kept, to be
 * shown again, and freed with its owner.
 */
public class BoardDialogBase extends JvComponent {
    /** The gap subclasses leave around and between their parts. */
    protected final int margin = VgsDef.BoardBtn.ButtonMargin;
    private boolean escapeClose = true;
    /** The window that carries the dialog when it is asked from a window other than the main one. */
    private JDialog holder = null;

    public BoardDialogBase(IvHR owner) {
        super(owner);
        setOpaque(true);
        setBackground(Color.WHITE);
        setBorder(new CompoundBorder(new LineBorder(VgsDef.Board.BorderColor, 1), new EmptyBorder(0, 0, 0, 0)));
    }

    /** Whether Escape closes the dialog. */
    public void setEscapeClose(boolean escapeClose) {
        this.escapeClose = escapeClose;
    }

    /** Runs just before the dialog shows; subclasses fill in texts and sizes here. */
    protected void doBeforeShow() {
        Dimension ps = getPreferredSize();
        setSize(ps);
    }

    public void showDialog() {
        doBeforeShow();
        // the window it is asked from: that of the click being handled
        AWTEvent click = EventQueue.getCurrentEvent();
        Window from = !(click instanceof MouseEvent) ? null
                : click.getSource() instanceof Window ? (Window) click.getSource() : SwingUtilities.getWindowAncestor((Component) click.getSource());
        if (from == null || from == FrmMain.getInstance().getWindow()) {
            FrmMain.getInstance().showForm(this, getHRWrapper().getOwner() == null, true, escapeClose);
            return;
        }
        holder = new JDialog(from);
        holder.setUndecorated(true);
        holder.add(this);
        if (escapeClose)
            holder.getRootPane().registerKeyboardAction(e -> hideDialog(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                    JComponent.WHEN_IN_FOCUSED_WINDOW);
        holder.pack();
        holder.setLocationRelativeTo(from);
        holder.setVisible(true);
    }

    /** Closes the dialog; one without an owner is freed with what it owns. */
    public void hideDialog() {
        if (holder != null) {
            holder.dispose();
            holder = null;
            if (getHRWrapper().getOwner() == null)
                free();
        } else if (FrmMain.getInstance().isFormShowing(this))
            FrmMain.getInstance().closeForm(this);
        else if (getHRWrapper().getOwner() == null)
            free();
    }

    /** Fits the dialog to its preferred size again, keeping it centred. */
    public void refreshFormSize() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (holder != null) {
                    holder.pack();
                    holder.setLocationRelativeTo(holder.getOwner());
                } else if (getParent() != null) {
                    Dimension ps = getPreferredSize();
                    Rectangle area = getParent().getBounds();
                    setBounds((area.width - ps.width) / 2, (area.height - ps.height) / 2, ps.width, ps.height);
                    revalidate();
                    repaint();
                }
            }
        });
    }

}

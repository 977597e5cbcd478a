/*
 * Undecorated, draggable window that shows receipt text in a read-only monospaced pane, with a
 * close icon at the pane's top-right corner. Layout is absolute: both components are placed from
 * their preferred sizes, and the window takes the pane's size. Pressing on the text records a
 * point, and dragging moves the window by the offset from it. Clicking the icon disposes the
 * window. printReceipt creates one and shows it.
 */
package com.alvorio.app.pos.forms;

import com.alvorio.cl.JvMouseAdapter;
import com.alvorio.cl.VgsDef;
import com.alvorio.forms.FrmMain;
import com.alvorio.vcl.JvImageCache;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class FrmVirtualReceipt extends JDialog
{

    private final JTextPane pText = new JTextPane();
    private final JLabel lblClose = new JLabel(JvImageCache.getIcon("font-awesome-\uf00d", VgsDef.FlatListItem.IconSize));

    public FrmVirtualReceipt(String docData)
    {
        super((Window) FrmMain.getInstance().getWindow());
        // With no layout manager, components keep zero size until the setBounds calls below.
        getContentPane().setLayout(null);
        // Added before the pane, so the icon sits above it in Swing's z-order where the two
        // overlap.
        getContentPane().add(lblClose);
        getContentPane().add(pText);

        int m = VgsDef.BoardBtn.ButtonMargin;

        Border brdPadding = new EmptyBorder(m, m, m, m);
        Border brdBorder = new LineBorder(Color.BLACK);
        pText.setBorder(new CompoundBorder(brdBorder, brdPadding));

        pText.setText(docData);
        pText.setFont(new Font("Monospaced", Font.PLAIN, 12));
        pText.setEditable(false);

        lblClose.setBorder(brdPadding);

        // Measured after setText and setFont, so the sizes reflect the final content and font.
        Dimension szText = pText.getPreferredSize();
        Dimension szBtn = lblClose.getPreferredSize();

        pText.setBounds(0, 0, szText.width, szText.height);
        // Right-aligns the icon; a 400-wide pane and a 40-wide icon put the icon at x = 360.
        lblClose.setBounds(szText.width - szBtn.width, 0, szBtn.width, szBtn.height);

        this.setUndecorated(true);
        this.setSize(pText.getPreferredSize());
        // Opens offset by two margins from the main window's top-left corner.
        this.setLocation(FrmMain.getInstance().getWindow().getX() + m * 2, FrmMain.getInstance().getWindow().getY() + m * 2);

        pText.addMouseListener(textMouseAdapter);
        pText.addMouseMotionListener(textMouseAdapter);
        lblClose.addMouseListener(closeMouseAdapter);
    }

    private final transient MouseListener closeMouseAdapter = new JvMouseAdapter()
    {
        @Override
        public void mouseEasyClicked(MouseEvent e)
        {
            dispose();
        }

    };

    private class TextMouseAdapter implements MouseListener, MouseMotionListener
    {
        /**
         * Press point in pane coordinates. It is never updated during a drag, because the pane
         * moves with the window. Pressing at (10,10) and dragging to (15,12) moves the window by
         * (+5,+2), after which the pointer is back at (10,10) relative to the pane.
         */
        Point ptOld = null;

        @Override
        public void mouseClicked(MouseEvent e)
        {
        }

        @Override
        public void mousePressed(MouseEvent e)
        {
            ptOld = e.getPoint();
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
        }

        @Override
        public void mouseEntered(MouseEvent e)
        {
        }

        @Override
        public void mouseExited(MouseEvent e)
        {
        }

        @Override
        public void mouseDragged(MouseEvent e)
        {
            // ptOld is set only by mousePressed, which Swing delivers before any drag on the same
            // component.
            Point ptNew = e.getPoint();

            FrmVirtualReceipt.this.setLocation(
                    FrmVirtualReceipt.this.getX() + ptNew.x - ptOld.x,
                    FrmVirtualReceipt.this.getY() + ptNew.y - ptOld.y);
        }

        @Override
        public void mouseMoved(MouseEvent e)
        {
        }
    }

    /**
     * Like closeMouseAdapter, initialized before the constructor body runs, so it is non-null when
     * the constructor registers it.
     */
    private final transient TextMouseAdapter textMouseAdapter = new TextMouseAdapter();

    public static void printReceipt(String docData)
    {
        FrmVirtualReceipt frm = new FrmVirtualReceipt(docData);
        frm.setVisible(true);
    }

}

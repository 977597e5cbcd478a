/*
 * Legend of seat categories laid out in a grid with a fixed number of columns, each entry a bold
 * name above a colour bar. putCategory can be called from any thread and hands the work to the
 * Swing event thread. There an entry is added only if no entry has the same id, and the panel,
 * hidden at first, becomes visible with its first entry.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvFont;
import com.alvorio.cl.JvString;
import com.alvorio.cl.VgsDef;
import com.alvorio.ui.BaseHeaderGroupBox;
import com.alvorio.vcl.JvAbstractLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvProgressMinBar;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class SeatLegendPanel extends BaseHeaderGroupBox {

  private final int cols;

  public SeatLegendPanel(IvHR owner, int cols) {
    super(owner);
    // cols must be at least 1, since both layout methods divide by it.
    this.cols = cols;

    // thisLayoutManager is already set here, because field initializers run before the constructor
    // body.
    setLayout(thisLayoutManager);
    setVisible(false);
  }

  private final transient JvAbstractLayout thisLayoutManager = new JvAbstractLayout() {

    @Override
    public Dimension preferredLayoutSize(Container parent) {

      // Preferred height is the first entry's height times the row count, rounded up; for example
      // 5 entries in 2 columns give 3 rows. Width is 0, leaving it to the parent.
      int h = 0;
      if (parent.getComponents().length > 0) {
        h = parent.getComponent(0).getPreferredSize().height;
      }

      int l = parent.getComponents().length;
      int rows = l / cols;
      if (l % cols != 0) rows++;

      Insets ins = parent.getInsets();
      return new Dimension(0, h * rows + ins.top + ins.bottom);
    }

    @Override
    protected void doResize(Container parent) {
      Insets ins = parent.getInsets();
      int totw = parent.getWidth() - ins.left - ins.right;
      // Columns share the inner width equally, with integer division leaving any leftover pixels
      // unused at the right. Each row offset uses the current entry's own height, so rows line up
      // only when all entries are the same height.
      int compw = totw / cols;

      int i = 0;
      for (Component i_comp : parent.getComponents()) {
        Dimension ps = i_comp.getPreferredSize();
        i_comp.setBounds(ins.left + (i % cols) * compw, ins.top + (i / cols) * ps.height, compw, ps.height);
        i++;
      }
    }
  };

  private CatPanel findCatPanel(String id) {
    for (Component i_comp : getComponents()) {
      if (i_comp instanceof CatPanel) {
        CatPanel pCat = (CatPanel) i_comp;
        if (JvString.isSameText(pCat.id, id))
          return pCat;
      }
    }
    return null;
  }

  private void doPutCategory(final String id, final String name, final String color) {
    // Matches ids with JvString.isSameText; a repeated id keeps the first entry's name and colour.
    if (findCatPanel(id) == null) {
      add(new CatPanel(SeatLegendPanel.this, id, name, color));
      setVisible(true);
      revalidate();
    }
  }

  public void putCategory(final String id, final String name, final String color) {
    if (SwingUtilities.isEventDispatchThread()) {
      doPutCategory(id, name, color);
    }
    else {
      // The Thread object here serves only as a Runnable queued on the event thread and is never
      // started.
      SwingUtilities.invokeLater(new Thread() {
        @Override
        public void run() {
          doPutCategory(id, name, color);
        }
      });
    }
  }

  private static class CatPanel extends JvComponent {

    private final String id;
    private final JvLabel lbl = new JvLabel(CatPanel.this);
    private final JvProgressMinBar bar = new JvProgressMinBar(CatPanel.this);

    public CatPanel(IvHR owner, String id, String name, String color) {
      super(owner);
      this.id = id;

      new JvFont(VgsDef.Text.FontName, Font.BOLD, 1.1f).assignTo(lbl);
      lbl.setText(name);
      lbl.setVerticalAlignment(JvLabel.BOTTOM);

      // Position equals maximum, so the bar shows as a full strip of the category colour.
      bar.setPos(100);
      bar.setMax(100);
      bar.setColor(color);

      setBorder(new EmptyBorder(MARGIN, MARGIN, MARGIN, MARGIN));
      setLayout(new BorderLayout());
      add(lbl, BorderLayout.CENTER);
      add(bar, BorderLayout.SOUTH);
    }
  }
}

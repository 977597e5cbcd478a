/*
 * Shows a month grid and keeps two separate states: the selected day and the month being shown.
 * Both are normalised to midnight, so Calendar equality can stand for "same day". Painting and
 * click handling share one 7 × 8 cell geometry and one first-shown-day computation, so a click
 * maps back to exactly the day painted under it. Header clicks only change the shown month. Day
 * clicks go through setDate, which notifies the date-change listeners only when the day really
 * differs, and then notify the day-click listeners every time.
 */
package com.alvorio.vcl;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvHRList;
import com.alvorio.cl.JvDate2;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * A month calendar for touch screens: a header with the month and arrows to the previous and
 * next month, the weekday names and six weeks of days. Clicking a day selects it and tells the
 * day-click listeners; every change of the selected date is told to the date-change listeners.
 */
public class JvCalendar extends JvComponent {
    private static final long serialVersionUID = 1L;

    /**
     * Always midnight of the selected day; activeMonth is always the 1st of a month at midnight.
     * Browsing months therefore never moves the selection.
     */
    private Calendar date = dayOf(Calendar.getInstance());
    private Calendar activeMonth = monthOf(date);
    private final JvHRList<IvChangeListener> dateChangeListeners = new JvHRList<>(this);
    private final JvHRList<IvChangeListener> dayClickListeners = new JvHRList<>(this);

    public JvCalendar(IvHR owner) {
        super(owner);
        setFillColor(Color.WHITE);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // A release that ends a touch-scroll drag, as reported by
                // JvTouchScrollPane.wasDragged, does not count as a click.
                if (isEnabled() && contains(e.getPoint()) && !JvTouchScrollPane.wasDragged())
                    clicked(e.getX(), e.getY());
            }
        });
    }

    private static Calendar dayOf(Calendar c) {
        // Works on a clone, so the caller's Calendar is left unchanged.
        Calendar d = (Calendar) c.clone();
        d.set(Calendar.HOUR_OF_DAY, 0);
        d.set(Calendar.MINUTE, 0);
        d.set(Calendar.SECOND, 0);
        d.set(Calendar.MILLISECOND, 0);
        return d;
    }

    private static Calendar monthOf(Calendar c) {
        Calendar m = dayOf(c);
        m.set(Calendar.DAY_OF_MONTH, 1);
        return m;
    }

    /** The selected day (at midnight). */
    public Calendar getDate() {
        // A clone, so callers cannot change the selection behind the component's back.
        return (Calendar) date.clone();
    }

    /** Selects the day and shows its month. */
    public void setDate(Calendar value) {
        // Null means today.
        Calendar d = dayOf(value == null ? Calendar.getInstance() : value);
        boolean changed = !d.equals(date);
        date = d;
        activeMonth = monthOf(d);
        repaint();
        // Listeners run on a copy of the list, so one may add or remove listeners while being
        // notified. They are called after date and activeMonth are updated, so they read the new
        // state.
        if (changed)
            for (IvChangeListener l : new ArrayList<>(dateChangeListeners))
                l.changed(this, getDate());
    }

    public JvDate2 getDate2() {
        return new JvDate2(date.getTime());
    }

    public void setDate2(JvDate2 value) {
        Calendar c = Calendar.getInstance();
        if (value != null)
            c.setTime(value.getDate());
        setDate(c);
    }

    /** Shows the month of the given day without changing the selection. */
    public void setActiveMonth(Calendar month) {
        activeMonth = monthOf(month);
        repaint();
    }

    public void addDateChangeListener(IvChangeListener listener) {
        dateChangeListeners.add(listener);
    }

    public void addDayClickListener(IvChangeListener listener) {
        dayClickListeners.add(listener);
    }

    @Override
    public Dimension getPreferredSize() {
        // Without an explicit preferred size the calendar asks for 280 × 280.
        return isPreferredSizeSet() ? super.getPreferredSize() : new Dimension(280, 280);
    }

    // --- geometry: 8 equal rows (header, weekday names, 6 weeks) of 7 columns ------------------

    private Rectangle cell(int col, int row) {
        JvRectangle r = getInnerRect();
        // Edges come from integer division of the whole width, so each cell's right edge equals
        // the next cell's left edge and the remainder is spread without gaps. Example: width 100
        // gives columns 0–14, 14–28, 28–42 and so on.
        int x1 = r.x + col * r.width / 7;
        int x2 = r.x + (col + 1) * r.width / 7;
        int y1 = r.y + row * r.height / 8;
        int y2 = r.y + (row + 1) * r.height / 8;
        return new Rectangle(x1, y1, x2 - x1, y2 - y1);
    }

    /** The first day shown in the grid: the start of the week holding the 1st of the month. */
    private Calendar firstShownDay() {
        Calendar c = (Calendar) activeMonth.clone();
        // Days back from the 1st of the month to the start of its week; the +7 keeps the value
        // non-negative before the modulo. Example: a 1st on Wednesday (4) with weeks starting
        // Sunday (1) gives 3, and with weeks starting Monday (2) gives 2.
        int shift = (c.get(Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek() + 7) % 7;
        c.add(Calendar.DAY_OF_MONTH, -shift);
        return c;
    }

    private void clicked(int x, int y) {
        JvRectangle r = getInnerRect();
        if (r.width <= 0 || r.height <= 0)
            return;
        // Row and column are clamped, so a release on the bottom or right edge still maps to the
        // last cell.
        int col = Math.max(0, Math.min(6, (x - r.x) * 7 / r.width));
        int row = Math.max(0, Math.min(7, (y - r.y) * 8 / r.height));
        // In the header, the two left columns step back a month and the two right columns step
        // forward; the title columns do nothing. Clicks on row 1, the weekday names, are ignored.
        if (row == 0) {
            if (col <= 1)
                activeMonth.add(Calendar.MONTH, -1);
            else if (col >= 5)
                activeMonth.add(Calendar.MONTH, 1);
            repaint();
        } else if (row >= 2) {
            Calendar c = firstShownDay();
            // Example: row 3, column 2 is 7 + 2 = 9 days after the first shown day, which may lie
            // in the previous or next month.
            c.add(Calendar.DAY_OF_MONTH, (row - 2) * 7 + col);
            // setDate also jumps the view to the clicked day's month. Day-click listeners fire
            // even when the same day is clicked again.
            setDate(c);
            for (IvChangeListener l : new ArrayList<>(dayClickListeners))
                l.changed(this, getDate());
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        Font base = getFont();
        // header
        g2.setFont(base.deriveFont(Font.BOLD, base.getSize2D() + 2f));
        g2.setColor(JvFormPanel.clrLabel);
        drawCentered(g2, "\u2039", cell(0, 0));
        drawCentered(g2, "\u203a", cell(6, 0));
        Rectangle title = cell(1, 0).union(cell(5, 0));
        drawCentered(g2, new SimpleDateFormat("MMMM yyyy").format(activeMonth.getTime()), title);
        // weekday names
        g2.setFont(base.deriveFont(Font.BOLD));
        // The array from getShortWeekdays is indexed by Calendar's 1-based weekday constants, with
        // index 0 unused.
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        int first = activeMonth.getFirstDayOfWeek();
        for (int i = 0; i < 7; i++)
            drawCentered(g2, names[(first - 1 + i) % 7 + 1], cell(i, 1));
        // days
        g2.setFont(base);
        Calendar today = dayOf(Calendar.getInstance());
        Calendar c = firstShownDay();
        // Always six weeks, 42 days, enough for any month whatever weekday it starts on.
        for (int row = 2; row < 8; row++)
            for (int col = 0; col < 7; col++) {
                Rectangle r = cell(col, row);
                r.grow(-2, -2);
                boolean inMonth = c.get(Calendar.MONTH) == activeMonth.get(Calendar.MONTH);
                // Both values are at midnight, so equality means the same day. The selection is
                // filled, and today, when not selected, gets only an outline.
                if (c.equals(date)) {
                    g2.setColor(JvAppleBtn.DEFAULT_SEL_BGCOLOR);
                    g2.fillRoundRect(r.x, r.y, r.width, r.height, 8, 8);
                    g2.setColor(Color.WHITE);
                } else {
                    if (c.equals(today)) {
                        g2.setColor(JvAppleBtn.DEFAULT_SEL_BGCOLOR);
                        g2.drawRoundRect(r.x, r.y, r.width - 1, r.height - 1, 8, 8);
                    }
                    g2.setColor(inMonth ? Color.BLACK : Color.LIGHT_GRAY);
                }
                drawCentered(g2, Integer.toString(c.get(Calendar.DAY_OF_MONTH)), r);
                c.add(Calendar.DAY_OF_MONTH, 1);
            }
        g2.dispose();
    }

    private static void drawCentered(Graphics2D g2, String s, Rectangle r) {
        FontMetrics fm = g2.getFontMetrics();
        // Centres horizontally by string width and vertically by line height, then adds the ascent
        // because drawString takes a baseline.
        g2.drawString(s, r.x + (r.width - fm.stringWidth(s)) / 2, r.y + (r.height - fm.getHeight()) / 2 + fm.getAscent());
    }
}

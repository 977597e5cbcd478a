/*
 * Edits a date as text in a JvTouchEdit, with a flat button that opens a JvCalendar in a popup.
 * getDate parses the text strictly and gives null for empty or invalid input. Every text change
 * runs dateMaybeChanged, which compares the parsed date with lastDate and tells the listeners only
 * when it differs. setDate and a day picked in the calendar both just set the text, so they reach
 * the listeners along the same path.
 */
package com.alvorio.vcl;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvHRList;
import com.alvorio.cl.JvDate2;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A date edit: the date is typed in the short date format of the locale, or picked from a
 * calendar that the button beside the edit opens. An empty edit means no date. Every change of
 * the date is reported to the change listeners.
 */
public class JvTouchDate extends JvComponent {
    private static final long serialVersionUID = 1L;

    private final JvTouchEdit txt;
    private final JvAppleBtn btnCalendar;
    private final DateFormat format;
    private final JvHRList<IvChangeListener> changeListeners = new JvHRList<>(this);
    /**
     * The date most recently reported to the listeners; null at first, so an empty edit reports
     * nothing.
     */
    private JvDate2 lastDate = null;

    public JvTouchDate(IvHR owner) {
        super(owner);
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
        // four-digit years, whatever the locale pattern uses
        format = df instanceof SimpleDateFormat ? new SimpleDateFormat(((SimpleDateFormat) df).toPattern().replaceAll("y+", "yyyy")) : df;
        // With strict parsing an impossible date such as month 13 fails to parse instead of
        // rolling over into the next year.
        format.setLenient(false);
        txt = new JvTouchEdit(this);
        if (format instanceof SimpleDateFormat)
            txt.setTextHint(((SimpleDateFormat) format).toPattern());
        txt.addChangeListener(new JvChangeAdapter(this) {
            @Override
            public void changed(Object source, Object item) {
                dateMaybeChanged();
            }
        });
        btnCalendar = new JvAppleBtn(this) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void doClick() {
                showCalendar();
            }
        };
        btnCalendar.setIconName("font-awesome-\uf133");
        btnCalendar.setStyle(JvButtonStyle.Flat);
        btnCalendar.setPreferredSize(new Dimension(44, 36));
        setLayout(new BorderLayout(4, 0));
        add(txt, BorderLayout.CENTER);
        add(btnCalendar, BorderLayout.EAST);
    }

    /** The date typed or picked, or null when the edit is empty or holds no valid date. */
    public JvDate2 getDate() {
        String s = txt.getText().trim();
        if (s.isEmpty())
            return null;
        try {
            ParsePosition pos = new ParsePosition(0);
            Date parsed = format.parse(s, pos);
            // The whole text must be used up: "1/2/2024x" stops at index 8 of 9 characters, so it
            // counts as no date.
            if (parsed == null || pos.getIndex() < s.length())
                throw new ParseException(s, pos.getIndex());
            return new JvDate2(parsed);
        } catch (ParseException e) {
            return null;
        }
    }

    public void setDate(JvDate2 date) {
        txt.setText(date == null ? "" : format.format(date.getDate()));
    }

    public void addChangeListener(IvChangeListener listener) {
        changeListeners.add(listener);
    }

    private void dateMaybeChanged() {
        JvDate2 d = getDate();
        // Fires when the parsed date changes, including the change from a valid date to null while
        // the user is still typing.
        if (d == null ? lastDate != null : !d.equals(lastDate)) {
            lastDate = d;
            for (IvChangeListener l : new ArrayList<>(changeListeners))
                l.changed(this, d);
        }
    }

    /**
     * Builds a new popup and calendar on each call; the calendar opens on the current date when
     * one parses.
     */
    private void showCalendar() {
        JPopupMenu popup = new JPopupMenu();
        JvCalendar cal = new JvCalendar(this);
        JvDate2 d = getDate();
        if (d != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(d.getDate());
            cal.setDate(c);
        }
        cal.addDayClickListener(new JvChangeAdapter(cal) {
            @Override
            public void changed(Object source, Object item) {
                setDate(cal.getDate2());
                popup.setVisible(false);
                // The calendar is freed both after a day is picked and when the popup is
                // cancelled.
                cal.free();
            }
        });
        popup.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
                cal.free();
            }
        });
        popup.add(cal);
        // Shows the popup just below this component, aligned with its left edge.
        popup.show(this, 0, getHeight());
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Passed on so that both the edit and the calendar button follow this component's state.
        super.setEnabled(enabled);
        txt.setEnabled(enabled);
        btnCalendar.setEnabled(enabled);
    }
}

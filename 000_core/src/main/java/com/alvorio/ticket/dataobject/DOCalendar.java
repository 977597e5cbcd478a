package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** A calendar: the days on which something (a product, a plan, a promotion) applies. */
public class DOCalendar extends JvDocument {
    public final FtList<DOCalYear> YearList = new FtList<>(this, DOCalYear.class);

    /** A day of the calendar that is open. */
    public static class DOCalDay extends JvDocument {
        public final FtInteger Day = new FtInteger(this);

        public DOCalDay() {
        }

        public DOCalDay(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** A month of the calendar with its open days. */
    public static class DOCalMonth extends JvDocument {
        public final FtList<DOCalDay> DayList = new FtList<>(this, DOCalDay.class);
        public final FtInteger Month = new FtInteger(this);

        public DOCalMonth() {
        }

        public DOCalMonth(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** A year of the calendar with its months. */
    public static class DOCalYear extends JvDocument {
        public final FtList<DOCalMonth> MonthList = new FtList<>(this, DOCalMonth.class);
        public final FtInteger Year = new FtInteger(this);

        public DOCalYear() {
        }

        public DOCalYear(JvNode parentNode) {
            super(parentNode);
        }
    }

    public DOCalendar() {
    }

    public DOCalendar(JvNode parentNode) {
        super(parentNode);
    }
}

/*
 * Answers whether today's fiscal date is one of the days listed in a given calendar. Two
 * class-wide caches, guarded by the class monitor, support the answer: one holds calendar objects
 * by id, and the other holds the computed yes/no answer for today by id. The answer cache is
 * emptied whenever the fiscal date moves to a new day. A listener registered on the first lookup
 * keeps both caches in step with calendar changes reported by the object cache.
 */
package com.alvorio.app.pos.library;

import com.alvorio.JvEventAdapter;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.entity.dataobject.DOEnt_Calendar;
import com.alvorio.library.CFG;
import com.alvorio.library.OC;
import com.alvorio.ticket.dataobject.DOCalendar;

import java.util.HashMap;

public class SnappCalendarCache {
    /**
     * Holds each calendar's answer for the day stored in lastDate; an entry is valid only until
     * the fiscal day changes or that calendar changes.
     */
    private static final HashMap<String, Boolean> mapToday = new HashMap<String, Boolean>();
    private static final HashMap<String, DOCalendar> mapCalendar = new HashMap<String, DOCalendar>();
    private static JvDate2 lastDate = null;
    private static boolean initialized = false;
    
    /**
     * Registers the cache-change listener on first use; the flag is checked and set under the
     * class lock, so two threads cannot both register it.
     */
    private static void initializeIfNeeded() {
        synchronized (SnappCalendarCache.class) {
            if (!initialized) {
                JvEventDispatcher.addListener("EVENT_CacheChanged", cacheChangedAdapter);
                initialized = true;
            }
        }
    }
    
    /**
     * Cache change listener
     */
    private static JvEventAdapter cacheChangedAdapter = new JvEventAdapter(null) {
        @Override
        public void event(Object sender, String eventCode) {
            OC.CacheEventBean bean = (OC.CacheEventBean) sender;
            // Only calendar entities matter here. Dropping this id's answer forces a recompute,
            // and an insert or update stores the new calendar, so the next check needs no reload.
            if (bean.clazz == DOEnt_Calendar.class) {
                synchronized (SnappCalendarCache.class) {
                    mapToday.remove(bean.id);
                    if (bean.insertUpdate) {
                        mapCalendar.put(bean.id, ((DOEnt_Calendar)bean.obj).Calendar);
                    } else {
                        mapCalendar.remove(bean.id);
                    }                        
                }
            }

        }
    };
    
    /**
     * Check if map for "today" should be cleared because new day comes
     */
    private static void invalidateMapTodayIfNeeded() {
        synchronized (SnappCalendarCache.class) {
            JvDate2 today = CFG.getFiscalDate();
            // The comparison is by day rather than by instant, so answers are kept for the whole
            // fiscal day and cleared only when the fiscal date changes.
            if (lastDate == null || !lastDate.isSameDay(today)) {
                lastDate = today;
                mapToday.clear();
            }
        }
    }
    
    /**
     * Helper method to check if today is within calendar days
     * @return true if the calendar contains today's fiscal date
     */
    private static boolean checkTodayActive(String calendarId) {
        initializeIfNeeded();
        synchronized (SnappCalendarCache.class) {
            DOCalendar cal = mapCalendar.get(calendarId);
            // A calendar that is not yet cached is loaded synchronously from the object cache and
            // kept for later calls.
            if (cal == null) {
                cal = ((DOEnt_Calendar) OC.getSync(DOEnt_Calendar.class, calendarId)).Calendar;
                mapCalendar.put(calendarId, cal);
            }
            JvDate2 today = CFG.getFiscalDate();
            // Only the first year entry matching today's year is searched; if none of its months
            // and days match, the result is false without looking at later entries.
            for (DOCalendar.DOCalYear yearDO : cal.YearList.getItems()) {
                if (yearDO.Year.getInt() == today.getYear()) {
                    for (DOCalendar.DOCalMonth monthDO : yearDO.MonthList.getItems()) {
                        if (monthDO.Month.getInt() == today.getMonth()) {
                            for (DOCalendar.DOCalDay dayDO : monthDO.DayList.getItems()) {
                                if (today.getDay() == dayDO.Day.getInt()) {
                                    return true;
                                }                                
                            }
                        }
                    }
                    return false;
                }
            }  
            return false;            
        }        
    }
    
    /**
     * Allows user to determine if today is within calendar
     */
    public static boolean isTodayActive(String calendarId) {
        // A null calendar id means no restriction, so it counts as active.
        if (calendarId == null) {
            return true;
        }
        invalidateMapTodayIfNeeded();
        // The class monitor is reentrant, so calling checkTodayActive, which locks it again, is
        // allowed inside this block.
        synchronized (SnappCalendarCache.class) {
            Boolean active = mapToday.get(calendarId);
            if (active != null) {
                return active;
            }
            active = checkTodayActive(calendarId);
            mapToday.put(calendarId, active);
            return active;
        }
    }            
}

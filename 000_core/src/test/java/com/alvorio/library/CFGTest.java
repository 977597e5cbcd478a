/*
 * Checks two pieces of static CFG state. Changing the supervisor user sends EVENT_RightsChanged
 * through JvEventDispatcher, and getFiscalDate counts times before the current user's switch hour
 * toward the previous day. tearDown removes the listener and clears both users so that no test
 * sees another's state.
 */
package com.alvorio.library;

import static org.junit.Assert.assertEquals;

import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.entity.dataobject.DOEnt_User;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The supervisor and the fiscal date. */
public class CFGTest {
    private final List<String> heard = new ArrayList<>();
    private final JvEventDispatcher.Listener listener = (sender, eventCode) -> heard.add(eventCode);

    @After
    public void tearDown() {
        JvEventDispatcher.removeListener(listener);
        CFG.setSupUser(null);
        CFG.setCurrUser(null);
    }

    @Test
    public void supervisorChangeIsARightsChange() {
        DOEnt_User.DOUser sup = new DOEnt_User.DOUser(null);
        JvEventDispatcher.addListener("EVENT_RightsChanged", listener);
        CFG.setSupUser(sup);
        // Setting the same user a second time sends no event.
        CFG.setSupUser(sup);
        assertEquals("heard once per change", 1, heard.size());
        CFG.setSupUser(null);
        assertEquals(2, heard.size());
    }

    @Test
    public void fiscalDayStartsAtTheSwitchHour() {
        DOEnt_User.DOUser user = new DOEnt_User.DOUser(null);
        user.Rights.FiscalDateSwitchHour.setInt(4);
        CFG.setCurrUser(user);
        JvDate2 day = JvDate2.encodeDate(2024, 5, 10);
        JvDate2 night = day.clone();
        night.setTimePart(3, 59, 0, 0);
        JvDate2 morning = day.clone();
        morning.setTimePart(4, 0, 0, 0);
        // With switch hour 4, 03:59 on 10 May belongs to fiscal day 9 May, while 04:00 already
        // belongs to 10 May.
        assertEquals(day.addDays(-1), CFG.getFiscalDate(night));
        assertEquals(day, CFG.getFiscalDate(morning));
        CFG.setCurrUser(null);
    }
}

package com.alvorio.ticket.library;

import com.alvorio.cl.JvDate2;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.ticket.dataobject.DOEntitlement;
import com.alvorio.ticket.dataobject.DOPerformanceRef;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a product's entitlement allows: the events it admits to and how many performances of
 * each, and the validity of a ticket.
 */
public class EntitlementUtils {

    /** First and last day a ticket is valid. */
    public static class EntitlementValidity {
        public JvDate2 ValidFrom = null;
        public JvDate2 ValidTo = null;
    }

    /**
     * The events of the entitlement (EventList) with how many more performances of each can still
     * be chosen given the chosen ones (events with none left are left out).
     */
    public static Map<String, Integer> getEntitlementEventQtys(List<DOPerformanceRef> performances, DOEntitlement entitlement) {
        Map<String, Integer> result = new LinkedHashMap<>();
        for (DOEntitlement.DOEntitlementEvent event : entitlement.EventList) {
            if (event.EventId.isNull())
                continue;
            int left = event.Quantity.isNull() ? 1 : event.Quantity.getInt();
            for (DOPerformanceRef perf : performances)
                if (perf.EventId.isSameString(event.EventId.getString()))
                    left--;
            if (left > 0)
                result.put(event.EventId.getString(), left);
        }
        return result;
    }

    /**
     * The validity of a ticket encoded on encodeDate: from the first usage date when known, else the
     * encode date; to validTo when given, else ExpRuleQty days later (the last day included), else
     * the same day.
     *
     * @param expirationUsageType LkSNExpirationUsageType item (AsScheduled: dates as configured)
     */
    public static EntitlementValidity recursiveCalcTicketValidity(DOEntitlement entitlement, JvDate2 encodeDate, JvDate2 firstUsage,
            JvDate2 validTo, LookupItem expirationUsageType) {
        EntitlementValidity result = new EntitlementValidity();
        JvDate2 from = (firstUsage != null) ? firstUsage : encodeDate;
        result.ValidFrom = (from == null) ? null : from.getDatePart();
        if (validTo != null)
            result.ValidTo = validTo;
        else if (result.ValidFrom != null && !entitlement.ExpRuleQty.isNull() && entitlement.ExpRuleQty.getInt() > 0)
            result.ValidTo = result.ValidFrom.addDays(entitlement.ExpRuleQty.getInt() - 1);
        else
            result.ValidTo = result.ValidFrom;
        return result;
    }
}

/*
 * Holds the rules for how long a ticket is valid. There is an expiration rule and a first usage
 * rule, each a lookup with an integer quantity beside it, plus the time of first use. EventList
 * names, through DOEntitlementEvent, each event admitted and a number of performances.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNExpirationRule;
import com.alvorio.ticket.lookup.LkSNFirstUsageRule;

/** The validity rules of a ticket: expiration and first usage, and the events it admits to. */
public class DOEntitlement extends JvDocument {
    public final FtLookup<LkSNExpirationRule> ExpRule = new FtLookup<>(this, LkSNExpirationRule.class);
    /**
     * ExpRuleQty is the number the expiration rule is applied with. It has no meaning on its own,
     * without ExpRule; FirstUsageRuleQty pairs with FirstUsageRule in the same way.
     */
    public final FtInteger ExpRuleQty = new FtInteger(this);
    public final FtLookup<LkSNFirstUsageRule> FirstUsageRule = new FtLookup<>(this, LkSNFirstUsageRule.class);
    public final FtInteger FirstUsageRuleQty = new FtInteger(this);
    public final FtTimestamp FirstUsageDateTime = new FtTimestamp(this);
    public final FtList<DOEntitlementEvent> EventList = new FtList<>(this, DOEntitlementEvent.class);

    /** An event the ticket admits to, and how many of its performances (default 1). */
    public static class DOEntitlementEvent extends JvDocument {
        public final FtUUID EventId = new FtUUID(this);
        public final FtInteger Quantity = new FtInteger(this);

        public DOEntitlementEvent() {
        }

        public DOEntitlementEvent(JvNode parentNode) {
            super(parentNode);
        }
    }

    public DOEntitlement() {
    }

    public DOEntitlement(JvNode parentNode) {
        super(parentNode);
    }
}

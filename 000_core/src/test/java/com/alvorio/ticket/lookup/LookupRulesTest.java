/*
 * Checks the static helpers of the lookup classes. The ticket status tests cover the good,
 * media-blocked and bad ranges, including what a null status gives, and cross-check isBad against
 * every declared status code. The transaction reason tests cover the code groups, and the right
 * level tests cover the ordering checks in which a higher level includes the lower ones.
 */
package com.alvorio.ticket.lookup;

import static org.junit.Assert.*;

import com.alvorio.cl.lookup.LookupItem;
import org.junit.Test;

/**
 * The rules of the lookup tables' helper methods.
 */
public class LookupRulesTest {

    @Test
    public void ticketStatusRanges() {
        // Both Active and Inactive count as good; a lost-blocked ticket does not, and a null
        // status is never good.
        assertTrue(LkSNTicketStatus.isGood(LkSNTicketStatus.Active));
        assertTrue(LkSNTicketStatus.isGood(LkSNTicketStatus.Inactive));
        assertFalse(LkSNTicketStatus.isGood(LkSNTicketStatus.BlockedLost));
        assertFalse(LkSNTicketStatus.isGood(null));

        // Blocked states such as final-delivery blocking are media-blocked; the void state falls
        // outside that range.
        assertTrue(LkSNTicketStatus.isMediaBlocked(LkSNTicketStatus.Blocked));
        assertTrue(LkSNTicketStatus.isMediaBlocked(LkSNTicketStatus.BlockedFinalDelivery));
        assertFalse(LkSNTicketStatus.isMediaBlocked(LkSNTicketStatus.Active));
        assertFalse(LkSNTicketStatus.isMediaBlocked(LkSNTicketStatus.SystemVoid));

        // Void and recycled are bad, while a stolen block is not; null is not bad either.
        assertTrue(LkSNTicketStatus.isBad(LkSNTicketStatus.SystemVoid));
        assertTrue(LkSNTicketStatus.isBad(LkSNTicketStatus.Recycled));
        assertFalse(LkSNTicketStatus.isBad(LkSNTicketStatus.BlockedStolen));
        assertFalse(LkSNTicketStatus.isBad(null));
        // above 100 is void (the media pickup rejects those codes)
        for (LookupItem item : LookupItem.getItems(LkSNTicketStatus.class))
            assertEquals(item.getName(), item.getCode() > 100, LkSNTicketStatus.isBad(item));
    }

    @Test
    public void transactionReasonGroups() {
        // Group 1 returns the reissue reason codes in this exact order, as an int array.
        assertArrayEquals(new int[] { LkSNTransactionReason.DamagedReissue.getCode(), LkSNTransactionReason.LostReissue.getCode(),
                LkSNTransactionReason.StolenReissue.getCode(), LkSNTransactionReason.FinalDeliveryReissue.getCode() },
                LkSNTransactionReason.getGroup(1));
        assertEquals(3, LkSNTransactionReason.getGroup(2).length);
        // An unknown group gives an empty array, not null.
        assertEquals(0, LkSNTransactionReason.getGroup(9).length);
        // A code taken from a group resolves back to the same LookupItem instance through the
        // generic lookup table.
        assertSame(LkSNTransactionReason.LostReissue, LkSN.TransactionReason.findItemByCode(LkSNTransactionReason.getGroup(1)[1]));
    }

    @Test
    public void rightLevelsIncludeLowerOnes() {
        // check is true when the argument level covers the receiver: Edit covers Read and itself,
        // Create does not cover Delete, and a null argument covers nothing.
        assertTrue(LkSNRightLevel.Read.check(LkSNRightLevel.Edit));
        assertTrue(LkSNRightLevel.Edit.check(LkSNRightLevel.Edit));
        assertFalse(LkSNRightLevel.Delete.check(LkSNRightLevel.Create));
        assertFalse(LkSNRightLevel.Read.check((LookupItem) null));
        // The same rule holds for redemption rights: All covers Online, but Online does not cover
        // All.
        assertTrue(LkSNRightProductRedemption.Online.check(LkSNRightProductRedemption.All));
        assertFalse(LkSNRightProductRedemption.All.check(LkSNRightProductRedemption.Online));
    }
}

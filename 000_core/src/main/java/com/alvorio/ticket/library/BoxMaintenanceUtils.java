/*
 * Compares what a cash box recorded with what the user says was deposited, grouped by payment
 * plugin and currency. checkOverShort sums both sides into one DOBoxMatch per pair, using
 * findMatch to find or create each entry, then marks every pair whose gap exceeds the tolerance
 * and raises the result's own flag if any does.
 */
package com.alvorio.ticket.library;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.service.dataobject.DOCmd_Box;
import com.alvorio.ticket.dataobject.DOBox;

/**
 * Box closing checks: what the box should hold against what the user counted.
 */
public class BoxMaintenanceUtils {

    /** The comparison of one payment method and currency. */
    public static class DOBoxMatch extends JvDocument {
        public final FtUUID PluginId = new FtUUID(this);
        public final FtString CurrencyISO = new FtString(this);
        public final FtCurrency ExpectedAmount = new FtCurrency(this);
        public final FtCurrency DepositedAmount = new FtCurrency(this);
        public final FtBoolean OverShortFlag = new FtBoolean(this);

        public DOBoxMatch() {
        }

        public DOBoxMatch(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** The result of the check: whether anything is over or short, and each comparison. */
    public static class DOResult extends JvDocument {
        public final FtBoolean OverShortFlag = new FtBoolean(this);
        public final FtList<DOBoxMatch> MatchList = new FtList<>(this, DOBoxMatch.class, "Match");

        public DOResult() {
        }

        public DOResult(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * Compares, for each payment method and currency, the box's amount (DetailList) with the
     * deposit's; a difference larger than tolerance is over or short.
     */
    public static DOResult checkOverShort(DOBox box, DOCmd_Box.DORequest.DOSaveDepositRequest deposit, FtCurrency tolerance) {
        DOResult result = new DOResult();
        // A missing tolerance counts as zero, so any difference flags; a negative one is taken as
        // its absolute value, e.g. -50 acts as 50.
        long tol = (tolerance == null || tolerance.isNull()) ? 0 : Math.abs(tolerance.getMoney());
        for (DOBox.DOBoxDetail detail : box.DetailList) {
            DOBoxMatch match = findMatch(result, detail.PluginId.getString(), detail.CurrencyISO.getString());
            match.ExpectedAmount.setMoney(match.ExpectedAmount.getMoney() + detail.CurrencyAmount.getMoney());
        }
        // Deposit lines are summed after the box lines; a pair found only in the deposit gets an
        // entry whose expected amount stays 0.
        for (DOCmd_Box.DORequest.DOSaveDepositRequest.DODepositDetail detail : deposit.DetailList) {
            DOBoxMatch match = findMatch(result, detail.PluginId.getString(), detail.CurrencyISO.getString());
            match.DepositedAmount.setMoney(match.DepositedAmount.getMoney() + detail.Amount.getMoney());
        }
        for (DOBoxMatch match : result.MatchList) {
            // The comparison is strictly greater: with tolerance 50, expected 150 and deposited
            // 100 give a gap of 50 and pass, while 99 gives 51 and flags.
            boolean overShort = Math.abs(match.ExpectedAmount.getMoney() - match.DepositedAmount.getMoney()) > tol;
            match.OverShortFlag.setBoolean(overShort);
            // The overall flag is only ever set to true here; with no flagged pair it keeps the
            // value a new DOResult starts with.
            if (overShort)
                result.OverShortFlag.setBoolean(true);
        }
        return result;
    }

    private static DOBoxMatch findMatch(DOResult result, String pluginId, String currencyISO) {
        // A linear search keyed by plugin id and currency code keeps each pair to one entry, in
        // the order it was first seen.
        for (DOBoxMatch match : result.MatchList)
            if (match.PluginId.isSameString(pluginId) && match.CurrencyISO.isSameString(currencyISO))
                return match;
        DOBoxMatch match = result.MatchList.add();
        match.PluginId.setString(pluginId);
        match.CurrencyISO.setString(currencyISO);
        // Starting both amounts at 0 lets the callers add to them without a null check.
        match.ExpectedAmount.setMoney(0);
        match.DepositedAmount.setMoney(0);
        return match;
    }
}

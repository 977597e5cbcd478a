package com.alvorio.library;

import com.alvorio.cl.JvDate2;
import com.alvorio.snapp.dataobject.DOSaveNotifyLogRequest;
import com.alvorio.ticket.lookup.LkSNNotifySaleType;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects what the operator did around a sale that external systems are told about (media
 * looked up, cash tendered). The logs go to the back office with the next transaction, or on
 * their own when the cart is emptied without a sale (BL.flushPendingNotifyLogsIfOnline).
 */
public class NotifyManager {
    private static final DOSaveNotifyLogRequest pending = new DOSaveNotifyLogRequest();

    public static void onMediaLookup(String mediaCode, String mediaId, String portfolioId) {
        synchronized (pending) {
            DOSaveNotifyLogRequest.DONotifyLogItem item = pending.NotifyLogList.add();
            item.NotifySaleType.setLkValue(LkSNNotifySaleType.MediaLookup);
            item.LogDateTime.setDate2(JvDate2.now());
            item.MediaLookup.MediaCode.setString(mediaCode);
            item.MediaLookup.MediaId.setString(mediaId);
            item.MediaLookup.PortfolioId.setString(portfolioId);
        }
    }

    /** A banknote or coin amount (hundredths) the operator entered as cash tendered. */
    public static void onCashInput(Long amount) {
        if (amount == null)
            return;
        synchronized (pending) {
            DOSaveNotifyLogRequest.DONotifyLogItem item = pending.NotifyLogList.add();
            item.NotifySaleType.setLkValue(LkSNNotifySaleType.CashInput);
            item.LogDateTime.setDate2(JvDate2.now());
            item.CashInput.Amount.setMoney(amount);
        }
    }

    public static boolean hasLogs() {
        synchronized (pending) {
            return !pending.NotifyLogList.isEmpty();
        }
    }

    /** The collected logs (copies); the collection starts empty again. */
    public static List<DOSaveNotifyLogRequest.DONotifyLogItem> flushLogs() {
        synchronized (pending) {
            List<DOSaveNotifyLogRequest.DONotifyLogItem> list = new ArrayList<>();
            DOSaveNotifyLogRequest copy = new DOSaveNotifyLogRequest();
            copy.assign(pending);
            for (DOSaveNotifyLogRequest.DONotifyLogItem item : copy.NotifyLogList)
                list.add(item);
            pending.NotifyLogList.clear();
            return list;
        }
    }
}

package com.alvorio.library;

import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.service.dataobject.DOCmd_Message;
import com.alvorio.ticket.dataobject.DOMessage;

import java.util.ArrayList;

/**
 * Keeps the back office's messages for this workstation and user up to date: it asks for them
 * every minute (or at once after forceUpdate) while online and fires EVENT_MessagesChanged when
 * they change. It also carries the two local notices of the notification center: the box cash
 * limit warning and the recap of the last order.
 */
public class MessageSyncThread extends Thread {
    public static final String EVENT_MessagesChanged = "EVENT_MessagesChanged";
    public static final String EVENT_LastOrderChanged = "EVENT_LastOrderChanged";
    public static final int SYNC_INTERVAL_MS = 60000;

    private final ArrayList<DOMessage> messages = new ArrayList<>();
    private volatile boolean boxCashLimitWarn = false;
    private volatile boolean lastOrderRecap = false;
    private final Object wakeUp = new Object();
    private boolean updateRequested = false;
    private String lastJSON = "";

    public MessageSyncThread() {
        setName("MessageSyncThread");
        setDaemon(true);
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            try {
                if (WsBO.isConnected() && CFG.getCurrUser() != null)
                    sync();
            } catch (Throwable t) {
                LOG.error(t);
            }
            synchronized (wakeUp) {
                try {
                    if (!updateRequested)
                        wakeUp.wait(SYNC_INTERVAL_MS);
                    updateRequested = false;
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void sync() {
        DOCmd_Message.DOAnswer.DOSearchAnswer ans = WsBO.message_Search();
        boolean changed;
        synchronized (messages) {
            String json = ans.getJSONString();
            changed = !json.equals(lastJSON);
            lastJSON = json;
            if (changed) {
                messages.clear();
                messages.addAll(ans.MessageList.getItems());
            }
        }
        if (ans.BoxCashLimitWarn.getBoolean() != boxCashLimitWarn) {
            boxCashLimitWarn = ans.BoxCashLimitWarn.getBoolean();
            changed = true;
        }
        if (changed)
            JvEventDispatcher.fire(this, EVENT_MessagesChanged);
    }

    /** Asks the back office at once instead of waiting for the next round. */
    public void forceUpdate() {
        synchronized (wakeUp) {
            updateRequested = true;
            wakeUp.notifyAll();
        }
    }

    public ArrayList<DOMessage> getMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    /** Marks the message read here and at the back office. */
    public void setMessageAsRead(DOMessage msg) {
        msg.ReadByUser.setBoolean(true);
        if (WsBO.isConnected())
            WsBO.message_SetAsRead(msg.MessageId.getString());
        JvEventDispatcher.fire(this, EVENT_MessagesChanged);
    }

    public boolean isBoxCashLimitWarn() {
        return boxCashLimitWarn;
    }

    public void setBoxCashLimitWarn(boolean value) {
        boxCashLimitWarn = value;
        JvEventDispatcher.fire(this, EVENT_MessagesChanged);
    }

    public boolean isLastOrderRecap() {
        return lastOrderRecap;
    }

    public void setLastOrderRecap(boolean value) {
        lastOrderRecap = value;
        JvEventDispatcher.fire(this, EVENT_LastOrderChanged);
    }
}

/*
 * Reports each change of an access point to the back office as one JSON message. A single listener
 * on EVENT_AptChanged treats the event's sender as an access point id, looks up the matching
 * container among those added here, and passes the built message to every broadcast websocket
 * client. Containers are looked up when each event arrives, so initialize and addAptContainer may
 * be called in either order. Events for containers that were never added are dropped.
 */
package com.alvorio.broadcast;

import com.alvorio.JvEventAdapter;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.library.AptContainer;
import com.alvorio.library.CFG;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Broadcasts the state of the access points to the back office: each change of an added access
 * point (EVENT_AptChanged) becomes one JSON message sent through the broadcast websocket clients.
 */
public class AptBroadcastManager {
    public static final String MSG_TYPE = "AptChanged";

    private static final List<AptContainer> containers = new ArrayList<>();
    private static JvEventAdapter listener = null;

    /** Starts listening to the access points (once). */
    public static synchronized void initialize() {
        // A second call returns here, so there is only ever one listener and one message per
        // change.
        if (listener != null)
            return;
        // The adapter has no owner, so no owner frees it and it stays registered for the rest of
        // the process.
        listener = new JvEventAdapter(null) {
            @Override
            public void event(Object sender, String eventCode) {
                AptContainer cont = findContainer(sender);
                if (cont != null)
                    BroadcastWebsocketClient.broadcast(buildMessage(cont).toString());
            }
        };
        JvEventDispatcher.addListener("EVENT_AptChanged", listener);
    }

    public static void addAptContainer(AptContainer aptContainer) {
        synchronized (containers) {
            if (!containers.contains(aptContainer))
                containers.add(aptContainer);
        }
    }

    private static AptContainer findContainer(Object accessPointId) {
        synchronized (containers) {
            // The sender is compared by equals with each container's id, and a container without
            // an id never matches.
            for (AptContainer c : containers)
                if (c.getAccessPointId() != null && c.getAccessPointId().equals(accessPointId))
                    return c;
        }
        return null;
    }

    /** The message of one access point's state. */
    public static JSONObject buildMessage(AptContainer cont) {
        JSONObject msg = new JSONObject();
        msg.put("MsgType", MSG_TYPE);
        msg.put("WorkstationId", CFG.getCurrWorkstation().WorkstationId.getEmptyString());
        msg.put("AccessPointId", cont.getAccessPointId());
        msg.put("AccessPointCode", cont.getLogicalCode() == null ? "" : cont.getLogicalCode());
        // The status is sent as its enum constant name.
        msg.put("Status", cont.getStatus().name());
        msg.put("ErrorMsg", cont.getErrorMsg());
        msg.put("Enabled", cont.getEnabled());
        // Locked is false when the container has no access point instance.
        msg.put("Locked", cont.getAptInstance() != null && cont.getAptInstance().getLocked());
        msg.put("OperatorMessage", cont.getOperatorMessage());
        msg.put("TotalEntries", cont.getTotalEntries());
        msg.put("TotalExits", cont.getTotalExits());
        msg.put("WaitingRotationsIn", cont.getWaitingRotationsIn());
        msg.put("GoodLight", cont.getGoodLightStatus());
        msg.put("BadLight", cont.getBadLightStatus());
        // The timestamp is the time the message was built, in milliseconds since the epoch.
        msg.put("Timestamp", System.currentTimeMillis());
        return msg;
    }
}

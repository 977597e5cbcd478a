package com.alvorio.broadcast;

import com.alvorio.library.LOG;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A websocket connection to the back office's broadcast endpoint. It connects on initialize,
 * reconnects a few seconds after the connection is lost, and sends the broadcast messages
 * (AptBroadcastManager) while connected. Every initialized client receives every broadcast.
 */
public class BroadcastWebsocketClient {
    public static final int RECONNECT_DELAY_SECS = 5;

    private static final List<BroadcastWebsocketClient> clients = new ArrayList<>();

    private final HttpClient http = HttpClient.newHttpClient();
    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BroadcastSender");
        t.setDaemon(true);
        return t;
    });
    private volatile WebSocket webSocket = null;
    private volatile String url = null;

    /** Connects to the address (ws:// or wss://) and keeps the connection up. */
    public void initialize(String url) {
        this.url = url;
        synchronized (clients) {
            if (!clients.contains(this))
                clients.add(this);
        }
        connect();
    }

    private void connect() {
        if (url == null)
            return;
        http.newWebSocketBuilder().buildAsync(URI.create(url), new WebSocket.Listener() {
            @Override
            public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
                lost();
                return null;
            }

            @Override
            public void onError(WebSocket ws, Throwable error) {
                lost();
            }
        }).whenComplete((ws, error) -> {
            if (error != null) {
                LOG.localTrace("Broadcast", url + ": " + error.getMessage());
                scheduleReconnect();
            } else {
                webSocket = ws;
                LOG.localTrace("Broadcast", "Connected to " + url);
            }
        });
    }

    private void lost() {
        webSocket = null;
        scheduleReconnect();
    }

    private void scheduleReconnect() {
        CompletableFuture.delayedExecutor(RECONNECT_DELAY_SECS, TimeUnit.SECONDS).execute(this::connect);
    }

    /** Queues one text message (sent in order, off the caller's thread); false when not connected. */
    public boolean send(String message) {
        final WebSocket ws = webSocket;
        if (ws == null)
            return false;
        sender.execute(() -> {
            try {
                ws.sendText(message, true).get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                LOG.localError("Broadcast", String.valueOf(e.getMessage()));
            }
        });
        return true;
    }

    /** Sends the message through every initialized client. */
    public static void broadcast(String message) {
        List<BroadcastWebsocketClient> list;
        synchronized (clients) {
            list = new ArrayList<>(clients);
        }
        for (BroadcastWebsocketClient c : list)
            c.send(message);
    }
}

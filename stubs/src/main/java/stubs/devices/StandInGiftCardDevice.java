package stubs.devices;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.plugin.PlgEgdBase;
import com.alvorio.ticket.dataobject.DOPayment;
import com.alvorio.ticket.lookup.LkSNPaymentStatus;
import com.alvorio.ticket.lookup.LkSNPluginType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for an external gift card device (a card reader holding the cards' balances); no
 * hardware is driven. The workstation data names it by its full class name as a plugin serving the
 * gift card payment method, with the cards and their balances in its settings
 * ({"ReaderPort": 9954, "Cards": {"GC-1001": 5000}}, money in hundredths). A payment waits (one
 * minute at most) for a card code sent as a line to the reader port on 127.0.0.1: a card whose
 * balance covers the amount has it deducted and the payment is approved; an unknown card or a
 * short balance fails it. The line sent back is the card's balance or the reason. Cancelling a
 * payment puts its amount back on the card it was taken from.
 */
public class StandInGiftCardDevice extends PlgEgdBase {

    private final Map<String, Long> balances = new HashMap<>();
    /** The card each approved split was paid from, by split id. */
    private final Map<String, String> paidFrom = new HashMap<>();
    private ServerSocket reader = null;

    public StandInGiftCardDevice(IvHR owner) {
        super(owner, StandInGiftCardDevice.class.getName(), LkSNPluginType.Device, "Gift card device (stand-in)", "");
    }

    @Override
    protected void doInit() {
        JSONObject settings = new JSONObject(getSettings() == null ? "{}" : getSettings());
        JSONObject cards = settings.optJSONObject("Cards");
        if (cards != null)
            for (String code : cards.keySet())
                balances.put(code, cards.getLong(code));
        try {
            reader = new ServerSocket(settings.optInt("ReaderPort", 0), 5, InetAddress.getLoopbackAddress());
            reader.setSoTimeout(60000);
        } catch (IOException e) {
            throw JvUtils.rethrow(e);
        }
        setStatus(PlgStatus.Active, "");
    }

    @Override
    public void finalizePlugin() {
        try {
            if (reader != null)
                reader.close();
        } catch (IOException e) {
            // closed already
        }
        super.finalizePlugin();
    }

    @Override
    public void startPayment(DOPayment.Split split, String receiptDocTemplateId) {
        split.Status.setLkValue(LkSNPaymentStatus.ToBeApproved);
        dispatchStatusMessage("Present the gift card (reader port " + reader.getLocalPort() + ")");
        Thread t = new Thread(() -> readCard(split), "StandInGiftCardDevice payment");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void cancelPayment(DOPayment.Split split, String receiptDocTemplateId) {
        synchronized (balances) {
            String card = paidFrom.remove(split.SplitId.getString());
            if (card == null) {
                split.Status.setLkValue(LkSNPaymentStatus.Failed);
                return;
            }
            balances.merge(card, split.Amount.getMoney(), Long::sum);
        }
        split.Status.setLkValue(LkSNPaymentStatus.Approved);
    }

    /** Waits for a card on the reader port and pays the split from it. */
    private void readCard(DOPayment.Split split) {
        try (Socket s = reader.accept();
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8)) {
            String card = String.valueOf(in.readLine()).trim();
            long amount = split.Amount.getMoney();
            String answer;
            synchronized (balances) {
                Long balance = balances.get(card);
                if (balance == null)
                    answer = "Unknown gift card: " + card;
                else if (balance < amount)
                    answer = "Balance too low: " + FtCurrency.decodeMoney(balance);
                else {
                    balances.put(card, balance - amount);
                    paidFrom.put(split.SplitId.getString(), card);
                    answer = null;
                }
            }
            out.println(answer == null ? "Balance " + FtCurrency.decodeMoney(balances.get(card)) : answer);
            if (answer != null)
                dispatchStatusMessage(answer);
            split.Status.setLkValue(answer == null ? LkSNPaymentStatus.Approved : LkSNPaymentStatus.Failed);
        } catch (SocketTimeoutException e) {
            dispatchStatusMessage("No gift card presented");
            split.Status.setLkValue(LkSNPaymentStatus.Failed);
        } catch (IOException e) {
            split.Status.setLkValue(LkSNPaymentStatus.Failed);
        }
    }
}

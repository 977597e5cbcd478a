package stubs.devices;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvCreditCardUtils;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.plugin.PlgEpdBase;
import com.alvorio.ticket.dataobject.DOPayment;
import com.alvorio.ticket.lookup.LkSNExtPayDeviceType;
import com.alvorio.ticket.lookup.LkSNPaymentStatus;
import com.alvorio.ticket.lookup.LkSNPluginType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import stubs.backoffice.SystemHandlers;

/**
 * Stand-in for an external card payment terminal (a PIN pad with its card reader); no hardware is
 * driven. The workstation data names it by its full class name as a device plugin serving a credit
 * card payment method whose authorizer is the external POS terminal, with its PIN pad port in its
 * settings ({"PinPadPort": 9955}). A payment waits (one minute at most) for a card number sent as a
 * line to the PIN pad port on 127.0.0.1, which first shows the amount: a number of 12 to 19 digits
 * that passes the Luhn check is approved for the whole amount, the split keeping the card's brand
 * and masked number; any other fails it. The line sent back is the approval or the reason (the
 * terminal tells the program nothing but the amount it collected). Cancelling an approved payment
 * voids it; the terminal gives no change and prints no receipts.
 */
public class StandInCardTerminal extends PlgEpdBase {

    /** Authorization ids of the approved payments not voided yet. */
    private final Set<String> approved = new HashSet<>();
    private ServerSocket pinPad = null;
    private long collectedAmount = 0;

    public StandInCardTerminal(IvHR owner) {
        super(owner, StandInCardTerminal.class.getName(), LkSNPluginType.Device, "Card terminal (stand-in)", "");
    }

    @Override
    protected void doInit() {
        JSONObject settings = new JSONObject(getSettings() == null ? "{}" : getSettings());
        try {
            pinPad = new ServerSocket(settings.optInt("PinPadPort", 0), 5, InetAddress.getLoopbackAddress());
            pinPad.setSoTimeout(60000);
        } catch (IOException e) {
            throw JvUtils.rethrow(e);
        }
        setStatus(PlgStatus.Active, "");
    }

    @Override
    public void finalizePlugin() {
        try {
            if (pinPad != null)
                pinPad.close();
        } catch (IOException e) {
            // closed already
        }
        super.finalizePlugin();
    }

    @Override
    public void startPayment(DOPayment.Split split, String receiptDocTemplateId) {
        super.startPayment(split, receiptDocTemplateId);
        collectedAmount = 0;
        Thread t = new Thread(() -> readCard(split), "StandInCardTerminal payment");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void cancelPayment(DOPayment.Split split, String receiptDocTemplateId) {
        super.cancelPayment(split, receiptDocTemplateId);
        boolean voided;
        synchronized (approved) {
            voided = approved.remove(split.Detail.CreditCard.AuthId.getString());
        }
        split.Status.setLkValue(voided ? LkSNPaymentStatus.Voided : LkSNPaymentStatus.Failed);
    }

    /** Waits for a card on the PIN pad port and approves the split's amount on it. */
    private void readCard(DOPayment.Split split) {
        try (Socket s = pinPad.accept();
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8)) {
            out.println("Insert the card: " + String.format("%.2f", FtCurrency.decodeMoney(split.Amount.getMoney())));
            String card = String.valueOf(in.readLine()).replaceAll("[\\s-]", "");
            if (!SystemHandlers.isCardNumber(card)) {
                out.println("Declined: not a card number");
                split.Status.setLkValue(LkSNPaymentStatus.Failed);
                return;
            }
            String brand = JvCreditCardUtils.getCreditCardType(card).getDescription().toUpperCase();
            String masked = JvCreditCardUtils.maskCardNumber(card);
            split.Detail.CreditCard.AuthId.setString(JvUtils.newSqlStrUUID());
            split.Detail.CreditCard.CardType.setString(brand);
            split.Detail.CreditCard.MaskedCardNumber.setString(masked);
            split.DescDetail1.setString(brand + " [" + masked + "]");
            synchronized (approved) {
                approved.add(split.Detail.CreditCard.AuthId.getString());
            }
            collectedAmount = split.Amount.getMoney();
            out.println("Approved " + String.format("%.2f", FtCurrency.decodeMoney(collectedAmount)));
            dispatchCreditChanged();
            split.Status.setLkValue(LkSNPaymentStatus.Approved);
        } catch (IOException e) {
            split.Status.setLkValue(LkSNPaymentStatus.Failed); // no card within a minute, or the PIN pad hung up
        }
    }

    @Override
    public void endPayment(long change) {
        collectedAmount = 0;
    }

    @Override
    public long getAvailableChange() {
        return 0;
    }

    @Override
    public long getCollectedAmount() {
        return collectedAmount;
    }

    @Override
    public LookupItem getExtPayDeviceType() {
        return LkSNExtPayDeviceType.CreditCard;
    }

    @Override
    public boolean isChangeAvailable(long amount) {
        return amount == 0;
    }

    @Override
    public void checkReceiptPrinter(String docTemplateId) {
        if (docTemplateId != null && !docTemplateId.isEmpty())
            throw new IllegalStateException("The card terminal has no receipt printer");
    }
}

package stubs.devices;

import com.alvorio.cl.IvHR;
import com.alvorio.library.CFG;
import com.alvorio.plugin.AppEventHandler;
import com.alvorio.plugin.PluginBase;
import com.alvorio.ticket.lookup.LkSNPluginType;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for an external system that wants to hear of each finished transaction (the sale
 * flow's "notify external systems" step); nothing outside is called. The workstation data names it
 * by its full class name as a plugin. Each notification is kept as one line (time and workstation)
 * and printed on the POS's output.
 */
public class StandInExternalSystem extends PluginBase implements AppEventHandler.ITransactionListener {

    private final List<String> notifications = new ArrayList<>();

    public StandInExternalSystem(IvHR owner) {
        super(owner, StandInExternalSystem.class.getName(), LkSNPluginType.Device, "External system (stand-in)", "");
    }

    @Override
    protected void doInit() {
        setStatus(PlgStatus.Active, "");
    }

    @Override
    public void transactionNotification() {
        String line = LocalDateTime.now() + " transaction done at " + CFG.getCurrWorkstation().WorkstationCode.getString();
        synchronized (notifications) {
            notifications.add(line);
        }
        System.out.println("External system (stand-in): " + line);
    }

    /** The notifications received so far, oldest first. */
    public List<String> getNotifications() {
        synchronized (notifications) {
            return new ArrayList<>(notifications);
        }
    }
}

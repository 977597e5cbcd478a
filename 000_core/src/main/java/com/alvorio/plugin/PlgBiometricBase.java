package com.alvorio.plugin;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.ticket.dataobject.DOBiometric;
import com.alvorio.vcl.JvComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of a biometric device (fingerprint reader). It enrols a template or verifies the customer
 * against known templates, and tells its listeners how it goes.
 */
public abstract class PlgBiometricBase extends PluginBase {

    private final List<IBiometricListener> listeners = new ArrayList<>();

    public PlgBiometricBase(IvHR owner, String classAlias, LookupItem pluginType, String name, String iconName) {
        super(owner, classAlias, pluginType, name, iconName);
    }

    /** The device's panel (image of the finger, hints) shown inside the biometric dialog. */
    public abstract JvComponent getBiometricPanel(IvHR owner);

    /** Starts acquiring a new template; showMessages lets the device report its hints. */
    public abstract void enrollTemplate(boolean showMessages);

    /**
     * Starts verifying the customer against templates.
     *
     * @param bioCheckLevel LkSNBiometricCheckLevel item
     */
    public abstract void verifyTemplate(LookupItem bioCheckLevel, ArrayList<DOBiometric> templates);

    /** Stops the enrolment or verification in progress. */
    public abstract void abortOperation();

    protected List<IBiometricListener> getListeners() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    public void addListener(IBiometricListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    public void removeListener(IBiometricListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
}

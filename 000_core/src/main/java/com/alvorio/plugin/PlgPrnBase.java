package com.alvorio.plugin;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.ticket.dataobject.DODocTemplate;

/**
 * Base of a printer device. Documents reach the printer one at a time; printers that encode RFID
 * media can also return the codes of the media they hold.
 */
public abstract class PlgPrnBase extends PluginBase {

    public PlgPrnBase(IvHR owner, String classAlias, LookupItem pluginType, String name, String iconName) {
        super(owner, classAlias, pluginType, name, iconName);
    }

    /**
     * Prints the (already filled) template.
     *
     * @param forceCut      cut the paper after this document
     * @param docIdentifier what the document is (a ticket's TDSSN ...), for the device's log; may be null
     */
    public synchronized void processDoc(DODocTemplate template, boolean forceCut, String docIdentifier) {
        doProcessDoc(template, forceCut, docIdentifier);
    }

    /** Codes read from the media in the printer (RFID), when canReadMediaCodes. */
    public synchronized String[] getMediaCodes() {
        return doGetMediaCodes();
    }

    public abstract boolean canReadMediaCodes();

    protected abstract void doProcessDoc(DODocTemplate template, boolean forceCut, String docIdentifier);

    protected abstract String[] doGetMediaCodes();
}

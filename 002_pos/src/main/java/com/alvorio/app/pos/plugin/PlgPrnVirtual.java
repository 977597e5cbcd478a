/*
 * Simulates a printer device plugin without hardware. Receipts go to a virtual receipt form and
 * other documents go to standard output. JSON settings can make printing and media reads fail at
 * random, and can turn on fake media codes. doInit only marks the plugin active because there is
 * no device to open.
 */
package com.alvorio.app.pos.plugin;

import com.alvorio.app.pos.forms.FrmVirtualReceipt;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.entity.dataobject.DOPlgSettings_VirtualPrinter;
import com.alvorio.plugin.PlgPrnBase;
import com.alvorio.plugin.PluginBase;
import com.alvorio.ticket.dataobject.DODocTemplate;
import com.alvorio.ticket.dataobject.DOPlugin;
import com.alvorio.ticket.lookup.LkSNDocEditorType;
import com.alvorio.ticket.lookup.LkSNPluginType;

public class PlgPrnVirtual extends PlgPrnBase {
    public static final String pluginClassAlias = "prn_virtual";
    /**
     * Compared with a random value in [0, 10), and a value at or below it throws. With 0 a failure
     * practically never happens, 3 fails about 30% of calls, and 10 or more fails every call.
     */
    private int failureRatio = 0;
    /**
     * While false, doGetMediaCodes returns an empty array and canReadMediaCodes reports false.
     */
    private boolean simulateMediaRead = false;

    public PlgPrnVirtual(IvHR owner) {
        super(owner, pluginClassAlias, LkSNPluginType.Device, "Virtual printer", "");
    }

    @Override
    protected void doProcessDoc(DODocTemplate template, boolean forceCut, String docIdentifier) {
        double value = Math.random() * 10;
        if (value <= failureRatio) {
            throw new RuntimeException("Virtual printer: Print test error!");
        }
        // Receipts are passed to FrmVirtualReceipt. Any other editor type is printed between
        // banner lines, followed by a 500 ms pause.
        if (template.DocEditorType.isLookup(LkSNDocEditorType.Receipt)) {
            FrmVirtualReceipt.printReceipt(template.DocData.getString());
        } else {
            System.out.println("----------- VIRTUAL PRINTER START -----------");
            System.out.println(template.DocData.getString());
            System.out.println("------------ VIRTUAL PRINTER END ------------");
            JvThreadUtils.sleep(500);
        }
    }

    @Override
    protected String[] doGetMediaCodes() {
        String[] result = new String[0];
        if (simulateMediaRead) {
            double value = Math.random() * 10;
            if (value <= failureRatio) {
                throw new RuntimeException("Virtual printer: Encode test error!");
            }
            // The single code is the current time in milliseconds as text, so successive reads
            // normally yield different codes.
            result = JvArray.add(String.valueOf(System.currentTimeMillis()), result);
        }
        return result;
    }

    @Override
    public boolean canReadMediaCodes() {
        return simulateMediaRead;
    }

    @Override
    protected void doLoadConfigProperties(DOPlugin plgInfo) {
        DOPlgSettings_VirtualPrinter settings = new DOPlgSettings_VirtualPrinter();
        settings.setJSONString(plgInfo.PluginSettings.getString());
        // A setting missing from the JSON keeps the current value, which is 0 or false unless it
        // was set earlier.
        if (!settings.FailureRatio.isNull()) {
            failureRatio = settings.FailureRatio.getInt();
        }
        if (!settings.SimulateMediaRead.isNull()) {
            simulateMediaRead = settings.SimulateMediaRead.getBoolean();
        }
    }

    @Override
    protected void doInit() {
        setStatus(PluginBase.PlgStatus.Active, "");
    }
}

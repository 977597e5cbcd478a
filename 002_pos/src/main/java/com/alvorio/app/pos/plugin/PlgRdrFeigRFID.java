/*
 * Reads RFID tag text from a Feig antenna on a serial port and fires each complete line as an
 * external read event. The port name and baud rate come from the plugin's JSON settings. doInit
 * opens the port through COMPortManager and attaches a listener that splits the incoming bytes
 * into lines.
 */
package com.alvorio.app.pos.plugin;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvComPort;
import com.alvorio.cl.JvHRObject;
import com.alvorio.entity.dataobject.DOPlgSettings_Feig_RFID;
import com.alvorio.library.COMPortManager;
import com.alvorio.plugin.ExternalReadEvent;
import com.alvorio.plugin.PluginBase;
import com.alvorio.ticket.dataobject.DOPlugin;
import com.alvorio.ticket.lookup.LkSNPluginType;

public class PlgRdrFeigRFID extends PluginBase {
    public final static String pluginClassAlias = "rdr_feig_rfid";
    private JvComPort thePort = null;
    private String portName = "";
    private int baudRate = 9600;

    public PlgRdrFeigRFID(IvHR owner) {
        super(owner, pluginClassAlias, LkSNPluginType.Device, "Feig RFID antenna", "");
    }

    @Override
    protected void doLoadConfigProperties(DOPlugin plgInfo) {
        DOPlgSettings_Feig_RFID settings = new DOPlgSettings_Feig_RFID();
        settings.setJSONString(plgInfo.PluginSettings.getString());
        portName = settings.PortName.getString();
        baudRate = settings.BaudRate.getInt();
    }

    @Override
    protected void doInit() {
        // Only the port name and baud rate come from the settings; the other connection arguments
        // are fixed.
        thePort = COMPortManager.getConnectionForPort(portName, baudRate, 8, 1, 2, true);
        thePort.addConnListener(new ComPortListener(this));
        setStatus(PluginBase.PlgStatus.Active, "");
    }

    private static class ComPortListener extends JvHRObject implements JvComPort.IComPortListener {
        /**
         * Keeps the bytes of the current line across byteRead calls, since one line can arrive
         * split over several chunks.
         */
        private byte[] buffer = new byte[0];

        public ComPortListener(IvHR owner) {
            super(owner);
        }

        @Override
        public void byteRead(byte[] data) {
            for (byte b : data) {
                // CR or LF ends a line. An empty buffer is skipped, so a CRLF pair dispatches one
                // line rather than two.
                if (b == 0x0d || b == 0x0a) {
                    if (buffer.length > 0) {
                        String txtToDispatch = new String(buffer);
                        // Strips leading "00" pairs, for example "0004A1" becomes "04A1".
                        while (txtToDispatch.startsWith("00")) {
                            txtToDispatch = txtToDispatch.substring(2);
                        }
                        buffer = new byte[0];
                        try {
                            // Errors from event handlers are printed and swallowed, so the rest of
                            // this chunk is still processed.
                            ExternalReadEvent.fire(txtToDispatch, null, true);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                } else if (b >= 0x20 && b <= 0x80) {
                    // Because byte is signed, this branch only accepts 0x20 to 0x7F. Any other
                    // byte that is not CR or LF throws away the partial line.
                    buffer = JvArray.add(b, buffer);
                } else {
                    buffer = new byte[0];
                }
            }
        }
    }
}

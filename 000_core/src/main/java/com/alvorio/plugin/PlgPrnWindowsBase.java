/*
 * Prints a document's text through the operating system's print services, reading the printer's
 * name from the plugin's JSON settings. loadConfigProperties must run before init, which resolves
 * the print service by name or takes the default printer and sets the status. doProcessDoc then
 * needs that service, splits the text into lines and prints them in pages of a 9 point monospaced
 * font.
 */
package com.alvorio.plugin;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.ticket.dataobject.DODocTemplate;
import com.alvorio.ticket.dataobject.DOPlugin;

import org.json.JSONObject;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * Base of a printer driven through the operating system's print services. The settings name the
 * printer ({"PrinterName": "..."}; none: the default printer); each document's text is printed as
 * lines of a monospaced font.
 */
public abstract class PlgPrnWindowsBase extends PlgPrnBase {

    /**
     * Null means the default printer.
     */
    private String printerName = null;
    private PrintService printService = null;

    public PlgPrnWindowsBase(IvHR owner, String classAlias, LookupItem pluginType, String name, String iconName) {
        super(owner, classAlias, pluginType, name, iconName);
    }

    @Override
    protected void doLoadConfigProperties(DOPlugin plgInfo) {
        String json = plgInfo.PluginSettings.getString();
        // Settings that are not valid JSON throw here, which PluginManager turns into status
        // Error.
        printerName = (json == null || json.isEmpty()) ? null : new JSONObject(json).optString("PrinterName", null);
    }

    @Override
    protected void doInit() {
        printService = null;
        if (printerName == null || printerName.isEmpty()) {
            printService = PrintServiceLookup.lookupDefaultPrintService();
        } else {
            // The loop does not stop at a match, so when several printers share the name (ignoring
            // case) the last one listed wins.
            for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null))
                if (service.getName().equalsIgnoreCase(printerName))
                    printService = service;
        }
        if (printService == null)
            setStatus(PlgStatus.Error, "Printer not found: " + ((printerName == null) ? "default printer" : printerName));
        else
            setStatus(PlgStatus.Active, "");
    }

    @Override
    protected void doProcessDoc(DODocTemplate template, boolean forceCut, String docIdentifier) {
        // Throws with the message init left, as in "Printer not found: ...".
        if (printService == null)
            throw new RuntimeException(getErrorMsg());
        // Matches both Windows and Unix line endings; trailing empty lines are dropped by split.
        final String[] lines = template.DocData.getEmptyString().split("\r?\n");
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setJobName((docIdentifier == null) ? getDescription() : docIdentifier);
        job.setPrintable(new Printable() {
            @Override
            public int print(Graphics g, PageFormat pf, int pageIndex) {
                g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 9));
                int lineHeight = g.getFontMetrics().getHeight();
                int perPage = Math.max(1, (int) (pf.getImageableHeight() / lineHeight));
                int first = pageIndex * perPage;
                if (first >= lines.length)
                    return NO_SUCH_PAGE;
                // drawString's y is the baseline, so the first line sits one line height below the
                // top.
                int y = (int) pf.getImageableY() + lineHeight;
                for (int i = first; i < Math.min(lines.length, first + perPage); i++, y += lineHeight)
                    g.drawString(lines[i], (int) pf.getImageableX(), y);
                return PAGE_EXISTS;
            }
        });
        try {
            job.setPrintService(printService);
            job.print();
        } catch (PrinterException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}

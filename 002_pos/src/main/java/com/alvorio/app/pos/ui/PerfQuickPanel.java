/*
 * One-row strip of quick-sale ticket buttons for a performance, with one BtnTicket per product in
 * the quick list, limited to maxButtons cells.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.ticket.dataobject.DOCatalog;
import com.alvorio.ticket.dataobject.DOPerformanceRef;
import com.alvorio.ticket.dataobject.DOProduct;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvGridLayout;

import java.util.ArrayList;

public class PerfQuickPanel extends JvComponent {

    private final ArrayList<DOProduct> quickList;
    private final DOPerformanceRef perf;
    private final DOCatalog catalog;
    private final String eventCatalogId;
    private final int maxButtons;

    public PerfQuickPanel(IvHR owner, ArrayList<DOProduct> quickList, DOPerformanceRef perf, DOCatalog catalog, String eventCatalogId, int maxButtons) {
        super(owner);
        this.quickList = quickList;
        this.perf = perf;
        this.catalog = catalog;
        this.eventCatalogId = eventCatalogId;
        this.maxButtons = maxButtons;
        setLayout(new JvGridLayout(maxButtons, 1));
    }

    /**
     * Buttons are built only after the panel's first paint, in a task queued on the event queue.
     */
    @Override
    protected void doFirstPaint() {
        super.doFirstPaint();

        JvThreadUtils.eventQueueInvokeLater(new Thread() {

            @Override
            public void run() {
                // cnt counts only visible buttons, so hidden ones are built but leave no gap. For
                // example, with maxButtons 3 and the second product's button invisible, products
                // one, three and four fill cells 0 to 2 and the loop stops.
                int cnt = 0;
                for (DOProduct p : quickList) {
                    BtnTicket btn = new BtnTicket(PerfQuickPanel.this, p, catalog, eventCatalogId, perf);
                    if (btn.isVisible()) {
                        add(JvGridLayout.encode(cnt, 0, 1, 1), btn);
                        cnt++;
                        if (cnt >= maxButtons) {
                            break;
                        }
                    }

                }
                // Lays out the buttons just added.
                revalidate();

            }
        });

    }

}

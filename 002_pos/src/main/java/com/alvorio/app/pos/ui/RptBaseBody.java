/*
 * Base for report bodies. It slides a chart panel in as content and holds the request objects that
 * a subclass fills when it loads data. The constructor asks the subclass for an optional advanced
 * filter panel, refreshes it, builds a filter summary panel and stamps the sale summary request
 * with the configured license. The summary panel rebuilds a row of date labels from the From and
 * To dates of reportSaleREQ and then refreshes the advanced filter as well, so callers refresh
 * both through refreshFilterConditions. InfoPanel gives subclasses a titled, bordered, scrollable
 * list of name and value rows.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvDateUtils;
import com.alvorio.cl.JvFont;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.service.dataobject.DOCmd_SaleSummary;
import com.alvorio.ticket.dataobject.DOWsReportSaleREQ;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvFormPanel;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvImageCache;
import com.alvorio.vcl.JvShadeLabel;
import com.alvorio.vcl.JvSlidablePanel;
import com.alvorio.vcl.JvTouchScrollPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Model of body for report Panel
 */
public abstract class RptBaseBody extends JvSlidablePanel {

    /**
     * The container that hosts this body. It is stored for subclasses and not read in this class.
     */
    protected final TPB_RptContainer taskPadBody;
    protected final JvComponent pData = new JvComponent(this);
    /**
     * Set as the slidable content in the constructor. pData, unlike pChart, is not placed here and
     * is only exposed through getDataPanel.
     */
    protected final JvComponent pChart = new JvComponent(this);
    /**
     * The filter summary reads its From and To dates from here. It is exposed through
     * getReportSaleREQ.
     */
    protected DOWsReportSaleREQ reportSaleREQ = new DOWsReportSaleREQ();
    protected DOCmd_SaleSummary saleSummaryREQ = new DOCmd_SaleSummary();
    //
    private final FilterPanel pFilter;
    private final RptFilter tpbActivityFilter;

    public RptBaseBody(IvHR owner, TPB_RptContainer taskPadBody) {
        super(owner);
        this.taskPadBody = taskPadBody;

        // Initial Settings
        this.setContent(this.pChart);
        // createAdvFilterPanel runs inside this constructor, so an override runs before the
        // subclass's own field initializers and constructor body. It may return null, as the
        // default does.
        this.tpbActivityFilter = createAdvFilterPanel();

        if (this.tpbActivityFilter != null) {
            this.tpbActivityFilter.refreshFilterConditions();
        }

        // pFilter is built only after the advanced filter's first refresh. The advanced filter is
        // refreshed again each time refreshFilterConditions runs.
        pFilter = new FilterPanel(this);
        // The license is set once here, so every sale summary request from this body carries
        // CFG.Config.LID.
        this.saleSummaryREQ.Request.License.assign(CFG.Config.LID);
    }

    public DOWsReportSaleREQ getReportSaleREQ() {
        return reportSaleREQ;
    }

    // <editor-fold defaultstate="collapsed" desc="=== Advance Filter Panel ===">   
    protected RptFilter createAdvFilterPanel() {
        // No advanced filter by default. getFilterPanel then returns null and the refreshes skip
        // it.
        return null;
    }
    // </editor-fold>  

    // <editor-fold defaultstate="collapsed" desc="=== Data ===">  
    protected abstract void doLoadData();
    // </editor-fold>  

    // <editor-fold defaultstate="collapsed" desc="=== Methods ===">   
    public JvComponent getDataPanel() {
        return this.pData;
    }

    public JvComponent getChartPanel() {
        return this.pChart;
    }

    public JvSlidablePanel getFilterPanel() {
        // Null when the subclass supplies no advanced filter.
        return this.tpbActivityFilter;
    }

    public JvComponent getFilterDetail() {
        return this.pFilter;
    }

    public void refreshFilterConditions() {
        // Single entry point for a refresh. It rebuilds the date labels and then refreshes the
        // advanced filter if there is one.
        this.pFilter.refreshFilterConditions();
    }
    // </editor-fold>   

    // <editor-fold defaultstate="collapsed" desc="=== FilterPanel ===">    
    private class FilterPanel extends JvComponent {

        // Views
        private final JvFont fntFilterCondition = new JvFont("SansSerif", Font.BOLD, 1.0F);
        private final JvShadeLabel lblTitle = new JvShadeLabel(this);
        private final JvShadeLabel lblPageDesc = new JvShadeLabel(this);

        private final JPanel pTitle = new JPanel();
        private final JPanel pFilterCondition = new JPanel();

        public FilterPanel(IvHR owner) {
            super(owner);
            this.setBorder(new EmptyBorder(3, 6, 3, 6));
            this.setLayout(new BorderLayout());
            VgsDef.Text.TitleFont.assignTo(lblTitle);
            lblTitle.setFrontColor(Color.WHITE);
            lblTitle.setShadeColor(VgsDef.Board.BorderColor);
            VgsDef.Text.TitleFont.assignTo(lblPageDesc);
            lblPageDesc.setFrontColor(Color.WHITE);
            lblPageDesc.setShadeColor(VgsDef.Board.BorderColor);
            lblPageDesc.setHorizontalAlignment(JLabel.RIGHT);

            // The title grid has five cells across. The title takes the first three and the page
            // description the last two, at the title's preferred height.
            this.pTitle.setLayout(new JvGridLayout(5, 1));
            this.pTitle.setPreferredSize(new Dimension(0, this.lblTitle.getPreferredSize().height));
            this.pTitle.add(JvGridLayout.encode(0, 0, 3, 1), lblTitle);
            this.pTitle.add(JvGridLayout.encode(3, 0, 2, 1), lblPageDesc);
            this.add(pFilterCondition, BorderLayout.CENTER);

            // Condition labels flow from the left and wrap, with 10-pixel gaps.
            this.pFilterCondition.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 10));
        }

        public void refreshFilterConditions() {
            // Rebuilt from scratch each time, so a date cleared in the request loses its label.
            // With both dates null, the row stays empty.
            this.pFilterCondition.removeAll();

            if (!reportSaleREQ.ReportSale.DateFrom.isNull()) {
                JLabel lbl = new JLabel("From " + JvDateUtils.format(reportSaleREQ.ReportSale.DateFrom.getDate(), "dd/MM/yyyy"));
                // The icon edge is a third of a list item height, rounded down by integer
                // division.
                lbl.setIcon(JvImageCache.getIcon("calendar.png", VgsDef.FlatListItem.ItemHeight / 3));
                fntFilterCondition.assignTo(lbl);
                pFilterCondition.add(lbl);
            }

            if (!reportSaleREQ.ReportSale.DateTo.isNull()) {
                JLabel lbl = new JLabel("To " + JvDateUtils.format(reportSaleREQ.ReportSale.DateTo.getDate(), "dd/MM/yyyy"));
                lbl.setIcon(JvImageCache.getIcon("calendar.png", VgsDef.FlatListItem.ItemHeight / 3));
                fntFilterCondition.assignTo(lbl);
                pFilterCondition.add(lbl);
            }

            // Needed after removeAll and add so Swing lays out and paints the new labels.
            this.revalidate();
            this.repaint();

            if (tpbActivityFilter != null) {
                tpbActivityFilter.refreshFilterConditions();
            }
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="=== Info Panel ===">    
    protected class InfoPanel extends JvComponent {

        // <editor-fold defaultstate="collapsed" desc="Views">    
        private final JvTouchScrollPane pScroll = new JvTouchScrollPane(this, new JvComponent(this));

        /**
         * Gap in pixels between the panel's edge and its line border, on every side.
         */
        private final static int MARGIN = 6;
        private String title;
        private String iconName;

        public InfoPanel(IvHR owner, String title, String iconName) {
            super(owner);
            this.title = title;
            this.iconName = iconName;
        
            final Border brdMargin = new EmptyBorder(MARGIN, MARGIN, MARGIN, MARGIN);
            final Border brdLine = new LineBorder(VgsDef.Board.BorderColor);
            // CompoundBorder puts its first border outside, so the empty margin surrounds the
            // line.
            this.setBorder(new CompoundBorder(brdMargin, brdLine));
            this.setLayout(new BorderLayout());

            this.pScroll.setFillColor(JvFormPanel.clrReadOnlyBG);
            this.add(new JvFormPanel.FieldTitlePanel(this, title, iconName), BorderLayout.NORTH);
            this.add(this.pScroll, BorderLayout.CENTER);
            // Rows stack in a block layout inside the scroll content, in the order addRow is
            // called.
            this.pScroll.getContent().setLayout(new JvBlockLayout());
            this.pScroll.getContent().setBorder(new LineBorder(JvFormPanel.clrBorder));
        }
        
        // </editor-fold>

        public void clearRows(){
            // Empties the scroll content and adds a new title panel at the north position.
            this.pScroll.getContent().removeAll();
            this.add(new JvFormPanel.FieldTitlePanel(this, title, iconName), BorderLayout.NORTH);
        }
        
        public void addRow(String name, String value) {
            // Each row pairs the name with its value in a label built by createValueLabel. Values
            // are right-aligned in the section font.
            this.pScroll.getContent().add(new JvFormPanel.FieldEntryBasePanel(this.pScroll.getContent(), name, null, createValueLabel(value), true));
        }

        private JLabel createValueLabel(String text) {
            JLabel result = new JLabel(text);
            VgsDef.Text.SectionFont.assignTo(result);
            result.setHorizontalAlignment(JLabel.RIGHT);
            return result;
        }
    }
    // </editor-fold>
}

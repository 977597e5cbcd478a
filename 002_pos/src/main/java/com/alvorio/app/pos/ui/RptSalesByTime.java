/*
 * Builds a report page that charts and tabulates daily revenue, in total and split by operating
 * area, for a date range taken from the report request. The constructor places two time charts and
 * two data panels in the base class's chart and data areas. It also sets a default start date.
 * doLoadData asks the service for a sale summary grouped by date and area and seeds a zero-valued
 * item for every day in the range. It then adds each summary row's revenue to the matching item
 * and redraws both charts and tables from the sorted items. TimeChartPanel holds the JFreeChart
 * and its dataset, and DataItem is the per-day (and per-area) accumulator.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvDateUtils;
import com.alvorio.cl.JvString;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.FtDate;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_SaleSummary;
import com.alvorio.vcl.JvColor;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvFormPanel;
import com.alvorio.vcl.JvGridLayout;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.border.EmptyBorder;

import org.jfree.chart.ChartPanel;
import org.jfree.data.time.TimeSeries;

@SuppressWarnings("serial")
public class RptSalesByTime extends RptBaseBody {

    /**
     * Chart of one revenue series per day, filled from totalRevenueList.
     */
    private final TimeChartPanel pTotalIncomeChart = new TimeChartPanel(this, "Total Revenue");
    /**
     * Chart with one series per operating area, keyed by the area name.
     */
    private final TimeChartPanel pOperAreaIncomeChart = new TimeChartPanel(this, "Revenue by operating area");
    /**
     * Date/amount table mirroring the total chart, newest day first.
     */
    private final InfoPanel pTotalIncomeData;
    private final InfoPanel pOperAreaIncomeData;
    /**
     * Last service answer; replaced on every doLoadData call.
     */
    private DOCmd_SaleSummary saleSummaryANS;

    public RptSalesByTime(IvHR owner, TPB_RptContainer taskPadBody) {
        super(owner, taskPadBody);

        // Each chart takes a full-width cell spanning two columns, one per row.
        pChart.setLayout(new JvGridLayout(2, 2));
        pChart.add(JvGridLayout.encode(0, 0, 2, 1), pTotalIncomeChart);
        pChart.add(JvGridLayout.encode(0, 1, 2, 1), pOperAreaIncomeChart);

        pTotalIncomeData = new InfoPanel(this, "Total Revenue", "profile.png");
        pOperAreaIncomeData = new InfoPanel(this, "Revenue by operating area", "profile.png");

        pData.setLayout(new JvGridLayout(2, 2));
        pData.add(JvGridLayout.encode(0, 0, 2, 1), pTotalIncomeData);
        pData.add(JvGridLayout.encode(0, 1, 2, 1), pOperAreaIncomeData);

        // default dateFrom: first day of the current month, midnight
        GregorianCalendar dateFrom = new GregorianCalendar();
        dateFrom.set(Calendar.HOUR_OF_DAY, 0);
        dateFrom.set(Calendar.MINUTE, 0);
        dateFrom.set(Calendar.SECOND, 0);
        dateFrom.set(Calendar.MILLISECOND, 0);
        // set(year, month, day) leaves the hour, minute, second and millisecond fields alone, so
        // the zeroed time survives and the start becomes midnight of day 1.
        dateFrom.set(dateFrom.get(Calendar.YEAR), dateFrom.get(Calendar.MONTH), 1);
        this.reportSaleREQ.ReportSale.DateFrom.setDate(dateFrom.getTime());
    }

    @Override
    protected synchronized void doLoadData() {
        // The order of these two keys decides the group index layout read below: index 0 is the
        // date, index 1 the operating area.
        this.saleSummaryREQ.Request.GroupBy.addString("Date");
        this.saleSummaryREQ.Request.GroupBy.addString("OpArea");
        this.saleSummaryANS = WsBO.getSaleSummary(this.saleSummaryREQ);

        // create data
        ArrayList<String> opaList = new ArrayList<>();
        ArrayList<DataItem> totalRevenueList = new ArrayList<>();
        ArrayList<DataItem> opaRevenueList = new ArrayList<>();

        // Collects each distinct area name once, in first-seen order, so every area gets a zero
        // item for each day.
        for (DOCmd_SaleSummary.DOAnswer.DOSaleSummary ss : this.saleSummaryANS.Answer.SaleSummary.getItems()) {
            if (opaList.indexOf(ss.Group.getItems().get(1).Name.getString()) < 0) {
                opaList.add(ss.Group.getItems().get(1).Name.getString());
            }
        }

        GregorianCalendar dateFrom = this.reportSaleREQ.ReportSale.DateFrom.getGregorianCalendar();
        GregorianCalendar dateTo = null;
        // Without an end date the range runs up to the current moment, so today is included.
        if (this.reportSaleREQ.ReportSale.DateTo.getGregorianCalendar() != null) {
            dateTo = this.reportSaleREQ.ReportSale.DateTo.getGregorianCalendar();
        } else {
            dateTo = new GregorianCalendar();
        }
        // Inclusive of dateTo: with dateFrom at midnight on the 1st and dateTo at 14:30 on the
        // 3rd, slots are made for the 1st, 2nd and 3rd. Days with no sales thus still plot as 0.
        while (dateTo.compareTo(dateFrom) >= 0) {
            totalRevenueList.add(new DataItem(dateFrom.getTime(), "", 0L));
            for (String opa : opaList) {
                opaRevenueList.add(new DataItem(dateFrom.getTime(), opa, 0L));
            }
            // dateFrom is advanced in place; after the loop it lies past dateTo and is not used
            // again.
            dateFrom.add(Calendar.DATE, 1);
        }

        for (DOCmd_SaleSummary.DOAnswer.DOSaleSummary ss : this.saleSummaryANS.Answer.SaleSummary.getItems()) {
            FtDate date = new FtDate(null);
            // The group name at index 0 is the day as text, parsed back into a date for matching.
            date.setString(ss.Group.getItems().get(0).Name.getString());

            // total revenue
            DataItem item = null;
            for (int i = 0; i < totalRevenueList.size(); i++) {
                // Matching is on exact Date equality, so a row only lands in a seeded slot if its
                // parsed date equals that slot's time to the millisecond.
                if (totalRevenueList.get(i).date.compareTo(date.getDate()) == 0) {
                    item = totalRevenueList.get(i);
                    break;
                }
            }
            // A row whose day has no slot, for example one outside the requested range, is
            // appended as its own item.
            if (item == null) {
                totalRevenueList.add(new DataItem(date.getDate(), "", ss.RevenueAmount.getMoney()));
            } else {
                item.value += ss.RevenueAmount.getMoney();
            }

            // revenue by opa
            item = null;
            for (int i = 0; i < opaRevenueList.size(); i++) {
                // Area items are found by both day and area name, since each day has one item per
                // area.
                if (opaRevenueList.get(i).date.compareTo(date.getDate()) == 0
                        && opaRevenueList.get(i).opa.compareTo(ss.Group.getItems().get(1).Name.getString()) == 0) {
                    item = opaRevenueList.get(i);
                    break;
                }
            }
            if (item == null) {
                opaRevenueList.add(new DataItem(date.getDate(), ss.Group.getItems().get(1).Name.getString(),
                        ss.RevenueAmount.getMoney()));
                // A new item already carries this row's amount, so the addition below is skipped.
                continue;
            }
            item.value += ss.RevenueAmount.getMoney();
        }

        // DataItem orders newest day first, which is the order the table rows are added in.
        Collections.sort(totalRevenueList);

        // update totalIncomeChart		
        TimeSeries serie = null;
        // Notifications are off while series are rebuilt so the chart does not redraw on every
        // point. The finally block turns them back on even if an update throws.
        pTotalIncomeChart.chart.setNotify(false);
        try {
            pTotalIncomeChart.dataset.removeAllSeries();
            serie = new org.jfree.data.time.TimeSeries("Revenue");
            pTotalIncomeChart.dataset.addSeries(serie);
            pTotalIncomeData.clearRows();
            for (DataItem entry : totalRevenueList) {
                // The series keeps its points ordered by day itself, so the descending list order
                // only affects the table.
                serie.add(new org.jfree.data.time.Day(entry.date), entry.value);
                pTotalIncomeData.addRow(JvDateUtils.format(entry.date, VgsDef.ShortDateFormat), JvString.currToStr(entry.value));
            }
            // Called after the points are in so the range axis bound reflects the new data.
            pTotalIncomeChart.updateTickUnits();
            pTotalIncomeChart.refreshColors();
        } finally {
            pTotalIncomeChart.chart.setNotify(true);
        }

        // update opaIncomeChart
        pOperAreaIncomeChart.chart.setNotify(false);
        try {
            pOperAreaIncomeChart.dataset.removeAllSeries();
            pOperAreaIncomeData.clearRows();
            // Sorting groups rows by day (newest first) and, within a day, by area name in
            // ascending order.
            Collections.sort(opaRevenueList);
            for (DataItem entry : opaRevenueList) {
                // Looks the series up by its key, the area name; null means this area has no
                // series yet, so one is created the first time the area appears.
                serie = pOperAreaIncomeChart.dataset.getSeries(entry.opa);
                if (serie == null) {
                    serie = new org.jfree.data.time.TimeSeries(entry.opa);
                    pOperAreaIncomeChart.dataset.addSeries(serie);
                }
                serie.add(new org.jfree.data.time.Day(entry.date), entry.value);

                // The label cell uses Swing HTML to show the date with the area name in gray
                // beneath it.
                pOperAreaIncomeData.addRow(
                        "<html><p align=right>" + JvDateUtils.format(entry.date, VgsDef.ShortDateFormat)
                        + "<br><font color=\"gray\">"
                        + entry.opa + "</font></p></html>",
                        JvString.currToStr(entry.value));
            }
            pOperAreaIncomeChart.updateTickUnits();
            pOperAreaIncomeChart.refreshColors();
        } finally {
            pOperAreaIncomeChart.chart.setNotify(true);
        }
    }

    @SuppressWarnings("rawtypes")
    private class TimeChartPanel extends JvComponent {

        private final JvFormPanel pForm;
        org.jfree.data.time.TimeSeriesCollection dataset;
        org.jfree.chart.JFreeChart chart = null;

        @SuppressWarnings({"unchecked", "OverridableMethodCallInConstructor"})
        public TimeChartPanel(IvHR owner, String title) {
            super(owner);

            this.pForm = new JvFormPanel(this);
            this.dataset = new org.jfree.data.time.TimeSeriesCollection();

            this.setBorder(new EmptyBorder(6, 6, 6, 6));
            this.pForm.setBorder(null);
            this.setLayout(new BorderLayout());
            this.add(pForm, BorderLayout.NORTH);
            this.pForm.getContentPane().add(new JvFormPanel.FieldTitlePanel(pForm, title, "profile.png"));

            this.dataset = new org.jfree.data.time.TimeSeriesCollection();
            // Arguments give empty title and axis labels, a legend and tooltips, and no URLs.
            this.chart = org.jfree.chart.ChartFactory.createTimeSeriesChart("", "", "", dataset, true, true, false);

            org.jfree.chart.plot.XYPlot p = (org.jfree.chart.plot.XYPlot) chart.getPlot();
            p.setBackgroundPaint(Color.white);
            p.setDomainGridlinePaint(Color.gray);
            p.setRangeGridlinePaint(Color.gray);
            p.setOutlineVisible(false);

            ChartPanel CP = new ChartPanel(chart);
            CP.setBorder(new javax.swing.border.MatteBorder(0, 1, 1, 1, VgsDef.Board.BorderColor));
            this.add(CP, BorderLayout.CENTER);
        }

        /**
         * Styles each series in the shared renderer with a colour from an eight-entry palette,
         * cycling by series index. The 10th series (i = 9) gets palette entry 1. Points are drawn
         * as filled 8-pixel circles centred on the value, with a white outline and a 4-pixel line.
         */
        public void refreshColors() {
            Color[] color = new Color[]{JvColor.fromHex("058DC7"), JvColor.fromHex("2CC705"), JvColor.fromHex("9F05C7"),
                JvColor.fromHex("C73E05"), JvColor.fromHex("052CC7"), JvColor.fromHex("05C73E"),
                JvColor.fromHex("C7058D"), JvColor.fromHex("C79F05")};
            org.jfree.chart.plot.XYPlot p = (org.jfree.chart.plot.XYPlot) chart.getPlot();
            org.jfree.chart.renderer.xy.XYItemRenderer r;

            for (int i = 0; i < dataset.getSeriesCount(); i++) {
                int colorIndex = i % color.length;
                r = p.getRenderer();
                if (r instanceof org.jfree.chart.renderer.xy.XYLineAndShapeRenderer) {
                    org.jfree.chart.renderer.xy.XYLineAndShapeRenderer renderer = (org.jfree.chart.renderer.xy.XYLineAndShapeRenderer) r;
                    renderer.setBaseShapesVisible(true);
                    renderer.setBaseShapesFilled(true);
                    Shape aShape = new Ellipse2D.Double(-4, -4, 8, 8);
                    p.setRenderer(i, renderer);
                    renderer.setSeriesShape(i, aShape);
                    renderer.setSeriesPaint(i, color[colorIndex]);
                    renderer.setSeriesFillPaint(i, color[colorIndex]);
                    renderer.setSeriesOutlinePaint(i, Color.white);
                    renderer.setUseOutlinePaint(true);
                    renderer.setUseFillPaint(true);
                    renderer.setSeriesStroke(i, new BasicStroke(4f));
                }
            }
        }

        /**
         * Sets range ticks to a quarter of the upper bound rounded to its leading digit, and date
         * ticks to every 7 days. For an upper bound of 23,500: maxText has 5 digits, the divisor
         * is 10,000 and round(2.35) = 2. That gives 20,000 / 4 = 5,000 per tick.
         */
        public void updateTickUnits() {
            if (this.chart != null) {
                org.jfree.chart.plot.XYPlot p = (org.jfree.chart.plot.XYPlot) this.chart.getPlot();
                org.jfree.chart.axis.NumberAxis rangeAxis = (org.jfree.chart.axis.NumberAxis) p.getRangeAxis();

                double rgValue = rangeAxis.getUpperBound();
                long maxValue = (long) rgValue;
                String maxText = String.valueOf(maxValue);
                String divisorText = "1";
                // Builds 10 to the power (digits - 1) as text, the place value of the bound's
                // leading digit.
                for (int i = 1; i < maxText.length(); i++) {
                    divisorText = divisorText + "0";
                }
                int tickFraction = Integer.parseInt(divisorText);
                long tickUnit = Math.round(rgValue / tickFraction) * tickFraction / 4;
                // A rounded bound below 4 (no or very small sales) gives 0, which the axis cannot
                // draw ticks with, so the tick unit is then left as it is.
                if (tickUnit > 0) {
                    rangeAxis.setTickUnit(new org.jfree.chart.axis.NumberTickUnit(tickUnit));
                }

                org.jfree.chart.axis.DateAxis dateaxis = (org.jfree.chart.axis.DateAxis) p.getDomainAxis();
                dateaxis.setTickUnit(new org.jfree.chart.axis.DateTickUnit(org.jfree.chart.axis.DateTickUnitType.DAY, 7));
            }
        }
    }

    /**
     * Revenue for one day, and for one operating area when opa is not empty; value is summed in
     * place while rows are read.
     */
    private class DataItem implements Comparable<DataItem> {

        public Date date = null;
        public String opa = "";
        public Long value = 0L;

        public DataItem(Date date, String opa, Long value) {
            this.date = date;
            this.opa = opa;
            this.value = value;
        }

        @Override
        public int compareTo(DataItem compareObject) {

            int compareResult = this.date.compareTo(compareObject.date);

            if (compareResult < 0) {
                return 1;
            }
            if (compareResult > 0) {
                return -1;
            }

            return this.opa.compareTo(compareObject.opa);
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (getClass() != o.getClass()) {
                return false;
            }

            DataItem dataItem = (DataItem) o;

            return dataItem.compareTo(this) == 0;
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }
    }

    @Override
    protected RptFilter createAdvFilterPanel() {
        return new RptFilter(this, this);
    }

}

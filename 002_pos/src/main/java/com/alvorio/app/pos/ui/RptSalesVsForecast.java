/*
 * Shows daily revenue for a date range as a line chart against a straight target line, and lists
 * the same daily figures in a side panel. The constructor sets the report's start date to the
 * first of the current month. doLoadData fetches sales summaries grouped by date, fills every day
 * of the range with zero, adds each answer's revenue to its day, and then pushes the totals into
 * both the chart dataset and the info panel. TimeChartPanel owns the chart and its dataset, and
 * needs updateTickUnits and refreshColors called after its series change.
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
import java.util.Objects;

import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.DateTickUnitType;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYDifferenceRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

public class RptSalesVsForecast extends RptBaseBody {

  private final TimeChartPanel pTotalIncomeChart = new TimeChartPanel(RptSalesVsForecast.this, "Total Revenue");
  private final InfoPanel pTotalIncomeData;

  /**
   * Last answer from the sale summary service, replaced on each doLoadData call.
   */
  private DOCmd_SaleSummary saleSummaryANS;

  public RptSalesVsForecast(IvHR owner, TPB_RptContainer taskPadBody) {
    super(owner, taskPadBody);

    pChart.setLayout(new JvGridLayout(1, 1));
    pChart.add(JvGridLayout.encode(0, 0, 1, 1), pTotalIncomeChart);

    pTotalIncomeData = new InfoPanel(RptSalesVsForecast.this, "Total Revenue", "profile.png");

    pData.setLayout(new JvGridLayout(1, 1));
    pData.add(JvGridLayout.encode(0, 0, 1, 1), pTotalIncomeData);

    // Set date from
    GregorianCalendar dateFrom = new GregorianCalendar();
    // Truncates today to midnight, then moves it to day 1 of the same month. set(year, month, day)
    // leaves the zeroed time fields unchanged, so DateFrom becomes the first of the month at
    // 00:00.
    dateFrom.set(Calendar.HOUR_OF_DAY, 0);
    dateFrom.set(Calendar.MINUTE, 0);
    dateFrom.set(Calendar.SECOND, 0);
    dateFrom.set(Calendar.MILLISECOND, 0);
    dateFrom.set(dateFrom.get(Calendar.YEAR), dateFrom.get(Calendar.MONTH), 1);
    reportSaleREQ.ReportSale.DateFrom.setDate(dateFrom.getTime());
  }

  @Override
  protected synchronized void doLoadData() {

    // Sale summary grouped by date
    saleSummaryREQ.Request.GroupBy.addString("Date");
    // Each SaleSummary item in the answer is one date group, and the Name of its first Group entry
    // is read below as a date string.
    saleSummaryANS = WsBO.getSaleSummary(saleSummaryREQ);

    ArrayList<DataItem> totalRevenueList = new ArrayList<DataItem>();

    GregorianCalendar dateFrom = reportSaleREQ.ReportSale.DateFrom.getGregorianCalendar();

    GregorianCalendar dateTo = null;
    // With no end date the range runs to the current moment, so today is included.
    if (reportSaleREQ.ReportSale.DateTo.getGregorianCalendar() != null)
      dateTo = reportSaleREQ.ReportSale.DateTo.getGregorianCalendar();
    else
      dateTo = new GregorianCalendar();

    // Seeds one zero entry per day from DateFrom through dateTo inclusive, so days without sales
    // still appear. Example: from the 1st 00:00 to the 3rd 15:00 this yields the 1st, 2nd and 3rd;
    // the next step reaches the 4th 00:00, which is after dateTo and ends the loop.
    while (dateTo.compareTo(dateFrom) >= 0) {
      totalRevenueList.add(new DataItem(dateFrom.getTime(), "", Long.valueOf(0)));
      dateFrom.add(Calendar.DAY_OF_MONTH, 1);
    }

    for (DOCmd_SaleSummary.DOAnswer.DOSaleSummary ss : saleSummaryANS.Answer.SaleSummary.getItems()) {

      FtDate date = new FtDate(null);
      // FtDate parses the group name; the resulting Date is what the lookup below compares against
      // the seeded days.
      date.setString(ss.Group.getItems().get(0).Name.getString());

      // Find same date
      DataItem item = null;
      // Linear search with exact Date equality, so a match needs the parsed date to carry the same
      // time of day as the seeded entries.
      for (int i = 0; i < totalRevenueList.size(); i++) {
        if (totalRevenueList.get(i).date.compareTo(date.getDate()) == 0) {
          item = totalRevenueList.get(i);
          break;
        }
      }

      // An answer date that matches no entry gets an entry of its own; a repeated date adds to the
      // existing total.
      if (item == null)
        totalRevenueList.add(new DataItem(date.getDate(), "", ss.RevenueAmount.getMoney()));
      else
        item.value = item.value + ss.RevenueAmount.getMoney();
    }

    // DataItem orders newest first, so the info panel lists rows in descending date order; the
    // TimeSeries keeps its own period order regardless.
    Collections.sort(totalRevenueList);

    TimeSeries serie = null;

    // Chart change notifications are suspended while the dataset is rebuilt so the chart redraws
    // once; the finally block turns them back on even if a step throws.
    pTotalIncomeChart.chart.setNotify(false);
    try {
      // Rebuilding from empty keeps Revenue as series 0 and Target as series 1, the order the
      // difference renderer compares and refreshColors colours by index.
      pTotalIncomeChart.dataset.removeAllSeries();
      serie = new TimeSeries("Revenue");
      pTotalIncomeChart.dataset.addSeries(serie);
      pTotalIncomeData.clearRows();

      for (DataItem entry : totalRevenueList) {
        // TimeSeries.add rejects a second value for the same Day, so the list must hold at most
        // one item per calendar day.
        serie.add(new Day(entry.date), entry.value);
        pTotalIncomeData.addRow(JvDateUtils.format(entry.date, VgsDef.ShortDateFormat), JvString.currToStr(entry.value));
      }

      // Target is a two-point line from 2000.0 on the start day to 5000.0 on the end day, and the
      // difference renderer shades the area between it and Revenue.
      serie = new TimeSeries("Target");
      serie.add(new Day(reportSaleREQ.ReportSale.DateFrom.getGregorianCalendar().getTime()), 2000.0);
      // Uses addOrUpdate rather than add: when the range is a single day, the 2000.0 point is
      // overwritten with 5000.0 instead of throwing on the duplicate Day.
      serie.addOrUpdate(new Day(dateTo.getTime()), 5000.0);
      pTotalIncomeChart.dataset.addSeries(serie);

      // Tick units are derived from the axis range once the new data is in, then colours are
      // assigned for the current series count.
      pTotalIncomeChart.updateTickUnits();
      pTotalIncomeChart.refreshColors();

    } finally {
      pTotalIncomeChart.chart.setNotify(true);
    }
  }

  /**
   * One day's revenue total. Both call sites pass an empty opa, so ordering and equality here
   * depend on the date alone.
   */
  private class DataItem implements Comparable<DataItem> {
    public Date date = null;
    public String opa = "";
    public Long value = 0L;

    public DataItem(Date d, String o, Long v) {
      date = d;
      opa = o;
      value = v;
    }

    @Override
    public int compareTo(DataItem compareObject) {
      // Returns the reverse of the date comparison, so sorting puts later dates first; equal dates
      // fall back to opa in ascending order.
      int compareResult = date.compareTo(compareObject.date);
      if (compareResult < 0)
        return 1;
      if (compareResult > 0)
        return -1;
      return opa.compareTo(compareObject.opa);
    }

    @Override
    public boolean equals(Object o) {
      if (o == null)
        return false;
      if (getClass() != o.getClass())
        return false;
      DataItem oi = (DataItem) o;
      // Equality follows compareTo, meaning the same date and the same opa, which are the fields
      // hashCode uses.
      return oi.compareTo(this) == 0;
    }

    @Override
    public int hashCode() {
      return Objects.hash(date, opa);
    }
  }

  /**
   * Time-series chart with a title bar above it. Callers fill dataset and then call
   * updateTickUnits and refreshColors.
   */
  private class TimeChartPanel extends JvComponent {

    private final JvFormPanel pForm = new JvFormPanel(TimeChartPanel.this);

    TimeSeriesCollection dataset = null;
    JFreeChart chart = null;

    public TimeChartPanel(IvHR owner, String title) {
      super(owner);

      setBorder(new EmptyBorder(6, 6, 6, 6));

      pForm.setBorder(null);
      // locate on top
      setLayout(new BorderLayout());
      // The title strip sits at the top and the chart fills the rest of the panel.
      add(pForm, BorderLayout.NORTH);

      // add title
      pForm.getContentPane().add(new JvFormPanel.FieldTitlePanel(pForm, title, "profile.png"));

      // create dataset
      dataset = new TimeSeriesCollection();

      // create chart
      chart = ChartFactory.createTimeSeriesChart("", "", "", dataset, true, true, false);

      // Empty title and axis labels; the flags after the dataset turn on the legend and tooltips
      // and leave URLs off.
      XYPlot plot = (XYPlot) chart.getPlot();

      // Create a special renderer
      final XYDifferenceRenderer diffRenderer = new XYDifferenceRenderer(JvColor.alpha(JvColor.fromHex("00FF00"), 80),
          JvColor.alpha(JvColor.fromHex("FF0000"), 80), true);
      // The first paint fills where series 0 lies above series 1 and the second where it lies
      // below, and the final true draws shapes at data points. Rounding x coordinates snaps points
      // to whole pixels.
      diffRenderer.setRoundXCoordinates(true);

      plot.setDomainCrosshairLockedOnData(true); // tries to keep the crosshairlines exactly on a data point
      plot.setRangeCrosshairLockedOnData(true);
      plot.setDomainCrosshairVisible(true); // by default false
      plot.setRangeCrosshairVisible(true); // by default false

      // Set the renderer
      plot.setRenderer(diffRenderer);

      plot.setBackgroundPaint(Color.white);
      plot.setDomainGridlinePaint(Color.gray);
      plot.setRangeGridlinePaint(Color.gray);

      // Do not draw the plot outline.
      plot.setOutlineVisible(false);

      ChartPanel chartPanel = new ChartPanel(chart);
      chartPanel.setBorder(new MatteBorder(0, 1, 1, 1, VgsDef.Board.BorderColor));

      add(chartPanel, BorderLayout.CENTER);

    }

    // Every time parameters are changed, series changed, ect., this function
    // should be called
    public void refreshColors() {
      // Eight fixed colours chosen by series index modulo 8, so a ninth series would reuse the
      // first colour.
      Color[] color = new Color[] { JvColor.fromHex("058DC7"), JvColor.fromHex("D8D826"), JvColor.fromHex("C73E05"),
          JvColor.fromHex("052CC7"), JvColor.fromHex("05C73E"), JvColor.fromHex("C79F05"), JvColor.fromHex("2CC705"),
          JvColor.fromHex("9F05C7") };

      XYPlot plot = (XYPlot) chart.getPlot();

      for (int i = 0; i < dataset.getSeriesCount(); i++) {
        int colorIndex = i % color.length;

        // With the renderer installed by the constructor, the XYDifferenceRenderer branch is the
        // one taken; the line-and-shape branch applies only if another renderer is set on the
        // plot.
        XYItemRenderer itemRenderer = plot.getRenderer();

        if (itemRenderer instanceof XYLineAndShapeRenderer) {

          XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) itemRenderer;
          renderer.setBaseShapesVisible(true);
          renderer.setBaseShapesFilled(true);
          Shape ellipse = new Ellipse2D.Double(-4, -4, 8, 8);

          // Set the renderer for specific serie
          plot.setRenderer(i, renderer);
          renderer.setSeriesShape(i, ellipse);
          renderer.setSeriesPaint(i, color[colorIndex]);
          renderer.setSeriesFillPaint(i, color[colorIndex]);
          renderer.setSeriesOutlinePaint(i, Color.white);
          renderer.setUseOutlinePaint(true);
          renderer.setUseFillPaint(true);

          renderer.setSeriesStroke(i, new BasicStroke(3.0f));

        } else if (itemRenderer instanceof XYDifferenceRenderer) {
          XYDifferenceRenderer renderer = (XYDifferenceRenderer) itemRenderer;
          Shape ellipse = new Ellipse2D.Double(-4, -4, 8, 8);
          // Set the renderer for specific serie
          plot.setRenderer(i, renderer);
          renderer.setSeriesShape(i, ellipse);

          // Series paint sets each line's colour; the fill between the lines still uses the two
          // paints given to the renderer's constructor.
          renderer.setSeriesPaint(i, color[colorIndex]);
          renderer.setSeriesFillPaint(i, color[colorIndex]);

          renderer.setSeriesOutlinePaint(i, Color.white);

          renderer.setSeriesStroke(i, new BasicStroke(4.0f));
        }
      }
    } // refreshColors

    // Numbers etc. Update Axis
    public void updateTickUnits() {
      if (chart != null) {
        XYPlot plot = (XYPlot) chart.getPlot();

        // Set y axis - Range
        NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        // The step is the upper bound rounded to its leading power of ten and split into four.
        // Example: an upper bound of 5250.0 gives text "5250", magnitude 1000, Math.round(5.25) =
        // 5, and 5 * 1000 / 4 = 1250, so ticks fall every 1250.
        double rangeUpper = rangeAxis.getUpperBound();
        long maxValue = (long) rangeUpper;
        String maxText = String.valueOf(maxValue);
        String magnitudeText = "1";
        for (int i = 1; i < maxText.length(); i++)
          magnitudeText += "0";
        int tickFraction = Integer.parseInt(magnitudeText);
        // Long arithmetic, so the quarter is truncated: an upper bound of 1500.0 gives
        // Math.round(1.5) = 2, then 2000 / 4 = 500.
        long tickUnit = Math.round(rangeUpper / tickFraction) * tickFraction / 4;
        rangeAxis.setTickUnit(new NumberTickUnit(tickUnit));

        // Set x axis - Domain
        DateAxis dateaxis = (DateAxis) plot.getDomainAxis();
        // One date tick every seven days, whatever the length of the range.
        dateaxis.setTickUnit(new DateTickUnit(DateTickUnitType.DAY, 7));
      }
    } // updateTickUnits
  }

  @Override
  protected RptFilter createAdvFilterPanel() {
    return new RptFilter(RptSalesVsForecast.this, RptSalesVsForecast.this);
  }

}

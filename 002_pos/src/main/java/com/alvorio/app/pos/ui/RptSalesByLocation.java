/*
 * Sales-by-location report body that fetches a sale summary grouped by operating area and
 * workstation and shows it as three charts, each with a matching data table. doLoadData sums
 * payment amounts per method into a pie chart. It also sums revenue per operating area and lists
 * revenue per summary row by workstation in two bar charts, filling each table in the same order
 * as its chart. The inner panels wrap JFreeChart charts under a titled form header, and each bar
 * panel rescales its tick unit after a load. The date filter for this body is an RptFilter bound
 * to it.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvLockMap;
import com.alvorio.cl.JvString;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_SaleSummary;
import com.alvorio.service.dataobject.DOCmd_SaleSummary.DOAnswer.DOPayment;
import com.alvorio.service.dataobject.DOCmd_SaleSummary.DOAnswer.DOSaleSummary;
import com.alvorio.vcl.JvColor;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvFormPanel;
import com.alvorio.vcl.JvGridLayout;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.RadialGradientPaint;
import java.awt.font.TextAttribute;
import java.awt.geom.Point2D;
import java.text.AttributedString;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map.Entry;

import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.chart.labels.PieSectionLabelGenerator;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.ui.RectangleEdge;
import org.jfree.util.Rotation;
import org.jfree.util.SortOrder;

public class RptSalesByLocation extends RptBaseBody {
	private final PieChartPanel pPaymentMethodsChart = new PieChartPanel(this);
	private final BarChartPanel pRevenueWksChart = new BarChartPanel(this, "Revenue by workstation", "Workstation", "Revenue");
	private final BarChartPanel pRevenueOpaChart = new BarChartPanel(this, "Revenue by operating area", "Operating Area", "Revenue");
	private final InfoPanel pPaymentMethodsData = new InfoPanel(this, "Payment method summary", "pay_cash.png");
	private final InfoPanel pRevenueWksData = new InfoPanel(this, "Revenue by workstation", "profile.png");
	private final InfoPanel pRevenueOpaData = new InfoPanel(this, "Revenue by operating area", "profile.png");
	
	private DOCmd_SaleSummary saleSummaryANS;
	
	public RptSalesByLocation(IvHR owner, TPB_RptContainer taskPadBody) {
		super(owner, taskPadBody);
		
		// The operating-area and payment charts share the top row, the workstation chart spans
		// both columns below, and the data tables repeat that arrangement.
		pChart.setLayout(new JvGridLayout(2, 2));
		pChart.add(JvGridLayout.encode(0, 0, 1, 1), pRevenueOpaChart);
		pChart.add(JvGridLayout.encode(1, 0, 1, 1), pPaymentMethodsChart);
		pChart.add(JvGridLayout.encode(0, 1, 2, 1), pRevenueWksChart);
		
		pData.setLayout(new JvGridLayout(2, 2));
		pData.add(JvGridLayout.encode(0, 0, 1, 1), pRevenueOpaData);
		pData.add(JvGridLayout.encode(1, 0, 1, 1), pPaymentMethodsData);
		pData.add(JvGridLayout.encode(0, 1, 2, 1), pRevenueWksData);
	}
	
	@Override
	protected synchronized void doLoadData() {
		// The loops below read each summary row's Group list with the operating area at index 0
		// and the workstation at index 1, the order these keys are added here.
		saleSummaryREQ.Request.GroupBy.addString(new String[] { "OpArea" });
		saleSummaryREQ.Request.GroupBy.addString(new String[] { "WorkStation" });
		saleSummaryANS = WsBO.getSaleSummary(saleSummaryREQ);
		Long payMethodTotal = 0L;
		JvLockMap<String, Long> payMethodsMap = new JvLockMap<String, Long>();
		
		// Amounts are summed per payment method name across every summary row. payMethodTotal
		// receives the running sum stored in the map, and is null the first time a name is seen.
		for (DOSaleSummary ss : saleSummaryANS.Answer.SaleSummary.getItems()) { 
			for (DOPayment payment : ss.Payment.getItems()) {
				payMethodTotal = payMethodsMap.get(payment.PaymentMethodName.getString());
				if (payMethodTotal == null) {
					payMethodsMap.put(payment.PaymentMethodName.getString(), payment.Amount.getMoney());
				} else {
					payMethodTotal += payment.Amount.getMoney(); 
					payMethodsMap.put(payment.PaymentMethodName.getString(), payMethodTotal);
				}
			}
		}
		
		// The pie dataset and its table are emptied first so that a reload keeps no methods from
		// an earlier result.
		pPaymentMethodsChart.dataset.clear();
		pPaymentMethodsData.clearRows();
		
		for (Entry<String, Long> entry : payMethodsMap.entrySet()) {
			pPaymentMethodsChart.dataset.setValue(entry.getKey(), entry.getValue());
		}
		// Sorting runs before the table rows are added, so the table follows the pie's
		// largest-first order. It also runs before refreshColors, so the colours follow the sorted
		// positions.
		pPaymentMethodsChart.dataset.sortByValues(SortOrder.DESCENDING);
		for (Object key : pPaymentMethodsChart.dataset.getKeys()) {
			pPaymentMethodsData.addRow(key.toString(), JvString.currToStr(pPaymentMethodsChart.dataset.getValue((Comparable<?>) key)));
		}
		pPaymentMethodsChart.refreshColors();
		
		pRevenueWksChart.dataset.clear();
		pRevenueWksData.clearRows();
		ArrayList<OpaDataItem> opaItemsList = new ArrayList<OpaDataItem>();
		ArrayList<OpaDataItem> wksItemsList = new ArrayList<OpaDataItem>();
		
		// Operating areas are merged by a linear search on name: rows (Bar, WS1, 100) and (Bar,
		// WS2, 50) give one Bar entry of 150. Workstations are added once per row without merging,
		// giving WS1 100 and WS2 50.
		for (DOSaleSummary ss : saleSummaryANS.Answer.SaleSummary.getItems()) {
			OpaDataItem item = null;
			for(int i = 0; i < opaItemsList.size(); i++) {
				if (opaItemsList.get(i).name.compareTo(ss.Group.getItems().get(0).Name.getString()) == 0) {
					item = opaItemsList.get(i);
					break;
				}
			}
			
			if (item == null) {
				opaItemsList.add(new OpaDataItem(ss.Group.getItems().get(0).Name.getString(), 
						ss.RevenueAmount.getMoney()));
			} else {
				item.value += ss.RevenueAmount.getMoney();
			}
			
			wksItemsList.add(new OpaDataItem(ss.Group.getItems().get(1).Name.getString(), 
						ss.RevenueAmount.getMoney()));
		}
		
		// OpaDataItem.compareTo orders both lists by descending revenue.
		Collections.sort(opaItemsList);
		Collections.sort(wksItemsList);
		
		for (OpaDataItem entry : wksItemsList) {
			// Every value goes under the single row key "Revenue" with one column per name, so all
			// bars take series 0's colour.
			pRevenueWksChart.dataset.setValue(entry.value, "Revenue", entry.name);
			pRevenueWksData.addRow(entry.name, JvString.currToStr(entry.value));
		}
		// The tick unit is recomputed after filling because the axis upper bound follows the new
		// data.
		pRevenueWksChart.updateTickUnits();
		
		pRevenueOpaChart.dataset.clear();
		pRevenueOpaData.clearRows();
		
		for (OpaDataItem entry : opaItemsList) {
			pRevenueOpaChart.dataset.setValue(entry.value, "Revenue", entry.name);
			pRevenueOpaData.addRow(entry.name, JvString.currToStr(entry.value));
		}
		pRevenueOpaChart.updateTickUnits();
	}
	
	/**
	 * Name and revenue pair used for both bar charts. compareTo reverses the natural Long order,
	 * so sorting puts 9 before 5, and equal values compare as 0.
	 */
	private class OpaDataItem implements Comparable<OpaDataItem> {
		public String name = null;
		public Long value = 0L;
		
		public OpaDataItem(String name, Long value) {
			this.name = name;
			this.value = value;
		}
		
		@Override
		public int compareTo(OpaDataItem compareObject) {
			int compareResult = value.compareTo(compareObject.value);
			if (compareResult < 0) {
				return 1;
			}
			else if (compareResult > 0) {
				return -1;
			}
			else {
				return 0;
			}
		}
		
		@Override
		public boolean equals(Object o) {
			
			if (o == null) return false;

			if (this.getClass() != o.getClass()) {
				return false;
			}
			
			OpaDataItem data = (OpaDataItem) o;
			
			return ((data.compareTo(this)==0) == (data.equals(this)));
			
		}

		@Override
		public int hashCode() {
			return super.hashCode();
		}
	}

	private class PieChartPanel extends JvComponent {
		private final JvFormPanel pForm = new JvFormPanel(this);
		/**
		 * The plot reads this dataset, so values set in doLoadData appear on the chart without a
		 * new chart being built.
		 */
		private DefaultPieDataset dataset = new DefaultPieDataset();
		private JFreeChart chart;
		
		public PieChartPanel(IvHR owner) {
			super(owner);
			
			setBorder(new EmptyBorder(6, 6, 6, 6));
			pForm.setBorder(null);
			setLayout(new BorderLayout());
			add(pForm, BorderLayout.NORTH);
			pForm.getContentPane().add(new JvFormPanel.FieldTitlePanel(pForm, "Payment method summary", "pay_cash.png"));
			
			// Generate Pie Chart
	        chart = ChartFactory.createPieChart("", dataset, true, true, false);
	        chart.setAntiAlias(true);
	                
	        ChartPanel chartPanel = new ChartPanel(chart);
	        
	        // Set appearance of the plot 
	        PiePlot p = (PiePlot) chart.getPlot();
	        p.setStartAngle(270.0);
	        p.setDirection(Rotation.CLOCKWISE);
	        p.setShadowPaint(createGradientPaint("aaaaaa"));
	        p.setShadowXOffset(3.0);
	        p.setShadowYOffset(3.0);
	        p.setBackgroundPaint(Color.white);
	        p.setOutlineVisible(false);
	        // The legend carries the labels, and setting a null label generator below turns off
	        // the labels drawn on the pie sections.
	        p.setLegendLabelGenerator(new CustomLabelGenerator());
	        p.setBaseSectionOutlinePaint(JvColor.fromHex("ffffff", 128));
	        p.setBaseSectionOutlineStroke(new BasicStroke(2f));
	        p.setLabelGenerator(null);
	        chart.getLegend().setFrame(BlockBorder.NONE);
	        chart.getLegend().setPosition(RectangleEdge.RIGHT);
			
			chartPanel.setBorder(new MatteBorder(0, 1, 1, 1, VgsDef.Board.BorderColor));
	        add(chartPanel, BorderLayout.CENTER);
		}
		
		/**
		 * Assigns the eight gradients by key position, and the modulo wraps so that a ninth key
		 * reuses the first colour. Paints are bound to keys, so this must run after the dataset is
		 * filled and sorted.
		 */
		public void refreshColors() {
			RadialGradientPaint[] color = {
					createGradientPaint("058DC7"), 
					createGradientPaint("2CC705"), 
					createGradientPaint("9F05C7"), 
					createGradientPaint("C73E05"), 
					createGradientPaint("052CC7"), 
					createGradientPaint("05C73E"), 
					createGradientPaint("C7058D"), 
					createGradientPaint("C79F05") 
		        };
			
			PiePlot p = (PiePlot) chart.getPlot();
			// Overwrite colors
			for (int i = 0; i < dataset.getKeys().size(); i++) {
				int aInt = i % color.length;
				p.setSectionPaint(dataset.getKey(i), color[aInt]);
			}
		}
		
		/**
		 * The gradient runs from the given colour at the origin to JvColor.lighter of it with
		 * factor 0.2 at radius 200.
		 */
		private RadialGradientPaint createGradientPaint(String colorHex) {
			Point2D center = new Point2D.Float(0.0f,0.0f);
	        float radius = 200.0f;
	        float[] dist = {0.0f,1.0f};
	        return new RadialGradientPaint(center, radius, dist, 
	        		new Color[] { 
	        				JvColor.fromHex(colorHex), 
	        				JvColor.lighter(JvColor.fromHex(colorHex), 0.2f) 
	        			});
		}

	    class CustomLabelGenerator implements PieSectionLabelGenerator {
	    	/**
	    	 * Builds the key, " : " and the raw value, and adds a bold weight attribute over the
	    	 * leading characters of the key.
	    	 */
	    	public AttributedString generateAttributedSectionLabel(PieDataset dataset, Comparable key) {
	    		AttributedString attributedstring = null;

	    		String s = key.toString();
	    		String s1 = s + " : " + String.valueOf(dataset.getValue(key));
	    		attributedstring = new AttributedString(s1);
	    		attributedstring.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD, 0, s.length() - 1);
	    		return attributedstring;
			}

			public String generateSectionLabel(PieDataset dataset, Comparable key) {
				String result = null;

		    	// Shows the key, the currency value and its share of the total: 250 out of a total
		    	// of 1000 formats as 25%. A missing or non-positive value shows 0%.
		    	double total = DatasetUtilities.calculatePieDatasetTotal(dataset);
		    	double percent = 0.0;
		    	if (dataset.getValue(key) != null) {
			    	double v = (dataset.getValue(key)).doubleValue();
			    	if (v > 0.0) {
			    		percent = v / total;
			    	}
		    	}
		    	
		    	if (dataset != null) {
		    		result = key.toString() + " " + JvString.currToStr(dataset.getValue(key)) + " (" + NumberFormat.getPercentInstance().format(percent) + ")";
		    	}
		    	
		    	return result;
			}
	    }
	}

	private class BarChartPanel extends JvComponent {
		private final JvFormPanel pForm = new JvFormPanel(this);
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		protected JFreeChart chart;
		
		public BarChartPanel(IvHR owner, String title, String catLabel, String valueLabel) {
			super(owner);
			
			setBorder(new EmptyBorder(6, 6, 6, 6));
			pForm.setBorder(null);
			setLayout(new BorderLayout());
			add(pForm, BorderLayout.NORTH);
			pForm.getContentPane().add(new JvFormPanel.FieldTitlePanel(pForm, title, "profile.png"));
					
		    // Generate Bar Chart
			chart = ChartFactory.createBarChart3D("", catLabel, valueLabel, dataset, PlotOrientation.VERTICAL, false, true, false);
					
		    // Some customizations
			CategoryPlot p = chart.getCategoryPlot();
	 		// Set appearance of the range axis 
	        NumberAxis rangeAxis = (NumberAxis) p.getRangeAxis();
	        rangeAxis.setLabel("");
	        // Set appearance of the domain axis
	        CategoryAxis domainAxis = p.getDomainAxis();
	        // Category names are drawn at 45 degrees under the bars.
	        domainAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
	        domainAxis.setLabel("");
	        
	        p.setBackgroundPaint(Color.white);
	        p.setRangeGridlinePaint(Color.gray);
	        p.setOutlineVisible(false);
	        p.setForegroundAlpha(0.8f);
			
	        // Set appearance of the bars
	        BarRenderer renderer = (BarRenderer) p.getRenderer();
	        renderer.setSeriesPaint(0, JvColor.fromHex("058dc7"));
	        renderer.setDrawBarOutline(true);
	        renderer.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
	        renderer.setBaseItemLabelsVisible(true);
	        // Bar item labels and tooltips both format the cell value with JvString.currToStr.
	        renderer.setBaseItemLabelGenerator(new CustomLabelGenerator());
	        renderer.setBaseToolTipGenerator(new CustomToolTipGenerator());
					
			ChartPanel chartPanel = new ChartPanel(chart);
			chartPanel.setBorder(new MatteBorder(0, 1, 1, 1, VgsDef.Board.BorderColor));
	        add(chartPanel, BorderLayout.CENTER);
		}
		
		class CustomLabelGenerator implements CategoryItemLabelGenerator {
			/**
			 * Only per-bar labels are produced; column and row labels return null.
			 */
			public String generateColumnLabel(CategoryDataset dataset, int column) {
				return null;
			}
	
			public String generateLabel(CategoryDataset dataset, int row, int column) {
				String result = null;
				if (dataset != null) {
				    result = JvString.currToStr(dataset.getValue(row, column));
				}
				return result;
			}
	
			public String generateRowLabel(CategoryDataset dataset, int row) {
				return null;
		    }
		}
	
		class CustomToolTipGenerator implements CategoryToolTipGenerator {
			public String generateToolTip(CategoryDataset dataset, int row, int column) {
		        String result = null;
		        if (dataset != null) {
		            result = JvString.currToStr(dataset.getValue(row, column));
		        }
		        return result;
	        }
		}

		/**
		 * Picks a tick unit of about a quarter of the axis upper bound, rounded to the power of
		 * ten at the bound's leading digit.
		 */
		public void updateTickUnits() {
			if (chart != null) {
				CategoryPlot p = (CategoryPlot) chart.getPlot();
				NumberAxis rangeAxis = (NumberAxis) p.getRangeAxis();
				double rgValue = rangeAxis.getUpperBound();
				long dividend = (long)rgValue;
				String sDividend = String.valueOf(dividend);
				String sDivisor = "1";
				// The divisor is 1 followed by one zero per digit after the first: a bound of
				// 4730.5 gives dividend 4730 and divisor 1000.
				for (int i = 1; i < sDividend.length(); i++) {
					sDivisor += "0";
				}
				// The divisor is parsed as an int, so this holds only while the bound's integer
				// part has at most ten digits.
				int divisor = Integer.parseInt(sDivisor);
				// Continuing the example, round(4.7305) is 5, and 5 × 1000 / 4 gives a tick of
				// 1250 in long division.
				long yg = (Math.round(rgValue / divisor) * divisor) / 4;
				// NumberTickUnit rejects a zero size (small or empty ranges)
				if (yg > 0) {
					rangeAxis.setTickUnit(new NumberTickUnit(yg));
				}
			}
		}
	}
	
	/**
	 * The filter gets this report both as its owner and as the body whose sale request it edits.
	 */
	@Override
	protected RptFilter createAdvFilterPanel() {
		return new RptFilter(this, this);
	}
}

/*
 * Shows a scrollable white list of report entries, one per report body class, in the order Sales
 * by location, Sales by time, Actual vs Target. Each entry keeps its report class. When the entry
 * is tapped, it hands that class to the task pad's active body if that body is a TPB_RptContainer.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.Application;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvFont;
import com.alvorio.cl.VgsDef;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.ui.TaskPadListItem;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.fontawesome.JvFA;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JLabel;

public class TPB_RptList extends TaskPadBody {

	private final JvTouchScrollPane pList = new JvTouchScrollPane(this);

	public TPB_RptList(IvHR owner) {
		super(owner);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(pList);

		pList.setContent(new JvComponent(this));
		pList.setFillColor(Color.white);
		pList.getContent().setLayout(new JvBlockLayout());

		pList.getContent().add(new ItemPanel(this, RptSalesByLocation.class, "Sales by location"));
		pList.getContent().add(new ItemPanel(this, RptSalesByTime.class, "Sales by time"));
		pList.getContent().add(new ItemPanel(this, RptSalesVsForecast.class, "Actual vs Target"));
	}

	private static class ItemPanel extends TaskPadListItem {

		/**
		 * The report body class passed to the container on click; it is set once in the
		 * constructor.
		 */
		protected Class<? extends RptBaseBody> clazz;

		private final JLabel lblDetailIcon = new JLabel(JvFA.getIcon("font-awesome-\uf054", VgsDef.FlatListItem.IconSize,
				new Color(0, 0, 0, 96)), JLabel.RIGHT);

		public ItemPanel(IvHR owner, Class<? extends RptBaseBody> clazz, String name) {
			super(owner);

			this.clazz = clazz;

			// In this grid the title spans ten cells of the first row starting at the left. The
			// detail icon sits at column 18, two cells wide and two rows high.
			setLayout(new JvGridLayout(20, 2));

			createLabel(0, 0, 10, 1, name, VgsDef.Text.TitleFont, VgsDef.Text.TitleColor, JLabel.LEFT, JLabel.BOTTOM);

			add(JvGridLayout.encode(18, 0, 2, 2), lblDetailIcon);
		}

		@Override
		protected void doClick() {
			TaskPadBody activeBody = Application.tpMain.getActiveBody();
			// The instanceof check means a tap does nothing when the active body is anything other
			// than a report container.
			if (activeBody instanceof TPB_RptContainer) {
				((TPB_RptContainer) activeBody).setActiveBody(clazz);
			}
		}

		/**
		 * Builds a label from the given font, color and alignments, places it at grid cell (x, y)
		 * spanning cols by rows, and returns it.
		 */
		private JvLabel createLabel(int x, int y, int cols, int rows, String field, JvFont font, Color color,
				int hAlign, int vAlign) {
			JvLabel lbl = new JvLabel(this, field);
			font.assignTo(lbl);
			lbl.setForeground(color);
			lbl.setHorizontalAlignment(hAlign);
			lbl.setVerticalAlignment(vAlign);
			add(JvGridLayout.encode(x, y, cols, rows), lbl);
			return lbl;
		}
	}
}

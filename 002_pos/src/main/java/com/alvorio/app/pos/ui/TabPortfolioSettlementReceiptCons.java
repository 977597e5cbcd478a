/*
 * Shows a consolidated settlement receipt as a scrolling list of groups, each with its item lines
 * followed by a bold total line. The group data comes from PortfolioSettlementUtils.getGroups().
 * renderMap reads the groups on the calling thread and then builds a whole new content panel on
 * the Swing event thread. It swaps that panel into the scroll pane and frees the previous one. The
 * tab renders once on construction and again on every "EVENT_PortfolioSettlement" event, so
 * nothing is updated in place.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.JvEventAdapter;
import com.alvorio.app.pos.library.PortfolioSettlementUtils;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvFont;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.ui.TaskPadTabContainer;
import com.alvorio.ui.TaskPadTabContent;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvTouchScrollPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class TabPortfolioSettlementReceiptCons extends TaskPadTabContent {
	private final JvTouchScrollPane	pScroll;

	public TabPortfolioSettlementReceiptCons(final TaskPadTabContainer container) {
		super(container);

		// The scroll pane starts with no content; renderMap supplies and later replaces it.
		pScroll = new JvTouchScrollPane(this, null);

		setIconName("receipt.png");
		setTitle(CFG.getLang().Receipt.ReceiptCons.getText());
		setLayout(new BorderLayout());
		add(pScroll);

		// generate
		renderMap();

		// listener
		JvEventDispatcher.addListener("EVENT_PortfolioSettlement", new JvEventAdapter(this) {
			@Override
			public void event(Object sender, String eventCode) {
				// Each settlement event rebuilds every group panel from scratch rather than
				// patching the existing ones.
				renderMap();
			}
		});
	}

	private void renderMap() {
		// The group list is fetched on the calling thread and captured by the event-thread task
		// below.
		final ArrayList<PortfolioSettlementUtils.GroupBean> groups = PortfolioSettlementUtils.getGroups();
		SwingUtilities.invokeLater(new Thread() {
			@Override
			public void run() {
				// The old content is captured before the swap so it can be freed once the new
				// panel is installed.
				JvComponent pOld = pScroll.getContent();
				JvComponent pNew = new JvComponent(TabPortfolioSettlementReceiptCons.this);
				int m = VgsDef.BoardBtn.ButtonMargin * 2;
				pNew.setBorder(new EmptyBorder(m, m, m, m));
				pNew.setLayout(new JvBlockLayout());
				pNew.setFillColor(Color.WHITE);
				for (PortfolioSettlementUtils.GroupBean group : groups) {
					// The group coded "TAX" (any letter case) is left out, while groups with a
					// null code are still shown.
					if (group.code == null || !group.code.equalsIgnoreCase("TAX")) {
						pNew.add(new GroupPanel(pNew, group));
					}
				}
				pScroll.setContent(pNew);

				// On the first render the scroll pane has no content yet, so there is nothing to
				// free.
				if (pOld != null) {
					pOld.free();
				}
				pScroll.forceRepaint();
			}
		});
	}

	private class GroupPanel extends JvComponent {
		/**
		 * Adds one plain line per item, then a bold total line built from the group's own code,
		 * name, quantity and total.
		 */
		public GroupPanel(final IvHR owner, PortfolioSettlementUtils.GroupBean group) {
			super(owner);

			setLayout(new JvBlockLayout());

			for (PortfolioSettlementUtils.ItemBean item : group.items) {
				add(new LinePanel(this, item.code, item.name, item.quantity, item.totalGrossFull, false));
			}
			add(new LinePanel(this, group.code, group.name, group.quantity, group.total, true));
		}
	}

	private class LinePanel extends JvComponent {
		private final JvLabel		lblName;
		private final JvLabel		lblQuantity;
		private final JvLabel		lblAmount;

		public LinePanel(final IvHR owner, final String code, String name, final int quantity, final long amount, final boolean total) {
			super(owner);

			// A missing name becomes "(no group)" on a total line and "(no name)" on an item line.
			name = name != null ? name : (total ? "(no group)" : "(no name)");

			// create component
			lblName = createLabel(name, total, SwingConstants.LEFT);
			lblQuantity = createLabel("" + quantity, total, SwingConstants.RIGHT);
			lblAmount = createLabel(CFG.formatMainCurr(amount), total, SwingConstants.RIGHT);

			// border
			if (total) {
				Border brdLine = new MatteBorder(1, 0, 0, 0, Color.BLACK);
				Border brdMargin = new EmptyBorder(0, 0, VgsDef.BoardBtn.ButtonMargin * 4, 0);
				// The outer empty border adds a gap of four button margins below the group, and
				// the inner matte border draws a one-pixel black line above the total.
				setBorder(new CompoundBorder(brdMargin, brdLine));
			}

			// Eight grid columns: the name spans six, and quantity and amount get one each.
			setLayout(new JvGridLayout(8, 1));
			add(JvGridLayout.encode(0, 0, 6, 1), lblName);
			add(JvGridLayout.encode(6, 0, 1, 1), lblQuantity);
			add(JvGridLayout.encode(7, 0, 1, 1), lblAmount);
		}

		@Override
		public Dimension getPreferredSize() {
			// The height is the tallest of the three labels plus the border insets; for a total
			// line this includes the separator line and the bottom gap. The width is reported as
			// 0.
			int h = lblName.getPreferredSize().height;
			h = Math.max(h, lblQuantity.getPreferredSize().height);
			h = Math.max(h, lblAmount.getPreferredSize().height);

			Insets ins = getInsets();
			return new Dimension(0, h + ins.top + ins.bottom);
		}

		private JvLabel createLabel(String text, final boolean total, final int hAlign) {
			JvLabel lbl;

			// create component
			lbl = new JvLabel(LinePanel.this, text, hAlign);
			lbl.setBorder(new EmptyBorder(2, 2, 2, 2));

			// font
			final JvFont font;
			// Total lines use bold and item lines use plain, both at the same 1.2 size factor.
			if (total) {
				font = new JvFont(VgsDef.Text.FontName, Font.BOLD, (float)1.2);
			} else {
				font = new JvFont(VgsDef.Text.FontName, Font.PLAIN, (float)1.2);
			}
			font.assignTo(lbl);

			return lbl;
		}
	}
}

/*
 * Lists every ticket in a portfolio as a tappable rounded card inside a touch scroll pane. Each
 * card shows the ticket's icon, code, encode date, status, product, a one-line performance summary
 * and its unit amount. Tapping a card hands the portfolio, that ticket and the panel's transaction
 * type to the sale flow's selection step, which adds it to the cart.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvFont;
import com.alvorio.cl.JvMouseAdapter;
import com.alvorio.cl.JvString;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOPerformanceRef;
import com.alvorio.ticket.dataobject.DOPortfolio;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvCursor;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvImageCache;
import com.alvorio.vcl.JvRoundPanel;
import com.alvorio.vcl.JvTouchScrollPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

@SuppressWarnings("unused")
public class TPB_TicketPickup extends TaskPadBody {

	private final JvComponent pBody = new JvComponent(this);
	/**
	 * Cards go into `pBody`, which scrolls inside `pContainer`; `JvBlockLayout` stacks them.
	 */
	private final JvTouchScrollPane pContainer = new JvTouchScrollPane(this, pBody);
	private final LookupItem transactionType;
	private final DOPortfolio portfolio;
	
	public TPB_TicketPickup(IvHR owner, final DOPortfolio portfolio, final LookupItem transactionType) {
		super(owner);

		this.transactionType = transactionType;
		this.portfolio = portfolio;
		
		setLayout(new BorderLayout());
		add(pContainer);
		
		pBody.setLayout(new JvBlockLayout());
		addTool(new HeaderTitle(this, CFG.getLang().Product.SelectProduct.getText()), 8, 0, 1);
		// One card per ticket, in the portfolio's list order.
		for (final DOPortfolio.DOTicket ticket : portfolio.TicketList.getItems()) {
			pBody.add(new TicketPanel(this, ticket));						
		}
	}
	
	@Override
	protected void doInitialize() {
		super.doInitialize();
		// The back button is added at initialization; the title is already placed in the
		// constructor.
		addTool(new JvAppleBtn(this, aBackAction), 1, 2, 1);		
	}
	
	private class TicketPanel extends JvRoundPanel {
		
		private final DOPortfolio.DOTicket ticket;
		
		public TicketPanel(IvHR owner, final DOPortfolio.DOTicket ticket) {
			super(owner);
			
			this.ticket = ticket;
			
			setCursor(JvCursor.HandCursor);
			setContent(new JvComponent(this));
            // Only the height is fixed at a flat list item's height; width 0 leaves the width to
            // the layout.
            getContent().setPreferredSize(new Dimension(0, VgsDef.FlatListItem.ItemHeight));
	        getContent().setFillColor(Color.WHITE);
	        // The `encode` calls below place cells on this 20-by-2 grid. The icon spans both rows,
	        // and the rightmost cells end at column 20.
	        getContent().setLayout(new JvGridLayout(20, 2));
	        getContent().setBorder(new EmptyBorder(10, 10, 10, 10));
	        
	        // One performance gives "event - short date". None, or several, give a fixed text from
	        // the language table.
	        String perf = "";
	        if (ticket.PerformanceList.getSize() == 1) {
	        	final DOPerformanceRef p = (DOPerformanceRef) ticket.PerformanceList.getItem(0);
	        	perf = p.EventName.getString() + " - " + p.DateTimeFrom.getDate2().format(VgsDef.ShortDateTimeFormat); 
	        } else if (ticket.PerformanceList.getSize() == 0) {
	        	perf = CFG.getLang().Performance.NoPerformances.getText();
	        } else {
	        	perf = CFG.getLang().Performance.MultiplePerformance.getText();
	        }
	        
	        getContent().add(JvGridLayout.encode(0, 0, 1, 2), new JLabel(JvImageCache.getIcon(ticket.IconName.getString(), VgsDef.FlatListItem.IconSize)));
	        getContent().add(JvGridLayout.encode(1, 0, 5, 1), createLabel(ticket.TicketCode.getString(), VgsDef.Text.SubTitleFont, VgsDef.Text.TitleColor, SwingConstants.LEFT));
	        getContent().add(JvGridLayout.encode(1, 1, 5, 1), createLabel(ticket.EncodeDateTime.getDate2().format(VgsDef.ShortDateTimeFormat), VgsDef.Text.SubTitleFont, VgsDef.Text.SubTitleColor, SwingConstants.LEFT));
	        getContent().add(JvGridLayout.encode(6, 0, 3, 1), createLabel(ticket.TicketStatus.getLookupDesc(CFG.getLang()), VgsDef.Text.SubTitleFont, VgsDef.Text.TitleColor, SwingConstants.LEFT));
                     
	        getContent().add(JvGridLayout.encode(9, 0, 5, 1), createLabel(ticket.ProductName.getString(), VgsDef.Text.SubTitleFont, VgsDef.Text.TitleColor, SwingConstants.LEFT));
	        getContent().add(JvGridLayout.encode(9, 1, 11, 1), createLabel(perf, VgsDef.Text.SubTitleFont, VgsDef.Text.SubTitleColor, SwingConstants.LEFT));
	        // The amount is right-aligned so it ends at the card's right edge.
	        getContent().add(JvGridLayout.encode(15, 0, 5, 1), createLabel(JvString.formatCurr(ticket.UnitAmount.getMoney()), VgsDef.Text.SubTitleFont, VgsDef.Text.TitleColor, SwingConstants.RIGHT));
	        
	        addMouseListener(new ThisMouseAdapter());	        
		}
		
		private JLabel createLabel(final String caption, final JvFont font, final Color color, final int hAlign) {
			final JLabel lbl = new JLabel();			
			font.assignTo(lbl);
			lbl.setForeground(color);
			lbl.setHorizontalAlignment(hAlign);
			lbl.setText(caption);
			
			return lbl;
		}
		
		/**
		 * Pressing tints the card with the selection color and releasing turns it white again. A
		 * click also restores white, then adds the ticket to the cart.
		 */
		private class ThisMouseAdapter extends JvMouseAdapter {
			@Override
			public void mouseEasyClicked(MouseEvent e) {
				super.mouseEasyClicked(e);
				getContent().setBackground(Color.WHITE);				
				SaleFlow.getStepSelection().addTicketToCart(portfolio, ticket, transactionType);
			}
			@Override
			public void mousePressed(MouseEvent e) {
				super.mousePressed(e);
				getContent().setBackground(VgsDef.FlatListItem.SelBGFromColor);				
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				super.mouseReleased(e);
				getContent().setBackground(Color.WHITE);				
			}
		}
	}
}

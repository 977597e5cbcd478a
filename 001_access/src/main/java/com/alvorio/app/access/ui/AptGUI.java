/*
 * Draws one access point as a card and keeps a status panel inside it in step with that point.
 * paintComponent renders the card off screen on every paint: a gradient chosen from enabled state,
 * status and lock, trimmed to a rounded rectangle, with a description bar on top and a drop
 * shadow. Inside the card, statusChanged shows either a normal view (entry and exit icons, reader
 * state, operator message, counters, lights) or an error view; each is built on first need, then
 * only shown, hidden and refreshed. A dispatcher listener reruns statusChanged when
 * "EVENT_AptChanged" arrives with this point's id as sender.
 */
package com.alvorio.app.access.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvGraphics;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.JvString;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.AptContainer;
import com.alvorio.plugin.AccessPointBase;
import com.alvorio.plugin.AccessPointBase.AptStatus;
import com.alvorio.ticket.lookup.LkSNAccessPointControl;
import com.alvorio.vcl.JvColor;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvImageCache;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvRectangle;
import com.alvorio.vcl.fontawesome.JvFA;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class AptGUI extends JvComponent {

	/**
	 * Inset of the rounded card from each edge; a 200 x 150 component gets a card at (6,6) sized
	 * 188 x 138, and the strip outside it is cleared before the shadow is added.
	 */
	public final static int MARGIN=6;
	public final static int ARCSIZE=30;

	private AptContainer aptContainer=null;
    /**
     * Each view stays null until setNormalView or setErrorView first needs it, then is reused.
     */
    private NormalView pnlNormalView;
	private ErrorView pnlErrorView;
	
	public AptGUI( IvHR owner, AptContainer aptCont ) {
		super(owner);
		aptContainer = aptCont;
		
		// Both views are added without a constraint, so BorderLayout puts them in the centre; the
		// empty border keeps them inside the painted card, with extra space at the top for the
		// description bar.
		setLayout(new BorderLayout());
		setBorder(new EmptyBorder(25,15,18,15));
	
		// Every card registers its own listener and filters by its own id. The first statusChanged
		// call builds the initial view from aptContainer, so aptCont must not be null.
		JvEventDispatcher.addListener("EVENT_AptChanged", new EventAdapter(null));
		statusChanged();
	}

	public AptContainer getAptContainer() {
		return aptContainer;
	}
	
	/**
	 * Fills the whole image, not only the shape; createAptImage later clears everything outside
	 * the rounded shape. The locked test must come before plain Active, since a locked active
	 * point would also match the Active branch. Any enabled status other than Active gets the
	 * error colours. The gradient runs from the start colour at the top edge to the end colour at
	 * the component's height.
	 */
	protected void paintBackground( Graphics2D g2, Shape shape, boolean enabled, AptStatus aptStatus )
	{
		Color staColor, endColor;
		if( !enabled ) {
			// Disabled
			staColor = JvColor.fromHex("8D8D8D");
			endColor = JvColor.fromHex("C0C0C0");
		} else if( aptStatus == AptStatus.Active && aptContainer.getAptInstance().getLocked() ) {
			// Active, locked
			staColor = JvColor.fromHex("D66B00");
			endColor = JvColor.fromHex("D6A000");
		} else if( aptStatus == AptStatus.Active ) {
			// Active
			staColor = JvColor.fromHex("658DDE");
			endColor = JvColor.fromHex("65ACDF");
		} else {
			// Error
			staColor = JvColor.fromHex("D82626");
			endColor = JvColor.fromHex("FF6565");
		}
		
		g2.setPaint(new GradientPaint(0, 0, staColor, 0, getHeight(), endColor));
		g2.fillRect(0, 0, getWidth(), getHeight());
	}

	/**
	 * Exposes the Swing background as a hex name through JvColor; the setter repaints so a change
	 * shows at once.
	 */
	public String getBackgroundColor() {
		return JvColor.getHexName(getBackground());
	}
	
	public void setBackgroundColor(String hexcolor) {
		setBackground(JvColor.fromHex(hexcolor));
		repaint();
	}

	@Override
	public void paintComponent(Graphics g) {
		// The whole card, shadow included, is rebuilt at the current size on each paint, so it
		// reflects the container's state at that moment.
		if (aptContainer == null) 
			g.drawImage(createAptImage(false, AptStatus.Error), 0, 0, null);
		else 
			g.drawImage(createAptImage(aptContainer.getEnabled(), aptContainer.getStatus()), 0, 0, null);
	}	
	
	/**
	 * The order matters: background and bar are painted over the full image, then everything
	 * outside the rounded shape is cleared, which trims the square corners of both; only then is
	 * the shadow added around that outline. dropShadow returns a new image that replaces img, and
	 * g2 is disposed in finally even if a step throws.
	 */
	protected BufferedImage createAptImage( boolean enabled, AptStatus aptStatus ) {
		// BufferedImage rejects a width or height of zero, so the component must already have a
		// size when painted.
		BufferedImage img = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = (Graphics2D)img.getGraphics();
		try {
			// Background
			JvGraphics.setAntialias(g2, true);

			JvRectangle r = new JvRectangle( MARGIN, MARGIN, getWidth() - 2*MARGIN, getHeight() - 2*MARGIN);
			Shape shape = new RoundRectangle2D.Float(r.x, r.y, r.width, r.height, ARCSIZE, ARCSIZE);

			paintBackground( g2, shape, enabled, aptStatus );

			// paint fore ground
			paintForeground(g2,shape, aptStatus);
			// invertShape yields the part of the full image outside the rounded shape; clearing it
			// leaves those corners transparent.
			JvGraphics.clearShape(g2, JvGraphics.invertShape(shape, new Rectangle(0,0,getWidth(),getHeight())));
			
			// Drop shadow
			img = JvGraphics.dropShadow(img, shape, Color.BLACK, 0.5f, 7, 1, 2);
			
		}
		finally {
			g2.dispose();
		}
		return img;
	}

	/**
	 * The bar spans the shape's bounding box, one font line plus 2 pixels tall, in black at alpha
	 * 150 of 255; its square top corners are trimmed afterwards by createAptImage.
	 */
	protected void paintForeground( Graphics2D g2, Shape shape, AptStatus aptStatus ) 
	{
		// Description bar
		Rectangle r = shape.getBounds();
		int h = g2.getFontMetrics().getHeight()+2;
		Rectangle bbRect = new Rectangle( r.x, r.y, r.width, h );
		g2.setPaint(new Color(0,0,0,150));
		g2.fill(bbRect);
		
		// Shadow Text
		bbRect.x+=10;
		bbRect.width-=20;
		// The translucent black copy is drawn one pixel higher and the white copy at the original
		// y, so the dark one shows as a shadow above the white text.
		bbRect.y--;
		g2.setColor( JvColor.alpha(Color.BLACK, 192) );
		JvGraphics.textRect(g2,aptContainer.getDescription(),bbRect);
		
		// Actual Text
		bbRect.y++;
		g2.setColor(Color.WHITE);

		JvGraphics.textRect(g2,aptContainer.getDescription(),bbRect);
	}

	/**
	 * Only Error status selects the error view; every other status gets the normal view.
	 * revalidate lays out the view just made visible, and repaint redraws the card, whose colours
	 * also depend on status.
	 */
	private void statusChanged() {
		
		if( aptContainer.getStatus() == AccessPointBase.AptStatus.Error ) {
			setErrorView();
		} else {
			setNormalView();
		}				
		
		revalidate();
		repaint();
	}
	
	/**
	 * The first call builds the view in a grid of 5 columns by 9 rows; later calls only hide the
	 * error view, show this one and reload its contents.
	 */
	private void setNormalView() {
		
		if( pnlNormalView==null ) {
			pnlNormalView = new NormalView( this, new JvGridLayout(5,9,1,1) );
			add( pnlNormalView );
		}
		
		if( pnlErrorView!=null ) {
			pnlErrorView.setVisible(false);
		}

		pnlNormalView.setVisible(true);
		pnlNormalView.refresh();
	}

	private void setErrorView() {
		
		if( pnlErrorView==null ) {
			pnlErrorView = new ErrorView( this, new BorderLayout() );
			add( pnlErrorView );
		}
		
		if( pnlNormalView!=null ) {
			pnlNormalView.setVisible(false);
		}

		pnlErrorView.setVisible(true);
		pnlErrorView.refresh();
	}

	/**
	 * Handles only "EVENT_AptChanged". The sender is cast to String, so a sender of any other type
	 * throws ClassCastException; a container with no instance ignores the event.
	 */
	private class EventAdapter extends JvHRObject implements JvEventDispatcher.Listener {
		
		public EventAdapter( IvHR owner ) {
			super(owner);
		}
		
		@Override
		public void event(Object sender, String eventCode) {
			
			if( JvString.isSameText(eventCode,"EVENT_AptChanged") ) {
				AccessPointBase aptInstance = aptContainer.getAptInstance();
				if( aptInstance != null ) {
					if( JvString.isSameText((String)sender, aptInstance.getAccessPointId()) ) {
						statusChanged();
					}
				}
			}
		}
		
	}

	/**
	 * Row 0 holds three entry icons and the entry count; rows 1 to 3 the operator message across
	 * all 5 columns; rows 4 to 7 the four lights on the left, with reader icon, waiting count and
	 * average time on the right; row 8 three exit icons and the exit count. Counters read "000"
	 * until the first refresh.
	 */
	private class NormalView extends JvComponent {

		private static final int iconSize = 20;
		private final JLabel frontStatusIcon1 = new JLabel(); 
		private final JLabel frontStatusIcon2 = new JLabel();
		private final JLabel frontStatusIcon3 = new JLabel();
		private final JLabel readerStatusIcon = new JLabel();
		private final JLabel backStatusIcon1 = new JLabel(); 
		private final JLabel backStatusIcon2 = new JLabel();
		private final JLabel backStatusIcon3 = new JLabel();
		private final JTextArea operMsg = new JTextArea();
		
		private final JLabel lblGood = new JLabel("GOOD");
		private final JLabel lblBad = new JLabel("BAD");
		private final JLabel lblReent = new JLabel("REENT.");
		private final JLabel lblFlash = new JLabel("FLASH");
		
		private final JLabel lblWait = new JLabel("000", JvFA.getIcon("font-awesome-\uf363", iconSize, Color.BLACK), JLabel.RIGHT);
		private final JLabel lblEntry = new JLabel("000", JvFA.getIcon("font-awesome-\uf363", iconSize, Color.BLACK), JLabel.RIGHT);
		private final JLabel lblExit = new JLabel("000", JvFA.getIcon("font-awesome-\uf363", iconSize, Color.BLACK), JLabel.RIGHT);
		private final JLabel lblTime = new JLabel("000", JvFA.getIcon("font-awesome-\uf017", iconSize, Color.BLACK), JLabel.RIGHT);
	
		public NormalView( IvHR owner, LayoutManager layout )
		{
			super(owner);
			setLayout(layout);          
			
			add( JvGridLayout.encode( 0, 0, 1, 1 ), frontStatusIcon1 );
			add( JvGridLayout.encode( 1, 0, 1, 1 ), frontStatusIcon2 );
			add( JvGridLayout.encode( 2, 0, 1, 1 ), frontStatusIcon3 );
			add( JvGridLayout.encode( 3, 0, 2, 1 ), lblEntry );
			
			operMsg.setLineWrap(true);
			operMsg.setWrapStyleWord(true);
			operMsg.setAutoscrolls(true);
		
			operMsg.setEditable( false );
			Border brdOuter = new MatteBorder(2,2,2,2, Color.BLACK );
			Border brdInner = new EmptyBorder( VgsDef.BoardBtn.ButtonMargin, VgsDef.BoardBtn.ButtonMargin, VgsDef.BoardBtn.ButtonMargin, VgsDef.BoardBtn.ButtonMargin );
			operMsg.setBorder(new CompoundBorder( brdOuter, brdInner ));
			operMsg.setBackground( JvColor.fromHex("282828") );
			operMsg.setForeground( JvColor.fromHex("00E600") );
			operMsg.setOpaque(true);
		    operMsg.setFont(new Font("Courier New",Font.BOLD,14));
		
			add( JvGridLayout.encode( 0, 1, 5, 3 ), operMsg );
			
			lblGood.setIcon(JvFA.getIcon("font-awesome-\uf111", iconSize, Color.LIGHT_GRAY));
			add( JvGridLayout.encode( 0, 4, 2, 1 ), lblGood );
			
			lblBad.setIcon(JvFA.getIcon("font-awesome-\uf111", iconSize, Color.LIGHT_GRAY));
			add( JvGridLayout.encode( 0, 5, 2, 1 ), lblBad );
			
			lblReent.setIcon(JvFA.getIcon("font-awesome-\uf111", iconSize, Color.LIGHT_GRAY));
			add( JvGridLayout.encode( 0, 6, 2, 1 ), lblReent );
			
			lblFlash.setIcon(JvFA.getIcon("font-awesome-\uf111", iconSize, Color.LIGHT_GRAY));
			add( JvGridLayout.encode( 0, 7, 2, 1 ), lblFlash );
			
			add( JvGridLayout.encode( 3, 4, 1, 1 ), readerStatusIcon );
			add( JvGridLayout.encode( 3, 5, 2, 1 ), lblWait );
			add( JvGridLayout.encode( 3, 6, 2, 1 ), lblTime );
			
			add( JvGridLayout.encode( 0, 8, 1, 1 ), backStatusIcon1 );
			add( JvGridLayout.encode( 1, 8, 1, 1 ), backStatusIcon2 );
			add( JvGridLayout.encode( 2, 8, 1, 1 ), backStatusIcon3 );
			add( JvGridLayout.encode( 3, 8, 2, 1 ), lblExit );
		}
			
		/**
		 * Reads every value from the container again and overwrites icons, texts and tooltips; it
		 * runs each time this view is shown, and the tooltips repeat the label text.
		 */
		public void refresh()
		{
			final Color clrEnabled = Color.BLACK;
			// Black at alpha 96 of 255 dims the icons that do not apply in Free mode. If a control
			// matches none of Controlled, Free or Closed, its icons keep what the last refresh
			// set.
			final Color clrDisabled = new Color( 0, 0, 0, 96 );

			// Front Panel -----------------
			
			if( aptContainer.getEntryControl().isLookup(LkSNAccessPointControl.Controlled) ) {
				// Controlled
				frontStatusIcon1.setIcon(JvFA.getIcon("font-awesome-\uf09d", iconSize, clrEnabled));
				frontStatusIcon2.setIcon(JvFA.getIcon("font-awesome-\uf062", iconSize, clrEnabled));
				frontStatusIcon3.setIcon(JvFA.getIcon("font-awesome-\uf064", iconSize, clrEnabled));
			} else if( aptContainer.getEntryControl().isLookup(LkSNAccessPointControl.Free) ) {
				// Free
		        frontStatusIcon1.setIcon(JvFA.getIcon("font-awesome-\uf09d", iconSize, clrDisabled));
		        frontStatusIcon2.setIcon(JvFA.getIcon("font-awesome-\uf062", iconSize, clrEnabled));
		        frontStatusIcon3.setIcon(JvFA.getIcon("font-awesome-\uf064", iconSize, clrDisabled));
			} else if( aptContainer.getEntryControl().isLookup(LkSNAccessPointControl.Closed) ) {
				// Closed
				frontStatusIcon1.setIcon(JvFA.getIcon("font-awesome-\uf05e", iconSize, Color.RED));
				frontStatusIcon2.setIcon(null);
				frontStatusIcon3.setIcon(null);
			}
			
			// Reader Status Icon ---------
			if( aptContainer.getReaderActive() ) {
			    readerStatusIcon.setIcon(JvImageCache.getIcon("online.png", iconSize));
			} else {
			    readerStatusIcon.setIcon(JvImageCache.getIcon("offline.png", iconSize));
			}
			
			// Operator message -----------
			operMsg.setText(aptContainer.getOperatorMessage());
			
			lblWait.setText( Integer.toString(aptContainer.getWaitingRotationsIn()) );
			lblWait.setToolTipText( Integer.toString(aptContainer.getWaitingRotationsIn()) );
			
			lblEntry.setText(Integer.toString(aptContainer.getTotalEntries()));
			lblEntry.setToolTipText(Integer.toString(aptContainer.getTotalEntries()));
			
			lblExit.setText( Integer.toString(aptContainer.getTotalExits()) );
			lblExit.setToolTipText( Integer.toString(aptContainer.getTotalExits()) );

			lblTime.setText( aptContainer.getValidationAverageTimeStr() );	
			lblTime.setToolTipText( aptContainer.getValidationAverageTimeStr() );

			// Traffic Light signals 
			
			lblGood.setIcon(JvFA.getIcon("font-awesome-\uf111", iconSize, 
					aptContainer.getGoodLightStatus() ? Color.GREEN : Color.LIGHT_GRAY));
			
			// Each light takes its colour when its status is true and light grey otherwise; REENT.
			// and FLASH both use yellow.
			lblBad.setIcon(JvFA.getIcon("font-awesome-\uf111", iconSize,
					aptContainer.getBadLightStatus() ? Color.RED : Color.LIGHT_GRAY));
			
			lblReent.setIcon(JvFA.getIcon("font-awesome-\uf111", iconSize,
					aptContainer.getReentryLightStatus() ? Color.YELLOW : Color.LIGHT_GRAY));
			
			lblFlash.setIcon(JvFA.getIcon("font-awesome-\uf111", iconSize,
					aptContainer.getFlashLightStatus() ? Color.YELLOW : Color.LIGHT_GRAY));
			
			// Back Panel -----------------
			if( aptContainer.getExitControl().isLookup(LkSNAccessPointControl.Controlled) ) {
				// Controlled
				backStatusIcon1.setIcon(JvFA.getIcon("font-awesome-\uf09d", iconSize, clrEnabled));
				// On the exit side the third icon is cleared in all three modes, so the back row
				// shows at most two icons.
				backStatusIcon2.setIcon(JvFA.getIcon("font-awesome-\uf063", iconSize, clrEnabled));
				backStatusIcon3.setIcon(null);
			} else if( aptContainer.getExitControl().isLookup(LkSNAccessPointControl.Free) ) {
				// Free
		        backStatusIcon1.setIcon(JvFA.getIcon("font-awesome-\uf09d", iconSize, clrDisabled));
		        backStatusIcon2.setIcon(JvFA.getIcon("font-awesome-\uf063", iconSize, clrEnabled));
		        backStatusIcon3.setIcon(null);
			} else if( aptContainer.getExitControl().isLookup(LkSNAccessPointControl.Closed) ) {
				// Closed
				backStatusIcon1.setIcon(JvFA.getIcon("font-awesome-\uf05e", iconSize, Color.RED));
				backStatusIcon2.setIcon(null);
				backStatusIcon3.setIcon(null);
			}
		} // end refresh
		
	} // end class NormalView
	
	/**
	 * Title on top and the container's error message filling the rest in a read-only, wrapping
	 * text area; refresh reloads the message each time the view is shown.
	 */
	private class ErrorView extends JvComponent {
		
		private final JvLabel title = new JvLabel(null, "Error");
		private final JTextArea errMsg = new JTextArea();
		
		public ErrorView( IvHR owner, LayoutManager layout ) {
			super(owner);
			setLayout(layout);
			add( title, BorderLayout.NORTH );

			errMsg.setLineWrap(true);
			errMsg.setWrapStyleWord(true);
			errMsg.setAutoscrolls(true);
		
			errMsg.setEditable( false );
			Border brd = BorderFactory.createCompoundBorder(new MatteBorder(1,1,1,1,Color.darkGray), new EmptyBorder(5,5,5,5));
			errMsg.setBorder(brd);
			errMsg.setBackground( VgsDef.Board.PanelBGColor );
			errMsg.setOpaque(true);
			add( errMsg, BorderLayout.CENTER );
		} 
		
		public void refresh()
		{
			errMsg.setText(aptContainer.getErrorMsg());
		}
	}
}

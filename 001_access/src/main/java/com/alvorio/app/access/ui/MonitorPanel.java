/*
 * Lays out one AptGUI card per container from AccCtrlManager in a grid six columns wide, inside a
 * touch scroll pane. The grid is built when the panel is created and rebuilt from scratch, with
 * new cards, whenever "EVENT_AptListChanged" is dispatched.
 */
package com.alvorio.app.access.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvString;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.AccCtrlManager;
import com.alvorio.library.AptContainer;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvTouchScrollPane;

import java.awt.BorderLayout;

public class MonitorPanel extends JvComponent {

	private final AptPanel pAptPanel = new AptPanel(this);
	private final JvComponent pBody = new JvComponent(this);
	private final JvTouchScrollPane pScroll = new JvTouchScrollPane(this, pBody);

	public MonitorPanel( IvHR owner ) {
		super(owner);

		setLayout( new BorderLayout() );
		add( pScroll );
		
		setBackground(VgsDef.Board.PanelBGColor);
		
		pBody.setLayout( new JvBlockLayout() );
		pBody.add(pAptPanel);

	}

	private class AptPanel extends JvComponent implements JvEventDispatcher.Listener {

		private final int cols = 6;

		public AptPanel( IvHR owner ) {
			super(owner);
			setBackground(VgsDef.Board.PanelBGColor);

			refreshAptContainers();
			JvEventDispatcher.addListener("EVENT_AptListChanged", this);
		}

		private void refreshAptContainers() {
			// Rows are the ceiling of count over 6: 13 containers give (13+5)/6 = 3 rows, and an
			// empty list gives 0, raised to 1. Preferred height is 300 pixels per row.
			int rows = (AccCtrlManager.getAptContainers().size() + cols - 1) / cols;
			if( rows<=0 ) rows = 1;
			setLayout(new JvGridLayout(cols, rows));
			setPreferredSize( 0, rows*300 );
			
			int i=0;
			for( AptContainer apt : AccCtrlManager.getAptContainers() ) {
				// Cards fill rows left to right: the 8th container, i=7, lands in column 1 of row
				// 1.
				final int x = i % cols;
				final int y = i / cols;
				add( JvGridLayout.encode(x, y, 1, 1), new AptGUI(this,apt) );
				i++;
			}
		}
		
		@Override
		public void event(Object sender, String eventCode) 
		{
			if( JvString.isSameText(eventCode,"EVENT_AptListChanged") ) {
				
				removeAll();
				refreshAptContainers();
				
				revalidate();
				repaint();
			}
		}
	}
	
}

/*
 * Shows the local log in a titled, bordered, read-only text pane inside a scroll pane. The
 * constructor registers an appender that writes CFG.localLogger output into that pane, and
 * clearRows empties its text.
 */
package com.alvorio.app.access.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvFormPanel;
import com.alvorio.vcl.JvScrollPane;
import com.alvorio.vcl.JvTextPane;
import com.alvorio.vcl.JvTextPaneAppender;
import com.alvorio.vcl.JvTouchScrollPane;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class LogPanel extends JvComponent {

	private final JvTouchScrollPane pScroll = new JvTouchScrollPane(this, new JvComponent(this) );

	private static final int MARGIN = 6;
	private String title;
	private String iconName;
	
    public JvTextPane textPane = new JvTextPane(this);
    

	public LogPanel( IvHR owner ) {
		super( owner );
		
		title = "Log";
		iconName = "log.png";
		
	    // Margin outside, line border inside it, so the line sits 6 pixels in from the panel's
	    // edges.
	    Border brdMargin = new EmptyBorder(MARGIN, MARGIN, MARGIN, MARGIN);
	    Border brdLine = new LineBorder(VgsDef.Board.BorderColor);
	    setBorder(new CompoundBorder(brdMargin,brdLine) );
	    setLayout(new BorderLayout());

	    add( new JvFormPanel.FieldTitlePanel(this, title, iconName), BorderLayout.NORTH );

	    textPane.setFont(new Font("Courier New",Font.PLAIN,14));
	    
	    textPane.setEditable(false);
	    textPane.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
	    
	    // JPanel does not implement Scrollable, so a viewport sizes it to its preferred size; the
	    // text pane then keeps its preferred width and long lines scroll sideways instead of
	    // wrapping.
	    JPanel noWrapPanel = new JPanel(new BorderLayout());
	    noWrapPanel.add(textPane);

	    JvScrollPane scrollPane = new JvScrollPane(this, noWrapPanel);
	    
	    add( scrollPane, BorderLayout.CENTER );
	    CFG.localLogger.addAppender( new JvTextPaneAppender( textPane ) );

	}

	public void clearRows()
	{
		textPane.setText("");
	    add( new JvFormPanel.FieldTitlePanel(this, title, iconName), BorderLayout.NORTH );
	}
}

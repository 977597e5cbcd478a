/*
 * Builds a panel showing who holds a lock: a centered padlock title on top, and below it an
 * optional notes line followed by user, workstation and lock-time lines read from a DOLockInfo.
 * The body uses JvBlockLayout with 20-pixel padding. Each info line is a left-aligned black label
 * made by createLabel, with the caption in plain text and the value in bold.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOLockInfo;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvImageCache;
import com.alvorio.vcl.JvLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class LockInfoPanel extends JvComponent {

	private final JvLabel lblTitle = new JvLabel(this,
			CFG.getLang().Common.LockInfo.getText(),
			JvImageCache.getIcon("font-awesome-\uf023", VgsDef.FlatListItem.IconSize),
			SwingConstants.CENTER);
	private final JvLabel lblNotes = new JvLabel(this);
	private final JvComponent pContent = new JvComponent(this);
	
	public LockInfoPanel(IvHR owner, DOLockInfo lockInfo, String notes) {
		super(owner);

		setLayout(new BorderLayout());
		
		add(lblTitle, BorderLayout.NORTH);
		add(pContent, BorderLayout.CENTER);
		
		pContent.setLayout(new JvBlockLayout());
		pContent.setBorder(new EmptyBorder(20, 20, 20, 20));
		
		// The notes label is added only when notes are given; the styling further down is applied
		// to it either way.
		if (notes != null) {
			pContent.add(lblNotes);
			lblNotes.setText(notes);
		}
		
		pContent.add(createLabel(CFG.getLang().Common.User.getText(), lockInfo.UserAccountName.getString()));
		pContent.add(createLabel(CFG.getLang().Common.Workstation.getText(), lockInfo.WorkstationName.getString()));
		// The lock time is shown in the short date-time format.
		pContent.add(createLabel(CFG.getLang().Common.DateTime.getText(), lockInfo.LockDateTime.getDate2().format(VgsDef.ShortDateTimeFormat)));
		
		VgsDef.Text.TitleFont.assignTo(lblTitle);
		lblTitle.setForeground(Color.BLACK);
		lblTitle.setBorder(new EmptyBorder(10, 10, 10, 10));
		
		lblNotes.setHorizontalAlignment(SwingConstants.LEFT);
		lblNotes.setFont(VgsDef.Text.SectionFont.getFont().deriveFont(Font.PLAIN));
		lblNotes.setForeground(Color.BLACK);
		lblNotes.setBorder(new EmptyBorder(0, 0, 10, 0));
	}

	private JvLabel createLabel(String caption, String value) {
		JvLabel result = new JvLabel(this);
		result.setHorizontalAlignment(SwingConstants.LEFT);
		result.setFont(VgsDef.Text.SectionFont.getFont().deriveFont(Font.PLAIN));
		result.setForeground(Color.BLACK);
		// Swing renders text that starts with <html> as HTML, so only the value after "caption: "
		// appears in bold.
		result.setText("<html>" + caption + ": <b>" + value + "</b></html>");
		return result;
	}

}

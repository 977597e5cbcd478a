/*
 * Shows a dialog that lists the external media document templates granted in the user rights, with
 * one panel per template. Each panel loads its template on a worker thread and shows a wait
 * animation until the icon and name arrive. A Toolkit-wide key listener, added in the constructor
 * and removed in destroy, moves the selection with Up and Down and clicks the selected panel on
 * Enter. Escape closing is turned off, and clicking a panel hides the dialog and passes its
 * template to the listener.
 */
package com.alvorio.app.pos.forms;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.entity.dataobject.DOEnt_DocTemplate;
import com.alvorio.library.CFG;
import com.alvorio.library.OC;
import com.alvorio.ticket.dataobject.DODocTemplate;
import com.alvorio.ui.BoardDialogBase;
import com.alvorio.ui.TaskPadListItem;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvImageCache;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvWaitGlass;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class FrmExternalDocTemplate extends BoardDialogBase
{
	private final JvLabel lblTitle = new JvLabel(this, CFG.getLang().DocTemplate.PleaseSelectMediaTemplate.getText(), SwingConstants.CENTER);
	private final JvComponent pBody = new JvComponent(this);
	private final transient IFrmExternalDocTemplateListener listener;
	/**
	 * A value of -1 means no selection, so the first Down selects index 0.
	 */
	private int selIndex = -1;

	public FrmExternalDocTemplate(IvHR owner, IFrmExternalDocTemplateListener listener)
	{
		super(owner);
		this.listener = listener;
		setEscapeClose(false);
		
		setLayout(new BorderLayout(0, VgsDef.BoardBtn.ButtonMargin * 2));
		add(lblTitle, BorderLayout.NORTH);
		add(pBody, BorderLayout.CENTER);
		
		// lblTitle
		VgsDef.Text.TitleFont.assignTo(lblTitle);
		
		// pBody
		pBody.setLayout(new JvBlockLayout());
		// Panels are added in the order of the rights array, and that order is the order Up and
		// Down move through.
		for (String docTemplateId : CFG.getRights().ExternalMediaTemplates.getArray())
			pBody.add(new DocTemplatePanel(this, docTemplateId));
		
		// Global events
		Toolkit.getDefaultToolkit().addAWTEventListener(keyEventListener, AWTEvent.KEY_EVENT_MASK); 
	}
	
	protected void destroy()
	{
		Toolkit.getDefaultToolkit().removeAWTEventListener(keyEventListener);
		super.destroy();
	}
	
	public void showDialog()
	{
		super.showDialog();
		// Focus is requested after the dialog is shown so that key presses reach it.
		requestFocusInWindow();
	}

	private transient AWTEventListener keyEventListener = new AWTEventListener()
	{
		public void eventDispatched(AWTEvent event) 
		{
			// Key pressed
			if (event.getID() == KeyEvent.KEY_PRESSED && event instanceof KeyEvent)
			{
				// Movings
				KeyEvent ke = (KeyEvent)event;
				// Down from -1 selects 0, and Up at 0 stays at 0 because setSelIndex clamps the
				// index.
				if (ke.getKeyCode() == KeyEvent.VK_DOWN)
					setSelIndex(selIndex + 1);				
				else if (ke.getKeyCode() == KeyEvent.VK_UP)
					setSelIndex(selIndex - 1);
				else if (ke.getKeyCode() == KeyEvent.VK_ENTER && selIndex >= 0)
					getItem(selIndex).doClick();
			}		
		}
	};
	
	private DocTemplatePanel getItem(int index)
	{
		return (DocTemplatePanel)pBody.getComponent(selIndex);
	}
	
	private void setSelIndex(int selIndex)
	{
		// The index is clamped to the panel range: with 3 panels, 5 becomes 2 and -1 becomes 0.
		// With no panels the upper bound is -1, so the selection stays -1.
		selIndex = Math.min(Math.max(0, selIndex), pBody.getComponentCount() - 1);
		if (this.selIndex != selIndex)
		{
			// The old panel is deselected before the new one is marked, so at most one panel shows
			// as selected.
			if (this.selIndex >= 0)
				getItem(this.selIndex).setSelected(false);
			this.selIndex = selIndex;
			if (this.selIndex >= 0)
				getItem(this.selIndex).setSelected(true);
		}
	}

	private class DocTemplatePanel extends TaskPadListItem
	{
		private final JvWaitGlass pWait = new JvWaitGlass(this);
		private final JvLabel lblIcon = new JvLabel(this);
		private final JvLabel lblName = new JvLabel(this);
		private DODocTemplate docTemplate = null;
		
		public DocTemplatePanel(IvHR owner, final String docTemplateId)
		{
			super(owner);
			// Each panel is four buttons wide and keeps its default height.
			setPreferredSize(VgsDef.BoardBtn.ButtonSize * 4, getPreferredSize().height);
			setLayout(new BorderLayout(VgsDef.BoardBtn.ButtonMargin * 2, 0));

			add(pWait);
			pWait.setBackground(Color.WHITE);
			pWait.setForeground(Color.BLACK);
			JvThreadUtils.run(new Thread()
			{
				public void run()
				{
					pWait.startAnimation();
					try
					{
						// OC.getSync runs on this worker thread, so the wait glass animates while
						// the template loads. The widget changes are then posted to the Swing
						// thread.
						docTemplate = ((DOEnt_DocTemplate)OC.getSync(DOEnt_DocTemplate.class, docTemplateId)).DocTemplate;
						SwingUtilities.invokeLater(new Thread()
						{
							public void run()
							{
								// Replace the wait glass with the loaded template
								remove(pWait);
								add(lblIcon, BorderLayout.WEST);
								add(lblName, BorderLayout.CENTER);
								
								// lblIcon
								lblIcon.setIcon(JvImageCache.getIcon(docTemplate.IconName.getString(), VgsDef.FlatListItem.IconSize));
								
								// lblName
								lblName.setText(docTemplate.DocTemplateName.getString());
								VgsDef.Text.TitleFont.assignTo(lblName);

								// UI
								forceRepaint();
							}
						});
					}
					finally
					{
						// The animation stops whether the load succeeds or throws.
						pWait.stopAnimation();
					}
				}});
		}
		
		protected void doClick()
		{
			// The dialog hides before the listener receives this panel's template.
			hideDialog();
			if (listener != null)
				listener.done(docTemplate);
		}
	}
}

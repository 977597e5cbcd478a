/*
 * Lets the user pick a date from a calendar and then confirm or dismiss it. Confirming by the OK
 * button or the Enter key passes the date part of the chosen value to the sale flow's shared
 * shop-cart controller and then hides the main form's dark layer. Cancelling only hides the layer.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.forms.FrmMain;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvCalendar;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvGridLayout;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

public class TrnCorrectionPanel extends JvComponent
{
	private final JvCalendar pCalendar=new JvCalendar(this);
	private final OkAction aOk=new OkAction(this);
	private final CancelAction aCancel=new CancelAction(this);
	private final JvAppleBtn btnOk=new JvAppleBtn(this,aOk);
	private final JvAppleBtn btnCancel=new JvAppleBtn(this,aCancel);
	
	public TrnCorrectionPanel(IvHR owner) 
    {
	    super(owner);
	    
	    // The preferred size is four by five board-button sizes, matching the grid so that each
	    // cell is one button size across.
	    int btnSize=VgsDef.BoardBtn.ButtonSize;
	    
	    setPreferredSize(btnSize*4,btnSize*5);
	    
	    setLayout(new JvGridLayout(4,5));
	    // The calendar fills the first four rows, and OK and Cancel split the bottom row with two
	    // cells each.
	    add(JvGridLayout.encode(0,0,4,4),pCalendar);
	    add(JvGridLayout.encode(0,4,2,1),btnOk);
	    add(JvGridLayout.encode(2,4,2,1),btnCancel);
    }
	
	private class OkAction extends JvAction
	{
		public OkAction(IvHR owner) 
        {
	        super(owner);
	        
	        setIconName("font-awesome-\uf00c");
	        
	        JvUtils.registerShortCut(TrnCorrectionPanel.this,this,KeyEvent.VK_ENTER);
        }

		@Override
		public void execute(ActionEvent e)
		{
			// Only the date part of the calendar value is passed on, and the layer is hidden
			// afterwards whatever date was chosen.
			SaleFlow.shopCartController.setSupFiscalDate(pCalendar.getDate2().getDatePart());
			FrmMain.getInstance().hideDarkLayer();
		}
	}
	
	private class CancelAction extends JvAction
	{
		public CancelAction(IvHR owner) 
        {
	        super(owner);
	        
	        setIconName("font-awesome-\uf00d");
        }

		@Override
		public void execute(ActionEvent e)
		{
			FrmMain.getInstance().hideDarkLayer();
		}
	}
}

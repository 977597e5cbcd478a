/*
 * Shows a dialog that takes a coupon barcode, either typed or delivered by an external media read
 * event, and asks the shop cart controller for the coupon that applies to it. OK checks that the
 * field holds text, locks the controls and runs the lookup on a worker thread. On success the
 * dialog hides and the listener receives the coupon; on failure the message appears in a red label
 * with a beep. Editing the field hides that label again. Cancel clears the coupon and hides the
 * dialog without calling the listener.
 */
package com.alvorio.app.pos.forms;

import com.alvorio.JvEventAdapter;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.EUserException;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvCLDef;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.plugin.ExternalReadEvent;
import com.alvorio.ticket.dataobject.DOPromoRule;
import com.alvorio.ticket.library.PromoController;
import com.alvorio.ui.BoardDialogBase;
import com.alvorio.ui.BoardDialogButtonPanel;
import com.alvorio.ui.BoardDialogTitle;
import com.alvorio.vcl.IvChangeListener;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvColor;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvShadeLabel;
import com.alvorio.vcl.JvTouchEdit;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class FrmCouponPickup extends BoardDialogBase
{
	public static class Result
	{
		public DOPromoRule promoRule = null;
	}

	private final BoardDialogTitle pHeader = new BoardDialogTitle(this, "font-awesome-\uf002", CFG.getLang().Product.CouponPickup.getText());
	private final JvComponent pContent = new JvComponent(this);
	private final JvTouchEdit txtBarcode = new JvTouchEdit(this);
	private final JvShadeLabel lblError = new JvShadeLabel(this, CFG.getLang().Common.Error.getText());
	private final JvAction aOk = new OkAction(this); 
	private final JvAction aCancel = new CancelAction(this);
	private final BoardDialogButtonPanel pButtons = new BoardDialogButtonPanel(this, new JvAction[] {aOk, aCancel});
	
	/**
	 * May be null; OK checks it before calling done.
	 */
	private final transient IFrmCouponPickupListener listener;
	/**
	 * Written by the lookup thread with each OK and reset to null by Cancel.
	 */
	private transient PromoController.CouponBean coupon = null;

	public FrmCouponPickup(IvHR owner, IFrmCouponPickupListener listener)
	{
		super(owner);
		this.listener = listener;
		setLayout(new BorderLayout());
		add(pHeader, BorderLayout.NORTH);
		add(pContent, BorderLayout.CENTER);
		add(pButtons, BorderLayout.SOUTH);
		
		// Padding on all four sides is twice the board button margin.
		int m = VgsDef.BoardBtn.ButtonMargin * 2;
		pContent.setLayout(new JvBlockLayout());
		pContent.setBorder(new EmptyBorder(m, m, m, m));
		pContent.add(txtBarcode);
		pContent.add(lblError);
		
		// txtBarcode
		VgsDef.Text.SectionFont.assignTo(txtBarcode);
		txtBarcode.setTextHint("Insert a barcode");
		txtBarcode.addChangeListener(new TextChangeAdapter(txtBarcode));
		txtBarcode.setDefaultFocus(true);
		
		// lblError
		VgsDef.Text.SectionFont.assignTo(lblError);
		lblError.setFrontColor(JvColor.fromHex(JvCLDef.Colors.clrRed));
		// Stays hidden until showError runs, and is hidden again by TextChangeAdapter on the next
		// edit.
		lblError.setVisible(false);
		
		// Media reader event
		JvEventDispatcher.addListener("EVENT_ExternalRead", new JvEventAdapter(this)
		{
			public void event(Object sender, String eventCode)
			{
				// Reading from external media
				if (sender != null && sender instanceof ExternalReadEvent)
 				{
 					// Media received
					final ExternalReadEvent event = (ExternalReadEvent)sender;
					// A read whose code JvString.isSameText finds equal to the field text is
					// skipped, so the same media read twice does not run the lookup again.
					if (!JvString.isSameText(txtBarcode.getText(), event.mediaCode))
						SwingUtilities.invokeLater(new Thread() { public void run()
						{
							// The text is set and OK is run on the Swing event thread, in that
							// order, so OK checks the code just read. A read while a lookup runs
							// is ignored, as OK is.
							if (!aOk.isEnabled())
								return;
							txtBarcode.setText(event.mediaCode);
	 						aOk.execute(null);		
						}});
 				}	
			}
		});		
	}

	public static void execute(IFrmCouponPickupListener listener)
	{
		FrmCouponPickup frm = new FrmCouponPickup(null, listener);
		frm.showDialog();
	}
	
	private void showError(String text)
	{
		lblError.setText(text);
		lblError.setVisible(true);
		// The dialog is resized because the label has just become visible and needs room.
		refreshFormSize();
		// The beep is the audible cue that accompanies the on-screen error.
		Toolkit.getDefaultToolkit().beep();
	}	
	
	private class TextChangeAdapter extends JvHRObject implements IvChangeListener
	{
		public TextChangeAdapter(IvHR owner)
		{
			super(owner);
		}
		
		public void changed(Object source, Object item)
		{
			if (lblError.isVisible())
				lblError.setVisible(false);
		}		
	}
	
	private class OkAction extends JvAction
	{
		public OkAction(IvHR owner)
		{
			super(owner);
			setIconName("font-awesome-\uf00c");
			// Pressing Enter runs OK, the same as pressing the button.
			putValue(ACCELERATOR_KEY, getSimpleKeyStroke(KeyEvent.VK_ENTER));
		}

		public void execute(ActionEvent e)
		{
			// Checking the barcode
			if (JvString.getNull(txtBarcode.getText()) == null)
				showError(CFG.getLang().Common.PleaseEnterBarcodeOrTDSSN.getText());
			else
			{
				// Fix UI
				setEnabled(false);
				// Disabling OK here also makes the media read handler drop reads until the lookup
				// ends.
				setLoading(true);
				aCancel.setEnabled(false);
				txtBarcode.setEnabled(false);

				// Wait...
				JvThreadUtils.run(new Thread() { public void run()
				{
					try
					{
						// The lookup runs off the Swing thread. An EUserException shows its own
						// message, and any other Throwable shows the generic error and prints its
						// stack trace.
						coupon = SaleFlow.shopCartController.getApplicableCoupon(txtBarcode.getText());
						
						// Closing frm
						hideDialog();
						if (listener != null)
							listener.done(coupon);
					}
					catch (EUserException ue)
					{
						showError(ue.getMessage());
					}
					catch (Throwable t)
					{
						showError(CFG.getLang().Common.GenericError.getText());
						t.printStackTrace();
					}
					finally
					{				
						// Fix UI
						setLoading(false);
						// The finally block re-enables every control on success and on failure.
						setEnabled(true);
						aCancel.setEnabled(true);
						txtBarcode.setEnabled(true);
					}
				}});
			}
		}
	}

	private class CancelAction extends JvAction
	{
		public CancelAction(IvHR owner)
		{
			super(owner);
			setIconName("font-awesome-\uf00d");
		}

		public void execute(ActionEvent e)
		{
			coupon = null;
			hideDialog();
		}
	}
}

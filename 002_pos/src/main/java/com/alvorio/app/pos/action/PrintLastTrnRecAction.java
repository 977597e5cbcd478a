/*
 * Reprints the last transaction receipt with the transaction receipt document template. It is
 * enabled only when a last receipt exists and that template id is configured, and it re-checks
 * this on each receipt-changed event. Executing shows the main message panel and starts a
 * PrintReceiptThread; the panel is hidden when printing ends either way.
 */
package com.alvorio.app.pos.action;

import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.library.PrintListener;
import com.alvorio.app.pos.library.PrintReceiptThread;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvHRObject;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.CFG;

import java.awt.event.ActionEvent;

public class PrintLastTrnRecAction extends VgsBaseAction {
	public PrintLastTrnRecAction( IvHR owner ) {
		super( owner, "2DD582EF-DDAE-464E-87EB-521B35BE0F5C", "Operation", "3.Operation_Misc" );
		setIconName( "brdgly-receipt.png" );

		JvEventDispatcher.addListener( "EVENT_TrnReceiptChanged", new StatusChangeAdapter( this ) );
	}

	@Override
	protected void initText() {
		super.initText();
		setCaption( CFG.getLang().Receipt.LastReceipt.getText() );
	}

	@Override
	protected void doRefreshEnabled() {
		// Needs both a last receipt and the TrnReceipt_DocTemplateId right.
		setEnabled( (SaleFlow.getStepPrintReceipt().getLastTrnReceipt() != null) && (!CFG.getRights().TrnReceipt_DocTemplateId.isNull()) );
	}

	@Override
	protected void doExecute( ActionEvent e ) {
		// A missing last receipt raises a RuntimeException with the localized not-available text.
		if( SaleFlow.getStepPrintReceipt().getLastTrnReceipt() == null ) {
			throw new RuntimeException( CFG.getLang().Receipt.LastReceiptNotAvailable.getText() );
		}

		FrmMain.getInstance().showMessagePanel();

		FrmMain.getInstance().setMessageText( CFG.getLang().Receipt.PrintingReceipt.getText() );

		// Printing runs on a separate thread; the message panel stays up until PrintAdapter is
		// called back.
		new PrintReceiptThread( CFG.getRights().TrnReceipt_DocTemplateId.getString(), SaleFlow.getStepPrintReceipt().getLastTrnReceipt(), new PrintAdapter() ).start();
	}

	/**
	 * Hides the message panel on success and failure alike.
	 */
	private static class PrintAdapter implements PrintListener {
		@Override
		public void printDone() {
			FrmMain.getInstance().hideMessagePanel();
		}

		@Override
		public void printFailed() {
			FrmMain.getInstance().hideMessagePanel();
		}
	}

	/**
	 * Listener for EVENT_TrnReceiptChanged that refreshes the enabled state on each receipt
	 * change.
	 */
	private class StatusChangeAdapter extends JvHRObject implements JvEventDispatcher.Listener {
		public StatusChangeAdapter( IvHR owner ) {
			super( owner );
		}

		@Override
		public void event( Object sender, String eventCode ) {
			refreshEnabled();
		}
	}
}

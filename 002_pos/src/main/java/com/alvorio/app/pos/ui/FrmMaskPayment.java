/*
 * Collects payment metadata for the given mask IDs in a board dialog. A MetaDataPanel is set up
 * with the masks and bound to FrmMaskPaymentMetaDataList. OK checks required fields, flushes the
 * panel into that list, passes the list to the listener and hides the dialog. Cancel unbinds the
 * data and hides without notifying. Both buttons first call slideBack on the panel and do nothing
 * more when it returns true.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.Application;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.FtList;
import com.alvorio.ticket.dataobject.DOMetaDataItem;
import com.alvorio.ui.BoardDialogBase;
import com.alvorio.ui.BoardDialogButtonPanel;
import com.alvorio.ui.BoardDialogTitle;
import com.alvorio.vcl.JvAction;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

/**
 * Dialog for entering payment metadata defined by the given masks.
 */

public class FrmMaskPayment extends BoardDialogBase {

	private final JvAction aOk = new OkAction(this);
	private final JvAction aCancel = new CancelAction(this);

	private final BoardDialogTitle pTitle = new BoardDialogTitle(this, null, null);
	private final BoardDialogButtonPanel pFooter = new BoardDialogButtonPanel(this, new JvAction[] { aOk, aCancel });

	/**
	 * Public, and the same instance on every confirm, so the listener receives this list itself
	 * after flushData has filled it.
	 */
	public final FtList<DOMetaDataItem> FrmMaskPaymentMetaDataList = new FtList<>(null, DOMetaDataItem.class, "FrmMaskPaymentMetaDataList");

	private final transient IFrmMaskPaymentListener listener;
	private final MetaDataPanel pMetaData;

	public FrmMaskPayment(IvHR owner, String[] maskIds, IFrmMaskPaymentListener listener) {
		super(owner);
		this.listener = listener;
		pMetaData = new MetaDataPanel(owner, null);
		pMetaData.setMaskIDs(maskIds);
		pMetaData.setPreferredSize(VgsDef.BoardBtn.ButtonSize * 7, VgsDef.BoardBtn.ButtonSize * 5);
		pMetaData.setData(FrmMaskPaymentMetaDataList);
		setEscapeClose(true);
		setLayout(new BorderLayout());
		add(pTitle, BorderLayout.NORTH);
		add(pMetaData, BorderLayout.CENTER);
		add(pFooter, BorderLayout.SOUTH);
	}

	public static void execute(String title, String[] maskIds, IFrmMaskPaymentListener listener) {
		FrmMaskPayment frm = new FrmMaskPayment(null, maskIds, listener);
		frm.pTitle.setTitle(title);
		frm.showDialog();
	}

	/*
	 * Button actions
	 */

	private class OkAction extends JvAction {

		public OkAction(IvHR owner) {
			super(owner);
			setIconName("font-awesome-\uf00c");
			putValue(JvAction.ACCELERATOR_KEY, getSimpleKeyStroke(KeyEvent.VK_ENTER));
		}

		@Override
		public void execute(ActionEvent e) {
			if (!pMetaData.slideBack()) {
				try {
					doConfirm();
					// The listener is optional; without one the dialog still closes after a
					// successful confirm.
					if (listener != null)
						listener.done(FrmMaskPaymentMetaDataList);
					hideDialog();
				} catch (Throwable t) {
					Application.handleException(t);
				}
			}
		}

	}

	private class CancelAction extends JvAction {

		public CancelAction(IvHR owner) {
			super(owner);
			setIconName("font-awesome-\uf00d");
			putValue(JvAction.ACCELERATOR_KEY, getSimpleKeyStroke(KeyEvent.VK_ESCAPE));
		}

		@Override
		public void execute(ActionEvent e) {
			if (!pMetaData.slideBack()) {
				pMetaData.setData(null);
				hideDialog();
			}
		}

	}

	/**
	 * Checks required fields before flushing, so flushData is skipped whenever the check throws.
	 */
	private void doConfirm() {
		pMetaData.checkRequiredFields();
		pMetaData.flushData();
	}
}

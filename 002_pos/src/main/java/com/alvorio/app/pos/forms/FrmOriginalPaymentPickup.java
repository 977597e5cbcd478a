/*
 * Lists the sale's original payments for one payment method in a touch-scrollable panel, so the
 * user can pick one or override that choice. initContent, run through JvThreadUtils.run, reads the
 * original payment list from the sale flow's payment step. It adds one item for each matching
 * payment with a positive amount, then resizes the scroll area and the form. Clicking an item
 * passes that payment and its index in the full list to listener.confirm, then hides the dialog.
 * Override confirms with null and -1 when the current rights allow it. Otherwise it asks for a
 * supervisor login and reopens this picker when the supervisor lacks the right or the login is
 * cancelled.
 */
package com.alvorio.app.pos.forms;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.entity.dataobject.DOEnt_User;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOPaymentRecap;
import com.alvorio.ticket.lookup.LkSNPaymentType;
import com.alvorio.ui.BoardDialogBase;
import com.alvorio.ui.BoardDialogButtonPanel;
import com.alvorio.ui.TaskPadListItem;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvImageCache;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvTouchScrollPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

public class FrmOriginalPaymentPickup extends BoardDialogBase {
	private final JvComponent pContent = new JvComponent(this);
	private final JvTouchScrollPane pScroll = new JvTouchScrollPane(this, pContent);
	
	private final JvLabel lblTitle = new JvLabel(this, CFG.getLang().Payment.SelectPayment.getText());
	
	private final JvAction aCancel = new CancelAction(this);
	private final JvAction aOverride = new OverrideAction(this);
	private final BoardDialogButtonPanel pButtons = new BoardDialogButtonPanel(this, new JvAction[] { aOverride, aCancel });
	
	private final Long selectedAmount; // if not null, the shown amount is capped to it
	private final String paymentMethodId;
	private final transient IFrmOriginalPaymentPickupListener listener;
	
	public FrmOriginalPaymentPickup(final IvHR owner, final String paymentMethodId, final Long selectedAmount, final IFrmOriginalPaymentPickupListener listener) {
		super(owner);
		
		this.paymentMethodId = paymentMethodId;
		this.selectedAmount = selectedAmount;
		this.listener = listener;
		
		setLayout(new JvBlockLayout());
		add(lblTitle, BorderLayout.NORTH);
		add(pScroll, BorderLayout.CENTER);
		add(pButtons, BorderLayout.SOUTH);
		
		// m is twice the button margin, and the top padding is one and a half m, rounded. For
		// example, a margin of 5 gives m 10 and a top of 15.
		int m = VgsDef.BoardBtn.ButtonMargin * 2;
		pContent.setBorder(new EmptyBorder(Math.round(m * 1.5f), m, m, m));
		pContent.setLayout(new JvBlockLayout());
		
		VgsDef.Text.TitleFont.assignTo(lblTitle);
		lblTitle.setForeground(Color.BLACK);
		lblTitle.setHorizontalAlignment(JLabel.CENTER);
		
		initContent(paymentMethodId);
	}
	
	public static void execute(final String paymentMethodId, final Long selectedAmount, final IFrmOriginalPaymentPickupListener listener) {
		FrmOriginalPaymentPickup frm = new FrmOriginalPaymentPickup(null, paymentMethodId, selectedAmount, listener);
		frm.showDialog();
	}
	
	private void initContent(final String paymentMethodId) {		
		JvThreadUtils.run(new Thread() {
			@Override public void run() {
				final List<DOPaymentRecap> originalPaymentList = SaleFlow.getStepPayment().getOriginalPaymentList();
				DOPaymentRecap paym;
				
				// i counts positions in the full original list, not among the shown items. The
				// index handed back on click therefore refers to the list the sale flow holds.
				for (int i = 0; i < originalPaymentList.size(); i++) {
					paym = originalPaymentList.get(i);
					
					// Payments of other methods, and those with a zero or negative amount, are
					// left out.
					if (paym.PaymentMethodId.isSameString(paymentMethodId) && paym.PaymentAmount.getMoney() > 0)
						pContent.add(new PaymentListItemPanel(null, paym, selectedAmount, i));
				}
				
				// Sizing runs after all items are added, so the scroll height reflects the final
				// count.
				recalcPreferredSize();
				refreshFormSize();
			}
		});
	}
	
	private void recalcPreferredSize() {
		Insets insets = getInsets();		
		// The height fits at most five items. For example, 3 payments give 3 item heights, and 8
		// give 5 with the rest reachable by scrolling. The dialog's own top and bottom insets are
		// added.
		pScroll.setPreferredSize(0, VgsDef.FlatListItem.ItemHeight * Math.min(pContent.getComponentCount(), 5) + insets.top + insets.bottom);
	}
	
	private void doConfirm(final DOPaymentRecap paym, final int index) {
		if (listener != null)
			listener.confirm(paym, index);
		
		hideDialog();
	}
	
	////////////////////////////////////////////
	// PaymentListItemPanel
	////////////////////////////////////////////
	private class PaymentListItemPanel extends TaskPadListItem {
		private final JvLabel lblIcon = new JvLabel(this);
		private final DOPaymentRecap originalPayment;
		/**
		 * The position in the full original payment list, passed back unchanged on click.
		 */
		private final int paymentIndex;
		
		/**
		 * Title labels use the title font and sit at the bottom of their cell. Subtitle labels use
		 * the subtitle font and sit at the top, so a title and the subtitle in the row below it
		 * meet in the middle. rightAligh only changes the horizontal alignment.
		 */
		private JvLabel createLabel(final IvHR owner, final boolean title, final boolean rightAligh, final String text) {
			JvLabel lbl = new JvLabel(owner, text);
			
			if (title) {
				VgsDef.Text.TitleFont.assignTo(lbl);
				lbl.setForeground(VgsDef.Text.TitleColor);
				lbl.setVerticalAlignment(JLabel.BOTTOM);
				
				if (rightAligh)
					lbl.setHorizontalAlignment(JLabel.RIGHT);
			} else {
				VgsDef.Text.SubTitleFont.assignTo(lbl);
				lbl.setForeground(VgsDef.Text.SubTitleColor);
				lbl.setVerticalAlignment(JLabel.TOP);
				
				if (rightAligh)
					lbl.setHorizontalAlignment(JLabel.RIGHT);
			}
			
			return lbl;
		}
		
		public PaymentListItemPanel(final IvHR owner, final DOPaymentRecap originalPayment, final Long selectedAmount, final int paymentIndex) {
			super(owner);
			
			this.originalPayment = originalPayment;
			this.paymentIndex = paymentIndex;
					
			// The shown amount is the payment amount capped by selectedAmount. For example, a
			// payment of 5000 with selectedAmount 3000 shows 3000, while the max line still uses
			// 5000.
			long amount = originalPayment.PaymentAmount.getMoney();
			
			if (selectedAmount != null)
				amount = Math.min(amount, selectedAmount);
			
			setSelectOnMouseDown(true);
			
			setLayout(new JvGridLayout(20, 2));
			
			if (originalPayment.PaymentType.isLookup(LkSNPaymentType.CreditCard)) {
				lblIcon.setIcon(JvImageCache.getIcon("pay_creditcard.png", VgsDef.FlatListItem.IconSize));
				add(JvGridLayout.encode(0, 0, 2, 2), lblIcon);
				add(JvGridLayout.encode(3, 0, 8, 1), createLabel(this, true, false, originalPayment.CreditCard.CardType.getString()));
				add(JvGridLayout.encode(3, 1, 8, 1), createLabel(this, false, false, originalPayment.CreditCard.MaskedCardNumber.getString()));
				// Both amounts are passed negated to the currency formatter, so the example above
				// formats -3000 and, on the max line, -5000.
				add(JvGridLayout.encode(11, 0, 9, 1), createLabel(this, true, true, CFG.formatMainCurr(-amount)));
				add(JvGridLayout.encode(11, 1, 9, 1), createLabel(this, false, true, "max " + CFG.formatMainCurr(-originalPayment.PaymentAmount.getMoney())));
			}
		}
		
		@Override protected void doClick() {
			super.doClick();			
			doConfirm(originalPayment, paymentIndex);
		}
	}
	
	////////////////////////////////////////////
	// CancelAction
	////////////////////////////////////////////
	private class CancelAction extends JvAction {
		public CancelAction(final IvHR owner) {
			super(owner);
			setIconName("font-awesome-\uf00d");
			// Escape triggers the same cancel, which hides the dialog without calling the
			// listener.
			putValue(Action.ACCELERATOR_KEY, getSimpleKeyStroke(KeyEvent.VK_ESCAPE));
		}
		
		@Override public void execute(final ActionEvent e) {
			hideDialog();
		}
	}
	
	////////////////////////////////////////////
	// OverrideAction
	////////////////////////////////////////////
	private class OverrideAction extends JvAction {
		public OverrideAction(final IvHR owner) {
			super(owner);
			setIconName("brdgly-swipe.png");
		}
		
		@Override public void execute(final ActionEvent e) {
			// The picker is hidden before any rights check. If supervisor approval fails or is
			// cancelled, a new instance with the same arguments is opened instead of this one.
			hideDialog();
			
			// When the current rights lack the override permission, a supervisor must log in. When
			// they have it, the listener gets null and -1, meaning no original payment was chosen.
			if (!CFG.getRights().OverrideOriginalPaymentsRestriction.getBoolean()) {
				FrmSupervisorLogin.execute(new FrmSupervisorLogin.Adapter() {
					@Override public void confirmed(final DOEnt_User.DOUser supervisor) {
						// A supervisor without the permission sends the user back to a new picker;
						// one with it leads to confirm(null, -1).
						if (!supervisor.Rights.OverrideOriginalPaymentsRestriction.getBoolean())
							FrmOriginalPaymentPickup.execute(paymentMethodId, selectedAmount, listener);
						else if (listener != null)
							listener.confirm(null, -1);
					}
					
					@Override public void cancelled() {
						FrmOriginalPaymentPickup.execute(paymentMethodId, selectedAmount, listener);
					}
				}, false);
			} else if (listener != null)
				listener.confirm(null, -1);
		}
	}
}

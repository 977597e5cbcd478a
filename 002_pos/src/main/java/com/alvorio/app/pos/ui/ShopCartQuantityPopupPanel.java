/*
 * Builds a popup for one shopping-cart item: a number pad above a remove button, both acting on
 * the item passed in. A value confirmed on the pad is rounded, turned into a quantity change by
 * StepSelection.calcQuantityDelta and applied through SaleFlow's selection step. A click on the
 * remove button, when its action is enabled, removes the item from that step and hides the main
 * form's dark layer. Both effects are deferred to the Swing event queue.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.flow.step.StepSelection;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvMouseAdapter;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvCursor;
import com.alvorio.vcl.JvImageCache;
import com.alvorio.vcl.JvLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class ShopCartQuantityPopupPanel extends JvComponent {
	/**
	 * Row-high button built from the trash action's icon and a localized Remove caption; it uses
	 * the action only for its icon and enabled state, and performs the removal itself in doClick.
	 */
	private class TrashButton extends JvComponent {
		private final JvAction action;
		private boolean selected = false;

		public TrashButton(IvHR owner, JvAction action) {
			super(owner);
			this.action = action;
			int s = VgsDef.FlatListItem.ItemHeight;
			JvLabel lblIcon = new JvLabel(this, JvImageCache.getIcon(action.getIconName(), VgsDef.FlatListItem.IconSize));
			lblIcon.setHorizontalAlignment(JLabel.CENTER);
			lblIcon.setVerticalAlignment(JLabel.CENTER);
			lblIcon.setPreferredSize(new Dimension(s, s));
			JvLabel lblCaption = new JvLabel(this, CFG.getLang().Common.Remove.getText());
			VgsDef.Text.TitleFont.assignTo(lblCaption);
			setCursor(JvCursor.HandCursor);
			setPreferredSize(s, s);
			setLayout(new BorderLayout());
			add(lblIcon, BorderLayout.WEST);
			add(lblCaption, BorderLayout.CENTER);
			addMouseListener(new ThisMouseAdapter());
		}

		private class ThisMouseAdapter extends JvMouseAdapter {
			@Override
			public void mouseEasyClicked(MouseEvent e) {
				super.mouseEasyClicked(e);
				if (action.isEnabled())
					doClick();
			}

			@Override
			public void mousePressed(MouseEvent e) {
				super.mousePressed(e);
				// Highlights only when the action is enabled, so a disabled button gives no
				// pressed feedback.
				if (action.isEnabled())
					TrashButton.this.setSelected(true);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				super.mouseReleased(e);
				// Cleared without checking the action, so a release always drops the highlight,
				// even if the action was disabled during the press.
				TrashButton.this.setSelected(false);
			}

		}

		/**
		 * Repaints only when the state changes: the selection start colour while pressed, white
		 * otherwise.
		 */
		public void setSelected(boolean selected) {
			if (this.selected != selected) {
				this.selected = selected;
				setFillColor(selected ? VgsDef.FlatListItem.SelBGFromColor : Color.WHITE);
			}
		}

		private void doClick() {
			JvThreadUtils.eventQueueInvokeLater(new Thread() {
				@Override
				public void run() {
					SaleFlow.getStepSelection().removeItem(item);
					FrmMain.getInstance().hideDarkLayer();
				}
			});

		}
	}

	/**
	 * Cart item that both the pad and the remove button act on, fixed for the popup's lifetime.
	 */
	private final DOShopCart.DOShopCartItem item;

	public ShopCartQuantityPopupPanel(IvHR owner, DOShopCart.DOShopCartItem item, JvAction aTrash) {
		super(owner);
		this.item = item;
		setLayout(new BorderLayout(0, VgsDef.BoardBtn.ButtonMargin));
		// quantityAdapter is already set here although it is declared below, because field
		// initializers run before the constructor body.
		add(new NumPadPanel(null, true, quantityAdapter), BorderLayout.CENTER);
		add(new TrashButton(this, aTrash), BorderLayout.SOUTH);
	}

	private final transient NumPadPanel.NumPadPanelListener quantityAdapter = new NumPadPanel.NumPadPanelListener() {

		@Override
		public void done(final float value) {
			SwingUtilities.invokeLater(new Thread() {
				@Override
				public void run() {
					// Math.round rounds half up, so a pad value of 2.5 becomes 3 and 2.4 becomes 2
					// before the delta is computed.
					SaleFlow.getStepSelection().editItemQuantity(item, StepSelection.calcQuantityDelta(item,
							Math.round(value)));
				}
			});
		}

	};
}

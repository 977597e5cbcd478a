/*
 * Shows the item's portfolio wallet and reacts to clicks on its fields. Each clickable field has
 * an ID, and prefAdapter dispatches on that ID. It opens a credit-limit input, wallet activity,
 * account editing or a pick step of the sale flow. A credit limit set here is stored on the item
 * only when it differs from the portfolio's own, and null means "use the portfolio's". The
 * account, deposit and portfolio-group fields are bound to cart data, so they follow changes made
 * by the pick steps.
 */
package com.alvorio.app.pos.ui.shopcart;

import com.alvorio.Application;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.ui.TPB_WalletActivity;
import com.alvorio.app.pos.ui.account.TPB_AccountEdit;
import com.alvorio.cl.JvString;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.forms.FrmInput;
import com.alvorio.forms.FrmInputAdapter;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.vcl.DOPref;
import com.alvorio.vcl.JvPrefAdapter;
import com.alvorio.vcl.JvSlidablePanel;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.pref.JvPrefEditorBase;
import com.alvorio.vcl.pref.JvPrefEditorComplex;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.util.ArrayList;

import javax.swing.border.EmptyBorder;

public class SCID_Portfolio extends SCID_Base {
	private final JvPrefEditorComplex pPref = new JvPrefEditorComplex(this, CFG.getLang(), null, null);

	private final JvTouchScrollPane pScroll = new JvTouchScrollPane(this, pPref);

	public SCID_Portfolio(TPB_ShopCartItemDetails tpb, DOShopCart.DOShopCartItem item) {
		super(tpb, item);
		setLayout(new BorderLayout());
		add(pScroll);

		int m = VgsDef.BoardBtn.ButtonMargin;
		pScroll.setBorder(new EmptyBorder(m, m, m, m));

		ArrayList<DOPref.DOField> fields = new ArrayList<>();

		DOPref.DOField field;

		fields.add(new DOPref.DOField(null, JvPrefEditorBase.TYPE_CATEGORY, CFG.getLang().Payment.Wallet.getText()));

		field = new DOPref.DOField(null, JvPrefEditorBase.TYPE_LABEL, CFG.getLang().Common.Status.getText());
		field.DisplayValue.setString(CFG.getLang().Common.Active.getText());
		fields.add(field);

		field = new DOPref.DOField(null, JvPrefEditorBase.TYPE_CUSTOM, CFG.getLang().Account.Account.getText());
		// Bound rather than copied, so choosing an account through pickupItemAccount updates the
		// shown name.
		field.DisplayValue.bindData(this, item.Portfolio.AccountName, false);
		field.ID.setString("account-id");
		fields.add(field);

		// The deposit field's type depends on whether the cart's transaction is a portfolio merge.
		field = new DOPref.DOField(
			null,
			SaleFlow.getShopCart().Transaction.TransactionType.isLookup(LkSNTransactionType.PortfolioMerge)
				? 5
				: 8,
			CFG.getLang().Common.Deposit.getText());
		field.DisplayValue.bindData(this, item.WalletDeposit, false);
		field.ID.setString("wallet-deposit");
		fields.add(field);

		fields.add(new DOPref.DOField(null, JvPrefEditorBase.TYPE_CATEGORY, null));

		// The field type depends on the ModifyCreditLimit right, the same right that
		// showCreditLimitDialog checks.
		field =
			new DOPref.DOField(
				null, CFG.getRights().ModifyCreditLimit.getBoolean() ? 8 : 5,
				CFG.getLang().Common.CreditLimit.getText());
		field.ID.setString("wallet-credit-limit");
		fields.add(field);

		field = new DOPref.DOField(null, JvPrefEditorBase.TYPE_CUSTOM, CFG.getLang().Common.Balance.getText());
		field.DisplayValue.setString(JvString.formatCurr(item.Portfolio.WalletBalance.getMoney()));
		field.ID.setString("wallet-balance");
		fields.add(field);

		field = new DOPref.DOField(null, JvPrefEditorBase.TYPE_LABEL, CFG.getLang().Account.Credit.TotalAvailable.getText());
		// Uses the portfolio's limit, not any override on the item; for example, a balance of
		// 50.00 and a limit of 100.00 show 150.00.
		field.DisplayValue.setString(
			JvString.formatCurr(
				item.Portfolio.WalletBalance.getMoney() + item.Portfolio.WalletCreditLimit.getMoney()));
		fields.add(field);

		fields.add(new DOPref.DOField(null, JvPrefEditorBase.TYPE_CATEGORY, null));

		field = new DOPref.DOField(null, JvPrefEditorBase.TYPE_CUSTOM, CFG.getLang().Common.PortfolioGroup.getText());
		field.ID.setString("portfolio-group");
		field.StoredValue.bindData(this, SaleFlow.getShopCart().GroupWithPortfolioId, true);
		field.DisplayValue.bindData(this, SaleFlow.getShopCart().GroupWithPortfolioDesc, true);
		fields.add(field);

		pPref.setFields(fields);
		pPref.addPrefListener(prefAdapter);

		// Shows the starting limit; passing the current value back keeps the item's override as it
		// was, or clears it if it equals the portfolio's.
		updateCreditLimit(getCreditLimit());
	}

	private long getCreditLimit() {
		if (item.WalletCreditLimit.isNull())
			return item.Portfolio.WalletCreditLimit.getMoney();
		return item.WalletCreditLimit.getMoney();
	}

	private String getCreditLimitString() {
		if (item.WalletCreditLimit.isNull())
			return item.Portfolio.WalletCreditLimit.getString();
		return item.WalletCreditLimit.getString();
	}

	private void updateCreditLimit(long amount) {
		DOPref.DOField field = pPref.getFieldBean("wallet-credit-limit").field;
		field.DisplayValue.setString(JvString.formatCurr(amount));

		// An amount equal to the portfolio's limit clears the override instead of storing a copy;
		// any other amount is stored on the item.
		if (amount == item.Portfolio.WalletCreditLimit.getMoney())
			item.WalletCreditLimit.setValue(null);
		else
			item.WalletCreditLimit.setMoney(amount);
	}

	private void showCreditLimitDialog(String defaultText) {
		if (CFG.getRights().ModifyCreditLimit.getBoolean()) {
			FrmInput.execute("wallet.png", CFG.getLang().Common.Amount.getText(), "", defaultText, new FrmInputAdapter() {
				@Override
				public void done(String text) {
					// A comma is turned into a dot, so "12,50" parses as 12.5; unparsable text
					// falls back to -1 and so comes out negative.
					long amount = FtCurrency.encodeMoney(JvString.strToFloatDef(JvString.replace(text, ",", "."), -1.0F));

					// Negative or unparsable input beeps and reopens the dialog, prefilled with
					// what was typed so it can be corrected.
					if (amount < 0) {
						Toolkit.getDefaultToolkit().beep();
						showCreditLimitDialog(text);
					} else {
						updateCreditLimit(amount);
					}
				}
			});
		}
	}

	private final transient JvPrefAdapter prefAdapter = new JvPrefAdapter(this) {
		@Override
		public void fieldClicked(JvPrefEditorBase.FieldBean fb) {
			if (JvString.isSameText(fb.ID, "wallet-credit-limit")) {
				showCreditLimitDialog("" + getCreditLimitString());
			} else if (JvString.isSameText(fb.ID, "wallet-balance")) {
				// Wallet activity opens on this page's own task pad, while account editing below
				// opens on the main task pad.
				tpb.getTaskPad().setActiveBody(
					new TPB_WalletActivity(null, item.Portfolio.MainPortfolioId.getString()),
					JvSlidablePanel.AnimationEffect.R2L, true);
			} else if (JvString.isSameText(fb.ID, "account-id")) {
				// With no account on the portfolio yet, the click starts the pick step instead of
				// editing.
				if (item.Portfolio.AccountId.isNull())
					SaleFlow.getStepSelection().pickupItemAccount(true);
				else
					Application.tpMain.setActiveBody(
						new TPB_AccountEdit(null, item.Portfolio.AccountId.getString(), null),
						JvSlidablePanel.AnimationEffect.R2L, true);
			} else if (JvString.isSameText(fb.ID, "wallet-deposit")) {
				SaleFlow.getStepSelection().pickupItemDeposit();
			} else if (JvString.isSameText(fb.ID, "portfolio-group")) {
				SaleFlow.getStepSelection().pickupPortfolioGroup();
			}
		}
	};
}

/*
 * A read-only page that lists an item's media reference. It shows the code and status, each media
 * code, then the account, category, wallet balance and credit limit. All values are copied into
 * label fields once, when the page is built.
 */
package com.alvorio.app.pos.ui.shopcart;

import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.vcl.DOPref;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.pref.JvPrefEditorBase;
import com.alvorio.vcl.pref.JvPrefEditorComplex;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.border.EmptyBorder;

public class SCID_Media extends SCID_Base {
	/**
	 * The editor gets no listener, so its fields only display values.
	 */
	private final JvPrefEditorComplex pPref = new JvPrefEditorComplex(this, CFG.getLang(), null, null);

	private final JvTouchScrollPane pScroll = new JvTouchScrollPane(this, pPref);

	public SCID_Media(TPB_ShopCartItemDetails tpb, DOShopCart.DOShopCartItem item) {
		super(tpb, item);
		setLayout(new BorderLayout());
		add(pScroll);

		int m = VgsDef.BoardBtn.ButtonMargin;
		// Insets the scroll pane by one button margin on every side.
		pScroll.setBorder(new EmptyBorder(m, m, m, m));

		ArrayList<DOPref.DOField> fields = new ArrayList<>();

		DOPref.DOField field;

		fields.add(new DOPref.DOField(null, JvPrefEditorBase.TYPE_CATEGORY, CFG.getLang().Common.Media.getText()));

		field = new DOPref.DOField(null, JvPrefEditorBase.TYPE_LABEL, CFG.getLang().Common.TDSSN.getText());
		// Set once with setString, not bound, so later changes to the item are not shown.
		field.DisplayValue.setString(item.MediaRef.MediaCalcCode.getString());
		fields.add(field);

		field = new DOPref.DOField(null, JvPrefEditorBase.TYPE_LABEL, CFG.getLang().Common.Status.getText());
		field.DisplayValue.setString(item.MediaRef.MediaStatusDesc.getString());
		fields.add(field);

		// Adds one label per media code, numbered from 1; for example, two codes give labels
		// ending ": 1" and ": 2".
		for (int i = 0; i < item.MediaRef.MediaCodes.getArray().length; i++) {
			field = new DOPref.DOField(null, JvPrefEditorBase.TYPE_LABEL, CFG.getLang().Common.MediaCode.getText() + ": " + (i + 1));
			field.DisplayValue.setString(item.MediaRef.MediaCodes.getArray()[i]);
			fields.add(field);
		}

		fields.add(new DOPref.DOField(null, JvPrefEditorBase.TYPE_CATEGORY, CFG.getLang().Common.Portfolio.getText()));

		field = new DOPref.DOField(null, JvPrefEditorBase.TYPE_LABEL, CFG.getLang().Account.Account.getText());
		field.DisplayValue.setString(item.MediaRef.AccountName.getString());
		fields.add(field);

		field = new DOPref.DOField(null, JvPrefEditorBase.TYPE_LABEL, CFG.getLang().Category.Category.getText());
		field.DisplayValue.setString(item.MediaRef.AccountCategoryRecursiveName.getString());
		fields.add(field);

		field = new DOPref.DOField(null, JvPrefEditorBase.TYPE_LABEL, CFG.getLang().Payment.Wallet.getText());
		// Both money values are formatted in the main currency.
		field.DisplayValue.setString(CFG.formatMainCurr(item.MediaRef.WalletBalance));
		fields.add(field);

		field = new DOPref.DOField(null, JvPrefEditorBase.TYPE_LABEL, CFG.getLang().Common.CreditLimit.getText());
		field.DisplayValue.setString(CFG.formatMainCurr(item.MediaRef.WalletCreditLimit));
		fields.add(field);

		pPref.setFields(fields);
	}
}

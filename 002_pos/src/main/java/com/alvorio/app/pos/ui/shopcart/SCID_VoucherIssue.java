/*
 * Shows a cart item's voucher settings (minimum quantity, maximum quantity and unit price) as
 * editable text rows in a preference editor inside a touch scroll pane. Each row is tied to an
 * item field by a two-way binding. Item changes rewrite the row's text, and typed text is parsed
 * back into the item, beeping on bad input. After every edit the item's totals are recalculated
 * through the sale flow. The quantity bindings also keep the minimum from exceeding the maximum.
 */
package com.alvorio.app.pos.ui.shopcart;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.JvDataChangeAdapter;
import com.alvorio.cl.JvString;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.JvNode;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.vcl.DOPref;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.pref.JvPrefEditorBase;
import com.alvorio.vcl.pref.JvPrefEditorComplex;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.util.ArrayList;

import javax.swing.border.EmptyBorder;

public class SCID_VoucherIssue extends SCID_Base {
	private final JvPrefEditorComplex pPref = new JvPrefEditorComplex(this, CFG.getLang(), null, null);
	/**
	 * The scroll pane wraps the preference editor, so only the scroll pane is added to this panel.
	 */
	private final JvTouchScrollPane pScroll = new JvTouchScrollPane(this, pPref);
	
	public SCID_VoucherIssue (TPB_ShopCartItemDetails tpb, DOShopCart.DOShopCartItem item) {
		super(tpb, item);
		
		setLayout(new BorderLayout());
		add(pScroll);
		int m = VgsDef.BoardBtn.ButtonMargin;
		pScroll.setBorder(new EmptyBorder(m,m,m,m));
		ArrayList<DOPref.DOField> fields = new ArrayList<>();
		DOPref.DOField field;
		
		field = new DOPref.DOField();
		field.ID.setString("QuantityMin");
		field.Type.setInt(JvPrefEditorBase.TYPE_EDIT);
		field.Title.setString(CFG.getLang().Common.QuantityMin.getText());
		// The minimum-quantity row edits the item's Quantity field itself.
		bindField(item.Quantity, field.DisplayValue);
		fields.add(field);
		
		field = new DOPref.DOField();
		field.ID.setString("QuantityMax");
		field.Type.setInt(JvPrefEditorBase.TYPE_EDIT);
		field.Title.setString(CFG.getLang().Common.QuantityMax.getText());
		bindField(item.VoucherQuantityMax, field.DisplayValue);
		fields.add(field);
		
		field = new DOPref.DOField();
		field.ID.setString("UnitRawPrice");
		field.Type.setInt(JvPrefEditorBase.TYPE_EDIT);
		field.Title.setString(CFG.getLang().Reservation.UnitAmount.getText());
		bindField(item.UnitRawPrice, field.DisplayValue);
		fields.add(field);
		
		pPref.setFields (fields);
	}

	private void bindField(final FtInteger dataField, final FtString formField) {
		// Copies the current value into the row at once, since the listeners below only react to
		// later changes.
		formField.setString(dataField.isNull() ? null : "" + dataField.getInt());
		dataField.addDataChangeListener(new JvDataChangeAdapter(this) {
			@Override
			public void dataChanged(Object source, JvNode field) {
				formField.setString(dataField.isNull() ? null : "" + dataField.getInt());
				// Whichever quantity just changed wins: Quantity 5 with maximum 3 raises the
				// maximum to 5, while maximum 2 with Quantity 4 lowers Quantity to 2.
				if (!dataField.isNull()) {
					// Keep the minimum quantity from exceeding the maximum quantity
					if (dataField == item.Quantity && item.Quantity.getInt() > item.VoucherQuantityMax.getInt())
						item.VoucherQuantityMax.assign(item.Quantity);
					if (dataField == item.VoucherQuantityMax && item.Quantity.getInt() > item.VoucherQuantityMax.getInt())
						item.Quantity.assign(item.VoucherQuantityMax);
				}
			}
		});
		
		formField.addDataChangeListener(new JvDataChangeAdapter(this) {
			@Override
			public void dataChanged(Object source, JvNode field) {
				// Cleared text sets the item field to null rather than zero.
				if (formField.getNullString() == null) dataField.setValue(null);
				else {
					try {
						dataField.setInt(Integer.valueOf(formField.getString()));
					} catch (Throwable t) {
						Toolkit.getDefaultToolkit().beep();
					}
				}
				// Runs even when parsing failed, so totals always follow the stored values.
				SaleFlow.getStepSelection().recalcItemTotals(item, true);
			}
		});
	}
	
	private void bindField(final FtCurrency dataField, final FtString formField) {
		formField.setString(dataField.isNull() ? null : JvString.sqlMoney(dataField.getMoney()));
		dataField.addDataChangeListener(new JvDataChangeAdapter(this) {
			@Override
			public void dataChanged(Object source, JvNode field) {
				if (dataField.isNull()) formField.setString(null);
				else {
					// Text is rewritten only when its parsed value differs from the stored money,
					// so "2,50" stays as typed while it still equals 2.50. Commas count as decimal
					// points and unparseable text counts as 0.
					long formValue = FtCurrency.encodeMoney(JvString.strToFloatDef(JvString.replace(formField.getString (), ",", "."), 0));
					if (formValue != dataField.getMoney()) formField.setString("" + JvString.sqlMoney(dataField.getMoney()));
				}
			}
		});
		
		formField.addDataChangeListener(new JvDataChangeAdapter(this) {
			@Override
			public void dataChanged(Object source, JvNode field) {
				String text = formField.getNullString ();
				if (text == null) dataField.setValue(null);
				else {
					// A comma decimal is accepted, so "3,20" is parsed as 3.20.
					text = JvString.replace(text, ",", ".");
					try {
						dataField.setMoney(FtCurrency.encodeMoney(Float.valueOf(text)));
					} catch (Throwable t) {
						Toolkit.getDefaultToolkit().beep();
					}
				}
				SaleFlow.getStepSelection().recalcItemTotals(item, true);
			}
		});
	}
	
}

/*
 * Holds one cart item detail to print as a ticket, with its template and target device, and orders
 * tickets by total discount. Unless a device is passed in, the constructor loads the item's
 * template and resolves its printer. When no printer is found and the rights allow deferred media
 * print, it sets deferredPrint instead of failing.
 */
package com.alvorio.app.pos.library;

import com.alvorio.cl.JvUtils;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.entity.dataobject.DOEnt_DocTemplate;
import com.alvorio.library.CFG;
import com.alvorio.library.OC;
import com.alvorio.plugin.PluginBase;
import com.alvorio.ticket.dataobject.DODiscount;
import com.alvorio.ticket.dataobject.DODocTemplate;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem.DOShopCartItemDetail;

public class PrintTicketBean implements Comparable<PrintTicketBean>
{

	public final DODocTemplate docTemplate = new DODocTemplate();

	public final DOShopCart shopCart;
	public final DOShopCartItem item;
	public final DOShopCartItemDetail detail;
	public final FtUUID UsedDocTemplateId = new FtUUID();
	public final int ticketNumber;
	private final Long discountAmount;
	public PluginBase device = null;
	public boolean cut = true;
	public boolean deferredPrint = false;

	public PrintTicketBean(DOShopCart shopCart, DOShopCartItem item, DOShopCartItemDetail detail, int ticketNumber, PluginBase device) {
		this.shopCart = shopCart;
		this.item = item;
		this.detail = detail;
		this.ticketNumber = ticketNumber;
		// Computed once here because compareTo relies on it.
		discountAmount = calcDiscountAmount(item, detail);
		// With a device given, docTemplate and UsedDocTemplateId are left as newly created.
		if (device != null) {
			this.device = device;
		} else {
			try {
				docTemplate.assign(((DOEnt_DocTemplate) OC.getSync(DOEnt_DocTemplate.class, PrintTicketUtils.getValidTemplateId(item.DocTemplateIDs))).DocTemplate);
				this.device = PrintTicketUtils.getValidPrinter(docTemplate);
			} catch (PrintTicketUtils.ENoValidPrinterFound e) {
				if (CFG.getRights().AllowDeferredMediaPrint.getBoolean()) {
					deferredPrint = true;
				} else {
					// Without the deferred-print right, a missing printer makes construction fail.
					JvUtils.rethrow(e);
				}
			}
			// Set even when printing is deferred, since the template was loaded before the printer
			// lookup.
			UsedDocTemplateId.assign(docTemplate.DocTemplateId);
		}
	}

	/**
	 * Adds the item's unit discount to every discount on the detail; for example, unit discount
	 * 200 with detail discounts 50 and 30 gives 280.
	 */
	private long calcDiscountAmount(DOShopCartItem item, DOShopCartItemDetail detail) {
		long result = item.UnitDiscount.getMoney();
		for (DODiscount discount : detail.ItemDiscountList) {
			result = result + discount.DiscountAmount.getMoney();
		}
		return result;
	}

	@Override
	public int compareTo(PrintTicketBean o) {
		return discountAmount.compareTo(o.discountAmount);
	}

	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (getClass() != o.getClass())
			return false;
		final PrintTicketBean printTicketBean = (PrintTicketBean) o;
		return (printTicketBean.compareTo(this) == 0) && super.equals(printTicketBean);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

}

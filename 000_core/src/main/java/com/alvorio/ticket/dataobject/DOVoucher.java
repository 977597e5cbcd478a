/*
 * Models a voucher with its holding account, validity window, status and the products it can be
 * redeemed for. Each DOVoucherItem in ItemList pairs a product id with a quantity; both the
 * voucher and its items can stand alone or be built under a parent node.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtDate;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNVoucherStatus;

/** A voucher: who holds it, what it is valid for and how much of it was used. */
public class DOVoucher extends JvDocument {
    public final FtList<DOVoucherItem> ItemList = new FtList<>(this, DOVoucherItem.class);
    public final FtString AccountCode = new FtString(this);
    public final FtUUID AccountId = new FtUUID(this);
    public final FtString AccountName = new FtString(this);
    public final FtBoolean Active = new FtBoolean(this);
    public final FtBoolean PartiallyRedeemable = new FtBoolean(this);
    /**
     * QuantityMax and QuantityRedeemed are stored side by side; nothing here computes or checks
     * what remains.
     */
    public final FtInteger QuantityMax = new FtInteger(this);
    public final FtInteger QuantityRedeemed = new FtInteger(this);
    /**
     * The validity bounds are FtDate fields, so they carry a day without a time.
     */
    public final FtDate ValidDateFrom = new FtDate(this);
    public final FtDate ValidDateTo = new FtDate(this);
    /** A voucher code: 23 digits (EncDateBase, type Voucher). */
    public final FtString VoucherCode = new FtString(this, 23);
    public final FtUUID VoucherId = new FtUUID(this);
    public final FtLookup<LkSNVoucherStatus> VoucherStatus = new FtLookup<>(this, LkSNVoucherStatus.class);

    /** A product the voucher can be redeemed for. */
    public static class DOVoucherItem extends JvDocument {
        public final FtUUID ProductId = new FtUUID(this);
        /**
         * Quantity counts units of ProductId on this voucher line.
         */
        public final FtInteger Quantity = new FtInteger(this);

        public DOVoucherItem() {
        }

        public DOVoucherItem(JvNode parentNode) {
            super(parentNode);
        }
    }

    public DOVoucher() {
    }

    public DOVoucher(JvNode parentNode) {
        super(parentNode);
    }
}

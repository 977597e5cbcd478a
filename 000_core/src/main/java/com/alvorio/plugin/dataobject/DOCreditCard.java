package com.alvorio.plugin.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/**
 * The data of a credit card as a card reader returns it: tracks, number (plain, masked or
 * encrypted), holder, expiration and the read status.
 */
public class DOCreditCard extends JvDocument {
    public final FtString AccountName = new FtString(this);
    public final FtBoolean Encrypted = new FtBoolean(this);
    public final FtString EncryptedBlock = new FtString(this);
    public final FtString ExpirationDate = new FtString(this);
    public final FtString PAN = new FtString(this);
    public final FtInteger Status = new FtInteger(this);
    public final FtString Track1 = new FtString(this);
    public final FtString Track2 = new FtString(this);
    public final FtString MaskedPAN = new FtString(this);

    public DOCreditCard() {
    }

    public DOCreditCard(JvNode parentNode) {
        super(parentNode);
    }
}

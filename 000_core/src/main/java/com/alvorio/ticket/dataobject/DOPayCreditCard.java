/*
 * Holds the card data of one credit card payment together with its status and authorization
 * results. DOPayment.Split.DODetail and DOPaymentRecap each embed one as a child built with the
 * parentNode constructor.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNAuthorizerType;
import com.alvorio.ticket.lookup.LkSNPaymentStatus;

/** A credit card payment: the card read (or typed) and the authorization. */
public class DOPayCreditCard extends JvDocument {
    public final FtLookup<LkSNPaymentStatus> Status = new FtLookup<>(this, LkSNPaymentStatus.class);
    public final FtString CardType = new FtString(this);
    /**
     * CardNumber and MaskedCardNumber are two independent strings; neither is derived from the
     * other here.
     */
    public final FtString CardNumber = new FtString(this);
    public final FtString MaskedCardNumber = new FtString(this);
    public final FtString CardHolderName = new FtString(this);
    public final FtString EndValidity = new FtString(this);
    public final FtString Track1 = new FtString(this);
    public final FtString Track2 = new FtString(this);
    /**
     * Swiped sits beside the two track strings, and Encrypted is a flag set apart from
     * EncryptedBlock and EncryptedKey, which are plain strings.
     */
    public final FtBoolean Swiped = new FtBoolean(this);
    public final FtBoolean Encrypted = new FtBoolean(this);
    public final FtString EncryptedBlock = new FtString(this);
    public final FtString EncryptedKey = new FtString(this);
    public final FtString ManualAuthCode = new FtString(this);
    /**
     * AuthorizerType, AuthId and TokenCode are kept apart from ManualAuthCode.
     */
    public final FtLookup<LkSNAuthorizerType> AuthorizerType = new FtLookup<>(this, LkSNAuthorizerType.class);
    public final FtUUID AuthId = new FtUUID(this);
    public final FtString TokenCode = new FtString(this);
    public final FtString CustomData = new FtString(this);

    public DOPayCreditCard() {
    }

    public DOPayCreditCard(JvNode parentNode) {
        super(parentNode);
    }
}

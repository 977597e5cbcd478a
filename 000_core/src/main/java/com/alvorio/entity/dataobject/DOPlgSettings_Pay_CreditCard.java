package com.alvorio.entity.dataobject;

import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNAuthorizerType;
import com.alvorio.ticket.lookup.LkSNCreditCardInputMode;
import com.alvorio.ticket.lookup.LkSNSignatureInputMode;

/**
 * The settings of the credit card payment plugin: the authorizer, how the card and the
 * signature are taken and the receipt template.
 */
public class DOPlgSettings_Pay_CreditCard extends JvDocument {
    public final FtLookup<LkSNAuthorizerType> Authorizer = new FtLookup<>(this, LkSNAuthorizerType.class);
    public final FtLookup<LkSNCreditCardInputMode> InputMode = new FtLookup<>(this, LkSNCreditCardInputMode.class);
    public final FtUUID ReceiptTemplateId = new FtUUID(this);
    public final FtLookup<LkSNSignatureInputMode> SignatureInputMode = new FtLookup<>(this, LkSNSignatureInputMode.class);

    public DOPlgSettings_Pay_CreditCard() {
    }

    public DOPlgSettings_Pay_CreditCard(JvNode parentNode) {
        super(parentNode);
    }
}

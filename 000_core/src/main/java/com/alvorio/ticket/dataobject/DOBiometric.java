/*
 * Declares one biometric template record: a serial number, a biometric type lookup, a workstation
 * type lookup and the encoded template string. It can stand alone as a document or sit under a
 * parent node.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNBiometricType;
import com.alvorio.ticket.lookup.LkSNWorkstationType;

/** A biometric template (a fingerprint ...) enrolled for an account or a portfolio. */
public class DOBiometric extends JvDocument {
    public final FtInteger BiometricSerial = new FtInteger(this);
    public final FtLookup<LkSNBiometricType> BiometricType = new FtLookup<>(this, LkSNBiometricType.class);
    /**
     * This uses the same LkSNWorkstationType lookup as the search rows in DOCmd_Workstation.
     */
    public final FtLookup<LkSNWorkstationType> WorkstationType =
            new FtLookup<>(this, LkSNWorkstationType.class);
    /** The template bytes, base64 encoded. */
    public final FtString Template = new FtString(this);

    public DOBiometric() {
    }

    public DOBiometric(JvNode parentNode) {
        super(parentNode);
    }
}

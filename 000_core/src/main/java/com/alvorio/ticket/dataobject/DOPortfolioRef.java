/*
 * Lists one portfolio in a summary with its holder's copied account data, counts of its medias and
 * biometrics, its wallet figures and the state of its lock. It has no logic: each field is set and
 * read on its own.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtStringArray;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** A portfolio in a list, with who holds its lock. */
public class DOPortfolioRef extends JvDocument {
    public final FtString AccountCode = new FtString(this);
    public final FtUUID AccountCategoryId = new FtUUID(this);
    public final FtUUID PortfolioId = new FtUUID(this);
    public final FtString IconName = new FtString(this);
    public final FtUUID AccountId = new FtUUID(this);
    public final FtString AccountName = new FtString(this);
    public final FtString AccountCategoryRecursiveName = new FtString(this);
    public final FtUUID AccountProfilePictureId = new FtUUID(this);
    /**
     * Another portfolio's id; nothing here checks whether it equals PortfolioId.
     */
    public final FtUUID MainPortfolioId = new FtUUID(this);
    /**
     * A count stored beside MediaCodes; the class does not derive it from the array's length.
     */
    public final FtInteger MediaCount = new FtInteger(this);
    public final FtStringArray MediaCodes = new FtStringArray(this);
    public final FtInteger BiometricCount = new FtInteger(this);
    /**
     * Balance and credit limit are separate amounts; no limit check is made here.
     */
    public final FtCurrency WalletBalance = new FtCurrency(this);
    public final FtCurrency WalletCreditLimit = new FtCurrency(this);
    public final FtBoolean Settled = new FtBoolean(this);
    /**
     * StrongLock and the three Lock fields describe who holds the lock and how, by user account id
     * plus workstation id and name.
     */
    public final FtBoolean StrongLock = new FtBoolean(this);
    public final FtUUID LockUserAccountId = new FtUUID(this);
    public final FtUUID LockWorkstationId = new FtUUID(this);
    public final FtString LockWorkstationName = new FtString(this);

    public DOPortfolioRef() {
    }

    public DOPortfolioRef(JvNode parentNode) {
        super(parentNode);
    }
}

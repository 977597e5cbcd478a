package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNExpirationRule;
import com.alvorio.ticket.lookup.LkSNFirstUsageRule;

/** The validity rules of a ticket: expiration and first usage. */
public class DOEntitlement extends JvDocument {
  public final FtLookup<LkSNExpirationRule> ExpRule = new FtLookup<>(this, LkSNExpirationRule.class);
  public final FtInteger ExpRuleQty = new FtInteger(this);
  public final FtLookup<LkSNFirstUsageRule> FirstUsageRule = new FtLookup<>(this, LkSNFirstUsageRule.class);
  public final FtInteger FirstUsageRuleQty = new FtInteger(this);
  public final FtTimestamp FirstUsageDateTime = new FtTimestamp(this);

  public DOEntitlement() {
  }

  public DOEntitlement(JvNode parentNode) {
    super(parentNode);
  }
}

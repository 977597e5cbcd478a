/*
 * Pairs an account reference with a createNew flag and can be built from an AccountEditBean.
 */
package com.alvorio.app.pos.library;

import com.alvorio.cl.JvArray;
import com.alvorio.ticket.dataobject.DOAccountRef;
import com.alvorio.ticket.dataobject.DOLocationOwner;
import com.alvorio.ticket.library.SnappUtils;
import com.alvorio.ticket.lookup.LkSNMetaFieldType;

public class AccountSearchBean
{
  public DOAccountRef account = null;
  public boolean createNew = false;
  
  public AccountSearchBean() {}
  
  public AccountSearchBean(DOAccountRef account_, boolean _createNew)
  {
    this();
    this.account = account_;
    this.createNew = _createNew;
  }
  
  /**
   * Copies aeb.account with assign, then takes first name, last name and email from its metadata
   * by type. aeb.account must not be null, since it is dereferenced at once.
   */
  public AccountSearchBean(AccountEditBean aeb)
  {
    this();
    this.account = new DOAccountRef();
    this.account.assign(aeb.account);
    this.account.FirstName.setString(SnappUtils.findMetaDataValueByType(aeb.account.MetaDataList.getItems(), LkSNMetaFieldType.FirstName));
    this.account.LastName.setString(SnappUtils.findMetaDataValueByType(aeb.account.MetaDataList.getItems(), LkSNMetaFieldType.LastName));
    this.account.EmailAddress.setString(SnappUtils.findMetaDataValueByType(aeb.account.MetaDataList.getItems(), LkSNMetaFieldType.EmailAddress1));
    this.createNew = aeb.createNew;
    // Starting from an empty array gives an account with no locations an empty array rather than
    // null. Each location's LocationAccountId is added through JvArray.add.
    String[] relatedLocationIDs = new String[0];
    for (DOLocationOwner loc : aeb.account.LocationList.getItems()) {
      relatedLocationIDs = JvArray.add(loc.LocationAccountId.getString(), relatedLocationIDs);
    }
    this.account.RelatedLocationIDs.setArray(relatedLocationIDs);
  }
}

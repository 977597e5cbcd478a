/*
 * Pairs a DOAccount with a createNew flag; built empty, they are null and false.
 */
package com.alvorio.app.pos.library;

import com.alvorio.ticket.dataobject.DOAccount;

public class AccountEditBean
{
  public DOAccount account = null;
  public boolean createNew = false;
  
  public AccountEditBean() {}
  
  public AccountEditBean(DOAccount account_, boolean _createNew)
  {
    this();
    this.account = account_;
    this.createNew = _createNew;
  }
}

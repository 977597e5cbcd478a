/*
 * Describes one kiosk catalog entry as a document whose typed fields register with this instance
 * when built. Entries nest: each one holds child entries of the same class in its own list, so a
 * catalog forms a tree of any depth.
 */
package com.alvorio.app.pos.kiosk.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.dataobject.DORichDescItem;
import com.alvorio.ticket.lookup.LkSNCatalogType;
import com.alvorio.ticket.lookup.LkSNEntityType;

public class DOKioskCatalog extends JvDocument
{
  public final FtString IconName = new FtString(this);
  public final FtUUID CatalogId = new FtUUID(this);
  public final FtUUID ParentCatalogId = new FtUUID(this);
  public final FtLookup<LkSNCatalogType> CatalogType = new FtLookup(this, LkSNCatalogType.class);
  public final FtString CatalogName = new FtString(this);
  public final FtString CatalogNameExt = new FtString(this);
  public final FtBoolean ShowNameExt = new FtBoolean(this);
  public final FtString BackgroundColor = new FtString(this);
  public final FtString ProfilePicture = new FtString(this);
  public final FtString ProfilePictureURL = new FtString(this);
  public final FtLookup<LkSNEntityType> EntityType = new FtLookup(this, LkSNEntityType.class);
  public final FtUUID EntityId = new FtUUID(this);
  public final FtCurrency Price = new FtCurrency(this);
  public final FtString PriceHTML = new FtString(this);
  /**
   * Items in this list use the element name "RichDescItem".
   */
  public final FtList<DORichDescItem> RichDescList = new FtList(this, DORichDescItem.class, "RichDescItem");
  /**
   * Child entries are of this same class and use the element name "Node", which is what makes the
   * catalog recursive.
   */
  public final FtList<DOKioskCatalog> Nodes = new FtList(this, DOKioskCatalog.class, "Node");
  
  public DOKioskCatalog() {}
  
  /**
   * Attaches the new entry to a parent node; the no-argument constructor builds one with no
   * parent.
   */
  public DOKioskCatalog(JvNode parentNode)
  {
    super(parentNode);
  }
}

/*
 * A board button bound to one node of a catalog tree, named by a root catalog id and a node id.
 * Setting the root id starts a lazy load of the root DOEnt_Catalog through OC. When the load
 * returns, catalogLazyAdapter keeps the tree, and recursiveFind locates the node. setCatalog then
 * copies the node's picture, colours and name onto the button. Clicking opens the root's catalog
 * tab on the main POS body and selects the node. cacheChanged swaps in an updated tree, and
 * encodeTool/decodeTool store both ids in the toolbar definition.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.Application;
import com.alvorio.app.pos.library.AppPOS;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvString;
import com.alvorio.cl.VgsDef;
import com.alvorio.dataobject.DOToolbar;
import com.alvorio.entity.dataobject.DOEnt_Catalog;
import com.alvorio.library.LazyListener;
import com.alvorio.library.OC;
import com.alvorio.ticket.dataobject.DOCatalog;
import com.alvorio.ui.BtnBase;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvColor;
import com.alvorio.vcl.JvImageCache;
import com.alvorio.vcl.JvRectangle;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;

import javax.swing.ImageIcon;

public class BtnCatalog extends BtnBase {

   private String rootCatalogId = null;
   private String catalogId = null;
   /**
    * rootCatalog is the loaded tree; catalog is the node found in it, null until both ids resolve.
    */
   private DOCatalog rootCatalog = null;
   private DOCatalog catalog = null;
   private String description = null;

   public BtnCatalog(IvHR owner) {
      super(owner);
      this.setDefaultIconName("font-awesome-\uf07b");
      // The hidden-products toggle changes what doEnableDisable decides, so the button
      // re-evaluates whenever that event fires.
      JvEventDispatcher.addListener("EVENT_ToggleHiddenProducts", enableDisableAdapter);
      enableDisable();
   }

   /**
    * Root is set first so its load is already requested; if the tree is not back yet, setCatalogId
    * leaves catalog null and the lazy callback resolves it later from catalogId.
    */
   public BtnCatalog(IvHR owner, String rootCatalogId, String catalogId) {
      this(owner);
      setRootCatalogId(rootCatalogId);
      setCatalogId(catalogId);
      enableDisable();
   }

   @Override
   public String getEntityId() {
      return this.getCatalogId();
   }

   @Override
   protected void doEnableDisable() {
      super.doEnableDisable();
      // The button is shown only once a node has been resolved.
      boolean tagOk = false;
      if (catalog != null) {
         tagOk = true;
      }
      this.setVisible(tagOk);

      // With the toggle selected every button is shown, but one that would have been hidden is
      // disabled.
      if (AppPOS.aToggleHiddenProducts.isSelected()) {
         this.setEnabled(this.isVisible());
         this.setVisible(true);
      }
   }

   public String getRootCatalogId() {
      return rootCatalogId;
   }

   /**
    * Only a different id triggers work: the button is marked loading and the entity is requested,
    * with the result delivered to catalogLazyAdapter.
    */
   public void setRootCatalogId(String rootCatalogId) {
      if (!JvString.isSameText(this.rootCatalogId, rootCatalogId)) {
         this.rootCatalogId = rootCatalogId;
         this.setLoading(true);
         OC.getLazy(DOEnt_Catalog.class, rootCatalogId, catalogLazyAdapter);
      }
   }

   public String getCatalogId() {
      return catalogId;
   }

   public void setCatalogId(String catalogId) {
      if (!JvString.isSameText(this.catalogId, catalogId)) {
         this.catalogId = catalogId;
         // Without a loaded tree the node cannot be looked up, so catalog is cleared here and set
         // later by the lazy callback.
         if (rootCatalog == null) {
            setCatalog(null);
         } else {
            setCatalog(recursiveFind(catalogId, rootCatalog));
         }
      }
   }

   public DOCatalog getCatalog() {
      return catalog;
   }

   private void setDescription(String description) {
      if (!JvString.isSameText(description, this.description)) {
         this.description = description;
         invalidateImgCache();
         this.repaint();
      }
   }

   public void setCatalog(DOCatalog catalog) {
      // Compared by reference, so a fresh object for the same node, as after a cache reload, is
      // applied again.
      if (this.catalog != catalog) {
         this.catalog = catalog;
         if (catalog != null) {
            setProfilePictureId(catalog.ProfilePictureId.getString());
            // Colours come from hex strings, falling back to the tile background and white.
            this.setBackground(JvColor.fromHexDef(catalog.BackgroundColor.getString(), JvAppleBtn.TILE_BGCOLOR));
            this.setForeground(JvColor.fromHexDef(catalog.ForegroundColor.getString(), Color.WHITE));

            // With ShowNameExt the extended name, or the plain name when the extended one is null,
            // is painted as a description with no icon or caption. Otherwise the default icon and
            // caption are used. Sort text gets a "0_" prefix, e.g. caption Drinks becomes
            // 0_Drinks.
            if (catalog.ShowNameExt.getBoolean()) {
               setDefaultIconName(null);
               setDescription(catalog.CatalogNameExt.isNull(catalog.CatalogName.getString()));
               setCaption(null);
               setSortText("0_" + this.description);
            } else {
               setDefaultIconName("font-awesome-\uf07b");
               setDescription(null);
               setCaption(catalog.CatalogName.getString());
               setSortText("0_" + this.getCaption());
            }
            enableDisable();
         }
      }
   }
   private final transient LazyListener<DOEnt_Catalog> catalogLazyAdapter = new LazyListener<DOEnt_Catalog>() {
      @Override
      public void lazyReturn(DOEnt_Catalog obj, Throwable error) {
         // Loading is cleared even when the load failed. On a null result the previous tree and
         // node are kept.
         setLoading(false);
         if (obj != null) {
            rootCatalog = obj.Catalog;
            setCatalog(recursiveFind(catalogId, rootCatalog));
         }
      }
   };

   @Override
   protected void doClick() {
      // Clicks do nothing until the root tree has loaded. If no tab exists for the root id, only
      // the body switch happens.
      if (rootCatalog != null) {
         TP_PosMain tpPosMain = (TP_PosMain) Application.tpMain;
         if (tpPosMain.getActiveBody() != tpPosMain.tpbPosMain) {
            tpPosMain.setActiveBody(tpPosMain.tpbPosMain, null);
         }
         TabCatalog tab = tpPosMain.findCatalogTab(rootCatalogId);
         if (tab != null) {
            if (!tab.isActive()) {
               tab.getTabContainer().setActiveTab(tab);
            }
            tab.setActiveCatalog(recursiveFind(catalogId, rootCatalog));
         }
      }
   }
   
   /**
    * Depth-first search that checks a node before its children and returns the first match, or
    * null. For example, with root R, children A (holding A1) and B, a search for B visits R, A,
    * A1, then B. cat must not be null.
    */
   public static DOCatalog recursiveFind(String catalogId, DOCatalog cat) {
      if (cat.CatalogId.isSameString(catalogId)) {
         return cat;
      }
      for (DOCatalog child : cat.Nodes.getItems()) {
         DOCatalog result = recursiveFind(catalogId, child);
         if (result != null) {
            return result;
         }
      }
      return null;
   }

   protected void cacheChanged(Class<?> clazz, String id, Object obj, boolean insertUpdate) {
      // Only inserts or updates of a catalog whose id equals this button's root id replace the
      // tree; deletions and other classes are ignored.
      if (clazz == DOEnt_Catalog.class && insertUpdate) {
         DOCatalog newCatalog = ((DOEnt_Catalog) obj).Catalog;
         if (newCatalog.CatalogId.isSameString(this.rootCatalogId)) {
            this.rootCatalog = newCatalog;
            setCatalog(recursiveFind(this.catalogId, this.rootCatalog));
         }
      }
   }

   @Override
   public DOToolbar.Tool encodeTool() {
      DOToolbar.Tool tool = super.encodeTool();
      tool.BtnCatalog.CatalogId.setString(this.catalogId);
      tool.BtnCatalog.RootCatalogId.setString(this.rootCatalogId);
      return tool;
   }

   @Override
   public void decodeTool(DOToolbar.Tool tool) {
      super.decodeTool(tool);
      this.setRootCatalogId(tool.BtnCatalog.RootCatalogId.getString());
      this.setCatalogId(tool.BtnCatalog.CatalogId.getString());
   }
   
    @Override
   protected void paintForeground(Graphics2D g2, Shape shape, boolean isPressed) {
      super.paintForeground(g2, shape, isPressed);

      // The description is drawn only when one is set, in the area from the top of the shape down
      // to blackBandY. That area is shrunk by MARGIN across and by two pixels less than MARGIN
      // vertically, e.g. 4 pixels when MARGIN is 6.
      if (JvString.getNull(this.description) != null) {
         JvRectangle rClient = new JvRectangle(shape.getBounds());
         rClient.height = blackBandY - rClient.y;
         rClient.inflate(-MARGIN, -MARGIN + 2);
         JvRectangle rDesc = new JvRectangle(rClient);
         String text = this.description;

         g2.setPaint(Color.WHITE);
         Font font = VgsDef.Text.TitleFont.getFont();
         g2.setFont(font);
         drawText(g2, text, rDesc, 0, 0, this.getForeground());
      }
      
      // The corner image is 40 percent of the button size, e.g. 40 for a size of 100, drawn at the
      // bottom right inset by MARGIN.
      int size = Math.round(VgsDef.BoardBtn.ButtonSize * 0.4f);
      ImageIcon img = JvImageCache.getIcon("page-curl.png", size);
      g2.drawImage(img.getImage(), this.getBounds().width - size - MARGIN, this.getBounds().height - size - MARGIN, null);
   }
}

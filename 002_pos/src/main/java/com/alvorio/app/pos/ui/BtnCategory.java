/*
 * A board button bound to one node of a category tree, named by a root category id and a node id.
 * Setting the root id lazily loads the root DOEnt_Category through OC. When the load returns,
 * categoryLazyAdapter keeps the tree, recursiveFind finds the node, and setCategory applies its
 * picture, name and colours. Visibility depends on a resolved node and on the tag rules in CFG
 * rights, and the hidden-products toggle can show hidden buttons disabled. Clicking opens the
 * products or events tab depending on the root's entity type and selects the node. cacheChanged
 * refreshes the node from updated category entities, and encodeTool/decodeTool persist both ids.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.Application;
import com.alvorio.app.pos.library.AppPOS;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvString;
import com.alvorio.cl.VgsDef;
import com.alvorio.dataobject.DOToolbar;
import com.alvorio.entity.dataobject.DOEnt_Category;
import com.alvorio.library.CFG;
import com.alvorio.library.LazyListener;
import com.alvorio.library.OC;
import com.alvorio.ticket.lookup.LkSNEntityType;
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

public class BtnCategory extends BtnBase {

   private String rootCategoryId = null;
   private String categoryId = null;
   /**
    * rootCategory is the loaded tree; category is the node found in it, null until both ids
    * resolve.
    */
   private DOEnt_Category.DOCategory rootCategory = null;
   private DOEnt_Category.DOCategory category = null;
   private String description = null;

   public BtnCategory(IvHR owner) {
      super(owner);
      this.setDefaultIconName("font-awesome-\uf07b");
      // Gives the tile colour before any category has loaded; setCategory later overrides it.
      this.setBackground(JvAppleBtn.TILE_BGCOLOR);
      JvEventDispatcher.addListener("EVENT_ToggleHiddenProducts", enableDisableAdapter);
      enableDisable();
   }

   public BtnCategory(IvHR owner, String rootCategoryId, String categoryId) {
      // Root is set first so its load is already pending; setCategoryId then leaves category null
      // until the callback resolves it from categoryId.
      this(owner);
      setRootCategoryId(rootCategoryId);
      setCategoryId(categoryId);
      enableDisable();
   }

   @Override
   protected void doEnableDisable() {
      super.doEnableDisable();
      boolean tagOk = false;
      // A resolved node is required first, then the tag rules apply. For example, with allowed
      // tags {A,B}, excluded {C} and node tags {B,C}, the first test passes but the second fails,
      // so the button is hidden.
      if (category != null) {
         tagOk = true;
         // The allow-list is applied only when TagFilters is on, and then at least one tag must be
         // shared; the exclude-list applies whenever it is non-empty, and no tag may be shared.
         if (CFG.getRights().TagFilters.getBoolean()) {
            tagOk = (tagOk && JvArray.intersect(CFG.getRights().CategoryTags.getArray(), category.TagIDs.getArray()).length > 0);
         }
         if (CFG.getRights().CategoryNotTags.getArray().length > 0) {
            tagOk = (tagOk && JvArray.intersect(CFG.getRights().CategoryNotTags.getArray(), category.TagIDs.getArray()).length == 0);
         }
      }
      this.setVisible(tagOk);

      // With the toggle selected, buttons hidden by either rule are shown but disabled.
      if (AppPOS.aToggleHiddenProducts.isSelected()) {
         this.setEnabled(this.isVisible());
         this.setVisible(true);
      }
   }

   public String getRootCategoryId() {
      return rootCategoryId;
   }

   /**
    * Only a different id reloads: the button is marked loading and the result goes to
    * categoryLazyAdapter.
    */
   public void setRootCategoryId(String rootCategoryId) {
      if (!JvString.isSameText(this.rootCategoryId, rootCategoryId)) {
         this.rootCategoryId = rootCategoryId;
         this.setLoading(true);
         OC.getLazy(DOEnt_Category.class, rootCategoryId, categoryLazyAdapter);
      }
   }

   public String getCategoryId() {
      return categoryId;
   }

   public void setCategoryId(String categoryId) {
      if (!JvString.isSameText(this.categoryId, categoryId)) {
         this.categoryId = categoryId;
         // Without a loaded tree the node cannot be looked up yet, so category is cleared until
         // the lazy callback runs.
         if (rootCategory == null) {
            setCategory(null);
         } else {
            setCategory(recursiveFind(categoryId, rootCategory));
         }
      }
   }

   public DOEnt_Category.DOCategory getCategory() {
      return category;
   }

   private void setDescription(String description) {
      if (!JvString.isSameText(description, this.description)) {
         this.description = description;
         invalidateImgCache();
         this.repaint();
      }
   }

   public void setCategory(DOEnt_Category.DOCategory category) {
      // Compared by reference, so a fresh object for the same node, as from cacheChanged, is
      // applied again.
      if (this.category != category) {
         this.category = category;
         if (category != null) {
            setProfilePictureId(category.ProfilePictureId.getString());

            // With ShowNameExt the extended name, or the plain name when it is null, is painted as
            // a description instead of icon and caption. The sort text is prefixed "0_" in both
            // branches.
            if (category.ShowNameExt.getBoolean()) {
               setDefaultIconName(null);
               setDescription(category.CategoryNameExt.isNull(category.CategoryName.getString()));
               setCaption(null);
               setSortText("0_" + this.description);
            } else {
               setDefaultIconName("font-awesome-\uf07b");
               setDescription(null);
               setCaption(category.CategoryName.getString());
               setSortText("0_" + this.getCaption());
            }

            this.setBackground(JvColor.fromHexDef(category.BackgroundColor.getString(), JvAppleBtn.TILE_BGCOLOR));
            this.setForeground(JvColor.fromHexDef(category.ForegroundColor.getString(), Color.WHITE));

            enableDisable();
         }
      }
   }
   private final transient LazyListener<DOEnt_Category> categoryLazyAdapter = new LazyListener<DOEnt_Category>() {
      @Override
      public void lazyReturn(DOEnt_Category obj, Throwable error) {
         // Loading is cleared even on failure; with a null result the previous tree and node
         // remain.
         setLoading(false);
         if (obj != null) {
            rootCategory = obj.Category;
            setCategory(recursiveFind(categoryId, rootCategory));
         }
      }
   };

   @Override
   protected void doClick() {
      // Nothing happens until the root tree has loaded. The root's entity type picks the tab, and
      // the node held in category is passed on. An events root with no events tab, or any other
      // type, gets only the body switch.
      if (rootCategory != null) {
         TP_PosMain tpPosMain = (TP_PosMain) Application.tpMain;
         if (tpPosMain.getActiveBody() != tpPosMain.tpbPosMain) {
            tpPosMain.setActiveBody(tpPosMain.tpbPosMain, null);
         }
         if (rootCategory.EntityType.isLookup(LkSNEntityType.ProductType)) {
            if (!tpPosMain.tabProducts.isActive()) {
               tpPosMain.tpbPosMain.setActiveTab(tpPosMain.tabProducts);
            }
            tpPosMain.tabProducts.setActiveCategory(category);
         } else if (rootCategory.EntityType.isLookup(LkSNEntityType.Event) && tpPosMain.tabEvents != null) {
            if (!tpPosMain.tabEvents.isActive()) {
               tpPosMain.tpbPosMain.setActiveTab(tpPosMain.tabEvents);
            }
            tpPosMain.tabEvents.setActiveCategory(category);
         }
      }
   }

   /**
    * Depth-first search that checks a node before its children and returns the first matching id,
    * or null. For example, with root R, children A (holding A1) and B, a search for B visits R, A,
    * A1, then B. cat must not be null.
    */
   public static DOEnt_Category.DOCategory recursiveFind(String categoryId, DOEnt_Category.DOCategory cat) {
      if (cat.CategoryId.isSameString(categoryId)) {
         return cat;
      }
      for (DOEnt_Category.DOCategory child : cat.CategoryList.getItems()) {
         DOEnt_Category.DOCategory result = recursiveFind(categoryId, child);
         if (result != null) {
            return result;
         }
      }
      return null;
   }

   protected void cacheChanged(Class<?> clazz, String id, Object obj, boolean insertUpdate) {
      // Any inserted or updated category entity is searched for this button's node id, without
      // checking the root id. A match replaces the shown node, while rootCategory keeps the
      // earlier tree.
      if (clazz == DOEnt_Category.class && insertUpdate) {
         DOEnt_Category.DOCategory cat = recursiveFind(categoryId, ((DOEnt_Category) obj).Category);
         if (cat != null) {
            setCategory(cat);
         }
      }
   }

   @Override
   public DOToolbar.Tool encodeTool() {
      DOToolbar.Tool tool = super.encodeTool();
      tool.BtnCategory.CategoryId.setString(this.categoryId);
      tool.BtnCategory.RootCategoryId.setString(this.rootCategoryId);
      return tool;
   }

   @Override
   public void decodeTool(DOToolbar.Tool tool) {
      super.decodeTool(tool);
      // Root is restored before the node so its load is requested first.
      this.setRootCategoryId(tool.BtnCategory.RootCategoryId.getString());
      this.setCategoryId(tool.BtnCategory.CategoryId.getString());
   }

   @Override
   protected void paintForeground(Graphics2D g2, Shape shape, boolean isPressed) {
      super.paintForeground(g2, shape, isPressed);

      // The description area runs from the shape's top down to blackBandY, shrunk by MARGIN across
      // and by two pixels less than MARGIN vertically.
      if (JvString.getNull(this.description) != null) {
         JvRectangle rClient = new JvRectangle(shape.getBounds());
         rClient.height = blackBandY - rClient.y;
         rClient.inflate(-MARGIN, -MARGIN + 2);
         JvRectangle rDesc = new JvRectangle(rClient);
         String text = this.description;

         g2.setPaint(Color.WHITE);
         Font font = VgsDef.Text.TitleFont.getFont();
         g2.setFont(font);
         drawText(g2, text, rDesc, 0, 0, getForeground());
      }

      // The corner image is 40 percent of the button size, drawn at the bottom right inset by
      // MARGIN.
      int size = Math.round(VgsDef.BoardBtn.ButtonSize * 0.4f);
      ImageIcon img = JvImageCache.getIcon("page-curl.png", size);
      g2.drawImage(img.getImage(), this.getBounds().width - size - MARGIN, this.getBounds().height - size - MARGIN, null);
   }
}

/*
 * Shows a catalog tree as a browsable tab, starting from the catalog whose id is given to the
 * constructor. The constructor asks OC for that catalog entity lazily, and the callback sets the
 * tab title, picture and root, then makes the root the active catalog. Each folder's children are
 * drawn as a FolderPanel of buttons, built on first use and kept in a cache keyed by catalog id,
 * capped by least-recently-used eviction. Activating a catalog slides its panel into the body,
 * right-to-left by default and left-to-right for the back action. A cache-changed event for the
 * root id swaps in the new tree, refreshes or frees cached panels and re-finds the active catalog
 * by id.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.JvEventAdapter;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.document.JvNode;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.entity.dataobject.DOEnt_Catalog;
import com.alvorio.library.CFG;
import com.alvorio.library.LazyListener;
import com.alvorio.library.OC;
import com.alvorio.ticket.dataobject.DOCatalog;
import com.alvorio.ticket.lookup.LkSNButtonDisplayType;
import com.alvorio.ticket.lookup.LkSNCatalogType;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ui.BtnBase;
import com.alvorio.ui.ButtonListPanel;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.TaskPadTabContainer;
import com.alvorio.ui.TaskPadTabContent;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvSlidablePanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.SwingUtilities;

public class TabCatalog extends TaskPadTabContent {
    /**
     * Cap on cached folder panels: with 20 entries, a miss evicts the single oldest entry before
     * adding, so the cache holds at most 20 after each insert.
     */
    private static final int MAX_CACHE = 20;
    private final BackAction aBack = new BackAction(this);
    private final HeaderTitle pHeaderTitle = new HeaderTitle(this);
    private final JvSlidablePanel pBody = new JvSlidablePanel(this);
    /**
     * Maps CatalogId to its built panel; getCatalogPanel reads and writes it under a lock on this
     * map.
     */
    private final Map<String, CacheItem> cache = new HashMap<>();
    private final String rootCatalogId;
    /**
     * Stays null until the lazy load returns; the back action's enabled state is computed by
     * reference comparison against it.
     */
    private DOCatalog root = null;
    private DOCatalog activeCatalog = null;

    /**
     * Pairs a panel with the time it was last requested, which sets eviction order in
     * getCatalogPanel.
     */
    private static class CacheItem {
        private final FolderPanel panel;
        private JvDate2 lastUsage = JvDate2.now();

        private CacheItem(FolderPanel panel) {
            this.panel = panel;
        }
    }

    public TabCatalog(TaskPadTabContainer container, String rootCatalogId) {
        super(container);
        this.rootCatalogId = rootCatalogId;
        setTitle(CFG.getLang().Common.Loading.getText());
        setIconName("font-awesome-\uf02d");

        addTool(new JvAppleBtn(this, aBack), 1, 2);
        addTool(pHeaderTitle, 6, 2);
        setLayout(new BorderLayout());
        add(pBody);

        // Field initializers run before the constructor body, so both adapters declared below the
        // constructor already exist when passed here.
        OC.getLazy(DOEnt_Catalog.class, rootCatalogId, catalogLazyAdapter);
        JvEventDispatcher.addListener("EVENT_CacheChanged", cacheChangedAdapter);
    }

    private final transient LazyListener<DOEnt_Catalog> catalogLazyAdapter = new LazyListener<DOEnt_Catalog>() {
        @Override
        public void lazyReturn(DOEnt_Catalog entCat, Throwable error) {
            // A load error is handed to JvUtils.rethrow before any title or root is set.
            if (error != null) {
                JvUtils.rethrow(error);
            }
            if (entCat != null) {
                DOCatalog rootCat = entCat.Catalog;
                setTitle(getCatalogTitle(rootCat));
                // A missing Catalog gives a null title and picture, and setRoot(null) changes
                // nothing while no catalog is active yet.
                setProfilePictureId(rootCat == null ? null : rootCat.ProfilePictureId.getString());
                setRoot(rootCat);
            }
        }

        private void setRoot(DOCatalog root) {
            TabCatalog.this.root =root;
            TabCatalog.this.setActiveCatalog(root);
        }
    };

    private final transient JvEventAdapter cacheChangedAdapter = new JvEventAdapter(this) {
        @Override
        public void event(java.lang.Object sender, String eventCode) {
            // Only events that carry a CacheEventBean for this tab's root id are handled; all
            // others are ignored.
            if (sender instanceof OC.CacheEventBean) {
                OC.CacheEventBean bean = (OC.CacheEventBean) sender;
                if (JvString.isSameText(rootCatalogId, bean.id)) {
                    // The root is replaced first so the lookups below search the new tree rather
                    // than the old one.
                    TabCatalog.this.root =((DOEnt_Catalog) bean.obj).Catalog;
                    for (Iterator<CacheItem> it = cache.values().iterator(); it.hasNext();) {
                        CacheItem cacheItem = it.next();
                        DOCatalog folder = BtnCatalog.recursiveFind(cacheItem.panel.catalogId, root);
                        // Removing through the iterator keeps the loop valid; the removed panel
                        // still gets cacheChanged(null), which frees it.
                        if (folder == null) {
                            it.remove();
                        }
                        cacheItem.panel.cacheChanged(folder);
                    }
                    // The id comes from the old active object and is looked up again in the new
                    // tree, falling back to root when the folder is gone. The new object differs
                    // by reference, so setActiveCatalog runs, but if its id matches the shown
                    // panel it only updates title and back state without sliding.
                    String activeCatalogId = TabCatalog.this.activeCatalog == null ? null : TabCatalog.this.activeCatalog.CatalogId.getString();
                    if (activeCatalogId != null) {
                        DOCatalog activeCatalogNew = BtnCatalog.recursiveFind(activeCatalogId, root);
                        setActiveCatalog(activeCatalogNew == null ? root : activeCatalogNew);
                    }
                }
            }
        }
    };

    /**
     * Moves one level up: a catalog's parent node is the node list holding it, and that list's
     * parent is the enclosing catalog.
     */
    private class BackAction extends JvAction {
        public BackAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf3e5");
        }

        @Override
        public void execute(ActionEvent e) {
            if (activeCatalog != null) {
                JvNode list = activeCatalog.getParentNode();
                if (list != null) {
                    JvNode parent = list.getParentNode();
                    // If the grandparent node is not a DOCatalog, the action does nothing.
                    if (parent != null && parent instanceof DOCatalog) {
                        setActiveCatalog((DOCatalog) parent, JvSlidablePanel.AnimationEffect.L2R);
                    }
                }
            }
        }
    }

    private String getCatalogTitle(DOCatalog catalog) {
        if (catalog == null) {
            return null;
        } else {
            // With ShowNameExt set, the extended name is used, and isNull supplies CatalogName
            // when that name is null.
            if (catalog.ShowNameExt.getBoolean()) {
                return catalog.CatalogNameExt.isNull(catalog.CatalogName.getString());
            } else {
                return catalog.CatalogName.getString();
            }
        }
    }

    /**
     * Returns the cached panel for a catalog, building and caching it on a miss; both hits and
     * misses refresh lastUsage.
     */
    private FolderPanel getCatalogPanel(DOCatalog catalog) {
        synchronized (cache) {
            CacheItem cacheItem = cache.get(catalog.CatalogId.getString());
            if (cacheItem == null) {
                if (cache.size() >= MAX_CACHE) {
                    // evict the least recently used panels
                    ArrayList<CacheItem> list = new ArrayList<>();
                    list.addAll(cache.values());
                    // Sorts ascending by lastUsage so the least recently used item is at index 0.
                    list.sort(new Comparator<CacheItem>() {
                        @Override
                        public int compare(CacheItem o1, CacheItem o2) {
                            return o1.lastUsage.compareTo(o2.lastUsage);
                        }
                    });
                    // Evicted panels are removed from the map and freed, so they cannot be shown
                    // again.
                    while (list.size() >= MAX_CACHE) {
                        CacheItem tbd = list.remove(0);
                        cache.remove(tbd.panel.catalogId);
                        tbd.panel.free();
                    }
                }
                cacheItem = new CacheItem(new FolderPanel(this, catalog));
                cache.put(catalog.CatalogId.getString(), cacheItem);
            }
            cacheItem.lastUsage = JvDate2.now();
            return cacheItem.panel;
        }
    }

    /**
     * Does nothing when the same object is already active; a different object with the same id
     * still updates title and back state.
     */
    public void setActiveCatalog(DOCatalog activeCatalog, JvSlidablePanel.AnimationEffect ae) {
        if (this.activeCatalog != activeCatalog) {
            this.activeCatalog = activeCatalog;
            pHeaderTitle.setTitle(getCatalogTitle(activeCatalog));

            // Compares the id of the panel currently shown with the new catalog's id, so a
            // refreshed object for the same folder does not slide again.
            boolean sameCatalog = false;
            Component pContent = pBody.getContent();
            if (pContent instanceof FolderPanel) {
                String oldCatalogId = ((FolderPanel) pContent).catalogId;
                String newCatalogId = activeCatalog == null ? null : activeCatalog.CatalogId.getString();
                sameCatalog = JvString.isSameText(oldCatalogId, newCatalogId);
            }
            if (!sameCatalog) {
                // A null catalog clears the header title but leaves the current panel in the body.
                if (activeCatalog != null) {
                    pBody.slide(getCatalogPanel(activeCatalog), ae);
                }
            }
            // Back is enabled on every catalog except the root object itself.
            aBack.setEnabled(root != activeCatalog);
        }
    }

    public void setActiveCatalog(DOCatalog activeCatalog) {
        setActiveCatalog(activeCatalog, JvSlidablePanel.AnimationEffect.R2L);
    }

    public DOCatalog getActiveCategory() {
        return activeCatalog;
    }

    public void goToRoot() {
        if (root != null) {
            setActiveCatalog(root);
        }
    }

    private class FolderPanel extends ButtonListPanel {
        private final String catalogId;
        private DOCatalog folder = null;

        /**
         * Builds one button per child of the folder, in child order, inside a single begin/end
         * update.
         */
        public FolderPanel(IvHR owner, DOCatalog folder) {
            super(owner, 8, 7);
            this.catalogId = folder.CatalogId.getString();
            this.folder = folder;
            beginUpdate();
            try {
                int i = 0;
                for (DOCatalog child : folder.Nodes.getItems()) {
                    addChildButton(child, i++);
                }
            } finally {
                // endUpdate in finally keeps the update bracket balanced if a button constructor
                // throws.
                endUpdate();
            }
        }

        /**
         * Product buttons carry both the root and this folder's catalog id and hide themselves
         * when the performance is missing.
         */
        private BtnTicket createProdButton(String productId) {
            BtnTicket btn = new BtnTicket(this, productId, rootCatalogId, catalogId, null);
            btn.setHideOnPerformanceMissing(true);
            return btn;
        }

        /**
         * Index 3 gives "FIX" plus 3 padded by leadZero to 10 digits, so text order follows child
         * order.
         */
        private String calcSortText(int index) {
            return "FIX" + JvString.leadZero(index, 10);
        }

        private LookupItem getButtonDisplayType(LookupItem displayType) {
            // Children with no display type get the 2x1 layout.
            return displayType == null ? LkSNButtonDisplayType._2x1 : displayType;
        }

        /**
         * Folder children become catalog buttons; entity children map by entity type to product,
         * product family, event or promo buttons. Any other type gets no button, but the index is
         * still used, so sort text leaves a gap.
         */
        private void addChildButton(DOCatalog child, int index) {
            BtnBase btn = null;
            if (child.CatalogType.isLookup(LkSNCatalogType.Folder)) {
                btn = new BtnCatalog(this, rootCatalogId, child.CatalogId.getString());
            } else if (child.CatalogType.isLookup(LkSNCatalogType.Entity)) {
                if (child.EntityType.isLookup(LkSNEntityType.ProductType)) {
                    btn = createProdButton(child.EntityId.getString());
                } else if (child.EntityType.isLookup(LkSNEntityType.ProductFamily)) {
                    btn = new BtnProductFamily(this, child.EntityId.getString(), rootCatalogId, child.CatalogId.getString());
                } else if (child.EntityType.isLookup(LkSNEntityType.Event)) {
                    btn = new BtnEvent(this, child.EntityId.getString(), rootCatalogId, child.CatalogId.getString());
                } else if (child.EntityType.isLookup(LkSNEntityType.PromoRule)) {
                    btn = new BtnPromo(this, child.EntityId.getString());
                }
            }
            if (btn != null) {
                btn.setDisplayType(getButtonDisplayType(child.ButtonDisplayType.getLkValue()));
                btn.setSortText(calcSortText(index));
                addButton(btn);
            }
        }

        /**
         * Folders are matched by CatalogId and entities by EntityId, the same id a button reports
         * through getEntityId.
         */
        private String getChildId(DOCatalog child) {
            if (child.CatalogType.isLookup(LkSNCatalogType.Folder)) {
                return child.CatalogId.getString();
            } else {
                return child.EntityId.getString();
            }
        }

        /**
         * Returns the first child whose id matches, or null when the button's entry is gone from
         * the current folder.
         */
        private DOCatalog findChildByButton(BtnBase btn) {
            for (DOCatalog child : folder.Nodes.getItems()) {
                if (JvString.isSameString(btn.getEntityId(), getChildId(child))) {
                    return child;
                }
            }
            return null;
        }

        private BtnBase findButtonByChild(DOCatalog child) {
            // The button list is read-locked while searched and released in finally, including on
            // early return.
            getButtons().readLock();
            try {
                String childId = getChildId(child);
                for (BtnBase btn : getButtons()) {
                    if (JvString.isSameString(btn.getEntityId(), childId)) {
                        return btn;
                    }
                }
            } finally {
                getButtons().readUnlock();
            }
            return null;
        }

        /**
         * A null folder means this folder no longer exists in the new tree, so the panel is freed.
         * Otherwise the new folder is stored at once, and the buttons are rebuilt later on the
         * Swing event thread.
         */
        public void cacheChanged(final DOCatalog folder) {
            if (folder == null) {
                free();
            } else {
                System.out.println("refreshing catalog "+folder.CatalogName.getString());
                this.folder = folder;
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        beginUpdate();
                        try {
                            ArrayList<BtnBase> delBtns = new ArrayList<>();
                            // Stale buttons are collected first and freed only after the scan, so
                            // the list is not changed while it is iterated.
                            for (BtnBase btn : getButtons()) {
                                if (findChildByButton(btn) == null) {
                                    // not found, remove button
                                    delBtns.add(btn);
                                }
                            }
                            for (BtnBase btn : delBtns) {
                                btn.free();
                            }
                            // The counter advances for existing and new buttons alike, so every
                            // button's sort text follows the new child order.
                            int i = 0;
                            for (DOCatalog child : folder.Nodes.getItems()) {
                                BtnBase btn = findButtonByChild(child);
                                if (btn == null) {
                                    addChildButton(child, i++);
                                } else {
                                    btn.setSortText(calcSortText(i++));
                                    btn.setDisplayType(getButtonDisplayType(child.ButtonDisplayType.getLkValue()));
                                }
                            }
                        } finally {
                            endUpdate();
                        }
                    }
                });
            }
        }
    }
}

/*
 * Browses a category tree for either events or product types, showing one button panel per
 * category and sliding between panels. The constructor picks the title, icon and root category id
 * from the entity type, then loads the root category asynchronously. That callback, and any later
 * cache change to the same root, goes through setRoot, which stores the root and activates its
 * category. setActiveCategory updates the title and the back button, then slides in the panel from
 * getCategoryPanel, which builds panels on demand and keeps at most MAX_CACHE of them. Each panel
 * listens for cache changes itself and reconciles its buttons on the Swing event thread.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.JvEventAdapter;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.JvLockMap;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.document.JvNode;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.entity.dataobject.DOEnt_Category;
import com.alvorio.entity.dataobject.DOEnt_Category.DOCategory;
import com.alvorio.library.CFG;
import com.alvorio.library.LazyListener;
import com.alvorio.library.OC;
import com.alvorio.library.OC.CacheEventBean;
import com.alvorio.ticket.dataobject.DOCategoryEvent;
import com.alvorio.ticket.dataobject.DOCategoryProduct;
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
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

public class TabCategoryBrowser extends TaskPadTabContent {

    /**
     * Back button action; it is enabled only while a category other than the root is shown.
     */
    private final BackAction aBack = new BackAction(this);
    private final HeaderTitle pHeaderTitle = new HeaderTitle(this);
    /**
     * Host that slides category panels in and out; only the active category's panel is shown.
     */
    private final JvSlidablePanel pBody = new JvSlidablePanel(this);
    /**
     * Built category panels keyed by their category, guarded by synchronizing on this map; lookups
     * depend on DOCategory's equals and hashCode.
     */
    private final Map<DOCategory, CacheItem> cache = new HashMap<>();
    /**
     * Decides whether panels load product or event buttons and which list title the root shows.
     */
    private final LookupItem entityType;
    /**
     * Null when the entity type is neither Event nor ProductType.
     */
    private final String rootCategoryId;
    /**
     * Stays null until the lazy load or a cache event delivers the root; goToRoot does nothing
     * before then.
     */
    private DOEnt_Category root = null;
    /**
     * Compared by reference in setActiveCategory, so activating the same object again is a no-op.
     */
    private DOCategory activeCategory = null;

    /**
     * When a new panel is needed and 20 are cached, the least recently used are freed until 19
     * remain, so the cache is back at 20 once the new one is added.
     */
    private static final int MAX_CACHE = 20;

    /**
     * Pairs a cached panel with its last access time, which sets the eviction order.
     */
    private static class CacheItem {

        private final CategoryPanel panel;
        /**
         * Starts at creation time and is refreshed on every getCategoryPanel call for this panel.
         */
        private JvDate2 lastUsage = JvDate2.now();

        private CacheItem(CategoryPanel panel) {
            this.panel = panel;
        }
    }

    public TabCategoryBrowser(TaskPadTabContainer container, LookupItem entityType) {
        super(container);

        this.entityType = entityType;
        // Each branch assigns rootCategoryId exactly once, as the final field requires.
        if (entityType.isLookup(LkSNEntityType.Event)) {
            // Event
            setIconName("font-awesome-\uf073");
            setTitle(CFG.getLang().Event.Events.getText());
            rootCategoryId = CFG.getCurrWorkstation().Event_RootCategoryId.getString();
        } else if (entityType.isLookup(LkSNEntityType.ProductType)) {
            // Product
            setIconName("font-awesome-\uf02b");
            setTitle(CFG.getLang().Ticket.Tickets.getText());
            rootCategoryId = CFG.getCurrWorkstation().ProductType_RootCategoryId.getString();
        } else {
            // For an unhandled type the tab gets no root id, and the title and icon stay unset.
            System.err.println("EntityType '" + entityType.getDescription(CFG.getLang()) + "' not handled for " + getClass().getName());
            rootCategoryId = null;
        }

        addTool(new JvAppleBtn(this, aBack), 1, 2);
        addTool(pHeaderTitle, 6, 2);
        setLayout(new BorderLayout());
        add(pBody);

        // Lets the tab re-root when the cached root category is replaced.
        JvEventDispatcher.addListener("EVENT_CacheChanged", cacheChangedAdapter);

        // Field initializers run before the constructor body, so categoryLazyAdapter already
        // exists here although it is declared below; the result arrives later through lazyReturn.
        OC.getLazy(DOEnt_Category.class, rootCategoryId, categoryLazyAdapter);
    }

    @Override
    protected void doActivate(boolean force) {
        super.doActivate(force);

        // Only a forced activation resets to the root; a normal activation keeps the current
        // category.
        if (force) {
            goToRoot();
        }

    }

    public void goToRoot() {
        if (root != null) {
            setActiveCategory(root.Category);
        }
    }

    /**
     * Keeps the header in the toolbar showing the same text as the tab title.
     */
    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        pHeaderTitle.setTitle(title);
    }

    private final transient LazyListener<DOEnt_Category> categoryLazyAdapter = new LazyListener<DOEnt_Category>() {

        @Override
        public void lazyReturn(DOEnt_Category obj, Throwable error) {
            // Load errors are rethrown from the callback; a null result with no error leaves the
            // current root unchanged.
            if (error != null) {
                JvUtils.rethrow(error);
            }

            if (obj != null) {
                setRoot(obj);
            }
        }
    };

    private final transient JvEventAdapter cacheChangedAdapter = new JvEventAdapter(this) {

        public void event(Object sender, String eventCode) {
            // Acts only on cache events carrying a DOEnt_Category whose id matches the configured
            // root; every other event is ignored.
            if (sender instanceof OC.CacheEventBean) {
                CacheEventBean bean = (CacheEventBean) sender;
                if (bean.obj instanceof DOEnt_Category) {
                    DOEnt_Category cat = (DOEnt_Category) bean.obj;
                    if (cat.Category.CategoryId.isSameString(rootCategoryId)) {
                        // If the new root's category is a different object from the active one,
                        // the view switches to it.
                        setRoot(cat);
                    }
                }
            }
        }
    };

    /**
     * Returns the cached panel for a category or builds one, refreshing its last-use time either
     * way. The lookup, eviction and insertion all run under the cache lock, so two callers cannot
     * build the same panel twice.
     */
    private CategoryPanel getCategoryPanel(DOCategory category) {
        synchronized (cache) {
            CacheItem cacheItem = cache.get(category);
            if (cacheItem == null) {
                // New

                // Release old pages
                if (cache.size() >= MAX_CACHE) {
                    ArrayList<CacheItem> list = new ArrayList<>();
                    list.addAll(cache.values());
                    // Sorts oldest use first, so taking from the front evicts the least recently
                    // used panels.
                    list.sort(new Comparator<CacheItem>() {

                        @Override
                        public int compare(CacheItem o1, CacheItem o2) {
                            return o1.lastUsage.compareTo(o2.lastUsage);
                        }

                    });
                    // Example: with 20 cached panels the loop removes one, leaving 19 for the new
                    // entry; with more than 20 it removes enough to reach 19.
                    while (list.size() >= MAX_CACHE) {
                        CacheItem tbd = list.remove(0);
                        // Removes by the panel's own category, the key it was stored under, and
                        // then frees the panel.
                        cache.remove(tbd.panel.category);
                        tbd.panel.free();
                    }
                }

                // Add it
                cacheItem = new CacheItem(new CategoryPanel(this, category));
                cache.put(category, cacheItem);
            }

            cacheItem.lastUsage = JvDate2.now();
            return cacheItem.panel;

        }
    }

    /**
     * Switches to a category with the given slide effect and does nothing when the same object is
     * already active. root must already be set, because root.Category is read unconditionally.
     */
    public void setActiveCategory(DOCategory activeCategory, JvSlidablePanel.AnimationEffect ae) {
        if (this.activeCategory != activeCategory) {

            this.activeCategory = activeCategory;

            // The root shows the entity type's list title instead of its own category name; any
            // type other than ProductType gets the events title.
            if (activeCategory == root.Category) {
                if (entityType.isLookup(LkSNEntityType.ProductType)) {
                    setTitle(CFG.getLang().Ticket.Tickets.getText());
                } else {
                    setTitle(CFG.getLang().Event.Events.getText());
                }
            } else {
                // A null category keeps the previous title.
                if (activeCategory != null) {
                    setTitle(activeCategory.CategoryName.getString());
                }
            }

            // Fetching the panel before the slide also marks it as the most recently used.
            pBody.slide(getCategoryPanel(activeCategory), ae);
            // Back is enabled exactly when a loaded root exists and another category is showing.
            aBack.setEnabled(root != null && root.Category != activeCategory);
        }
    }

    /**
     * Default navigation slides right to left, forward into a subcategory; BackAction uses the
     * opposite direction.
     */
    public void setActiveCategory(DOCategory activeCategory) {
        setActiveCategory(activeCategory, JvSlidablePanel.AnimationEffect.R2L);
    }

    private void setRoot(DOEnt_Category root) {
        // The root is stored before activation because setActiveCategory compares against
        // root.Category.
        this.root = root;
        setActiveCategory(root.Category);
    }

    public DOCategory getActiveCategory() {
        return activeCategory;
    }

    /**
     * One page of buttons for a single category: subcategory buttons first, then product or event
     * buttons depending on the entity type. Three maps track the buttons by id, so cache updates
     * can add and remove them one at a time.
     */
    private class CategoryPanel extends ButtonListPanel {

        /**
         * Buttons keyed by product, event and child category id respectively; each map mirrors the
         * buttons of that kind currently in the panel.
         */
        private final JvLockMap<String, BtnTicket> mapProd = new JvLockMap<>();
        private final JvLockMap<String, BtnEvent> mapEvent = new JvLockMap<>();
        private final JvLockMap<String, BtnCategory> mapCat = new JvLockMap<>();
        private final DOCategory category;

        public CategoryPanel(IvHR owner, DOCategory category) {
            super(owner, 4, 7);
            this.category = category;
            // Begin updating
            beginUpdate();

            // Adds the buttons in one update batch; endUpdate runs in finally, so the panel leaves
            // update mode even if a synchronous fetch throws.
            try {
                // Create category buttons
                for (DOCategory child : category.CategoryList.getItems()) {
                    addCatButton(child);
                }

                if (entityType.isLookup(LkSNEntityType.ProductType)) {
                    // Blocking fetch of the category's product id list; the event branch below
                    // does the same for event ids.
                    DOCategoryProduct catprod = OC.getSync(DOCategoryProduct.class, category.CategoryId.getString());
                    for (String productId : catprod.ProductIDs.getArray()) {
                        addProdButton(productId);
                    }
                } else if (entityType.isLookup(LkSNEntityType.Event)) {
                    DOCategoryEvent catevent = OC.getSync(DOCategoryEvent.class, category.CategoryId.getString());
                    for (String eventId : catevent.EventIDs.getArray()) {
                        addEventButton(eventId);
                    }
                }

            } finally {
                // End updating
                endUpdate();
            }

            // Each panel registers its own listener so its buttons stay in sync after creation,
            // apart from the tab's root listener.
            JvEventDispatcher.addListener("EVENT_CacheChanged", new CacheChangeAdapter(this));
            
        }

        /**
         * Frees each button once it leaves the panel, so every remove helper also releases the
         * button.
         */
        @Override
        public void removeButton(BtnBase btn) {
            super.removeButton(btn);
            btn.free();
        }

        /**
         * Registers the button in mapCat under the child category id before adding it to the
         * panel.
         */
        private BtnCategory addCatButton(DOCategory cat) {
            BtnCategory btn = new BtnCategory(this, rootCategoryId, cat.CategoryId.getString());
            mapCat.put(cat.CategoryId.getString(), btn);
            addButton(btn);
            return btn;
        }

        /**
         * Returns the removed button, or null when no button has that id, in which case nothing
         * changes.
         */
        private BtnCategory removeCatButton(String categoryId) {
            BtnCategory btn = mapCat.get(categoryId);
            if (btn != null) {
                mapCat.remove(categoryId);
                removeButton(btn);
            }
            return btn;
        }

        private BtnTicket addProdButton(String productId) {
            BtnTicket btn = new BtnTicket(this, productId, null, null, null);
            btn.setHideOnPerformanceMissing(true);
            mapProd.put(productId, btn);
            addButton(btn);
            return btn;
        }

        private BtnTicket removeProdButton(String productId) {
            BtnTicket btn = mapProd.get(productId);
            if (btn != null) {
                mapProd.remove(productId);
                removeButton(btn);
            }
            return btn;
        }

        private BtnEvent addEventButton(String eventId) {
            BtnEvent btn = new BtnEvent(this, eventId, null, null);
            mapEvent.put(eventId, btn);
            addButton(btn);
            return btn;
        }

        private BtnEvent removeEventButton(String eventId) {
            BtnEvent btn = mapEvent.get(eventId);
            if (btn != null) {
                mapEvent.remove(eventId);
                removeButton(btn);
            }
            return btn;
        }
        
        /**
         * Listener owned by the panel that reconciles its buttons with updated cache entries.
         */
        private class CacheChangeAdapter extends JvHRObject implements JvEventDispatcher.Listener {

            public CacheChangeAdapter(IvHR owner) {
                super(owner);
            }

            @Override
            public void event(final Object sender, String eventCode) {

                final CacheEventBean bean = (CacheEventBean) sender;

                // The reconciliation runs later on the Swing event thread; the Thread object only
                // serves as the Runnable and is never started.
                SwingUtilities.invokeLater(new Thread() {

                    @Override
                    public void run() {
                        String[] delIDs = new String[0];
                        String[] insIDs = new String[0];
                        // The whole reconciliation is one update batch, closed in finally.
                        beginUpdate();

                        try {
                            // On a category-tree change, this panel's category is looked up in the
                            // new tree by id; if it is absent, nothing changes.
                            if (bean.clazz == DOEnt_Category.class && bean.obj != null) {

                                // Category
                                DOCategory item = BtnCategory.recursiveFind(category.CategoryId.getString(), ((DOEnt_Category) bean.obj).Category);
                                if (item != null) {
                                    String[] newIDs = new String[0];
                                    // Snapshot of the ids shown before the change, compared with
                                    // the new child ids to find additions and removals.
                                    String[] oldIDs = JvArray.getArray(mapCat.keySet());
                                    // Buttons are added and removed while holding the AWT tree
                                    // lock, which guards the component hierarchy.
                                    synchronized (CategoryPanel.this.getTreeLock()) {
                                        for (DOCategory child : item.CategoryList.getItems()) {
                                            newIDs = JvArray.add(child.CategoryId.getString(), newIDs);
                                            // Example: buttons for A and B and new children B and
                                            // C; C is added here, A is removed below, and B is
                                            // left alone.
                                            if (!JvArray.contains(child.CategoryId.getString(), oldIDs)) {
                                                insIDs = JvArray.add(child.CategoryId.getString(), insIDs);
                                                addCatButton(child);
                                            }
                                        }
                                        delIDs = JvArray.subtract(oldIDs, newIDs);
                                        for (String categoryId : delIDs) {
                                            removeCatButton(categoryId);
                                        }
                                    }
                                }
                            } else if (bean.clazz == DOCategoryProduct.class && JvString.isSameText(bean.id, category.CategoryId.getString())) {

                                // Product Category
                                DOCategoryProduct catprod = (DOCategoryProduct) bean.obj;
                                if (catprod != null) {
                                    String[] newIDs = catprod.ProductIDs.getArray();
                                    String[] oldIDs = JvArray.getArray(mapProd.keySet());
                                    synchronized (CategoryPanel.this.getTreeLock()) {
                                        // remove
                                        delIDs = JvArray.subtract(oldIDs, newIDs);
                                        for (String productId : delIDs) {
                                            removeProdButton(productId);
                                        }
                                        // insert
                                        insIDs = JvArray.subtract(newIDs, oldIDs);
                                        for (String productId : insIDs) {
                                            addProdButton(productId);
                                        }
                                    }
                                }

                            } else if (bean.clazz == DOCategoryEvent.class && JvString.isSameText(bean.id, category.CategoryId.getString())) {

                                // Event Category
                                DOCategoryEvent catevent = (DOCategoryEvent) bean.obj;
                                if (catevent != null) {
                                    String[] newIDs = catevent.EventIDs.getArray();
                                    String[] oldIDs = JvArray.getArray(mapEvent.keySet());
                                    synchronized (CategoryPanel.this.getTreeLock()) {
                                        // remove
                                        delIDs = JvArray.subtract(oldIDs, newIDs);
                                        for (String eventId : delIDs) {
                                            removeEventButton(eventId);
                                        }
                                        // insert
                                        insIDs = JvArray.subtract(newIDs, oldIDs);
                                        for (String eventId : insIDs) {
                                            addEventButton(eventId);
                                        }
                                    }
                                }

                            }
                        } finally {
                            // End updating
                            endUpdate();
                        }

                    }
                });
            }

        }
    }

    /**
     * Goes to the parent category of the one shown, sliding left to right.
     */
    private class BackAction extends JvAction {

        public BackAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf3e5");
        }

        @Override
        public void execute(ActionEvent e) {
            if (activeCategory != null) {
                // A category's parent node is the list that holds it, and that list's parent is
                // the owning category; if that grandparent is not a DOCategory, nothing happens.
                JvNode list = activeCategory.getParentNode();
                if (list != null) {
                    JvNode parent = list.getParentNode();
                    if (parent != null && parent instanceof DOCategory) {
                        setActiveCategory((DOCategory) parent, JvSlidablePanel.AnimationEffect.L2R);
                    }
                }
            }
        }

    }
}

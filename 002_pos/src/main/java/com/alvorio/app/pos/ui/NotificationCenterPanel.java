/*
 * Shows a stacked list of notifications: a recap of the last transaction, plugins and the access
 * point that are not in a good state, a cash-limit warning and synced messages. A centered
 * placeholder label appears when every group is hidden. Each group listens on JvEventDispatcher
 * and, when its event fires, frees its item panels and rebuilds them on the Swing event queue from
 * PluginManager, AppPOS or BL.messageSyncThread. Because items are rebuilt, read state for plugins
 * and the access point lives in the two outer maps, while message read state lives on each
 * DOMessage. Item visibility follows the shared showReadNotifications flag, and after each rebuild
 * or read change revalidateParent recomputes the placeholder and relays out the parent.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.JvEventAdapter;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.library.AppPOS;
import com.alvorio.app.pos.library.LastTransactionRecapBean;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvDataChangeAdapter;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvFont;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.JvNode;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.AptContainer;
import com.alvorio.library.BL;
import com.alvorio.library.CFG;
import com.alvorio.plugin.AccessPointBase;
import com.alvorio.plugin.PluginBase;
import com.alvorio.plugin.PluginContainer;
import com.alvorio.plugin.PluginManager;
import com.alvorio.ticket.dataobject.DOMessage;
import com.alvorio.ui.IMsgDlgListener;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgAdapter;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.ui.ProfilePicturePanel;
import com.alvorio.ui.TaskPadListDivider;
import com.alvorio.ui.TaskPadListItem;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class NotificationCenterPanel extends JvComponent {

    /**
     * Maps each plugin container the user confirmed to the icon|description|error string it had at
     * that moment; it counts as read only while the container still produces the same string, and
     * entries are dropped once the plugin is Active or Disabled.
     */
    private final HashMap<PluginContainer, String> mapPluginRead = new HashMap<>();
    /**
     * Same scheme as mapPluginRead for the access point container, with the entry dropped when the
     * access point becomes Active.
     */
    private final HashMap<AptContainer, String> mapAptRead = new HashMap<>();
    /**
     * Placeholder text, shown only when all four groups are hidden; revalidateParent is the only
     * place that toggles it.
     */
    private final JvLabel lblEmpty = new JvLabel(this, CFG.getLang().Common.NotificationEmptyMsg.getText(), SwingConstants.CENTER);
    private final LastTransactionGroupPanel pLastOrderGroup = new LastTransactionGroupPanel(this);
    private final PluginGroupPanel pPluginGroup = new PluginGroupPanel(this);
    private final AptGroupPanel pAccessPointGroup = new AptGroupPanel(this);
    private final MessageGroupPanel pMessageGroup = new MessageGroupPanel(this);
    /**
     * The forced popup opened last by showNextMessage. No other forced popup opens while it is
     * still showing. Used on the event queue only.
     */
    private DlgSnpMessage forcedPopup = null;

    public NotificationCenterPanel(IvHR owner) {
        super(owner);
        setLayout(new JvBlockLayout());
        add(lblEmpty);
        add(pLastOrderGroup);
        add(pPluginGroup);
        add(pAccessPointGroup);
        add(pMessageGroup);
        // Four button margins of padding on every side of the placeholder text.
        int margin = VgsDef.BoardBtn.ButtonMargin * 4;
        lblEmpty.setBorder(new EmptyBorder(margin, margin, margin, margin));
        // With int zeros and a float alpha, Java picks the float Color constructor, so this is
        // black at 30 percent opacity.
        lblEmpty.setForeground(new Color(0, 0, 0, 0.3f));
        JvFont f = new JvFont(VgsDef.Text.FontName, Font.PLAIN, 3.0f);
        f.assignTo(lblEmpty);
        // Starts hidden; it is first shown by a revalidateParent call that finds every group
        // hidden.
        lblEmpty.setVisible(false);

        // Starts the first asynchronous build of the three list groups; the last-transaction group
        // has no initial load and stays hidden until EVENT_LastOrderChanged fires.
        pPluginGroup.refreshItems();
        pAccessPointGroup.refreshItems();
        pMessageGroup.refreshItems();
    }

    private void revalidateParent() {
        // A group counts as present only through its own visibility, which refreshVisibility sets
        // from its visible item count; the last-transaction group sets its own.
        boolean empty = !pPluginGroup.isVisible() && !pAccessPointGroup.isVisible() && !pMessageGroup.isVisible() && !pLastOrderGroup.isVisible();
        // XOR is true only when the wanted state differs from the current one, so the label
        // changes only on a real change; for example, empty true with the label hidden gives true
        // and shows it.
        if (empty ^ lblEmpty.isVisible()) {
            lblEmpty.setVisible(empty);
        }
        // The parent is revalidated and repainted so the container around this panel lays out the
        // changed size again; with no parent yet there is nothing to relay out.
        Container pParent = getParent();
        if (pParent != null) {
            pParent.revalidate();
            pParent.repaint();
        }
    }

    /**
     * Called on the event queue; the dialog opens at once and is returned. Confirming it marks the
     * message read and then moves on to the next forced popup, so forced messages are walked
     * through one after another.
     */
    private DlgSnpMessage showMessagePopup(final DOMessage msg) {
        // Only doOk marks the message read, so any other way this dialog closes leaves it unread,
        // and it qualifies again at the next check or rebuild.
        DlgSnpMessage dlg = new DlgSnpMessage(null, msg, new MsgDlgAdapter() {
            @Override
            protected void doOk() {
                BL.messageSyncThread.setMessageAsRead(msg);
                // Confirming any popup, including one opened by clicking a MessagePanel, continues
                // the forced chain, so pressing OK on an already read message can still open the
                // next unread forced message.
                showNextMessage();
            }

        });
        dlg.showDialog();
        return dlg;
    }

    private void showNextMessage() {
        // Deferred to the event queue so forcedPopup is read and written on one thread, and after
        // a doOk the check runs once the current event has finished.
        JvThreadUtils.eventQueueInvokeLater(new Thread() {
            @Override
            public void run() {
                // One forced popup at a time: the next opens once the shown one is gone.
                if (forcedPopup != null && FrmMain.getInstance().isFormShowing(forcedPopup)) {
                    return;
                }
                // Scans in list order: with A read, B unread and forced, and C unread and forced,
                // B opens and becomes forcedPopup; C waits for a later call made after B is
                // confirmed and gone.
                ArrayList<DOMessage> messages = BL.messageSyncThread.getMessages();
                if (messages != null) {
                    // pop up the first unread message that forces a dialog
                    for (DOMessage msg : messages) {
                        if (!msg.ReadByUser.getBoolean() && msg.ForcePopupDialog.getBoolean()) {
                            // Only popups opened here are stored; one opened by a click on a
                            // MessagePanel does not hold back this check.
                            forcedPopup = showMessagePopup(msg);
                            break;
                        }
                    }
                }
            }
        });

    }

    /**
     * Reruns the read filter of the three list groups without rebuilding their items, then updates
     * the placeholder; the last-transaction group is not touched.
     */
    private void refreshAllVisibility() {
        JvThreadUtils.eventQueueInvokeLater(new Thread() {
            @Override
            public void run() {
                pPluginGroup.refreshVisibility();
                pAccessPointGroup.refreshVisibility();
                pMessageGroup.refreshVisibility();
                revalidateParent();
            }
        });
    }

    /**
     * When false, items whose isRead is true are hidden; the flag only filters and never removes
     * items.
     */
    private boolean showReadNotifications = false;

    public boolean isShowReadNotifications() {
        return showReadNotifications;
    }

    public void setShowReadNotifications(boolean showReadNotifications) {
        // Only a real change schedules the refresh, so repeated calls with the same value, such as
        // one from each CashLimitWarnPanel, do nothing.
        if (this.showReadNotifications != showReadNotifications) {
            this.showReadNotifications = showReadNotifications;
            refreshAllVisibility();
        }
    }

    //<editor-fold defaultstate="collapsed" desc="Inner class: NotifyGroupBasePanel">
    private class NotifyGroupBasePanel extends JvComponent {

        /**
         * The divider carries the group title above pBody, which holds only item panels.
         */
        private final TaskPadListDivider pHeader = new TaskPadListDivider(this);
        private final JvComponent pBody = new JvComponent(this);

        public NotifyGroupBasePanel(IvHR owner, String title) {
            super(owner);
            setLayout(new JvBlockLayout());
            add(pHeader);
            add(pBody);
            pHeader.setText(title);
            pBody.setLayout(new JvBlockLayout());

        }

        /**
         * Shared listener that subclasses register on JvEventDispatcher; it calls the overriding
         * refreshItems. As a base-class field it is already set when a subclass constructor
         * registers it after super.
         */
        protected final transient JvEventAdapter refreshItemsEventAdapter = new JvEventAdapter(this) {
            @Override
            public void event(Object sender, String eventCode) {
                refreshItems();
            }
        };

        /**
         * Hook left empty here; each subclass calls super first and then rebuilds its items on the
         * event queue.
         */
        public void refreshItems() {
        }

        public void clearBody() {
            // clearBody, addItem and refreshVisibility assert the event queue, so subclasses call
            // them only inside their eventQueueInvokeLater runnables.
            JvThreadUtils.assertInEventQueue();
            // Old items are freed rather than reused, which is why plugin and access point read
            // state is kept outside them.
            pBody.removeAndFreeAll();
        }

        public void addItem(NotifyItemBasePanel pItem) {
            JvThreadUtils.assertInEventQueue();
            pBody.add(pItem);
        }

        public void refreshVisibility() {
            JvThreadUtils.assertInEventQueue();
            int count = 0;
            // Each item's visibility is recomputed before counting: with three items, two read and
            // showReadNotifications false, one stays visible and the group shows; with none
            // visible the whole group, header included, hides.
            for (Component comp : pBody.getComponents()) {
                if (comp instanceof NotifyItemBasePanel) {
                    NotifyItemBasePanel pItem = (NotifyItemBasePanel) comp;
                    pItem.refreshVisibility();
                    if (pItem.isVisible()) {
                        count++;
                    }
                }
            }
            setVisible(count > 0);
        }
    }
    //</editor-fold>           

    //<editor-fold defaultstate="collapsed" desc="Inner class: NotifyItemBasePanel">
    private class NotifyItemBasePanel extends TaskPadListItem {

        /**
         * Icon on the west and title over subtitle in the center; subclasses use these protected
         * fields to restyle the item.
         */
        protected final ProfilePicturePanel pProfilePicture = new ProfilePicturePanel(this, null, null);
        protected final JvComponent pBody = new JvComponent(this);
        protected final JvLabel lblTitle = createLBL("", true);
        protected final JvLabel lblSubTitle = createLBL("", false);

        public NotifyItemBasePanel(IvHR owner, String iconName, String title, String subtitle) {
            super(owner);
            int margin = VgsDef.BoardBtn.ButtonMargin;
            setLayout(new BorderLayout(margin, margin));
            add(pProfilePicture, BorderLayout.WEST);
            add(pBody, BorderLayout.CENTER);
            // Only the width is set; the WEST region of BorderLayout sets the height from the row.
            pProfilePicture.setPreferredSize(VgsDef.FlatListItem.IconSize, 0);
            pProfilePicture.setIconName(iconName);
            pBody.setLayout(new JvGridLayout(1, 2));
            pBody.add(JvGridLayout.encode(0, 0, 1, 1), lblTitle);
            pBody.add(JvGridLayout.encode(0, 1, 1, 1), lblSubTitle);
            lblTitle.setText(title);
            VgsDef.Text.TitleFont.assignTo(lblTitle);
            lblSubTitle.setText(subtitle);
            lblSubTitle.setForeground(VgsDef.Text.SubTitleColor);
            VgsDef.Text.SubTitleFont.assignTo(lblSubTitle);

        }

        protected void refreshFormats() {
            // Derived from the current font so family and size stay; unread items get a bold title
            // and read ones a plain title.
            lblTitle.setFont(lblTitle.getFont().deriveFont(isRead() ? Font.PLAIN : Font.BOLD));
        }

        public void refreshVisibility() {
            // Visible when read items are shown or the item is unread; for example, a read item
            // with the flag off hides.
            setVisible(showReadNotifications || !isRead());
        }

        public boolean isRead() {
            // Default for item types without read tracking, which therefore always show and count
            // as unread, as CashLimitWarnPanel does.
            return false;
        }

    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Inner class: PluginGroupPanel">
    private class PluginGroupPanel extends NotifyGroupBasePanel {

        public PluginGroupPanel(IvHR owner) {
            super(owner, CFG.getLang().Plugin.Plugins.getText());
            // Registered for the panel's lifetime; every EVENT_PluginChanged rebuilds the plugin
            // list.
            JvEventDispatcher.addListener("EVENT_PluginChanged", refreshItemsEventAdapter);
        }

        @Override
        public void refreshItems() {
            super.refreshItems();
            JvThreadUtils.eventQueueInvokeLater(new Thread() {
                @Override
                public void run() {
                    ArrayList<PluginContainer> list = new ArrayList<>();
                    PluginContainer[] arrPluginContainer = PluginManager.getPluginContainersByGroup(null);
                    //add plugins that are neither active nor disabled to the list:
                    for (PluginContainer plg : arrPluginContainer) {
                        // Only plugins in a state other than Active or Disabled become
                        // notifications.
                        if ((plg.getStatus() != PluginBase.PlgStatus.Active) && (plg.getStatus() != PluginBase.PlgStatus.Disabled)) {
                            list.add(plg);
                        } else {
                            // Forgetting the read entry makes a plugin that fails again later show
                            // as unread, even with the same text it had when confirmed.
                            mapPluginRead.remove(plg);
                        }
                    }
                    // The body is cleared only after the new list is collected, then every item is
                    // recreated and filtered by refreshVisibility.
                    clearBody();
                    //add plugins to the UI
                    for (PluginContainer plg : list) {
                        addItem(new PluginPanel(PluginGroupPanel.this, plg));
                    }
                    refreshVisibility();
                    revalidateParent();
                }
            });

        }

    }

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Inner class: PluginPanel">
    private class PluginPanel extends NotifyItemBasePanel {

        /**
         * Status, description and error are read again from this container at click time and at
         * every read check, not only at construction.
         */
        private final transient PluginContainer plg;

        public PluginPanel(IvHR owner, PluginContainer plg) {
            super(owner, plg.getStatusIconName(), plg.getDescription(), plg.getErrorMsg());
            this.plg = plg;
        }

        @Override
        protected void doClick() {
            // The OK handler stores the hash of the state as it is now, so read status is bound to
            // this exact text.
            MsgDlg.showDialog(plg.getStatusIconName(), plg.getDescription(), plg.getErrorMsg(), new IMsgDlgListener() {
                @Override
                public void btnClicked(MsgDlgBtn btn) {
                    mapPluginRead.put(plg, getPluginItemHash());
                    // The visibility refresh is deferred; the item switches to a plain title at
                    // once and may then hide if read items are not shown.
                    refreshFormats();
                    refreshAllVisibility();
                }
            }, MsgDlgBtn.btnOk);
        }

        private String getPluginItemHash() {
            // For example, icon I, description D and error E give I|D|E; if the error later
            // becomes F, the stored string no longer matches and the item reads as unread again.
            return plg.getStatusIconName() + "|" + plg.getDescription() + "|" + plg.getErrorMsg();
        }
        
        @Override
        public boolean isRead() {
            String value =  mapPluginRead.get(plg);
            // False when the plugin was never confirmed or its entry was dropped.
            return (value != null) && value.equals(getPluginItemHash());
        }

    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Inner class: AptGroupPanel">
    private class AptGroupPanel extends NotifyGroupBasePanel {

        public AptGroupPanel(IvHR owner) {
            super(owner, CFG.getLang().AccessPoint.AccessPoints.getText());
            JvEventDispatcher.addListener("EVENT_AptChanged", refreshItemsEventAdapter);
        }

        @Override
        public void refreshItems() {
            super.refreshItems();
            JvThreadUtils.eventQueueInvokeLater(new Thread() {
                @Override
                public void run() {
                    ArrayList<AptContainer> list = new ArrayList<>();
                    // There is at most one access point; null gives an empty group, which
                    // refreshVisibility then hides.
                    AptContainer aptCont = AppPOS.getAptContainer();
                    if (aptCont != null) {
                        if (aptCont.getStatus() != AccessPointBase.AptStatus.Active) {
                            list.add(aptCont);
                        } else {
                            // As with plugins, a later failure after being Active shows as unread
                            // again.
                            mapAptRead.remove(aptCont);
                        }
                    }
                    clearBody();
                    for (AptContainer apt : list) {
                        addItem(new AccessPointPanel(AptGroupPanel.this, apt));
                    }
                    refreshVisibility();
                    revalidateParent();

                }
            });
        }
    }
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Inner class: AccessPointPanel">

    private class AccessPointPanel extends NotifyItemBasePanel {

        /**
         * Held under the name apt although the constructor parameter is called plg.
         */
        private final transient AptContainer apt;

        public AccessPointPanel(IvHR owner, AptContainer plg) {
            super(owner, plg.getStatusIconName(), plg.getDescription(), plg.getErrorMsg());
            this.apt = plg;
        }

        @Override
        protected void doClick() {
            MsgDlg.showDialog(apt.getStatusIconName(), apt.getDescription(), apt.getErrorMsg(), new IMsgDlgListener() {
                @Override
                public void btnClicked(MsgDlgBtn btn) {
                    // Marks the current icon, description and error as seen, with the same string
                    // scheme as the plugin items.
                    mapAptRead.put(apt, getAptItemHash());
                    refreshFormats();
                    refreshAllVisibility();
                }
            }, MsgDlgBtn.btnOk);
        }

        private String getAptItemHash() {
            return apt.getStatusIconName() + "|" + apt.getDescription() + "|" + apt.getErrorMsg();
        }
        
        @Override
        public boolean isRead() {
            String value =  mapAptRead.get(apt);
            return (value != null) && value.equals(getAptItemHash());
        }

    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Inner class: MessageGroupPanel">
    private class MessageGroupPanel extends NotifyGroupBasePanel {

        public MessageGroupPanel(IvHR owner) {
            super(owner, CFG.getLang().Common.Messages.getText());
            JvEventDispatcher.addListener("EVENT_MessagesChanged", refreshItemsEventAdapter);
        }

        @Override
        public void refreshItems() {
            super.refreshItems();
            JvThreadUtils.eventQueueInvokeLater(new Thread() {
                @Override
                public void run() {
                    // Messages are fetched before the body is cleared; a null list still allows a
                    // cash-limit item.
                    ArrayList<DOMessage> messages = BL.messageSyncThread.getMessages();
                    clearBody();
                    // When flagged, the cash-limit warning is always the first item of this group.
                    if (BL.messageSyncThread.isBoxCashLimitWarn()) {
                        addItem(new CashLimitWarnPanel(MessageGroupPanel.this));
                    }
                    //In case, there are some messages we got from messagesync thread:
                    if (messages != null) {
                        boolean forcedPopupPending = false;

                        for (DOMessage msg : messages) {
                            // Every message is added, read or not; hiding read ones is left to
                            // refreshVisibility.
                            addItem(new MessagePanel(MessageGroupPanel.this, msg));

                            // A rebuild opens only the first unread forced message, and none
                            // while a forced popup is showing. Confirming it moves on to the next.
                            if ((!msg.ReadByUser.getBoolean()) && (msg.ForcePopupDialog.getBoolean())) {
                                forcedPopupPending = true;
                            }
                        }
                        if (forcedPopupPending) {
                            // showNextMessage makes its own checks, so this only signals that a
                            // forced message may be due.
                            showNextMessage();
                        }

                    }
                    refreshVisibility();
                    revalidateParent();
                }
            });
        }

    }
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Inner class: MessagePanel">

    private class MessagePanel extends NotifyItemBasePanel {

        /**
         * Read state for this item lives on the message itself rather than in an outer map.
         */
        private final DOMessage msg;

        public MessagePanel(IvHR owner, DOMessage msg) {
            super(owner, null, msg.MessageName.getString(), msg.Message.getString());
            this.msg = msg;
            // Keeps the title weight and icon in step when ReadByUser changes, as after a popup's
            // OK; visibility is not recomputed here and waits for the next group refresh.
            msg.ReadByUser.addDataChangeListener(new JvDataChangeAdapter(this) {
                @Override
                public void dataChanged(Object source, JvNode field) {
                    refreshFormats();
                }
            });
            // Applied at construction because a message may already be read when its item is
            // built.
            refreshFormats();
            refreshVisibility();
        }

        @Override
        protected void refreshFormats() {
            super.refreshFormats();
            // Read messages show the font-awesome glyph icon and unread ones message.png.
            pProfilePicture.setIconName(isRead() ? "font-awesome-\uf00c" : "message.png");
        }

        @Override
        public boolean isRead() {
            return msg.ReadByUser.getBoolean();
        }

        @Override
        protected void doClick() {
            // Reopens the message whatever its read state; this popup is not stored in
            // forcedPopup.
            showMessagePopup(msg);
        }

    }
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Inner class: CashLimitWarnPanel">

    private class CashLimitWarnPanel extends NotifyItemBasePanel {

        /**
         * The same image is used for the item and for its dialog.
         */
        private static final String iconName = "brdgly-opendrawer.png";

        public CashLimitWarnPanel(IvHR owner) {
            super(owner, iconName, CFG.getLang().Box.CashLimitAlert_Title.getText(),
                    CFG.getLang().Box.CashLimitAlert_Subtitle.getText());
            // Each build of this item sets the panel-wide showReadNotifications to false; if it
            // was true, refreshAllVisibility then hides read items in every group.
            setShowReadNotifications(false);
        }

        @Override
        protected void doClick() {
            // The flag is cleared before the dialog opens; the item itself stays until the message
            // group is next rebuilt with the flag off.
            BL.messageSyncThread.setBoxCashLimitWarn(false);
            // No listener is given, so OK only closes the dialog.
            MsgDlg.showDialog(iconName, CFG.getLang().Box.CashLimitAlert_Title.getText(),
                    CFG.getLang().Box.CashLimitAlert_Message.getText(),
                    null, MsgDlgBtn.btnOk);
        }

    }
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Inner class: LastTransactionGroupPanel">

    private class LastTransactionGroupPanel extends JvComponent {

        private final TaskPadListDivider pHeader = new TaskPadListDivider(this);
        private final JvComponent pBody = new JvComponent(this);
        private final TransactionRecapPanel pTransactionRecap = new TransactionRecapPanel(this);

        public LastTransactionGroupPanel(IvHR owner) {
            super(owner);
            // Hidden until an EVENT_LastOrderChanged finds a recap to show.
            setVisible(false);
            setLayout(new JvBlockLayout());
            add(pHeader);
            add(pBody);
            pHeader.setText(CFG.getLang().Common.LastTransaction.getText());
            pBody.setLayout(new BorderLayout());
            pBody.add(pTransactionRecap);
            // The adapter field is declared below, but all field initializers run before this
            // constructor body, so it is already set here.
            JvEventDispatcher.addListener("EVENT_LastOrderChanged", refreshItemsEventAdapter);
        }

        protected final transient JvEventAdapter refreshItemsEventAdapter = new JvEventAdapter(this) {
            @Override
            public void event(Object sender, String eventCode) {
                
                // Shown only when the recap is enabled and a last payment exists, otherwise
                // hidden; either way revalidateParent then updates the placeholder.
                if ((BL.messageSyncThread.isLastOrderRecap()) && (SaleFlow.getLastTransPayment() != null)) {
                    setVisible(true);
                    // getLastTransPayment is called again here, and refresh fills the labels later
                    // on the event queue.
                    pTransactionRecap.refresh(SaleFlow.getLastTransPayment());
                } else {
                    setVisible(false);
                }
                
                revalidateParent();
            }
        };

    }
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Inner class: TransactionRecapPanel">

    private class TransactionRecapPanel extends TaskPadListItem {

        protected final ProfilePicturePanel pProfilePicture = new ProfilePicturePanel(this, "order.png", null);
        protected final JvComponent pPictureContainer = new JvComponent(this);
        protected final JvComponent pBody = new JvComponent(this);
        protected final JvLabel lblOrder = createLBL("", false);
        protected final JvLabel lblAccount = createLBL("", false);
        protected final JvLabel lblDateTime = createLBL("", false);
        protected final JvLabel lblTransType = createLBL("", false);
        protected final JvLabel lblTotalAmount = createLBL("", false);
        protected final JvLabel lblTotalDue = createLBL("", false);
        protected final JvLabel lblTotalTendered = createLBL("", false);
        protected final JvLabel lblTotalBalance = createLBL("", false);

        public TransactionRecapPanel(IvHR owner) {
            super(owner);
            int margin = VgsDef.BoardBtn.ButtonMargin;

            setLayout(new BorderLayout(margin, margin));
            setPreferredSize(null);

            pPictureContainer.setLayout(new BorderLayout());
            // Two margins of top padding push the icon down; NORTH keeps it at its preferred size
            // instead of stretching.
            pPictureContainer.setBorder(new EmptyBorder(margin * 2, 0, 0, 0));
            add(pPictureContainer, BorderLayout.WEST);
            // Square icon, IconSize on each side.
            pProfilePicture.setPreferredSize(VgsDef.FlatListItem.IconSize, VgsDef.FlatListItem.IconSize);
            pPictureContainer.add(pProfilePicture, BorderLayout.NORTH);

            pBody.setBorder(new EmptyBorder(margin, 0, margin, 0));
            pBody.setLayout(new JvBlockLayout());
            // Four rows, each a left label and a right amount: order with total, date with due,
            // type with tendered, and account with balance.
            pBody.add(new TransactionRecapItem(this, lblOrder, lblTotalAmount));
            pBody.add(new TransactionRecapItem(this, lblDateTime, lblTotalDue));
            pBody.add(new TransactionRecapItem(this, lblTransType, lblTotalTendered));
            pBody.add(new TransactionRecapItem(this, lblAccount, lblTotalBalance));
            add(pBody, BorderLayout.CENTER);

            VgsDef.Text.TitleFont.assignTo(lblOrder);
            VgsDef.Text.SubTitleFont.assignTo(lblAccount);
            VgsDef.Text.SubTitleFont.assignTo(lblDateTime);
            VgsDef.Text.TitleFont.assignTo(lblTotalAmount);
            VgsDef.Text.SubTitleFont.assignTo(lblTotalDue);
            VgsDef.Text.SubTitleFont.assignTo(lblTotalTendered);
            VgsDef.Text.SubTitleFont.assignTo(lblTotalBalance);

            // Right alignment puts the amounts at the right edge of the CENTER region they fill.
            lblTotalAmount.setHorizontalAlignment(SwingConstants.RIGHT);
            lblTotalDue.setHorizontalAlignment(SwingConstants.RIGHT);
            lblTotalTendered.setHorizontalAlignment(SwingConstants.RIGHT);
            lblTotalBalance.setHorizontalAlignment(SwingConstants.RIGHT);
        }

        public void refresh(LastTransactionRecapBean lastTransactionRecapBean) {
            JvThreadUtils.eventQueueInvokeLater(new Thread() {
                @Override
                public void run() {
                    // Values go into the HTML as they are; only accountDisplayName is replaced by
                    // an empty string when null, while the other fields are converted by string
                    // concatenation, so a null shows as the text null.
                    lblOrder.setText("<html><font color=\"black\"><b>" + lastTransactionRecapBean.PNR + "</b></font></html>");
                    String accountName = (lastTransactionRecapBean.accountDisplayName == null ? "" : lastTransactionRecapBean.accountDisplayName);
                    lblDateTime.setText("<html><b>" + lastTransactionRecapBean.dateTime + "</b></html>");
                    lblAccount.setText("<html><font color=\"black\"><b>" + accountName + "</b></font></html>");
                    lblTransType.setText("<html><b>" + lastTransactionRecapBean.transType + "</b></html>");
                    // Each amount is formatted with CFG.formatMainCurr.
                    lblTotalAmount.setText("<html><font color=\"black\"><b>"
                            + CFG.formatMainCurr(lastTransactionRecapBean.total) + "</b></font></html>");
                    lblTotalDue.setText("<html>" + CFG.getLang().Payment.TotalDue.getText() + ": "
                            + "<font color=\"black\"><b>" + CFG.formatMainCurr(lastTransactionRecapBean.due) + "</b></font></html>");
                    lblTotalTendered.setText("<html>" + CFG.getLang().Payment.TotalTendered.getText() + ": "
                            + "<font color=\"black\"><b>" + CFG.formatMainCurr(lastTransactionRecapBean.tendered) + "</b></font></html>");
                    lblTotalBalance.setText("<html>" + CFG.getLang().Payment.TotalBalance.getText() + ": "
                            + "<font color=\"black\"><b>" + CFG.formatMainCurr(lastTransactionRecapBean.balance) + "</b></font></html>");
                    // Longer or shorter text can change the height, so the parent lays out again.
                    revalidateParent();
                }
            });
        }

        @Override
        protected void doClick() {
            // Only clears the recap flag; the group hides when the last-order adapter next runs
            // and finds the flag off.
            BL.messageSyncThread.setLastOrderRecap(false);
        }

        private class TransactionRecapItem extends JvComponent {

            /**
             * The left label at WEST keeps its preferred width and the right one in CENTER takes
             * the rest of the row.
             */
            public TransactionRecapItem(IvHR owner, Component leftPanel, Component rightPanel) {
                super(owner);
                // Integer division: a ButtonMargin of 5 gives 2 pixels above and below each row.
                int margin = VgsDef.BoardBtn.ButtonMargin / 2;
                setBorder(new EmptyBorder(margin, 0, margin, 0));
                setLayout(new BorderLayout());
                add(leftPanel, BorderLayout.WEST);
                add(rightPanel, BorderLayout.CENTER);
            }

        }
    }
    //</editor-fold>            

}

/*
 * Shows one shop-cart item's details as a strip of tab buttons on the left and a body on the right
 * that holds the selected detail's account editor or read-only view. Each detail gets a
 * DetailController, stored in a lock-guarded map keyed by the detail object. The constructor
 * builds all controllers. A quantity-changed listener then keeps the map in step with the item's
 * detail list, freeing controllers whose details are gone and creating controllers for new ones.
 * Selection changes run on the Swing event queue: they initialise the controller lazily, carry the
 * previous account over to a detail that has none, and swap the body and the optional de-dup
 * container. A modified account is saved and assigned to its detail before a tab switch or a
 * flush.
 */
package com.alvorio.app.pos.ui.shopcart;

import com.alvorio.JvEventAdapter;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.forms.FrmMediaPickup;
import com.alvorio.app.pos.forms.FrmMediaPickupAdapter;
import com.alvorio.app.pos.library.BLPos;
import com.alvorio.app.pos.library.BLPosRight;
import com.alvorio.app.pos.ui.DlgBiometric;
import com.alvorio.app.pos.ui.IDlgBiometricListener;
import com.alvorio.app.pos.ui.IPictureDialogListener;
import com.alvorio.app.pos.ui.NotePanel;
import com.alvorio.app.pos.ui.PictureDialog;
import com.alvorio.app.pos.ui.account.AccountEditPanel;
import com.alvorio.app.pos.ui.account.TPB_AccountEdit;
import com.alvorio.cl.EUserException;
import com.alvorio.cl.IvDataChangeListener;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvCLDef;
import com.alvorio.cl.JvDataChangeAdapter;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvGraphics;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.JvLockMap;
import com.alvorio.cl.JvMouseAdapter;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.JvNode;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.entity.dataobject.DOEnt_Product;
import com.alvorio.forms.FrmInput;
import com.alvorio.forms.FrmInputAdapter;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.CFG;
import com.alvorio.library.OC;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.dataobject.DOAccount;
import com.alvorio.ticket.dataobject.DOMediaRef;
import com.alvorio.ticket.dataobject.DONote;
import com.alvorio.ticket.dataobject.DOProduct;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem.DOBiometric;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem.DOShopCartItemDetail;
import com.alvorio.ticket.library.SnappUtils;
import com.alvorio.ticket.lookup.LkSNBiometricCheckLevel;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNRightLevel;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.ProfilePicturePanel;
import com.alvorio.vcl.DOPref.DOField;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvColor;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvPrefAdapter;
import com.alvorio.vcl.JvRectangle;
import com.alvorio.vcl.JvRoundPanel;
import com.alvorio.vcl.JvSlidablePanel;
import com.alvorio.vcl.JvTextArea;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.JvWaitGlass;
import com.alvorio.vcl.pref.JvPrefEditorBase;
import com.alvorio.vcl.pref.JvPrefEditorBase.FieldBean;
import com.alvorio.vcl.pref.JvPrefEditorComplex;
import com.alvorio.vcl.pref.JvPrefFieldCategory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Extends SCID_Base, which supplies the item and tpb fields used throughout and the doBackAction
 * and doFlushData hooks overridden below.
 */
public class SCID_MatrixCell extends SCID_Base {

    /**
     * Shared sizing unit: the menu strip is two of these wide, and each tab is 0.8 of one high.
     */
    private final int bsize = VgsDef.BoardBtn.ButtonSize;
    private final int margin = VgsDef.BoardBtn.ButtonMargin;

    private final Color clrActiveTab = VgsDef.Board.BackgroundColor;
    /**
     * Inactive tabs are the board colour darkened by 0.2, so the selected tab, painted in the
     * board colour, blends into the body, which uses the same fill.
     */
    private final Color clrInactiveTab = JvColor.darker(VgsDef.Board.BackgroundColor, 0.2f);

    /**
     * Holds the TabButtons in a block layout; the touch scroll pane wrapped around it lets long
     * detail lists scroll.
     */
    private final JvComponent pMenu = new JvComponent(this);
    private final JvTouchScrollPane pMenuScroller = new JvTouchScrollPane(this, pMenu);
    private final JvComponent pBody = new JvComponent(this);
    /**
     * One controller per detail, keyed by the detail object. Bulk changes take the write lock;
     * selection runs under the read lock.
     */
    private final JvLockMap<DOShopCartItemDetail, DetailController> map = new JvLockMap<>();
    /**
     * External panel that receives the selected controller's TabTools (clear button and de-dups
     * panel); it may be null, in which case nothing is shown there.
     */
    private final JvComponent pDeDupContainer;

    /**
     * Changed inside the event-queue runnable of setSelectedDetail and cleared by
     * DetailController.destroy; null means the body shows nothing.
     */
    private DOShopCartItemDetail selectedDetail = null;

    public SCID_MatrixCell(TPB_ShopCartItemDetails tpb, DOShopCartItem item, JvComponent pDeDupContainer) {
        super(tpb, item);
        this.pDeDupContainer = pDeDupContainer;

        setLayout(new BorderLayout());
        add(pMenuScroller, BorderLayout.WEST);
        add(pBody, BorderLayout.CENTER);

        pMenuScroller.setPreferredSize(bsize * 2, 0);
        pMenuScroller.setFillColor(new Color(0, 0, 0, 96));
        pMenu.setLayout(new JvBlockLayout());

        pBody.setBorder(new EmptyBorder(margin, margin, margin, margin));
        pBody.setLayout(new BorderLayout());
        pBody.setFillColor(clrActiveTab);

        // The write lock covers creation of every controller. setSelectedDetail only queues its
        // work, so the queued runnable takes the read lock later, after this block has released
        // the write lock.
        map.writeLock();
        try {
            for (DOShopCartItemDetail detail : item.ItemDetailList.getItems()) {
                createDetailController(detail);
            }
            // Selection is deferred: the first detail becomes selected only when the event queue
            // runs the queued runnable.
            setSelectedDetail(item.ItemDetailList.findFirst());
        } finally {
            map.writeUnlock();
        }

        // Registered only after the controllers exist; the adapter ignores events whose sender is
        // not this item.
        JvEventDispatcher.addListener("EVENT_QuantityChanged", quantityChangedAdapter);

    }

    @Override
    public boolean doBackAction() {
        // Gives the selected controller the first chance to handle Back, so an account editor can
        // slide back one level; the base behaviour runs only when there is no controller for the
        // selection.
        if (selectedDetail != null) {
            DetailController dc = map.get(selectedDetail);
            if (dc != null) {
                return dc.doBackAction();
            }
        }
        return super.doBackAction();
    }

    /**
     * The controller goes into the map at once, so lookups right after creation succeed, but its
     * button is added to pMenu on the event queue. Buttons therefore appear in creation order.
     * Callers hold the map write lock.
     */
    private DetailController createDetailController(DOShopCartItemDetail detail) {
        final DetailController bean = new DetailController(this, detail);
        map.put(detail, bean);
        JvThreadUtils.eventQueueInvokeLater(new Thread() {
            @Override
            public void run() {
                pMenu.add(bean.button);
            }
        });
        return bean;
    }

    /**
     * Compares by reference (==) under the item's document lock. A detail replaced by an equal but
     * distinct object counts as gone, and its controller is rebuilt.
     */
    private boolean detailExists(DOShopCartItemDetail detail) {
        item.lockDoc();
        try {
            for (DOShopCartItemDetail d : item.ItemDetailList.getItems()) {
                if (d == detail) {
                    return true;
                }
            }
            return false;
        } finally {
            item.unlockDoc();
        }
    }

    /**
     * Reconciles controllers with the item after a quantity change. Stale keys are collected first
     * so that keySet is not changed while it is being iterated; they are then removed and freed,
     * and controllers are created for details that lack one. Example: details A, B, C with B
     * selected, and the quantity drops so that the list is A, C. B's controller is freed, its
     * destroy clears selectedDetail, and the final check queues selection of A.
     */
    private final transient JvEventDispatcher.Listener quantityChangedAdapter = new JvEventAdapter(this) {
        @Override
        public void event(Object sender, String eventCode) {
            if (sender == item && "EVENT_QuantityChanged".equals(eventCode)) {
                map.writeLock();
                try {
                    ArrayList<DOShopCartItemDetail> tbd = new ArrayList<>();
                    for (DOShopCartItemDetail detail : map.keySet()) {
                        if (!detailExists(detail)) {
                            tbd.add(detail);
                        }
                    }
                    for (DOShopCartItemDetail detail : tbd) {
                        DetailController bean = map.remove(detail);
                        if (bean != null) {
                            bean.free();
                        }
                    }
                    for (DOShopCartItemDetail detail : item.ItemDetailList.getItems()) {
                        DetailController bean = map.get(detail);
                        if (bean == null) {
                            createDetailController(detail);
                        }
                    }
                    // Covers both a freed selection and an item that had no details when the cell
                    // was built.
                    if (selectedDetail == null) {
                        setSelectedDetail(item.ItemDetailList.findFirst());
                    }
                } finally {
                    map.writeUnlock();
                }
            }
        }
    };

    /**
     * All work is queued to the event queue. The guard compares against selectedDetail at run
     * time, so repeated requests for the same detail do nothing. Order matters: the old button is
     * deselected and its account captured before the new controller is initialised, and the body
     * is filled only after refreshInfo.
     */
    private void setSelectedDetail(final DOShopCartItemDetail detail) {
        JvThreadUtils.eventQueueInvokeLater(new Thread() {
            @Override
            public void run() {
                if (detail != selectedDetail) {
                    map.readLock();
                    try {
                        pBody.removeAll();

                        DetailController beanOld = null;
                        if (selectedDetail != null) {
                            beanOld = map.get(selectedDetail);
                            beanOld.button.setSelected(false);
                        }

                        selectedDetail = detail;

                        if (selectedDetail != null) {

                            // The previous tab's account becomes a template: initIfNeeded uses it
                            // on first initialisation, and the copy below covers controllers that
                            // were already initialised.
                            DOAccount oldAccount = null;
                            if (beanOld != null && beanOld.pAccountEdit != null) {
                                oldAccount = beanOld.pAccountEdit.getAccount();
                            }

                            DetailController beanNew = map.get(selectedDetail);
                            beanNew.button.setSelected(true);
                            beanNew.initIfNeeded(oldAccount);

                            // Example: the operator types a person's data on tab 1 and switches to
                            // tab 2, which has no account yet; tab 2's form is prefilled from tab
                            // 1. Resetting the modified flag means the copied data alone does not
                            // trigger a save on the next switch or flush.
                            if (oldAccount != null && beanNew.detail.AccountId.isNull()) {
                                beanNew.pAccountEdit.copyAccountData(oldAccount, false);
                                beanNew.pAccountEdit.setModified(false);
                            }

                            beanNew.refreshInfo();

                            // initIfNeeded creates exactly one of these two panels: the editor for
                            // an editable cart, the view otherwise.
                            if (beanNew.pAccountEdit != null) {
                                pBody.add(beanNew.pAccountEdit);
                            } else if (beanNew.pAccountView != null) {
                                pBody.add(beanNew.pAccountView);
                            }
                        }
                        // Runs after selectedDetail is updated, so the container shows the new
                        // controller's tools, or stays empty when nothing is selected.
                        refreshDeDupPanel();

                        forceRepaint();
                    } finally {
                        map.readUnlock();
                    }
                }
            }
        });
    }

    /**
     * Only the selected controller's editor is checked. saveAccountSync blocks until the account
     * is stored, and the stored account, which may now carry an id, is then linked to the detail.
     */
    @Override
    protected void doFlushData() {
        DetailController bean = map.get(selectedDetail);
        if (bean != null && bean.pAccountEdit != null && bean.pAccountEdit.isModified()) {
            bean.pAccountEdit.saveAccountSync();
            SnappUtils.assignAccountToShopCartDetail(bean.pAccountEdit.getAccount(), bean.detail);
        }
    }

    /**
     * Rebuilds the container from scratch each time, setting the layout again, and adds the
     * selected controller's TabTools.
     */
    private void refreshDeDupPanel() {
        if (pDeDupContainer != null) {
            pDeDupContainer.removeAll();
            if (selectedDetail != null) {
                DetailController bean = map.get(selectedDetail);
                pDeDupContainer.setLayout(new BorderLayout());
                pDeDupContainer.add(bean.pTools);
                pDeDupContainer.forceRepaint();
            }
        }
    }

    // ------------------------------------------
    private class DetailController extends JvHRObject {

        /**
         * Row descriptors for the pref editors; prefFieldClicked dispatches clicks by comparing
         * against these objects by identity.
         */
        private final DOField fMedia = new DOField();
        private final DOField fWallet = new DOField();
        private final DOField fVarExp = new DOField();
        private final DOField fVarDesc = new DOField();
        private final DOField fBio = new DOField();
        private final DOField fPicture = new DOField();
        private final DOField fAccount = new DOField();
        private final DOField fBOM = new DOField();
        private final DOField fNotes = new DOField();

        /**
         * Media and wallet clicks go through these actions, so the enabled state set by
         * refreshInfo decides whether a click has any effect.
         */
        private final JvAction aMedia = new AddMediaAction(this);
        private final JvAction aWallet = new WalletAction(this);
        private final JvAction aClear = new ClearAction(this);
        private final DOShopCartItemDetail detail;
        private final TabButton button;

        /**
         * Filled by initIfNeeded: pAccountEdit only for an editable cart, pAccountView otherwise;
         * pTools in both cases.
         */
        private AccountEditPanel pAccountEdit = null;
        private JvPrefEditorComplex pAccountView = null;
        private TabTools pTools = null;
        private boolean initialized = false;

        public DetailController(IvHR owner, DOShopCartItemDetail detail) {
            super(owner);
            this.detail = detail;
            this.button = new TabButton(this, detail);
        }

        /**
         * Clears the selection when its own detail is being destroyed, so later selection logic
         * does not look up a controller that has left the map.
         */
        @Override
        protected void destroy() {
            if (selectedDetail == detail) {
                selectedDetail = null;
            }
            super.destroy();
        }

        /**
         * A read-only view has nothing to slide back, so Back falls through to the cell's base
         * behaviour.
         */
        public boolean doBackAction() {
            return (pAccountEdit == null) ? false : pAccountEdit.slideBack();
        }

        // INIT----------------------------------
        public void initIfNeeded(DOAccount copyFromAccount) {
            // Runs once per controller; later selections reuse the panels. Rows are added in a
            // fixed order: media, wallet, description, validity, materials, biometric, picture,
            // notes, then account in the read-only case.
            if (!initialized) {

                ArrayList<DOField> fields = new ArrayList<>();

                // Media entry is offered only when the cart is editable and the item does not
                // generate media by itself.
                if (SaleFlow.shopCartController.isShopCartEditable() && !item.ForceMediaGeneration.getBoolean()) {
                    fMedia.Type.setInt(JvPrefEditorBase.TYPE_CUSTOM);
                    fMedia.Title.setString(CFG.getLang().Common.MediaCodes.getText());
                    fMedia.IconName.setString("font-awesome-\uf463");
                    fMedia.StoredValue.bindData(pAccountEdit, detail.MediaCodeNew, true);
                    fMedia.DisplayValue.bindData(pAccountEdit, detail.MediaCodeNew, true);
                    fields.add(fMedia);
                }

                // The wallet row depends only on the WalletDeposit right; it is clickable in an
                // editable cart and a plain label otherwise.
                if (CFG.getRights().WalletDeposit.getBoolean()) {
                    fWallet.Type.setInt(SaleFlow.shopCartController.isShopCartEditable() ? JvPrefEditorBase.TYPE_CUSTOM : JvPrefEditorBase.TYPE_LABEL);
                    fWallet.Title.setString(CFG.getLang().Common.EWallet.getText());
                    fWallet.IconName.setString("font-awesome-\uf155");
                    fields.add(fWallet);
                }

                if (item.VariableDescription.getBoolean()) {
                    fVarDesc.Type.setInt(SaleFlow.shopCartController.isShopCartEditable() ? JvPrefEditorBase.TYPE_EDIT : JvPrefEditorBase.TYPE_LABEL);
                    fVarDesc.Title.setString(CFG.getLang().Common.Description.getText());
                    fVarDesc.IconName.setString("brdgly-description.png");
                    fVarDesc.DisplayValue.bindData(pAccountEdit, detail.TicketDescription, true);
                    fields.add(fVarDesc);
                }

                // Any non-null variable expiry rule shows the validity row. Listeners on both
                // dates keep its text current, and the direct call fills it now.
                if (!item.VariableExpRule.isNull()) {
                    fVarExp.Type.setInt(JvPrefEditorBase.TYPE_LABEL);
                    fVarExp.Title.setString(CFG.getLang().Common.Validity.getText());
                    fVarExp.IconName.setString("font-awesome-\uf133");
                    fields.add(fVarExp);
                    detail.ValidDateFrom.addDataChangeListener(validityChangeAdapter);
                    detail.ValidDateTo.addDataChangeListener(validityChangeAdapter);
                    refreshValidityDesc();
                }

                if (SaleFlow.shopCartController.isShopCartEditable() && item.HasOptionalMaterial.getBoolean()) {
                    fBOM.Type.setInt(JvPrefEditorBase.TYPE_CUSTOM);
                    fBOM.Title.setString(CFG.getLang().Product.BillOfMaterials.getText());
                    fBOM.IconName.setString("font-awesome-\uf0ca");
                    fields.add(fBOM);
                }

                // The biometric row needs an editable cart, the Biometric right, a check level
                // that is set and not None, and an account holding no templates yet.
                if (SaleFlow.shopCartController.isShopCartEditable() && CFG.getRights().Biometric.getBoolean() && !item.BiometricCheckLevel.isNull() && !item.BiometricCheckLevel.isLookup(LkSNBiometricCheckLevel.None) && detail.AccountBioTemplateCount.getInt() == 0) {
                    fBio.Type.setInt(JvPrefEditorBase.TYPE_CUSTOM);
                    fBio.Title.setString(CFG.getLang().Biometric.Biometric.getText());
                    fBio.IconName.setString("brdgly-biometric.png");
                    detail.BiometricList.addDataChangeListener(new JvDataChangeAdapter(this) {
                        @Override
                        public void dataChanged(Object source, JvNode field) {
                            refreshBioLabel();
                        }
                    });
                    refreshBioLabel();
                    fields.add(fBio);
                }

                // always add this field
                fPicture.Type.setInt(JvPrefEditorBase.TYPE_CUSTOM);
                fPicture.Title.setString(CFG.getLang().Common.Picture.getText());
                fPicture.IconName.setString("font-awesome-\uf030");
                fields.add(fPicture);

                fNotes.Type.setInt(JvPrefEditorBase.TYPE_CUSTOM);
                fNotes.Title.setString(CFG.getLang().Common.Notes.getText());
                fNotes.IconName.setString("font-awesome-\uf040");
                fields.add(fNotes);

                // Mirrors the account's picture into the tab button; setProfilePictureId prefers a
                // stored picture id over new image bytes.
                IvDataChangeListener picDataChangeAdapter = new JvDataChangeAdapter(this) {
                    @Override
                    public void dataChanged(Object source, JvNode field) {
                        button.setProfilePictureId(pAccountEdit.getAccount().ProfilePictureId.getString(), pAccountEdit.getAccount().NewProfilePicture.getBytes());
                    }
                };

                // Editable cart: the rows become fixed fields of an account editor, followed by a
                // category separator so that the editor's own fields come after them.
                if (SaleFlow.shopCartController.isShopCartEditable()) {

                    pAccountEdit = new AccountEditPanel(this, new AccountEditAdapter());
                    // The notes row displays the account's note count.
                    fNotes.DisplayValue.bindData(DetailController.this, pAccountEdit.getAccount().NoteCount, false);

                    for (DOField field : fields) {
                        pAccountEdit.addFixedField(field);
                    }

                    DOField fieldSEP = new DOField();
                    fieldSEP.Type.setInt(JvPrefEditorBase.TYPE_CATEGORY);
                    pAccountEdit.addFixedField(fieldSEP);

                    // Loads the product entity synchronously; when the product has an account
                    // category, the editor is restricted to it.
                    DOProduct prod = OC.getSync(DOEnt_Product.class, item.ProductId.getString()).Product;
                    if (!prod.AccountCategoryId.isNull()) {
                        pAccountEdit.setConfiguredCategoryId(prod.AccountCategoryId.getString());
                    }
                    // With no linked account, a new Person is started, prefilled from
                    // copyFromAccount when one was passed. Otherwise the existing account is
                    // loaded by id.
                    if (detail.AccountId.isNull()) {
                        pAccountEdit.setEntityType(LkSNEntityType.Person, copyFromAccount);
                    } else {
                        pAccountEdit.setAccountId(detail.AccountId.getString());
                    }

                    pAccountEdit.getAccount().ProfilePictureId.addDataChangeListener(picDataChangeAdapter);
                    pAccountEdit.getAccount().NewProfilePicture.addDataChangeListener(picDataChangeAdapter);

                } else {
                    // Read-only cart: an anonymous detail gets a plain label, while a linked
                    // account gets a clickable row that opens the account editor.
                    fAccount.Type.setInt(
                            (detail.AccountId.isNull())
                            ? JvPrefEditorBase.TYPE_LABEL
                            : JvPrefEditorBase.TYPE_CUSTOM
                    );
                    fAccount.Title.setString(CFG.getLang().Account.Account.getText());
                    fAccount.IconName.setString("font-awesome-\uf007");
                    if (detail.AccountId.isNull()) {
                        fAccount.DisplayValue.setString(CFG.getLang().Account.AnonymousAccount.getText());
                    } else {
                        fAccount.StoredValue.assign(detail.AccountId);
                        fAccount.DisplayValue.assign(detail.AccountName);
                    }
                    fields.add(fAccount);

                    pAccountView = new JvPrefEditorComplex(this, CFG.getLang(), null, null);
                    pAccountView.setFields(fields);
                    pAccountView.addPrefListener(new JvPrefAdapter(this) {
                        public void fieldClicked(FieldBean fb) {
                            prefFieldClicked(fb.field);
                        }
                    });
                }

                // Registered in both branches, so the wallet row shows the formatted deposit after
                // every change.
                detail.WalletDeposit.addDataChangeListener(new JvDataChangeAdapter(this) {
                    @Override
                    public void dataChanged(Object source, JvNode field) {
                        fWallet.DisplayValue.setString(CFG.formatMainCurr(detail.WalletDeposit));
                    }
                });

                // Created last because TabTools checks pAccountEdit, which exists only after the
                // branch above.
                pTools = new TabTools(this, this);

                // Set only at the end, so a failure partway through leaves the controller
                // uninitialised and it is built again on the next selection.
                initialized = true;
            }
        }
        // end initialization ----------------------
        private void refreshBioLabel() {
            // Red Missing while the detail holds no template, green Ok once one exists.
            fBio.ValueColor.setString(detail.BiometricList.isEmpty()
                    ? JvCLDef.Colors.clrRed
                    : JvCLDef.Colors.clrGreen
            );
            fBio.DisplayValue.setString(detail.BiometricList.isEmpty()
                    ? CFG.getLang().Common.Missing.getText()
                    : CFG.getLang().Common.Ok.getText()
            );
        }

        /**
         * No dates gives an empty text. Equal days give the single date. Otherwise a missing start
         * reads Today and a missing end reads Unlimited, joined by the lower-cased To word, for
         * example start date, then to, then the Unlimited text.
         */
        private void refreshValidityDesc() {
            String s = "";
            if (!detail.ValidDateFrom.isNull() || !detail.ValidDateTo.isNull()) {
                if (JvDate2.isSameDay(detail.ValidDateFrom.getDate2(), detail.ValidDateTo.getDate2())) {
                    s = CFG.format(detail.ValidDateFrom.getDate2(), VgsDef.ShortDateFormat);
                } else {
                    s += (detail.ValidDateFrom.isNull())
                            ? CFG.getLang().Common.Today.getText()
                            : CFG.format(detail.ValidDateFrom.getDate2(), VgsDef.ShortDateFormat);
                    s += " " + CFG.getLang().Common.To.getText().toLowerCase() + " ";
                    s += (detail.ValidDateTo.isNull())
                            ? CFG.getLang().Common.Unlimited.getText()
                            : CFG.format(detail.ValidDateTo.getDate2(), VgsDef.ShortDateFormat);
                }
            }
            fVarExp.DisplayValue.setString(s);
        }

        /**
         * Dispatches by row identity. Media and wallet respect their action's enabled state; the
         * biometric row opens enrolment for this product and account holder; the account row
         * slides a full account editor in from the right.
         */
        private void prefFieldClicked(DOField field) {
            if (field == fMedia) {
                if (aMedia.isEnabled()) {
                    aMedia.actionPerformed(null);
                }
            } else if (field == fWallet) {
                if (aWallet.isEnabled()) {
                    aWallet.actionPerformed(null);
                }
            } else if (field == fBio) {
                DlgBiometric.showEnrollDialog(item.ProductName.getString(), detail.AccountName.getString(), new DlgBiometricAdapter());
            } else if (field == fPicture) {
                if (pAccountEdit != null) {
                    // A chosen image is kept in newPicture, stored as JPEG bytes on the account,
                    // and the editor is marked modified, so it is saved on the next tab switch or
                    // flush. The byte change also updates the tab picture through
                    // picDataChangeAdapter.
                    PictureDialog.execute(pAccountEdit.getAccount().ProfilePictureId.getString(), newPicture, new IPictureDialogListener() {
                        @Override
                        public void savePicture(BufferedImage image) {
                            newPicture = image;
                            pAccountEdit.getAccount().NewProfilePicture.setBytes(JvGraphics.imageToByteArray(newPicture, "jpg"));
                            pAccountEdit.setModified(true);
                        }
                    });
                }
            } else if (field == fBOM) {
                FrmBOM.execute(item, detail);
            } else if (field == fAccount) {
                tpb.getTaskPad().setActiveBody(new TPB_AccountEdit(null, detail.AccountId.getString(), null), JvSlidablePanel.AnimationEffect.R2L, true);
            }
        }

        /**
         * Last picture chosen in this controller, passed back to PictureDialog so that reopening
         * it shows the unsaved choice.
         */
        private transient BufferedImage newPicture = null;
        private IvDataChangeListener validityChangeAdapter = new JvDataChangeAdapter(this) {
            @Override
            public void dataChanged(Object source, JvNode field) {
                refreshValidityDesc();
            }
        };

        // ------------------------------------------
        private class AccountEditAdapter extends AccountEditPanel.Adapter {

            @Override
            public void deDupItemUse(DOAccount account) {
                // Using a duplicate account requires at least Read level on it; otherwise the
                // operator gets a permission error and the detail is left unchanged.
                if (!LkSNRightLevel.Read.check(BLPosRight.getEntityRightLevel(account))) {
                    throw new EUserException(CFG.getLang().Common.PermissionDenied.getText());
                }
                SnappUtils.assignAccountToShopCartDetail(account, detail);
            }

            @Override
            public void fixedFieldClicked(DOField field) {
                prefFieldClicked(field);
            }

            @Override
            public void customFieldCreated(FieldBean fb, JvPrefEditorBase parentPref) {
                // Only the notes row gets a custom editor here; other custom rows keep whatever
                // the account editor creates.
                if (fb.field == fNotes) {
                    fb.editor = new NotesPrefEditor(pAccountEdit, parentPref, fb.field, pAccountEdit);
                }
            }

        }

        // ------------------------------------------
        private class WalletAction extends JvAction {

            public WalletAction(IvHR owner) {
                super(owner);
                setIconName("font-awesome-\uf155");
            }

            private void showAmountDialog(String defaultText) {
                final String hint;
                // The hint shows the minimum top-up when one is configured, and the same hint text
                // is the error message below.
                if (CFG.getRights().WalletMinimumTopup.isNull()) {
                    hint = CFG.getLang().Common.Amount.getText();
                } else {
                    hint = CFG.getLang().Common.MinimumAmount.getText(JvString.formatCurr(CFG.getRights().WalletMinimumTopup.getMoney()));
                }
                FrmInput.execute("wallet.png", CFG.getLang().Common.Amount.getText(), hint, defaultText, new FrmInputAdapter() {
                    public void done(String text) {
                        // Commas become dots before parsing, and unparsable or empty text becomes
                        // 0. Example: "12,50" parses as 12.5 and is then encoded as a money value.
                        long amount = FtCurrency.encodeMoney(JvString.strToFloatDef(JvString.replace(text, ",", "."), 0));
                        if (!CFG.getRights().WalletMinimumTopup.isNull() && (amount < CFG.getRights().WalletMinimumTopup.getMoney())) {
                            throw new EUserException(hint);
                        }
                        // When the amount has changed, the cap check runs with the main portfolio,
                        // the current deposit, the new amount and the current balance before the
                        // deposit is updated; an unchanged amount skips both.
                        if (amount != detail.WalletDeposit.getMoney()) {
                            SaleFlow.shopCartController.checkWalletCap(detail.MainPortfolioId.getString(), detail.WalletDeposit.getMoney(), amount, detail.WalletBalance.getMoney());
                            updateWalletDeposit(amount);
                            refreshInfo();
                        }
                    }
                });
            }

            @Override
            public void execute(ActionEvent e) {
                showAmountDialog("");
            }
        }

        /**
         * Wallet and Clear are enabled only while the cart is editable. This is re-evaluated on
         * each selection and after media, wallet or clear changes.
         */
        private void refreshInfo() {
            aWallet.setEnabled(SaleFlow.shopCartController.isShopCartEditable());
            aClear.setEnabled(SaleFlow.shopCartController.isShopCartEditable());
        }

        private class AddMediaAction extends JvAction {

            public AddMediaAction(IvHR owner) {
                super(owner);
                setIconName("font-awesome-\uf463");
            }

            @Override
            public void execute(ActionEvent e) {
                FrmMediaPickup.execute(true, true, true, true, new FrmMediaPickupAdapter() {
                    @Override
                    public void mediaRead(String mediaCode, String mediaData, DOMediaRef mediaRef, boolean manualInput) {
                        // Codes already known as external media are rejected before anything on
                        // the detail changes.
                        if (WsBO.media_ExternalMediaCodeExists(mediaCode)) {
                            throw new EUserException(CFG.getLang().Media.MadiaCodeFoundInExtMedia.getText());
                        }

                        if (SaleFlow.shopCartController.isTransactionType(LkSNTransactionType.UpgradeDowngrade)) {
                            // In upgrade/downgrade sales the media must belong to the item's
                            // portfolio account; an unknown side, either no portfolio account or
                            // no media reference, passes.
                            boolean sameAccount = item.Portfolio.AccountId.isNull() || mediaRef == null || item.Portfolio.AccountId.isSameString(mediaRef.AccountId);
                            if (!sameAccount) {
                                throw new EUserException(CFG.getLang().Account.MediaLinkedToAnotherAccountError.getText());
                            }
                        }

                        setMedia(mediaCode, mediaData, mediaRef);

                        // Pending cart deposits for the media's main portfolio plus its current
                        // balance. Example: balance 80 and 30 already pending against a cap of 100
                        // gives 110, so this detail's deposit is reset to 0 and a message is
                        // shown. Unknown media gives 0.
                        long totalWalletAmount = 0;
                        if (mediaRef != null) {
                            totalWalletAmount = SaleFlow.shopCartController.calculateWalletDeposit(mediaRef.MainPortfolioId.getString()) + mediaRef.WalletBalance.getMoney();
                        }

                        if (totalWalletAmount > CFG.getRights().WalletCap.getMoney()) {
                            SaleFlow.shopCartController.updateDetailWalletDeposit(item, detail, 0);
                            MsgDlg.showMessage(CFG.getLang().Common.WalletDepositError.getText());
                        }
                        refreshInfo();
                    }
                });
            }
        }

        private void setMedia(String mediaCode, String mediaData, DOMediaRef mediaRef) {
            // Unknown media: the code is queued in MediaCodeNew, skipping duplicates. Known media:
            // the detail is linked to that portfolio and account under a freshly generated
            // portfolio group, and pending new codes are dropped.
            if (mediaRef == null) {
                if (!detail.MediaCodeNew.contains(mediaCode)) {
                    detail.MediaCodeNew.addString(mediaCode);
                }
            } else {
                detail.PortfolioGroup.setString(BLPos.generatePortfolioGroup());
                detail.PortfolioId.assign(mediaRef.PortfolioId);
                detail.MainPortfolioId.assign(mediaRef.MainPortfolioId);
                detail.AccountId.assign(mediaRef.AccountId);
                detail.AccountCode.assign(mediaRef.AccountCode);
                detail.AccountName.assign(mediaRef.AccountName);
                detail.WalletBalance.assign(mediaRef.WalletBalance);
                detail.MediaCodeNew.setString(null);
                detail.LinkToPortfolio.setBoolean(true);
            }
            // In both cases the code is recorded once in MediaCodeRef, and the media data replaces
            // any previous value.
            if (!detail.MediaCodeRef.contains(mediaCode) && mediaCode != null) {
                detail.MediaCodeRef.addString(mediaCode);
            }
            detail.MediaData.setString(mediaData);
        }

        private class DlgBiometricAdapter implements IDlgBiometricListener {

            @Override
            public void biometricTemplateAcquired(byte[] bioTemplate, LookupItem bioType) {
                setBiometricTemplate(bioTemplate, bioType);
            }

            @Override
            public void biometricVerificationResult(boolean isValid) {
                // do nothing
            }
        }

        private void setBiometricTemplate(byte[] bioTemplate, LookupItem bioType) {
            // Clearing first keeps one template per detail; the list change refreshes the
            // biometric row through its listener.
            detail.BiometricList.clear();
            DOBiometric biometric = detail.BiometricList.add();
            biometric.BiometricType.setLkValue(bioType);
            biometric.Template.setBytes(bioTemplate);
        }

        private class ClearAction extends JvAction {

            public ClearAction(IvHR owner) {
                super(owner);
                setIconName("font-awesome-\uf12d");
                setCaption(CFG.getLang().Common.Clear.getText());
            }

            @Override
            public void execute(ActionEvent e) {
                // Unlinks portfolio, account, media and biometrics in one pass. The editor is then
                // reset to no account, and the deposit is set back to 0 through the shop-cart
                // controller.
                detail.PortfolioGroup.setString(null);
                detail.PortfolioId.setString(null);
                detail.MainPortfolioId.setString(null);
                detail.AccountId.setString(null);
                detail.AccountCode.setString(null);
                detail.AccountName.setString(null);
                detail.AccountBioTemplateCount.setString(null);
                detail.AccountNoteCount.setString(null);

                detail.MediaCodeNew.setString(null);
                detail.MediaCodeRef.setString(null);
                detail.WalletBalance.setString(null);
                detail.MediaData.setString(null);
                detail.BiometricList.clear();
                map.get(detail).pAccountEdit.setAccountId(null);

                updateWalletDeposit(0);
                refreshInfo();
            }
        }

        private void updateWalletDeposit(long amount) {
            // The shop-cart controller is called only on a real change, which avoids redundant
            // recalculation when Clear runs on a detail that already has no deposit.
            long oldValue = detail.WalletDeposit.getMoney();
            if (oldValue != amount) {
                SaleFlow.shopCartController.updateDetailWalletDeposit(item, detail, amount);
            }
        }
    }

    // ------------------------------------------
    private class TabButton extends JvComponent {

        /**
         * Used as a picture holder: paintComponent draws its image directly.
         */
        private final ProfilePicturePanel pProfilePicture = new ProfilePicturePanel(this, "account_prs.png", null);

        private final DOShopCartItemDetail detail;
        private boolean selected = false;

        public TabButton(IvHR owner, DOShopCartItemDetail detail) {
            super(owner);
            this.detail = detail;
            setLayout(null);
            setPreferredSize(bsize * 2, Math.round(bsize * 0.8f));
            addMouseListener(new ThisMouseAdapter());

            detail.AccountId.addDataChangeListener(dataChangeAdapter);
            detail.AccountName.addDataChangeListener(dataChangeAdapter);
            detail.WalletDeposit.addDataChangeListener(dataChangeAdapter);
            detail.Position.addDataChangeListener(dataChangeAdapter);

            refreshFormat();
        }

        private final transient JvDataChangeAdapter dataChangeAdapter = new JvDataChangeAdapter(this) {
            @Override
            public void dataChanged(Object source, JvNode field) {
                refreshFormat();
                forceRepaint();
            }
        };

        private class ThisMouseAdapter extends JvMouseAdapter {
            @Override
            public void mouseEasyClicked(MouseEvent e) {
                // If the current tab's editor has unsaved changes, they are saved on a background
                // thread behind a please-wait panel, and the switch happens only after the save
                // and assignment succeed. If the save throws, the panel is hidden and the
                // selection stays where it was.
                super.mouseEasyClicked(e);

                final DetailController bean = map.get(selectedDetail);

                if (bean.pAccountEdit != null && bean.pAccountEdit.isModified()) {
                    JvThreadUtils.run(new Thread() {
                        @Override
                        public void run() {
                            FrmMain.getInstance().showMessagePanel(CFG.getLang().Common.PleaseWait.getText());
                            try {
                                bean.pAccountEdit.saveAccountSync();
                                SnappUtils.assignAccountToShopCartDetail(bean.pAccountEdit.getAccount(), bean.detail);
                                setSelectedDetail(detail);
                            } finally {
                                FrmMain.getInstance().hideMessagePanel();
                            }
                        }
                    });
                } else {
                    setSelectedDetail(detail);
                }
            }
        }

        private void refreshFormat() {
            // Repaints the whole cell, not just this tab, because the selected tab merges visually
            // with the body.
            setFillColor(selected ? clrActiveTab : clrInactiveTab);
            SCID_MatrixCell.this.forceRepaint();
        }

        public void setSelected(boolean selected) {
            // Skips refreshing and repainting when the state is unchanged.
            if (this.selected != selected) {
                this.selected = selected;
                refreshFormat();
            }
        }

        public void setProfilePictureId(String profilePictureId, byte[] profilePicture) {
            // Priority: a stored picture id, then new image bytes; with neither, the picture is
            // cleared.
            if (profilePictureId != null) {
                pProfilePicture.setProfilePictureId(profilePictureId);
            } else if (profilePicture != null) {
                pProfilePicture.setProfilePicture(JvGraphics.loadImageFromByteArray(profilePicture));
            } else {
                pProfilePicture.setProfilePicture(null);
                pProfilePicture.setProfilePictureId(null);
            }
            forceRepaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;
            JvRectangle r = getInnerRect();

            // The left 23% of the tab holds the picture and position number. Example: width 200
            // gives left 46, a picture of 46 minus margin square at the top, and the position text
            // in the area below it.
            int left = Math.round(r.width * 0.23f);

            Font font = VgsDef.Text.TitleFont.getFont();

            if (selected) {
                fillBackground(g2, clrActiveTab);
            } else {
                font = font.deriveFont(Font.PLAIN);
                g2.setPaint(clrInactiveTab);
                r.inflate(-margin * 2, -margin);
                g2.fill(r);
            }

            JvRectangle rPosition = new JvRectangle(r.x, r.y, left, r.height);

            Image imgPP = pProfilePicture.getProfilePicture();
            if (imgPP != null) {
                JvRectangle rImg = new JvRectangle(r);
                rImg.width = left - margin;
                rImg.height = left - margin;
                g2.drawImage(imgPP, rImg.x, rImg.y, rImg.width, rImg.height, null);
                rPosition.height -= left;
                rPosition.y += left;
            }

            g2.setFont(font);
            g2.setPaint(selected ? Color.BLACK : new Color(255, 255, 255, 196));
            JvGraphics.textRect(g2, detail.Position.getString(), rPosition, SwingConstants.CENTER, SwingConstants.CENTER);

            // wallet amount
            int walletLineHeight = 0;
            // The wallet line takes the bottom row only when there is a deposit; otherwise the
            // account name gets the full height.
            if (detail.WalletDeposit.getMoney() != 0) {
                walletLineHeight = g2.getFontMetrics().getHeight();
                String sWallet = CFG.formatMainCurr(detail.WalletDeposit.getMoney()) + " ";
                JvRectangle rWallet = new JvRectangle(r.x + left, r.y + (r.height - walletLineHeight), r.width - left, walletLineHeight);
                JvGraphics.textRect(g2, sWallet, rWallet, SwingConstants.RIGHT, SwingConstants.CENTER);
            }

            // account
            JvRectangle rAccount = new JvRectangle(r.x + left, r.y, r.width - left, r.height - walletLineHeight);
            String sAccount = detail.AccountName.getString();

            // Anonymous details show the anonymous label, dimmed to half-transparent black on the
            // selected tab.
            if (detail.AccountId.isNull()) {
                sAccount = CFG.getLang().Account.AnonymousAccount.getText();
                if (selected) {
                    g2.setPaint(new Color(0, 0, 0, 128));
                }
            }

            JvGraphics.textRect(g2, sAccount, rAccount, SwingConstants.CENTER, SwingConstants.CENTER);
        }

    }

    // --------------------------------------
    private class TabTools extends JvComponent {

        /**
         * In a 4-by-7 grid, the clear button takes the top row and the de-dups panel the remaining
         * six rows; the panel appears only when an editor exists.
         */
        public TabTools(IvHR owner, DetailController ctrl) {
            super(owner);

            setPreferredSize(0, bsize * 2);
            setBorder(new EmptyBorder(margin, margin, margin, margin));
            setLayout(new JvGridLayout(4, 7));
            add(JvGridLayout.encode(0, 0, 4, 1), new JvAppleBtn(this, ctrl.aClear));

            if (ctrl.pAccountEdit != null) {
                add(JvGridLayout.encode(0, 1, 4, 6), new JvRoundPanel(this, ctrl.pAccountEdit.getDeDupsPanel()));
            }
        }
    }

    // --------------------------------------
    private static class NotesPrefEditor extends JvPrefEditorBase {

        private final JvTextArea textArea = new JvTextArea(this);
        private final JvRoundPanel pRoundTextArea = new JvRoundPanel(this, new JvComponent(this));
        private final JvComponent pNoteList = new JvComponent(this);
        private final AccountEditPanel pAccountEdit;
        /**
         * Starts at -1 so that the first activation always builds the list.
         */
        private int oldNoteCount = -1;
        private final DOAccount account;

        public NotesPrefEditor(IvHR owner, JvPrefEditorBase parentPref, DOField field, final AccountEditPanel pAccountEdit) {
            super(owner, parentPref, field);

            this.pAccountEdit = pAccountEdit;

            this.account = pAccountEdit.getAccount();

            setLayout(new JvBlockLayout());
            add(new JvPrefFieldCategory(this, CFG.getLang().Common.NewNote.getText()));
            add(pRoundTextArea);
            add(pNoteList);

            pRoundTextArea.getContent().setLayout(new BorderLayout());
            pRoundTextArea.getContent().add(textArea);
            int m = VgsDef.BoardBtn.ButtonMargin * 2;
            textArea.setBorder(new EmptyBorder(m, m, m, m));
            textArea.setPreferredSize(new Dimension(0, VgsDef.BoardBtn.ButtonSize * 2));
            VgsDef.Text.TextFieldFont.assignTo(textArea);

            pNoteList.setLayout(new JvBlockLayout());
        }

        @Override
        protected void doActivate() {
            super.doActivate();
            // Reloads only when the note count changed since the last activation. For a saved
            // account, a wait indicator is shown and the notes are fetched through
            // WsBO.note_Search off the event thread; the indicator is freed even if the fetch
            // fails. The count is recorded for unsaved accounts too, so nothing reloads until it
            // changes.
            if (oldNoteCount != account.NoteCount.getInt()) {
                if (!account.AccountId.isNull()) {
                    final JvWaitGlass pWait = new JvWaitGlass(this);
                    pWait.setPreferredSize(0, VgsDef.FlatListItem.ItemHeight);
                    pWait.setBackground(new Color(0, 0, 0, 0));
                    pWait.setForeground(Color.BLACK);
                    pWait.startAnimation();
                    pNoteList.removeAndFreeAll();
                    pNoteList.add(new JvPrefFieldCategory(this, CFG.getLang().Common.Notes.getText()));
                    pNoteList.add(pWait);
                    JvThreadUtils.run(new Thread() {
                        @Override
                        public void run() {
                            try {
                                FtList<DONote> list = WsBO.note_Search(account.AccountId.getString(), 1, 50).NoteList;
                                for (DONote note : list) {
                                    pNoteList.add(new JvRoundPanel(pNoteList, new NotePanel(pNoteList, note)));
                                }
                            } finally {
                                pWait.free();
                            }
                        }
                    });
                }
                oldNoteCount = account.NoteCount.getInt();
            }
        }

        @Override
        public void readData() {
            super.readData();
            textArea.setText(account.NewNote.getString());
        }

        @Override
        public void writeData() {
            super.writeData();
            // Writes back and marks the editor modified only when the text differs, so opening and
            // leaving the row without edits does not trigger a save.
            if (!account.NewNote.isSameString(textArea.getNullText())) {
                account.NewNote.setString(textArea.getNullText());
                pAccountEdit.setModified(true);
            }
        }
    }

}

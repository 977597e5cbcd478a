/*
 * Edits one account in a Swing panel, either an existing account loaded by id or a new one for an
 * entity type, by showing its meta-data and a category field that are both bound to the single
 * shared `account` object. Loading fills the category list from the category tree of the entity
 * type, skips categories the user cannot read, and sets the meta-data masks that belong to the
 * chosen category. While an account is new, losing focus inside the panel starts a delayed
 * background search for duplicates. The results appear as clickable rows that either switch to the
 * existing account or copy its data into the new one. Changes to the document are bracketed by
 * `lockDoc`/`unlockDoc` and `beginLoading`/`endLoading`, the hosting view hears about events
 * through `IListener`, and `saveAccountSync` sends the account to the server.
 */
package com.alvorio.app.pos.ui.account;

import com.alvorio.Application;
import com.alvorio.app.pos.library.BLPosRight;
import com.alvorio.app.pos.ui.MetaDataPanel;
import com.alvorio.cl.EUserException;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvDataChangeAdapter;
import com.alvorio.cl.JvFont;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.JvNode;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.entity.dataobject.DOEnt_Account;
import com.alvorio.entity.dataobject.DOEnt_Category;
import com.alvorio.library.CFG;
import com.alvorio.library.OC;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.dataobject.DOAccount;
import com.alvorio.ticket.dataobject.DOAccountRef;
import com.alvorio.ticket.dataobject.DOMetaDataItem;
import com.alvorio.ticket.library.SnappUtils;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNRightLevel;
import com.alvorio.ui.IMsgDlgListener;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.ui.ProfilePicturePanel;
import com.alvorio.ui.TaskPadListItem;
import com.alvorio.vcl.DOPref;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.pref.JvPrefEditorBase;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.util.ArrayList;

import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class AccountEditPanel extends JvComponent
{
/**
 * The one data object the panel edits; loads, copies and saves assign into it rather than
 * replacing it, so the bindings made in `initFixedPrefs` stay valid.
 */
private final DOAccount account = new DOAccount();
private final MetaDataPanel pMetaData = new MetaDataPanel(this, new MetaDataAdapter());
/**
 * Fields registered through `addFixedField`; edits to them are ignored by the modified flag, while
 * `catField` is not in this list.
 */
private final ArrayList<DOPref.DOField> extFixedFields = new ArrayList<>();
/**
 * The category field; it is configured once in `initFixedPrefs`, but its items are cleared and
 * refilled on every entity type change or account load.
 */
private final DOPref.DOField catField = new DOPref.DOField();
private final DeDupAction aDeDup = new DeDupAction(this);
private final JvComponent pDeDups = new JvComponent(this);
private final transient IListener listener;
/**
 * Root of the category tree for the current entity type; `recursiveFillCategories` compares
 * against it, so it must be assigned before the list is filled.
 */
private DOEnt_Category.DOCategory rootCategory = null;
/**
 * When set, this id takes the place of the default categories from the rights in `setEntityType`.
 */
private String configuredCategoryId = null;
private boolean fixedInitialized = false;
private boolean modified = false;
/**
 * While true, the category change listener does not start `asyncSetMaskIDs`, because
 * `setEntityType` already sets the masks directly.
 */
private boolean updatingCategory = false; // to prevent calling setMaskIDs behind the scene

public AccountEditPanel(IvHR owner, IListener listener)
  {
  super(owner);
  this.listener = listener;
  setLayout(new BorderLayout());
  add(pMetaData);
  pDeDups.setLayout(new JvBlockLayout());
  // The listener is registered with the global toolkit, so it sees focus events from every window;
  // `destroy` removes it, otherwise the toolkit would keep referencing this panel.
  Toolkit.getDefaultToolkit().addAWTEventListener(focusAdapter, AWTEvent.FOCUS_EVENT_MASK);
  }

/**
 * Passes meta-data panel events on to the panel's listener, guarding every call against a null
 * listener.
 */
private class MetaDataAdapter extends MetaDataPanel.Adapter
  {
  @Override
  public void setBackEnabled(boolean backEnabled)
    {
    if (AccountEditPanel.this.listener != null)
      AccountEditPanel.this.listener.setBackEnabled(backEnabled);
    }

  @Override
  public void dataChanged(JvPrefEditorBase.FieldBean fb)
    {
    // Only fields outside `extFixedFields` mark the account as modified.
    if (!extFixedFields.contains(fb.field))
      setModified(true);
    }

  @Override
  public void fixedFieldClicked(JvPrefEditorBase.FieldBean fb)
    {
    if (AccountEditPanel.this.listener != null)
      AccountEditPanel.this.listener.fixedFieldClicked(fb.field);
    }

  @Override
  public void customFieldCreated(JvPrefEditorBase.FieldBean fb, JvPrefEditorBase parentPref)
    {
    if (AccountEditPanel.this.listener != null)
      AccountEditPanel.this.listener.customFieldCreated(fb, parentPref);
    }
  }

public AccountEditPanel(IvHR owner, String accountId, IListener listener)
  {
  this(owner, listener);
  setAccountId(accountId);
  }

public AccountEditPanel(IvHR owner, LookupItem entityType, IListener listener)
  {
  this(owner, listener);
  setEntityType(entityType);
  }

@Override
protected void destroy()
  {
  Toolkit.getDefaultToolkit().removeAWTEventListener(focusAdapter);
  super.destroy();
  }

/**
 * Pause before a duplicate search runs; if the input changes within this time, the pending search
 * is dropped.
 */
private static final int DEDUP_DELAY_MS = 250;

public void setConfiguredCategoryId(String configuredCategoryId)
  {
  this.configuredCategoryId = configuredCategoryId;
  }

/** Sets root category and copies meta-data, if copyFromAccount is not null */
public void setEntityType(LookupItem entityType, DOAccount copyFromAccount)
  {
  // The entity type must be stored first, because `recursiveFillCategories` reads it from
  // `account` for the rights check and treats a null type as unreadable.
  account.EntityType.setLkValue(entityType);
  // The action becomes visible here but stays disabled until a search returns results.
  aDeDup.setVisible(true); // for new account only
  pMetaData.lockDoc();
    try
    {
    rootCategory = ((DOEnt_Category)OC.getSync(DOEnt_Category.class, getRootCategoryId(entityType))).Category;
    // Cleared before refilling so that repeated calls do not duplicate entries.
    catField.Items.clear();
    recursiveFillCategories(catField.Items, rootCategory, null);

    // find sub category (in rootCategory) for Org or Prs (to set as default for the account)
    String orgDefaultId = null;
    String prsDefaultId = null;
    // the default categories from the rights apply only if no category id was configured
    if (configuredCategoryId == null)
      {
      orgDefaultId = CFG.getRights().AccountORG_DefaultCategoryId.getString();
      prsDefaultId = CFG.getRights().AccountPRS_DefaultCategoryId.getString();
      }

    // The first list item, in tree pre-order, that matches any candidate id wins. For example, if
    // the organization default appears before the person default in the list, the organization
    // default becomes the category.
    if ((orgDefaultId != null) || (prsDefaultId != null) || (configuredCategoryId != null))
      {
      for (DOPref.DOField.DOListItem i : catField.Items.getItems())
        {
        if ((i.ItemID.isSameString(orgDefaultId)) || (i.ItemID.isSameString(prsDefaultId)) || (i.ItemID.isSameString(configuredCategoryId)))
          {
          account.CategoryId.assign(i.ItemID);
          account.CategoryRecursiveName.assign(i.ItemCaption);
          break;
          }
        }
      }

    // If nothing matched and the account has no category yet, the root category is used.
    if (account.CategoryId.isNull())
      account.CategoryId.assign(rootCategory.CategoryId);

    initFixedPrefs();
    pMetaData.setData(account.MetaDataList);
    // The masks are set synchronously here, from the chosen category or the nearest ancestor that
    // has masks.
    pMetaData.setMaskIDs(recursiveFindMaskIDs(account.CategoryId.getString(), rootCategory, new String[0]));
    // With `copyAll` false, meta-data types listed as uncopyable are skipped.
    if (copyFromAccount != null)
      copyAccountData(copyFromAccount, false);
    // Reset after copying, so a freshly prepared account starts out as unmodified.
    setModified(false);
    }
  finally
    {
    pMetaData.unlockDoc();
    }
  }

/** Sets root category */
public void setEntityType(LookupItem entityType)
  {
  setEntityType(entityType, null);
  }

public void setAccountId(String accountId)
  {
  // A null id resets the panel to a new account of the current entity type; if no entity type is
  // set, `getRootCategoryId` throws.
  if (accountId == null)
    {
    // pMetaData is not loading here, so the document has to be locked
    pMetaData.lockDoc();
    updatingCategory = true;
    try
      {
      LookupItem entityType = account.EntityType.getLkValue();
      // Clearing drops the id, meta-data and category, so `setEntityType` rebuilds the panel as it
      // would for a new account.
      account.clear();
      setEntityType(entityType); // categories are cleared and refilled
      }
    finally
      {
      updatingCategory = false;
      pMetaData.unlockDoc();
      }
    }
  else
    {
    // A non-null id is loaded in `JvThreadUtils.run`; `beginLoading`/`endLoading` wrap the whole
    // load, and the document lock wraps only the data changes.
    JvThreadUtils.run(new Thread() {
      @Override
      public void run()
        {
        pMetaData.beginLoading();
        try
          {
          pMetaData.lockDoc();
          try
            {
            // find current account
            account.assign(((DOEnt_Account)OC.getSync(DOEnt_Account.class, accountId)).Account);
            // account rights
            if (!LkSNRightLevel.Read.check(BLPosRight.getEntityRightLevel(account)))
              {
              Application.tpMain.navigateBack();
              throw new EUserException(CFG.getLang().Common.PermissionDenied.getText());
              }
            // find its root category
            rootCategory = ((DOEnt_Category)OC.getSync(DOEnt_Category.class, getRootCategoryId(account.EntityType.getLkValue()))).Category;

            // category
            catField.Items.clear();
            recursiveFillCategories(catField.Items, rootCategory, null);

            initFixedPrefs();
            pMetaData.setData(account.MetaDataList);
            // For an existing account the stored mask IDs are used, not ones derived from its
            // category.
            pMetaData.asyncSetMaskIDs(account.MaskIDs.getArray());
            setModified(false);

            if (listener != null)
              {
              listener.accountLoaded();
              listener.deDupItemUse(account);
              }
            }
          finally
            {
            pMetaData.unlockDoc();
            }
          // `setEnabled` also notifies the listener through `deDupsChanged`.
          aDeDup.setEnabled(false); // not new
          }
        finally
          {
          pMetaData.endLoading();
          }
        }
      });
    }
  }

public void flushData()
  {
  pMetaData.flushData();
  }

  // re-run the duplicate search whenever a component inside this panel loses focus
private final transient AWTEventListener focusAdapter = new AWTEventListener()
{
@Override
public void eventDispatched(AWTEvent event)
  {
  if (event instanceof FocusEvent)
    {
    FocusEvent fe = (FocusEvent)event;
    if ((fe.getID() == FocusEvent.FOCUS_LOST) && JvUtils.recursiveIsParent(fe.getComponent(), AccountEditPanel.this))
      aDeDup.prepareDeDupSearch();
    }
  }
};

public DOAccount getAccount()
  {
  return account;
  }

public JvAction getDeDupAction()
  {
  return aDeDup;
  }

public JvComponent getDeDupsPanel()
  {
  return pDeDups;
  }

private void accountLoaded()
  {
  if (listener != null)
    listener.accountLoaded();
  }

/** Adds a fixed field; changes to it do not mark the account as modified */
public void addFixedField(DOPref.DOField field)
  {
  extFixedFields.add(field);
  pMetaData.addFixedField(field);
  }

private void initFixedPrefs()
  {
  // The guard makes sure `catField` is configured, given a listener, and added to the meta-data
  // panel only once, even though the list is refilled on every load.
  if (!fixedInitialized)
    {
    fixedInitialized = true;
    // The category becomes a selectable list only when the rights allow choosing it; otherwise it
    // is shown as a label.
    catField.Type.setInt(CFG.getRights().AccountCategorySelection.getBoolean() ? JvPrefEditorBase.TYPE_LIST : JvPrefEditorBase.TYPE_LABEL);
    catField.Title.setString(CFG.getLang().Category.Category.getText());
    catField.ID.setString("category-id");
    catField.StoredValue.bindData(this, account.CategoryId, true);
    catField.DisplayValue.bindData(this, account.CategoryRecursiveName, true);
    catField.StoredValue.addDataChangeListener(new JvDataChangeAdapter(this) {
      @Override
      public void dataChanged(Object source, JvNode field)
        {
        // Picking another category recomputes the masks from the tree, unless `updatingCategory`
        // suppresses it during a reset.
        if (!updatingCategory)
          pMetaData.asyncSetMaskIDs(recursiveFindMaskIDs(catField.StoredValue.getString(), rootCategory, new String[0]));
        }
      });
    pMetaData.addFixedField(catField);
    }
  }

/**
 * Organization and CrossPlatform share the organization root, Person has its own root, and a null
 * or other type throws a RuntimeException. The message reports the type stored in `account`, not
 * the argument.
 */
private String getRootCategoryId(LookupItem entityType)
  {
  if (entityType != null)
    {
    if (entityType.isLookup(LkSNEntityType.Organization, LkSNEntityType.CrossPlatform))
      return CFG.getCurrWorkstation().Organization_RootCategoryId.getString();
    else if (entityType.isLookup(LkSNEntityType.Person))
      return CFG.getCurrWorkstation().Person_RootCategoryId.getString();
    }
  throw new RuntimeException("EntityType not handled: " + account.EntityType.getLkValue());
  }

/**
 * Builds the list depth-first in pre-order, with captions that join the ancestor names by " » ". A
 * readable root gets an empty caption and its name is left out of the paths, so root R with child
 * A and grandchild B gives "", "A", "A » B". An unreadable root instead starts the path, giving "R
 * » A". Unreadable categories are not listed, but their names remain in the captions of their
 * descendants.
 */
private void recursiveFillCategories(FtList<DOPref.DOField.DOListItem> list, DOEnt_Category.DOCategory cat, String parentDesc)
  {
  boolean canRead;
  // The search starts at `cat` itself with nothing inherited, so only the location account IDs of
  // `cat` itself are returned, or none at all.
  String[] locationAccountIDs = recursiveFindCatLocationAccountIDs(cat.CategoryId.getString(), cat, new String[0]);
  // account rights
  canRead = !account.EntityType.isNull() && LkSNRightLevel.Read.check(BLPosRight.getEntityRightLevel(account.EntityType.getLkValue(), locationAccountIDs));
  // a readable root item gets an empty caption
  if (cat.CategoryId.isSameString(rootCategory.CategoryId) && canRead)
    {
    DOPref.DOField.DOListItem item = list.add();
    item.ItemID.assign(cat.CategoryId);
    item.ItemCaption.setString("");
    }
  else
    {
    if (parentDesc == null)
      parentDesc = "";
    else
      parentDesc += " » ";
    parentDesc += cat.CategoryName.getString();

    if (canRead)
      {
      DOPref.DOField.DOListItem item = list.add();
      item.ItemID.assign(cat.CategoryId);
      item.ItemCaption.setString(parentDesc);
      }
    }

  // add sub items recursively
  for (DOEnt_Category.DOCategory child : cat.CategoryList.getItems())
    recursiveFillCategories(list, child, parentDesc);
  }

/**
 * A category with no mask IDs inherits those of its nearest ancestor. With root [m1], child A with
 * none and grandchild B with [m2], A gives [m1] and B gives [m2]. An empty result counts as not
 * found, so the search goes on to the next sibling.
 */
private String[] recursiveFindMaskIDs(String categoryId, DOEnt_Category.DOCategory cat, String[] inheritedMaskIDs)
  {
  String[] thisMaskIDs = cat.MaskIDs.isEmpty() ? inheritedMaskIDs : cat.MaskIDs.getArray(); // remember mask IDs from parent
  if (cat.CategoryId.isSameString(categoryId))
    return thisMaskIDs;
  else
    for (DOEnt_Category.DOCategory child : cat.CategoryList.getItems())
      {
      String[] result = recursiveFindMaskIDs(categoryId, child, thisMaskIDs);
      if (!JvArray.isEmpty(result))
        return result;
      }

  return new String[0]; // not found
  }

/**
 * Walks the tree the same way as `recursiveFindMaskIDs`, inheriting location account IDs from the
 * nearest ancestor that has some.
 */
private String[] recursiveFindCatLocationAccountIDs(String categoryId, DOEnt_Category.DOCategory cat, String[] inheritedLocationAccountIDs)
  {
  String[] thisLocationAccountIDs = cat.LocationAccountIDs.isEmpty() ? inheritedLocationAccountIDs : cat.LocationAccountIDs.getArray();
  if (cat.CategoryId.isSameString(categoryId))
    return thisLocationAccountIDs;
  else
    for (DOEnt_Category.DOCategory child : cat.CategoryList.getItems())
      {
      String[] result = recursiveFindCatLocationAccountIDs(categoryId, child, thisLocationAccountIDs);
      if (!JvArray.isEmpty(result))
        return result;
      }

  return new String[0]; // not found
  }

public boolean slideBack()
  {
  return pMetaData.slideBack();
  }

/**
 * Loads the full source account through `WsBO` in `JvThreadUtils.run` and copies it with `copyAll`
 * true, so uncopyable types are copied as well.
 */
private void copyAccountData(String accountId)
  {
  JvThreadUtils.run(new Thread() {
    @Override
    public void run()
      {
      pMetaData.beginLoading();
      try
        {
        // find old account
        copyAccountData(WsBO.account_LoadEntAccount(accountId).Account, true); // warning ALL metadata fields are copied
        }
      finally
        {
        pMetaData.endLoading();
        }
      }
    });
  }

/**
 * Merges into the current account without overwriting any input. A source field is copied only if
 * it is shown on the form; it is added when missing, and its value is filled in only when the
 * target's value is null. So a target "B" stays "B", while a null target takes the source's "A".
 * The category is then overwritten without condition.
 */
public void copyAccountData(DOAccount srcAccount, boolean copyAll)
  {
  pMetaData.beginLoading();
  try
    {
    // copy old data into account
    String[] ids = pMetaData.getVisibleMetaFieldIDs();
    for (DOMetaDataItem srcMDI : srcAccount.MetaDataList.getItems())
      // ignore fields which are not presented on the form and, unless copyAll, uncopyable types
      if (JvArray.contains(srcMDI.MetaFieldId.getString(), ids) && (copyAll || !srcMDI.MetaFieldType.isLookup(SnappUtils.uncopybleMetaDataTypes)))
        {
        DOMetaDataItem dstMDI;
        // copy MDI, if there is no item yet
        dstMDI = (DOMetaDataItem)account.MetaDataList.findChildItem("MetaFieldId", srcMDI.MetaFieldId.getString());
        if (dstMDI == null)
          {
          dstMDI = account.MetaDataList.add();
          dstMDI.assign(srcMDI);
          }
        else if (dstMDI.Value.getNullString() == null)
          // copy MetaData values, if the new one contains null values
          dstMDI.Value.assign(srcMDI.Value);
        }
    pMetaData.setData(account.MetaDataList);

    // copy category
    account.CategoryId.assign(srcAccount.CategoryId);
    account.CategoryCode.assign(srcAccount.CategoryCode);
    account.CategoryRecursiveName.assign(srcAccount.CategoryRecursiveName);

    accountLoaded();
    // The copied values widen the input, so the duplicate search is prepared again.
    aDeDup.prepareDeDupSearch(); // de-dup - now we have more input data -> re-search
    }
  finally
    {
    pMetaData.endLoading();
    }
  }

// ------------------------------------------------------------------------------------------------------------------------------------------
/** Saves the account synchronously */
public void saveAccountSync()
  {
  pMetaData.beginLoading();
  try
    {
    // send everything to account
    pMetaData.flushData();
    pMetaData.checkRequiredFields();

    // save account and take over the saved data
    account.assign(WsBO.account_SaveAccount(account));
    // reset new profile picture
    account.NewProfilePicture.clear();
    setModified(false);
    }
  finally
    {
    pMetaData.endLoading();
    }
  }

//------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
private class DeDupItemPanel extends TaskPadListItem
{
private final int m = VgsDef.BoardBtn.ButtonMargin;
private final JvComponent pIcon = new JvComponent(this);
private final JvComponent pBody = new JvComponent(this);
private final ProfilePicturePanel pProfilePicture = new ProfilePicturePanel(this);
private final DOAccountRef accountRef;

public DeDupItemPanel(IvHR owner, DOAccountRef accountRef)
  {
  super(owner);
  this.accountRef = accountRef;
  setBorder(new MatteBorder(0, 0, 1, 0, VgsDef.FlatListItem.BorderColor));
  setPreferredSize(null);
  setLayout(new BorderLayout());
  add(pIcon, BorderLayout.WEST);
  add(pBody, BorderLayout.CENTER);
  pIcon.setPreferredSize(VgsDef.BoardBtn.ButtonSize, VgsDef.BoardBtn.ButtonSize);
  pIcon.setLayout(new JvBlockLayout());
  pIcon.add(pProfilePicture);
  pProfilePicture.setPreferredSize(VgsDef.BoardBtn.ButtonSize, VgsDef.BoardBtn.ButtonSize);
  pProfilePicture.setIconName(accountRef.IconName.getString());
  pProfilePicture.setProfilePictureId(accountRef.ProfilePictureId.getString());

  pBody.setBorder(new EmptyBorder(m, m * 2, m, m));
  pBody.setLayout(new JvBlockLayout());
  pBody.add(createLabel(accountRef.DisplayName.getString(), VgsDef.Text.TitleFont, VgsDef.Text.TitleColor));
  pBody.add(createLabel(accountRef.CategoryRecursiveName.getString(), VgsDef.Text.SubTitleFont, VgsDef.Text.SubTitleColor));
  pBody.add(createSeparator());
  pBody.add(createLabel(accountRef.CalcAddress.getString(), VgsDef.Text.SubTitleFont, VgsDef.Text.SubTitleColor));
  pBody.add(createSeparator());
  pBody.add(createLabel(accountRef.CalcPhones.getString(), VgsDef.Text.SubTitleFont, VgsDef.Text.SubTitleColor));
  pBody.add(createLabel(accountRef.EmailAddress.getString(), VgsDef.Text.SubTitleFont, VgsDef.Text.SubTitleColor));
  }

private JvLabel createLabel(String text, JvFont font, Color color)
  {
  // Newlines are replaced with a separator so that multi-line values such as addresses fit on one
  // label line.
  JvLabel lbl = new JvLabel(this, JvString.replace(text, "\n", " \ufffd "));
  lbl.setForeground(color);
  font.assignTo(lbl);
  return lbl;
  }

private JvComponent createSeparator()
  {
  JvComponent s = new JvComponent(this);
  // An empty spacer whose height is twice the button margin.
  s.setPreferredSize(0, m*2);
  return s;
  }

@Override
protected void doClick()
  {
  MsgDlgBtn btnUse = new MsgDlgBtn("font-awesome-\uf00c", CFG.getLang().Common.Use.getText(), null);
  MsgDlgBtn btnCopy = new MsgDlgBtn("font-awesome-\uf24d", CFG.getLang().Common.Copy.getText(), null);
  MsgDlg.showDialog("question.png", accountRef.DisplayName.getString(), CFG.getLang().Common.DuplicateDialogQuestion.getText(),
    new IMsgDlgListener() {
      @Override
      public void btnClicked(MsgDlgBtn btn)
        {
        String accountId = accountRef.AccountId.getString();
        // "Use" loads the existing account into this panel in place of the new one; "Copy" merges
        // its data into the current account; abort does nothing.
        if (btn == btnUse)
          AccountEditPanel.this.setAccountId(accountId);
        else if (btn == btnCopy)
          AccountEditPanel.this.copyAccountData(accountId);
        }
      },
      btnUse, btnCopy, MsgDlgBtn.btnAbort);
  }
}

//------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
/** Searches for possible duplicates of a new account
 * - Use: Ignore current and use existing one
 * - Copy: Copy data from existing to current
 * - Abort: Continue with current account data
 */
private class DeDupAction extends JvAction
{
/**
 * The action selects itself automatically only the first time it becomes enabled; after that,
 * selection is left to the user.
 */
private boolean first = true;
/**
 * The last keywords searched for; they stop an unchanged input from searching again and let a
 * delayed thread detect that its input is stale.
 */
private String[] deDupValues = new String[0];

public DeDupAction(IvHR owner)
  {
  super(owner);
  setIconName("font-awesome-\uf24d");
  setVisible(false);
  setEnabled(false);
  }

@Override
public void execute(ActionEvent e)
  {
  // Toggles whether the duplicates are shown; every change reaches the listener through
  // `setSelected`.
  setSelected(!isSelected());
  }

@Override
public void setEnabled(boolean newValue)
  {
  super.setEnabled(newValue);
  if (newValue && first)
    {
    setSelected(true);
    first = false;
    }
  if (listener != null)
    listener.deDupsChanged();
  }

@Override
public void setVisible(boolean visible)
  {
  // Hiding the action also deselects it, so hidden duplicates never stay selected.
  if (!visible)
    setSelected(false);
  super.setVisible(visible);
  }

  @Override
  public void setSelected(boolean value)
  {
  super.setSelected(value);
  if (listener != null)
    listener.deDupsChanged();
  }

/**
 * Runs only for unsaved accounts and when the rights enable it. The values are split on spaces
 * into keywords, so "John Smith" and "Berlin" become [John, Smith, Berlin]. A thread sleeps
 * `DEDUP_DELAY_MS` and searches only if `deDupValues` still holds the same keywords and the
 * connection is up. A newer edit therefore replaces the older pending search.
 */
public void prepareDeDupSearch()
  {
  if (account.AccountId.isNull()  // search for duplicates only for new accounts
      && CFG.getRights().AccountDeduplicationSearch.getBoolean()) // search in the background (if enabled)
    {
    // send meta-fields into account
    pMetaData.flushData();
    // create array of values, that are not null
    String[] values = new String[0];
    for (DOMetaDataItem mdi : account.MetaDataList.getItems())
      if (mdi.Value.getNullString() != null)
        values = JvArray.add(values, JvArray.stringToArray(mdi.Value.getString(), " ")); // parse Value, since it may be complex, and we want to search for separate keywords

    // search is performed, if fields contains different values
    if (!JvArray.isSameArray(values, deDupValues))
      {
      deDupValues = values;
      final String[] searchValues = values;
      JvThreadUtils.run(new Thread() {
        @Override
        public void run()
          {
          // wait for the user to type
          JvThreadUtils.sleep(DEDUP_DELAY_MS);
          // in case the fields kept the same values, then perform search
          if (JvArray.isSameArray(searchValues, deDupValues))
            // check if we are online
            if (WsBO.isConnected())
              renderResult(WsBO.account_SearchDuplicates(account.EntityType.getLkValue(), searchValues).getItems());
          }
        });
      }
    }
  }

/**
 * Runs on the Swing event thread and replaces all rows. Enabling on a non-empty list triggers the
 * first-time selection and notifies the listener.
 */
private void renderResult(final ArrayList<DOAccountRef> list)
  {
  SwingUtilities.invokeLater(new Thread() { @Override public void run()
    {
    pDeDups.removeAndFreeAll();
    for (DOAccountRef account : list)
      pDeDups.add(new DeDupItemPanel(pDeDups, account));
    setEnabled(!list.isEmpty());
    }});
  }
}

public boolean isModified()
  {
  return modified;
  }

public void setModified(boolean modified)
  {
  this.modified = modified;
  }

// ================================================================================================================
public static class Adapter implements IListener
{
@Override public void accountLoaded() {}
@Override public void deDupItemUse(DOAccount account) {}
@Override public void setBackEnabled(boolean backEnabled) {}
@Override public void deDupsChanged() {}
@Override public void fixedFieldClicked(DOPref.DOField field) {}
@Override public void customFieldCreated(JvPrefEditorBase.FieldBean fb, JvPrefEditorBase parentPref) {}
}

/**
 * Callbacks from the panel, each made only when a listener was given. `accountLoaded` fires after
 * a load by id and after a copy, and `deDupItemUse` fires after a load by id.
 */
public static interface IListener
{
public void accountLoaded();
public void deDupItemUse(DOAccount account);
public void setBackEnabled(boolean backEnabled);
public void deDupsChanged();
public void fixedFieldClicked(DOPref.DOField field);
public void customFieldCreated(JvPrefEditorBase.FieldBean field, JvPrefEditorBase parentPref);
}
}

/*
 * Task pad body that searches person, organization and cross-platform accounts through the web
 * service and shows the results page by page. Clicking a result either opens the account for
 * editing or, when a listener was given, returns it to the caller. doInitSearchRequest builds one
 * request from the toolbar filters, and doPerformeSearch reuses that request for every page, so it
 * must run first; otherwise searchRequest is still null. The category filter list is filled on
 * first use from the organization and person category trees. New accounts are created through
 * three actions, and newListener passes their result back.
 */
package com.alvorio.app.pos.ui.account;

import com.alvorio.app.pos.library.AccountEditBean;
import com.alvorio.app.pos.library.AccountSearchBean;
import com.alvorio.app.pos.ui.ISearchListener;
import com.alvorio.app.pos.ui.TPB_SearchBase;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvString;
import com.alvorio.entity.dataobject.DOEnt_Category;
import com.alvorio.library.CFG;
import com.alvorio.library.OC;
import com.alvorio.library.SearchBridgeBean;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Account;
import com.alvorio.ticket.dataobject.DOAccountRef;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNRightLevel;
import com.alvorio.ui.BoardPopup;
import com.alvorio.vcl.DOPref;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvDialog;
import com.alvorio.vcl.JvSlidablePanel;
import com.alvorio.vcl.pref.JvPrefEditorBase;
import com.alvorio.vcl.pref.JvPrefEditorList;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

public class TPB_AccountSearch extends TPB_SearchBase<DOAccountRef>
{
	/**
	 * When null the body is in browse mode and a click opens the editor; otherwise it is in pick
	 * mode and the chosen or newly created account goes to this listener.
	 */
	private final transient ISearchListener<AccountSearchBean> listener;
	private final NewAccountAction aNewAccount = new NewAccountAction(this);
	private final NewOrganizationAction aNewOrganization = new NewOrganizationAction(this);
	private final NewPersonAction aNewPerson = new NewPersonAction(this);
	private DOCmd_Account.DORequest.DOSearchRequest searchRequest = null;
	/**
	 * When set, new accounts are created with this category, and NewAccountAction creates one
	 * directly instead of offering a choice.
	 */
	private String newProductAccountCategoryId = null;

	public TPB_AccountSearch(final IvHR owner, final ISearchListener<AccountSearchBean> listener)
	{
		super(owner, "AccountTable.xml", "AccountFilter.xml");
		this.listener = listener;
		setTitle(CFG.getLang().Account.SearchAccount.getText());
	}

	public TPB_AccountSearch(final IvHR owner, final String newProductAccountCategoryId, final ISearchListener<AccountSearchBean> listener)
	{
		super(owner, "AccountTable.xml", "AccountFilter.xml");
		this.listener = listener;
		this.newProductAccountCategoryId = newProductAccountCategoryId;
		setTitle(CFG.getLang().Account.SearchAccount.getText());
	}

	@Override
	protected void doInitialize()
	{
		super.doInitialize();
		addTool(new JvAppleBtn(this, aNewAccount), 1, 4, 1);
		getToolbar().setFocusOnField("full-search");
	}

	@Override
	protected void itemClicked(final DOAccountRef account)
	{
		// Browse mode: slides in the editor for the clicked account's id.
		if (listener == null)
			getTaskPad().setActiveBody(new TPB_AccountEdit(null, account.AccountId.getString(), null), JvSlidablePanel.AnimationEffect.R2L, true);
		else
		{
			// Pick mode: leaves this body, then hands the account to the caller wrapped with a
			// false flag.
			getTaskPad().navigateBack();
			listener.done(new AccountSearchBean(account, false));
		}
	}

	@Override
	protected void doInitSearchRequest()
	{
		searchRequest = new DOCmd_Account.DORequest.DOSearchRequest();
		// Default scope is all three entity types; a chosen category below replaces it with that
		// category's single type.
		searchRequest.EntityTypes.setArray(new int[] { LkSNEntityType.Person.getCode(), LkSNEntityType.Organization.getCode(), LkSNEntityType.CrossPlatform.getCode() });
		searchRequest.FullText.setString(getFullText());
		searchRequest.MediaCode.setString(getMediaCode());
		searchRequest.Address.setString(getToolbar().getField("address").DisplayValue.getNullString());
		searchRequest.City.setString(getToolbar().getField("city").DisplayValue.getNullString());
		searchRequest.Province.setString(getToolbar().getField("province").DisplayValue.getNullString());
		// Only the exact stored value "true" turns on pay-on-credit; any other value leaves the
		// field unset.
		if (getToolbar().getField("finance").StoredValue.isSameString("true"))
			searchRequest.PayOnCreditOnly.setBoolean(true);
		// Category filter value has the form "entityType,categoryId" (categoryId is "root" for a root category)
		String[] category = JvArray.stringToArray(getToolbar().getField("category").StoredValue.getNullString(), ",");
		// Items built by recursiveLoad always split into two parts. For example, "T,root" narrows
		// EntityTypes to T with no branch filter, while "T,C" also restricts to branch C.
		if (category.length == 2)
		{
			searchRequest.EntityTypes.setString(category[0]);
			if (!JvString.isSameText(category[1], "root"))
				searchRequest.CategoryBranchId.setString(category[1]);
		}
	}

	@Override
	protected SearchBridgeBean<DOAccountRef> doPerformeSearch(final int pagePos, final int recordPerPage)
	{
		// Only the page fields change between calls; all filters stay as doInitSearchRequest set
		// them.
		searchRequest.PagePos.setInt(pagePos);
		searchRequest.RecordPerPage.setInt(recordPerPage);
		final DOCmd_Account.DOAnswer.DOSearchAnswer ans = WsBO.account_Search(searchRequest);
		final SearchBridgeBean<DOAccountRef> result = new SearchBridgeBean<DOAccountRef>();
		result.items = ans.AccountList.getItems();
		result.recordCount = ans.TotalRecordCount.getInt();
		return result;
	}

	@Override
	protected String getCellCustomValue(final DOAccountRef doc, final String fieldName, final String defaultValue)
	{
		// Computed first so it is the fallback when no custom field matches or an address line is
		// missing.
		final String value = super.getCellCustomValue(doc, fieldName, defaultValue);
		if (JvString.isSameText(fieldName, "$icon"))
			return doc.IconName.getString();
		// The calculated address holds lines separated by carriage returns. A two-line address
		// fills $Address1 and $Address2, and a one-line address leaves $Address2 at the base
		// value.
		final String[] address = JvArray.stringToArray(doc.CalcAddress.getString(), "\r");
		if (JvString.isSameText(fieldName, "$Address1") && address.length > 0)
			return address[0];
		if (JvString.isSameText(fieldName, "$Address2") && address.length > 1)
			return address[1];
		return value;
	}

	@Override
	protected void customPrefFieldClicked(final JvPrefEditorBase.FieldBean fb)
	{
		if (JvString.isSameText(fb.ID, "category"))
		{
			// The list is loaded and the editor built only once, then cached in fb, so later
			// clicks reuse it without adding items twice. Organization categories come before
			// person categories.
			if (fb.editor == null)
			{
				recursiveLoad(((DOEnt_Category) OC.getSync(DOEnt_Category.class, CFG.getCurrWorkstation().Organization_RootCategoryId.getString())).Category, fb.field, 0);
				recursiveLoad(((DOEnt_Category) OC.getSync(DOEnt_Category.class, CFG.getCurrWorkstation().Person_RootCategoryId.getString())).Category, fb.field, 0);
				fb.editor = new JvPrefEditorList(this, CFG.getLang(), getToolbar().getActivePref(), fb.field, true, false);
			}
			toolbar.showDetail(fb.editor, fb.ID);
		}
	}

	/**
	 * Adds the category and then its children depth-first, each level indented by six more spaces.
	 * Only the top level gets the id "root", matching the check in doInitSearchRequest. For
	 * example, a child at indent 1 gets six leading spaces and the id "entityType,childId".
	 */
	private void recursiveLoad(final DOEnt_Category.DOCategory cat, final DOPref.DOField field, final int indent)
	{
		String caption = cat.CategoryName.getString();
		for (int i = 0; i < indent; ++i)
			caption = "      " + caption;
		final DOPref.DOField.DOListItem item = field.Items.add();
		item.ItemID.setString(cat.EntityType.getInt() + "," + (indent == 0 ? "root" : cat.CategoryId.getString()));
		item.ItemCaption.setString(caption);
		for (final DOEnt_Category.DOCategory child : cat.CategoryList.getItems())
			recursiveLoad(child, field, indent + 1);
	}

	/**
	 * Dialog that sets only a fixed 300 by 100 preferred size.
	 */
	public class DlgCategoryPickup extends JvDialog
	{
		public DlgCategoryPickup(final IvHR owner)
		{
			super(owner);
			setPreferredSize(new Dimension(300, 100));
		}
	}

	/**
	 * Receives the result of an account created from this body. In pick mode it leaves this body
	 * and returns the new account; in browse mode it does nothing.
	 */
	private final transient ISearchListener<AccountEditBean> newListener = new ISearchListener<AccountEditBean>()
	{

		@Override
		public void done(final AccountEditBean obj)
		{
			if (listener != null)
			{
				getTaskPad().navigateBack();
				listener.done(new AccountSearchBean(obj));
			}
		}

	};

	/**
	 * Enabled only when the workstation has an organization root category and the user has create
	 * rights on organization accounts.
	 */
	public class NewOrganizationAction extends JvAction
	{
		private final String rootCategoryId = CFG.getCurrWorkstation().Organization_RootCategoryId.getString();

		public NewOrganizationAction(final IvHR owner)
		{
			super(owner);
			setIconName("account_org.png");
			setCaption(CFG.getLang().Account.Organization.getText());
			setTextHint(CFG.getLang().Account.NewOrganization.getText());
			setEnabled(rootCategoryId != null && LkSNRightLevel.Create.check(CFG.getRights().AccountORGs.getGreater()));
		}

		@Override
		public void execute(final ActionEvent e)
		{
			// Opens a new organization editor, passing the preset category (possibly null) and
			// newListener.
			getTaskPad().setActiveBody(new TPB_AccountEdit(null, LkSNEntityType.Organization, newProductAccountCategoryId, newListener), JvSlidablePanel.AnimationEffect.R2L, true);
		}

	}

	/**
	 * Same as the organization action, but checks the person root category and the person account
	 * rights.
	 */
	public class NewPersonAction extends JvAction
	{
		private final String rootCategoryId = CFG.getCurrWorkstation().Person_RootCategoryId.getString();

		public NewPersonAction(final IvHR owner)
		{
			super(owner);
			setIconName("account_prs.png");
			setCaption(CFG.getLang().Account.Person.getText());
			setTextHint(CFG.getLang().Account.NewPerson.getText());
			setEnabled(rootCategoryId != null && LkSNRightLevel.Create.check(CFG.getRights().AccountPRSs.getGreater()));
		}

		@Override
		public void execute(final ActionEvent e)
		{
			getTaskPad().setActiveBody(new TPB_AccountEdit(null, LkSNEntityType.Person, newProductAccountCategoryId, newListener), JvSlidablePanel.AnimationEffect.R2L, true);
		}

	}

	/**
	 * Toolbar button, enabled when the user may create either kind of account.
	 */
	private class NewAccountAction extends JvAction
	{
		public NewAccountAction(final IvHR owner)
		{
			super(owner);
			setIconName("font-awesome-\uf067");
			setEnabled(LkSNRightLevel.Create.check(CFG.getRights().AccountORGs.getGreater())
					|| LkSNRightLevel.Create.check(CFG.getRights().AccountPRSs.getGreater()));
		}

		@Override
		public void execute(final ActionEvent e)
		{
			// For a new product's account, prefer a person, then an organization; otherwise let the user choose
			if (newProductAccountCategoryId != null)
			{
				// A person is tried first, then an organization. The chooser appears only when
				// neither action can run.
				String rootCategoryId = CFG.getCurrWorkstation().Person_RootCategoryId.getString();
				if (rootCategoryId != null && aNewPerson.isEnabled())
					aNewPerson.execute(e);
				else
				{
					rootCategoryId = CFG.getCurrWorkstation().Organization_RootCategoryId.getString();
					if (rootCategoryId != null && aNewOrganization.isEnabled())
						aNewOrganization.execute(e);
					else
						BoardPopup.popup(e, aNewOrganization, aNewPerson);
				}
			}
			else
				BoardPopup.popup(e, aNewOrganization, aNewPerson);
		}

	}

}

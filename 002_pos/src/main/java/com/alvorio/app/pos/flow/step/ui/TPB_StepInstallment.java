/*
 * Drives the installment step of a sale: the operator picks an installment plan (or None) and an
 * account, previews the computed schedule, and can confirm, cancel, print a contract or attach a
 * signed document. doActivate copies the current choice from the cart's InstallmentContractIssue
 * into fields, rebuilds the plan and account check lists on the event queue, and asks the toolbar
 * to load a PlanDetailPanel. That panel calls calculateInstallments in a worker thread and renders
 * the amounts due today and the installment list back on the Swing thread. The selection fields
 * are shared by the check items, the actions and the detail panel, and enableDisable recomputes
 * the action states after each change. The globToday fields carry an operator-entered down payment
 * from the rendered detail into the next server calculation.
 */
package com.alvorio.app.pos.flow.step.ui;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.forms.FrmAccountEdit;
import com.alvorio.app.pos.ui.account.TPB_AccountEdit;
import com.alvorio.cl.EUserException;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvIO;
import com.alvorio.cl.JvMouseAdapter;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.VgsDef.BoardBtn;
import com.alvorio.cl.VgsDef.FlatListItem;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.entity.dataobject.DOEnt_DocTemplate;
import com.alvorio.forms.FrmInput;
import com.alvorio.forms.FrmInputAdapter;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.CFG;
import com.alvorio.library.OC;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Installment;
import com.alvorio.service.dataobject.DOCmd_Installment.DORequest.DOCalculateInstallmentsRequest.DOInstallmentProduct;
import com.alvorio.ticket.dataobject.DOAccount;
import com.alvorio.ticket.dataobject.DODocTemplate;
import com.alvorio.ticket.dataobject.DOInstallmentContractCalc;
import com.alvorio.ticket.dataobject.DOInstallmentContractCalc.DOInstallment;
import com.alvorio.ticket.dataobject.DOInstallmentPlanRecap;
import com.alvorio.ticket.dataobject.DOPrint_InstallmentContract;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem.DOShopCartItemDetail;
import com.alvorio.ticket.library.DocTemplateParser;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.ui.TaskPadCheckItem;
import com.alvorio.ui.TaskPadListItem;
import com.alvorio.ui.TaskPadTitleItem;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvImageCache;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvSlidablePanel;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.JvWaitGlass;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class TPB_StepInstallment extends TaskPadBody {

	private final HeaderTitle pTitle = new HeaderTitle(this, CFG.getLang().Installment.InstallmentBilling.getText());
	/**
	 * Left cell of the content grid: plan list under a title item; pAccount is the right cell with
	 * the account list.
	 */
	private final JvComponent pPlan = new JvComponent(this);
	private final JvComponent pAccount = new JvComponent(this);
	private final JvComponent pPlanBody = new JvComponent(this);
	private final JvTouchScrollPane pPlanScroll = new JvTouchScrollPane(this, pPlanBody);
	private final JvComponent pAccountBody = new JvComponent(this);
	private final JvTouchScrollPane pAccountScroll = new JvTouchScrollPane(this, pAccountBody);

	/**
	 * The actions are field-initialized before the toolbar because Java runs initializers in
	 * textual order and the toolbar constructor wraps aConfirm and aCancel in buttons; declaring
	 * the toolbar first would hand it null actions.
	 */
	private final JvAction aConfirm = new ConfirmAction(this);
	private final JvAction aCancel = new CancelAction(this);
	private final JvAction aPrint = new PrintAction(this);
	private final JvAction aUpload = new UploadAction(this);

	private final TPB_ThisToolBar toolbar = new TPB_ThisToolBar(this);

	// current selection
	private String installmentPlanId;
	/**
	 * Set from the rendered plan detail's ContractDocTemplateId; Print stays disabled while it is
	 * null.
	 */
	private String contractDocTemplateId;
	private String accountId;
	private String docName;
	/**
	 * Bytes of the uploaded document; kept only in this field until Confirm copies them and
	 * docName into the cart.
	 */
	private byte[] docData;
	/**
	 * Draft returned by calculateInstallments with createDraft true. It stays null until Confirm
	 * or Print needs it, is then reused, and doActivate drops it only when its plan id differs
	 * from the cart's.
	 */
	private DOInstallmentContractCalc contractDraft;

	// operator down payment ------------------------
	private Long globTodayTotal;
	/**
	 * globTodayTotal above is the amount due today (null means no value yet for the current plan);
	 * this is the lowest value the operator may enter: the plan's MinDownPaymentAmount plus the
	 * gross non-installment total.
	 */
	private Long globTodayMin;
	/**
	 * Gross total of non-installment items, subtracted from globTodayTotal to get the DownPayment
	 * sent to the server, since the server only finances installment products.
	 */
	private long globTodayNonInst;

	public TPB_StepInstallment(IvHR owner) {
		super(owner);
		installmentPlanId = null;
		contractDocTemplateId = null;
		accountId = null;
		docName = null;
		docData = null;
		contractDraft = null;
		
		globTodayTotal = null;
		globTodayMin = null;
		globTodayNonInst = 0;

		setApp(true);
		setTPBChildToolBar(toolbar);

		addTool(new JvAppleBtn(this, aUpload), 1, 4, 1);
		addTool(new JvAppleBtn(this, aPrint), 1, 4, 1);
		addTool(pTitle, 4, 4, 1);
		// A 2-by-1 grid: plan list in cell (0,0), account list in cell (1,0).
		getContentPane().setLayout(new JvGridLayout(2, 1));
		getContentPane().add(JvGridLayout.encode(0, 0, 1, 1), pPlan);
		getContentPane().add(JvGridLayout.encode(1, 0, 1, 1), pAccount);

		// A one-pixel right edge separates the plan column from the account column.
		pPlan.setBorder(new MatteBorder(0, 0, 0, 1, FlatListItem.BorderColor));
		pPlan.setLayout(new BorderLayout());
		pPlan.add(new TaskPadTitleItem(this, CFG.getLang().Installment.InstallmentPlan.getText(), "installment.png", null), BorderLayout.NORTH);
		pPlan.add(pPlanScroll, BorderLayout.CENTER);

		pAccount.setLayout(new BorderLayout());
		pAccount.add(new TaskPadTitleItem(this, CFG.getLang().Account.Account.getText(), "account_prs.png", null), BorderLayout.NORTH);
		pAccount.add(pAccountScroll, BorderLayout.CENTER);

		pPlanBody.setLayout(new JvBlockLayout());
		pAccountBody.setLayout(new JvBlockLayout());
	}

	@Override
	protected void doActivate() {
		super.doActivate();

		// Reload from the cart on every activation, so values picked earlier but never confirmed
		// are replaced by what the cart holds.
		installmentPlanId = SaleFlow.getShopCart().InstallmentContractIssue.InstallmentPlanId.getString();
		contractDocTemplateId = SaleFlow.getShopCart().InstallmentContractIssue.ContractDocTemplateId.getString();
		accountId = SaleFlow.getShopCart().InstallmentContractIssue.AccountId.getString();
		docName = SaleFlow.getShopCart().InstallmentContractIssue.DocumentName.getString();
		docData = SaleFlow.getShopCart().InstallmentContractIssue.DocumentData.getBytes();

		// Keeping a draft built for a different plan would make Confirm or Print reuse a contract
		// for the wrong plan.
		if (contractDraft != null) {
			if (!contractDraft.InstallmentPlanId.isSameString(installmentPlanId)) {
				contractDraft = null;
			}
		}

		// The toolbar reloads only if the plan differs from the one it last loaded or a due-today
		// amount is set.
		toolbar.loadPlanDetail(installmentPlanId);

		// This first pass works on the list items left over from the previous activation; it is
		// repeated after the lists are rebuilt.
		enableDisablePlanOptions();
		enableDisable();

		// The lists are freed and recreated each time; setChecked(true) on an item pushes its id
		// into the selection fields, so the fields end up matching the checked items.
		JvThreadUtils.eventQueueInvokeLater(new Thread() {
			public void run() {
				pPlanBody.removeAndFreeAll();
				pAccountBody.removeAndFreeAll();

				// The None item carries a null plan id and is checked when the cart has no plan,
				// which sets installmentPlanId to null.
				PlanItem pPlanNone = new PlanItem(pPlanBody, null);
				pPlanBody.add(pPlanNone);
				pPlanNone.setChecked(SaleFlow.getShopCart().InstallmentContractIssue.InstallmentPlanId.isNull());

				for (DOInstallmentPlanRecap plan : SaleFlow.getStepInstallment().bean.plans) {
					PlanItem pPlanItem = new PlanItem(pPlanBody, plan);
					pPlanBody.add(pPlanItem);
					pPlanItem.setChecked(plan.InstallmentPlanId.isSameString(SaleFlow.getShopCart().InstallmentContractIssue.InstallmentPlanId));
				}
				pPlanBody.forceRepaint();

				// The list is not deduplicated, so an account used by several cart details appears
				// once per detail.
				for (AccountBean account : getCartAccounts()) {
					AccountItem pAccount = new AccountItem(pAccountBody, account.accountId, account.accountName);
					pAccountBody.add(pAccount);
					pAccount.setChecked(SaleFlow.getShopCart().InstallmentContractIssue.AccountId.isSameString(account.accountId));
				}
				// select the first account by default
				if (pAccountBody.getComponents().length > 0 && SaleFlow.getShopCart().InstallmentContractIssue.AccountId.isNull()) {
					((AccountItem) pAccountBody.getComponents()[0]).setChecked(true);
				}
				// The add item must stay last: AccountAddItem inserts newly saved accounts at
				// getComponentCount() - 1, just before it.
				pAccountBody.add(new AccountAddItem(pAccountBody));
				pAccountBody.forceRepaint();

				// Run again so the freshly built items get the enabled state that matches
				// contractDraft.
				enableDisablePlanOptions();
				enableDisable();

				// No plan common to the cart's items: warn the operator; only None can then be
				// chosen.
				if (SaleFlow.getStepInstallment().bean.plans.isEmpty()) {
					String title = CFG.getLang().Installment.InstallmentBilling.getText();
					String msg = CFG.getLang().Installment.ShopCartCommonPlanError.getText();
					MsgDlg.showDialog("warning.png", title, msg, null, MsgDlgBtn.btnOk);
				}
			}
		});
	}

	// controls ------------------------------------------------------------

	private void enableDisable() {
		// Confirm is allowed with no plan (which clears the contract) or with a plan plus an
		// account; Print needs plan, account and template; Upload needs only a plan.
		aConfirm.setEnabled(installmentPlanId == null || accountId != null);
		aPrint.setEnabled(accountId != null && installmentPlanId != null && contractDocTemplateId != null);
		aUpload.setEnabled(installmentPlanId != null);
	}

	private void setInstallmentPlanId(String installmentPlanId) {
		// Reloads the detail and refreshes actions only when given a different String reference
		// from the one held.
		if (this.installmentPlanId != installmentPlanId) {
			this.installmentPlanId = installmentPlanId;
			toolbar.loadPlanDetail(installmentPlanId);
			enableDisable();
		}
	}

	private void setContractDocTemplateId(String contractDocTemplateId) {
		// Refresh the actions only when the template id actually changes.
		if (!JvString.isSameText(this.contractDocTemplateId, contractDocTemplateId)) {
			this.contractDocTemplateId = contractDocTemplateId;
			enableDisable();
		}
	}

	private void setAccountId(String accountId) {
		// Refresh the actions only when the account id actually changes.
		if (!JvString.isSameText(this.accountId, accountId)) {
			this.accountId = accountId;
			enableDisable();
		}
	}

	// helpers ------------------------------------------------------------

	private boolean isInstallmentItem(DOShopCartItem item) {
		// Membership is by identity (==) against the step bean's items, so an equal but separate
		// item object does not count.
		for (DOShopCartItem sci : SaleFlow.getStepInstallment().bean.items) {
			if (sci == item) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a CalculateInstallments request from the plan, the account and the step's installment
	 * items, and returns the contract from the server answer. With createDraft true the request
	 * asks for a draft; the preview passes a null account and false. The call blocks, so callers
	 * run it off the event queue.
	 */
	private DOInstallmentContractCalc calculateInstallments(String installmentPlanId, String accountId, boolean createDraft) {
		DOCmd_Installment reqDO = new DOCmd_Installment();
		reqDO.Request.Command.setString("CalculateInstallments");
		reqDO.Request.CalculateInstallments.InstallmentPlanId.setString(installmentPlanId);
		reqDO.Request.CalculateInstallments.AccountId.setString(accountId);
		reqDO.Request.CalculateInstallments.CreateDraft.setBoolean(createDraft);

		// operator down payment ------------------------
		if (globTodayTotal != null) {
			// Example: a due-today total of 150.00 with 30.00 of non-installment items sends a
			// DownPayment of 120.00.
			reqDO.Request.CalculateInstallments.DownPayment.setMoney(globTodayTotal - globTodayNonInst);
		}

		// Only the step's installment items are sent, each with product, quantity and total
		// amount.
		for (DOShopCartItem item : SaleFlow.getStepInstallment().bean.items) {
			DOInstallmentProduct instprod = reqDO.Request.CalculateInstallments.ProductList.add();
			instprod.ProductId.assign(item.ProductId);
			instprod.Quantity.assign(item.Quantity);
			instprod.TotalAmount.assign(item.TotalAmount);
		}

		return WsBO.installment(reqDO).Answer.CalculateInstallments.InstallmentContract;
	}

	private void createContractDraftIfNeeded() {
		// The draft is created once and then reused by Confirm and Print until doActivate discards
		// it.
		if (contractDraft == null) {
			contractDraft = calculateInstallments(installmentPlanId, accountId, true);
		}
	}

	private void enableDisablePlanOptions() {
		// Once a draft exists, the plan and account items are disabled so the selection cannot
		// drift away from the drafted contract; the add-account item is not affected.
		boolean enabled = contractDraft == null;
		for (Component comp : pPlanBody.getComponents()) {
			if (comp instanceof PlanItem) {
				((PlanItem) comp).setEnabled(enabled);
			}
		}
		for (Component comp : pAccountBody.getComponents()) {
			if (comp instanceof AccountItem) {
				((AccountItem) comp).setEnabled(enabled);
			}
		}
	}

	private ArrayList<AccountBean> getCartAccounts() {
		// Collects accounts in cart order: the cart-level account first, then one per detail of
		// each top-level item and its direct sub-items. A detail without its own account takes the
		// one inherited from its item, and details still without an id are skipped. Deeper
		// sub-items are not scanned.
		ArrayList<AccountBean> result = new ArrayList<AccountBean>();
		if (!SaleFlow.getShopCart().AccountId.isNull()) {
			result.add(new AccountBean(SaleFlow.getShopCart().AccountId.getString(), SaleFlow.getShopCart().AccountName.getString()));
		}
		for (DOShopCartItem item : SaleFlow.getShopCart().Items.getItems()) {
			for (DOShopCartItemDetail detail : item.ItemDetailList.getItems()) {
				String accountId = detail.AccountId.isNull(SaleFlow.shopCartController.inheritAccountId(item));
				String accountName = detail.AccountName.isNull(SaleFlow.shopCartController.inheritAccountName(item));
				if (accountId != null) {
					result.add(new AccountBean(accountId, accountName));
				}
			}
			for (DOShopCartItem subitem : item.Items.getItems()) {
				for (DOShopCartItemDetail detail : subitem.ItemDetailList.getItems()) {
					String accountId = detail.AccountId.isNull(SaleFlow.shopCartController.inheritAccountId(subitem));
					String accountName = detail.AccountName.isNull(SaleFlow.shopCartController.inheritAccountName(subitem));
					if (accountId != null) {
						result.add(new AccountBean(accountId, accountName));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Id and display-name pair used only to build the account list.
	 */
	private class AccountBean {
		 private final String accountId;
		 private final String accountName;

		 public AccountBean(String accountId, String accountName) {
			 this.accountId = accountId;
			 this.accountName = accountName;
		 }
	 }

	 // inner UI classes --------------------------------------------------------

	private class CheckBoxItem extends TaskPadCheckItem {

		public CheckBoxItem(IvHR owner, String title, String subTitle) {
			super(owner, title, subTitle);
		}

		@Override
		public void setChecked(boolean checked) {
			super.setChecked(checked);
			// Every check change, checked or not, refreshes the action states.
			enableDisable();
		}
	}

	private class PlanItem extends CheckBoxItem {

		/**
		 * Null for the None item, so checking it sets installmentPlanId to null.
		 */
		private final String installmentPlanId;

		public PlanItem(IvHR owner, DOInstallmentPlanRecap plan) {
			super(owner, 
					plan == null ? CFG.getLang().Common.None.getText() : plan.InstallmentPlanName.getString(), 
					plan == null ? null : plan.InstallmentPlanCode.getString());
			installmentPlanId = plan == null ? null : plan.InstallmentPlanId.getString();
		}

		@Override
		public void setChecked(boolean checked) {
			super.setChecked(checked);
			// Only a checked item writes its id; unchecking does not clear the selection field.
			if (isChecked()) {
				setInstallmentPlanId(installmentPlanId);
			}
		}
	}

	private class AccountItem extends CheckBoxItem {

		private final String accountId;

		public AccountItem(IvHR owner, String accountId, String accountName) {
			super(owner, accountName, null);
			this.accountId = accountId;
		}

		@Override
		public void setChecked(boolean checked) {
			super.setChecked(checked);
			if (isChecked()) {
				// As with plans, only becoming checked updates accountId.
				setAccountId(accountId);
			}
		}
	}

	private class AccountAddItem extends TaskPadListItem {

		private final JvLabel lblIcon = new JvLabel(this, JvImageCache.getIcon("add.png", FlatListItem.IconSize));
		private final JvLabel lblCaption = createLBL(CFG.getLang().Account.NewAccount.getText() + "...", true, 2, 0);

		public AccountAddItem(IvHR owner) {
			super(owner);
			setLayout(new BorderLayout());
			add(lblIcon, BorderLayout.WEST);
			add(lblCaption, BorderLayout.CENTER);

			// The icon is padded with twice the board button margin on every side.
			int m = BoardBtn.ButtonMargin * 2;
			lblIcon.setBorder(new EmptyBorder(m, m, m, m));
		}

		@Override
		protected void doClick() {
			// Opens the person account editor; on save, the new account is added before the add
			// item and clicked so it becomes the selection.
			FrmAccountEdit.execute(LkSNEntityType.Person, new FrmAccountEdit.Adapter() {
				@Override
				public void accountSaved(DOAccount account) {
					// The save callback hops onto the event queue before touching pAccountBody.
					JvThreadUtils.eventQueueInvokeLater(new Thread() {
						public void run() {
							AccountItem pAccountItem = new AccountItem(pAccountBody, account.AccountId.getString(), account.DisplayName.getString());
							pAccountBody.add(pAccountItem, pAccountBody.getComponentCount() - 1);
							pAccountBody.forceRepaint();
							pAccountItem.doClick();
						}
					});
				}
			});
		}

	}

	private class PlanDetailPanel extends JvComponent {

		/**
		 * The wait glass fills the panel until renderPlanDetail replaces it with the scroll pane.
		 */
		private final JvWaitGlass pWait = new JvWaitGlass(this);
		private final JvTouchScrollPane pDetailScroll = new JvTouchScrollPane(this);
		/**
		 * Kept as a field so UploadAction can change the shown document name after the panel is
		 * built.
		 */
		private final JvLabel lblDocument = createValueLabel("-", false);

		private final String installmentPlanId;

		public PlanDetailPanel(IvHR owner, String installmentPlanId) {
			super(owner);
			this.installmentPlanId = installmentPlanId;

			setLayout(new BorderLayout());
			add(pWait, BorderLayout.CENTER);

			// Field initializers, including varDownPayMouseAdapter, have already run here. The
			// calculation runs in the thread given to JvThreadUtils.run; the animation stops in
			// finally, and if the calculation throws, no detail is rendered and the wait glass
			// remains.
			JvThreadUtils.run(new Thread() {
				public void run() {
					pWait.startAnimation();
					try {
						lblDocument.setText(docName == null ? "-" : docName);
						// A preview only: no account and no draft, so no contract is created on
						// the server.
						renderPlanDetail(calculateInstallments(installmentPlanId, null, false));
					}
					finally {
						pWait.stopAnimation();
					}
				}
			});
		}

		private JvLabel createValueLabel(String value, boolean underline) {
			JvLabel lbl = TaskPadListItem.createLBL(this, value, true, 4, 0);
			lbl.setUnderline(underline);
			return lbl;
		}

		private JvComponent createKeyValueItem(String caption, Component value, boolean header, boolean bottomBorder) {
			JvComponent c = new JvComponent(this);
			// Five-column row: the caption spans three columns, the value the last two.
			c.setLayout(new JvGridLayout(5, 1));
			c.add(JvGridLayout.encode(0, 0, 3, 1), TaskPadListItem.createLBL(c, caption, true, 2, 0));
			c.add(JvGridLayout.encode(3, 0, 2, 1), value);

			// Rows are half a list item high; header rows use the header fill color.
			c.setPreferredSize(0, FlatListItem.ItemHeight / 2);
			c.setFillColor(header ? FlatListItem.HeaderColor : Color.WHITE);

			int m = BoardBtn.ButtonMargin * 2;
			Border brdPadding = new EmptyBorder(0, m, 0, m);
			Border brdBorder = new MatteBorder(0, 0, bottomBorder ? 1 : 0, 0, FlatListItem.BorderColor);
			c.setBorder(new CompoundBorder(brdBorder, brdPadding));

			return c;
		}
		
		private JvComponent createKeyValueItem(String caption, String value, boolean header, boolean bottomBorder, boolean underlineValue) {
			return createKeyValueItem(caption, createValueLabel(value, underlineValue), header, bottomBorder);
		}

		private JvComponent createKeyValueItem(String caption, long amount, boolean header, boolean bottomBorder, boolean underlineValue) {
			// Amounts are formatted in the main currency by CFG.formatMainCurr before becoming
			// labels.
			return createKeyValueItem(caption, CFG.formatMainCurr(amount), header, bottomBorder, underlineValue);
		}

		// ------------------------------------------------------------------
		
		private ArrayList<DOShopCartItem> findNonInstallmentItems(ArrayList<DOShopCartItem> list) {
			// Walks items at every depth. An item counts when it is not among the step's
			// installment items (contains uses equals) and is not an installment fee line.
			// Sub-items are scanned even when their parent was counted, so a parent and its
			// children can both be summed.
			ArrayList<DOShopCartItem> result = new ArrayList<DOShopCartItem>();
			ArrayList<DOShopCartItem> inst = SaleFlow.getStepInstallment().bean.items;
			for (DOShopCartItem item : list) {
				if (!inst.contains(item) && item.InstallmentFee.getBoolean() == false) {
					result.add(item);
				}
				result.addAll(findNonInstallmentItems(item.Items.getItems()));
			}
			return result;
		}
		
		private long calcItemsTotal(ArrayList<DOShopCartItem> list, boolean netPrices) {
			// Sums TotalNetDisc when net prices are shown, otherwise TotalAmount.
			long result = 0;
			for (DOShopCartItem item : list) {
				result += netPrices ? item.TotalNetDisc.getMoney() : item.TotalAmount.getMoney();
			}
			return result;
		}

		private void renderPlanDetail(final DOInstallmentContractCalc planDetail) {
			// Called from the worker thread, so all component changes are posted to the Swing
			// thread.
			SwingUtilities.invokeLater(new Thread() {
				public void run() {
					remove(pWait);

					// Passes the plan's fee product and amount to the selection step so the fee
					// shows in the cart.
					SaleFlow.getStepSelection().setInstallmentFee(planDetail.FeeProductId.getString(), planDetail.FeesAmount.getMoney());
					// Setting the template id here is what can enable Print.
					setContractDocTemplateId(planDetail.ContractDocTemplateId.getString());

					boolean netPrices = CFG.getRights().ShowNetPrices.getBoolean();
					long instTotal = calcItemsTotal(SaleFlow.getStepInstallment().bean.items, netPrices);
					long nonInstTotal = calcItemsTotal(findNonInstallmentItems(SaleFlow.getShopCart().Items.getItems()), netPrices);
					
					// main
					JvComponent pDetailBody = new JvComponent(PlanDetailPanel.this);
					pDetailBody.setLayout(new JvBlockLayout());
					pDetailBody.add(createKeyValueItem(CFG.getLang().Common.Document.getText(), lblDocument, true, true));
					pDetailBody.add(createKeyValueItem(CFG.getLang().Installment.InstallmentProducts.getText(), instTotal, false, false, false));
					pDetailBody.add(createKeyValueItem(CFG.getLang().Installment.NonInstallmentProducts.getText(), nonInstTotal, false, false, false));
					pDetailBody.add(createKeyValueItem(CFG.getLang().Installment.ProcessingFees.getText(), planDetail.FeesAmount.getMoney(), false, false, false));
					if (netPrices) {
						pDetailBody.add(createKeyValueItem(CFG.getLang().Product.Taxes.getText(), SaleFlow.getShopCart().TotalTax.getMoney(), false, true, false));
					}
					pDetailBody.add(createKeyValueItem(CFG.getLang().Common.Total.getText(), SaleFlow.getShopCart().TotalAmount.getMoney(), true, true, false));

					// today -----------------------------------------
					long todayInstTotal = instTotal - planDetail.FinancedAmount.getMoney();
					long todayNonInstTotal = nonInstTotal;
					long todayFeeTotal = planDetail.FeesAmount.getMoney();
					long todayTaxTotal = netPrices ? SaleFlow.getShopCart().TotalTax.getMoney() : 0;
					long todayTotal = todayInstTotal + todayNonInstTotal + todayFeeTotal + todayTaxTotal;

					// operator down payment ------------------------
					globTodayTotal = todayTotal;
					// Gross totals are used here even when net prices are shown. Example: a
					// minimum down payment of 100.00 and 50.00 of non-installment items give a
					// minimum of 150.00.
					globTodayNonInst = calcItemsTotal(findNonInstallmentItems(SaleFlow.getShopCart().Items.getItems()), false);
					globTodayMin = planDetail.MinDownPaymentAmount.getMoney() + globTodayNonInst;

					JvComponent pToday = new JvComponent(pDetailBody);
					pToday.setLayout(new JvBlockLayout());
					pToday.add(createKeyValueItem(CFG.getLang().Installment.InstallmentProducts.getText(), todayInstTotal, false, false, false));
					pToday.add(createKeyValueItem(CFG.getLang().Installment.NonInstallmentProducts.getText(), todayNonInstTotal, false, false, false));
					pToday.add(createKeyValueItem(CFG.getLang().Installment.ProcessingFees.getText(), todayFeeTotal, false, false, false));
					if (todayTaxTotal != 0) {
						pToday.add(createKeyValueItem(CFG.getLang().Product.Taxes.getText(), todayTaxTotal, false, true, false));
					}
					// The due-today value is underlined exactly when the click handler below is
					// attached.
					pToday.add(createKeyValueItem(CFG.getLang().Installment.AmountDueToday.getText(), todayTotal, true, true, planDetail.VariableDownPayment.getBoolean()));
					pDetailBody.add(pToday);

					// operator down payment ------------------------
					if (planDetail.VariableDownPayment.getBoolean()) {
						// The listener covers the whole due-today block, not only its total row.
						pToday.addMouseListener(varDownPayMouseAdapter);
					}

					
					// installments
					for (int i = 0; i < planDetail.InstallmentList.getSize(); i++) {
						DOInstallment inst = planDetail.InstallmentList.getItem(i);
						boolean lastItem = (i + 1) == planDetail.InstallmentList.getSize();
						String key = JvString.leadZero(inst.InstallmentNumber.getInt(), 2) + " - "
								+ CFG.format(inst.InstallmentDate.getDate2(), VgsDef.ShortDateFormat);
						pDetailBody.add(createKeyValueItem(key, inst.InstallmentAmount.getMoney(), false, lastItem, false));
					}
					
					// total
					pDetailBody.add(createKeyValueItem(CFG.getLang().Installment.TotalFinanced.getText(), planDetail.FinancedAmount.getMoney(), true, true, false));

					// The scroll pane takes the place of the removed wait glass.
					pDetailScroll.setContent(pDetailBody);
					setLayout(new BorderLayout());
					add(pDetailScroll, BorderLayout.CENTER);
					forceRepaint();
				}
			});
		}
		
		// operator down payment ------------------------
		private final transient JvMouseAdapter varDownPayMouseAdapter = new JvMouseAdapter() {
			@Override
			public void mouseEasyClicked(MouseEvent e) {
				super.mouseEasyClicked(e);
				// The dialog is prefilled with the current due-today amount (0 if none), decoded
				// from stored money units to a decimal.
				long oldOperatorDownPayment = globTodayTotal == null ? 0 : globTodayTotal;
				FrmInput.execute("font-awesome-\uf0d6", CFG.getLang().Installment.DownPayment.getText(), CFG.getLang().Common.Amount.getText(), FtCurrency.decodeMoney(oldOperatorDownPayment) + "", 
						new FrmInputAdapter() {
							public void done(String text) {
								long value;
								try {
									// Any parse failure, including empty text, is reported as a
									// user error with the entered text.
									value = FtCurrency.encodeMoney(Double.parseDouble(text));
								}
								catch (Throwable t) { 
									throw new EUserException("Invalid amount: " + text);
								}
								// Example: with a minimum of 150.00, entering 120 is rejected and
								// nothing is stored.
								if (globTodayMin != null && value < globTodayMin) {
									throw new EUserException("Minimum amount: " + CFG.formatMainCurr(globTodayMin));
								}
								// Storing a non-null total makes loadPlanDetail rebuild the panel
								// for the same plan, and the next calculation sends this value
								// minus the non-installment total as the down payment.
								globTodayTotal = value;
								toolbar.loadPlanDetail(installmentPlanId);
							}
						});
			}
		};
		// end operator down payment ------------------------

	}

	public class TPB_ThisToolBar extends TaskPadBody {

		/**
		 * Panel currently shown; freed before it is replaced.
		 */
		private PlanDetailPanel pPlanDetail;
		/**
		 * Plan id of the panel last requested, kept apart from the outer installmentPlanId to
		 * detect changes.
		 */
		private String installmentPlanId;

		public TPB_ThisToolBar(IvHR owner) {
			super(owner);
			pPlanDetail = null;
			installmentPlanId = null;

			addTool(new JvAppleBtn(this, aConfirm), 2, 2, 1);
			addTool(new JvAppleBtn(this, aCancel), 2, 2, 1);
			getContentPane().setLayout(new BorderLayout());
		}
		
		@Override
		protected void doActivate() {
			super.doActivate();

			// Clearing the remembered plan makes the next loadPlanDetail treat its plan as new.
			if (pPlanDetail != null) {
				pPlanDetail.free();
				pPlanDetail = null;
			}
			installmentPlanId = null;
		}

		public void loadPlanDetail(String installmentPlanId) {
			// A new plan discards any operator due-today amount. A reload happens for a new plan
			// or whenever a total is set; because each render stores a total, repeated calls for
			// the same plan after a render also reload.
			boolean newPlan = !JvString.isSameText(installmentPlanId, this.installmentPlanId);
			// operator down payment ------------------------
			if (newPlan) {
				globTodayTotal = null;
			}
			if (newPlan || globTodayTotal != null) {
				this.installmentPlanId = installmentPlanId;
				SwingUtilities.invokeLater(new Thread() {
					public void run() {
						if (pPlanDetail != null) {
							pPlanDetail.free();
							pPlanDetail = null;
						}
						// With no plan, no panel is shown and the installment fee is reset to none
						// and zero.
						if (installmentPlanId == null) {
							SaleFlow.getStepSelection().setInstallmentFee(null, 0);
						}
						else {
							pPlanDetail = new PlanDetailPanel(TPB_ThisToolBar.this, installmentPlanId);
							getContentPane().add(pPlanDetail);
						}
						forceRepaint();
					}
				});
			}
			// end operator down payment ------------------------
		}
	}

	// Actions --------------------------------------------------------------

	private class ConfirmAction extends JvAction {

		public ConfirmAction(IvHR owner) {
			super(owner);
			setIconName("font-awesome-\uf00c");
		}

		@Override
		public void execute(ActionEvent e) {
			JvThreadUtils.run(new Thread() {
				public void run() {
					// Saves the other actions' states, disables all four while working and
					// restores them in finally; Confirm itself is always re-enabled.
					boolean oldCancelEnabled = aCancel.isEnabled();
					boolean oldPrintEnabled = aPrint.isEnabled();
					boolean oldUploadEnabled = aUpload.isEnabled();
					aConfirm.setLoading(true);
					aConfirm.setEnabled(false);
					aCancel.setEnabled(false);
					aPrint.setEnabled(false);
					aUpload.setEnabled(false);
					try {
						boolean planSelected = installmentPlanId != null;

						// With a plan, the draft and the uploaded document go into the cart;
						// without one, the cart's contract data is cleared.
						if (planSelected) {
							createContractDraftIfNeeded();

							SaleFlow.getShopCart().InstallmentContractIssue.assign(contractDraft);
							SaleFlow.getShopCart().InstallmentContractIssue.DocumentData.setBytes(docData);
							SaleFlow.getShopCart().InstallmentContractIssue.DocumentName.setString(docName);

						}
						else {
							SaleFlow.getShopCart().InstallmentContractIssue.clear();
						}

						// Flags top-level items and direct sub-items: true only when a plan is
						// chosen and the item is one of the step's installment items by identity.
						for (DOShopCartItem item : SaleFlow.getShopCart().Items.getItems()) {
							item.InstallmentBilling.setBoolean(planSelected && isInstallmentItem(item));

							for (DOShopCartItem subitem : item.Items.getItems()) {
								subitem.InstallmentBilling.setBoolean(planSelected && isInstallmentItem(subitem));
							}
						}

						// Reached only if nothing above threw; the finally block still restores
						// the buttons.
						SaleFlow.stepDone(SaleFlow.getStepInstallment());
					}
					finally {
						aConfirm.setLoading(false);
						aConfirm.setEnabled(true);
						aCancel.setEnabled(oldCancelEnabled);
						aPrint.setEnabled(oldPrintEnabled);
						aUpload.setEnabled(oldUploadEnabled);
					}
				}
			});
		}
	}

	private class CancelAction extends JvAction {

		public CancelAction(IvHR owner) {
			super(owner);
			setIconName("font-awesome-\uf00d");
		}

		@Override
		public void execute(ActionEvent e) {
			// Any contract data already in the cart is cleared before the step is aborted.
			SaleFlow.getShopCart().InstallmentContractIssue.clear();
			SaleFlow.stepAborted(SaleFlow.getStepInstallment());
		}
	}

	private class PrintAction extends JvAction {

		public PrintAction(IvHR owner) {
			super(owner);
			setIconName("font-awesome-\uf02f");
		}

		@Override
		public void execute(ActionEvent e) {
			JvThreadUtils.run(new Thread() {
				public void run() {
					boolean oldConfirmEnabled = aConfirm.isEnabled();
					boolean oldCancelEnabled = aCancel.isEnabled();
					boolean oldUploadEnabled = aUpload.isEnabled();
					aPrint.setLoading(true);
					aPrint.setEnabled(false);
					aConfirm.setEnabled(false);
					aCancel.setEnabled(false);
					aUpload.setEnabled(false);
					try {
						// Building the print data creates the draft if needed, which also locks
						// the plan and account choices.
						DOPrint_InstallmentContract data = preparePrintDoc();
						// The contract template is fetched by the id that came from the plan
						// detail.
						DODocTemplate template = OC.getSync(DOEnt_DocTemplate.class, contractDocTemplateId).DocTemplate;

						DocTemplateParser docParser = new DocTemplateParser(CFG.getLang(), CFG.docTemplateFormatter, CFG.htmlOutput);
						docParser.addDataSource(null, data);
						String html = docParser.parse(template.DocData.getString());
						// A random UUID file name in the temp folder keeps repeated prints from
						// overwriting each other; the file is then opened.
						String fileName = JvIO.getTempDir() + File.separator + UUID.randomUUID().toString() + ".html";
						JvString.saveStringToFile(html, fileName);
						JvIO.openFile(fileName);
					}
					finally {
						aPrint.setLoading(false);
						aPrint.setEnabled(true);
						aConfirm.setEnabled(oldConfirmEnabled);
						aCancel.setEnabled(oldCancelEnabled);
						aUpload.setEnabled(oldUploadEnabled);
					}
				}
			});
		}

		private DOPrint_InstallmentContract preparePrintDoc() {
			// The draft and disabled options must be in place before the contract is copied into
			// the print data.
			createContractDraftIfNeeded();
			enableDisablePlanOptions();

			DOPrint_InstallmentContract result = new DOPrint_InstallmentContract();
			result.Contract.assign(contractDraft);
			result.Account.AccountId.setString(accountId);
			result.Account.EntityType.setLkValue(LkSNEntityType.Person);
			result.Account.setDownloaded(false); // request to download firstname, company...
			// The cart is locked while its items are copied and unlocked in finally, even if an
			// assign fails.
			SaleFlow.getShopCart().lockDoc();
			try {
				for (DOShopCartItem item : SaleFlow.getStepInstallment().bean.items) {
					result.SaleItemList.add().assign(item);
				}
			}
			finally {
				SaleFlow.getShopCart().unlockDoc();
			}
			return result;
		}

	}

	private class UploadAction extends JvAction {

		public UploadAction(IvHR owner) {
			super(owner);
			setIconName("font-awesome-\uf093");
		}

		@Override
		public void execute(ActionEvent e) {

			// The file chooser runs on the calling thread; only reading the file moves to a worker
			// thread.
			JFileChooser fc = new JFileChooser();
			if (fc.showOpenDialog(FrmMain.getInstance()) == JFileChooser.APPROVE_OPTION) {
				JvThreadUtils.run(new Thread() {
					public void run() {
						boolean oldConfirmEnabled = aConfirm.isEnabled();
						boolean oldCancelEnabled = aCancel.isEnabled();
						boolean oldPrintEnabled = aPrint.isEnabled();
						aUpload.setLoading(true);
						aUpload.setEnabled(false);
						aConfirm.setEnabled(false);
						aCancel.setEnabled(false);
						aPrint.setEnabled(false);
						try {
							File file = fc.getSelectedFile();
							// The whole file is read into memory and kept only in docData and
							// docName until Confirm writes them to the cart.
							docData = JvIO.loadBinaryFromFile(file);
							docName = file.getName();

							// The label is updated on the Swing thread; a panel built later picks
							// up docName in its constructor.
							SwingUtilities.invokeLater(new Thread() {
								public void run() {
									if (toolbar.pPlanDetail != null) {
										toolbar.pPlanDetail.lblDocument.setText(docName);						
									}
								}
							});
						}
						finally {
							aUpload.setLoading(false);
							aUpload.setEnabled(true);
							aConfirm.setEnabled(oldConfirmEnabled);
							aCancel.setEnabled(oldCancelEnabled);
							aPrint.setEnabled(oldPrintEnabled);
						}
					}
				});
			}
		}
	}

}

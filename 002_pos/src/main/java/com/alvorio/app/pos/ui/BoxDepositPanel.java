/*
 * Builds the touch panel where a cashier declares the money being deposited into, or closing, a
 * box, split by payment method and currency, and sends it as a save-deposit request. The
 * constructor fills one shared DOSaveDepositRequest with the box, deposit type, user, supervisor
 * and workstation. PayListPanel then adds a row for each eligible payment method and for each
 * non-main workstation currency, and binds each row to a DODepositDetail in that request. Edits in
 * a row's detail panel reach the request through data-change listeners: a breakdown quantity
 * changes the detail amount, which refreshes the row label and recomputes the total in the main
 * currency. ConfirmAction validates the input and may ask for confirmation; saveDeposit checks
 * over/short on a final close, and doSaveDeposit then either notifies the listener directly or
 * saves through the web service and prints the receipt on a background thread.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.JvEventAdapter;
import com.alvorio.app.pos.forms.FrmSupervisorLogin;
import com.alvorio.app.pos.library.AppPOS;
import com.alvorio.app.pos.library.PrintBoxReceiptThread;
import com.alvorio.app.pos.library.PrintListener;
import com.alvorio.cl.EUserException;
import com.alvorio.cl.IvDataChangeListener;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvCLDef;
import com.alvorio.cl.JvCurrency;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.JvLockMap;
import com.alvorio.cl.JvMultiLang;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvNode;
import com.alvorio.cl.lookup.LkFundCategory;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.entity.dataobject.DOEnt_User;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.plugin.PlgCdwBase;
import com.alvorio.plugin.PlgPayBase;
import com.alvorio.plugin.PluginManager;
import com.alvorio.service.dataobject.DOCmd_Box.DORequest.DOSaveDepositRequest;
import com.alvorio.service.dataobject.DOCmd_Box.DORequest.DOSaveDepositRequest.DOBreakDown;
import com.alvorio.service.dataobject.DOCmd_Box.DORequest.DOSaveDepositRequest.DODepositDetail;
import com.alvorio.ticket.dataobject.DOBox;
import com.alvorio.ticket.dataobject.DOBox.DOBoxDetail;
import com.alvorio.ticket.dataobject.DOCurrency;
import com.alvorio.ticket.dataobject.DOCurrency.DOCurrencyDetail;
import com.alvorio.ticket.dataobject.DOPrint_BoxReceipt;
import com.alvorio.ticket.library.BoxMaintenanceUtils;
import com.alvorio.ticket.library.SnappUtils;
import com.alvorio.ticket.lookup.LkSNBoxDepositType;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNLogDataType;
import com.alvorio.ticket.lookup.LkSNLogLevel;
import com.alvorio.ticket.lookup.LkSNLogType;
import com.alvorio.ticket.lookup.LkSNPaymentType;
import com.alvorio.ticket.lookup.LkSNRightBoxCashDrawer;
import com.alvorio.ui.IMsgDlgListener;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgAdapter;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvColor;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvCursor;
import com.alvorio.vcl.JvDBTouchEdit;
import com.alvorio.vcl.JvFormPanel;
import com.alvorio.vcl.JvFormPanel.FieldBasePanel;
import com.alvorio.vcl.JvFormPanel.FieldEntryBasePanel;
import com.alvorio.vcl.JvFormPanel.FieldTitlePanel;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvTouchEdit;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.fontawesome.JvFA;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * The hosting form binds the four public actions to its buttons. The box passed in must not be
 * null, because the constructor reads its BoxId and the rows read its DetailList for expected
 * amounts.
 */
public class BoxDepositPanel extends JvComponent {

	public final JvAction aConfirm = new ConfirmAction(this);
	public final JvAction aCancel = new CancelAction(this);
	public final JvAction aOpenDrawer = new OpenDrawerAction(this);
	public final JvAction aShowExpectedAmount = new ShowExpectedAmountAction(this);
	/**
	 * The same margin is used for the empty border around the panel and around every form panel it
	 * builds.
	 */
	private final int margin = VgsDef.BoardBtn.ButtonMargin;
	private final transient Border brdAll = new EmptyBorder(margin, margin, margin, margin);
	private final PayListPanel pPayList;
	private final JvTouchScrollPane pMaster = new JvTouchScrollPane(this, new JvComponent(this));
	private final JvTouchScrollPane pDetail = new JvTouchScrollPane(this, new JvComponent(this));
	/**
	 * This is the single request object that every row, breakdown line and total writes into. It
	 * is what gets sent when the deposit is saved.
	 */
	private final DOSaveDepositRequest deposit = new DOSaveDepositRequest();
	private final DOCurrency mainCurrency = CFG.getMainCurrency();
	private final JvCurrency mainCurrFormatter = CFG.getMainCurrencyFormatter();
	private final DOBox box;
	private final boolean askConfirmation;
	/**
	 * Counts how many more times the over/short warning may be acknowledged before the deposit is
	 * saved anyway. Each OK in the warning dialog decrements it. For example, with 2 retries the
	 * first two OKs only mark the mismatched rows, and the third OK saves.
	 */
	private int overShortRemainingRetries = CFG.getRights().BoxClosureMaxRetries.getInt();
	private final transient IListener listener;

	/**
	 * Both outcomes hide the "printing" message panel. Only a successful print reports confirmed()
	 * to the listener, so after a failed print the deposit panel stays where it is.
	 */
	private final transient PrintListener printListener = new PrintListener() {
		@Override
		public void printFailed() {
			FrmMain.getInstance().hideMessagePanel();
		}

		@Override
		public void printDone() {
			FrmMain.getInstance().hideMessagePanel();
			// The workstation is locked only after a final close, and before the owner is told the
			// deposit is confirmed.
			if (deposit.BoxDepositType.isLookup(LkSNBoxDepositType.FinalClose))
				AppPOS.lockWorkstation();
			if (listener != null)
				listener.confirmed();
		}
	};

	/**
	 * depositType is a LkSNBoxDepositType item. bagNumber pre-fills the bag field. askConfirmation
	 * decides whether Confirm shows a yes/no dialog before saving.
	 */
	public BoxDepositPanel(IvHR owner, IListener listener, DOBox box, LookupItem depositType, String bagNumber, boolean askConfirmation) {
		super(owner);
		this.box = box;
		this.listener = listener;
		this.askConfirmation = askConfirmation;

		// With no supervisor logged in, SupAccountId is set to null.
		String supAccountId = CFG.getSupUser() != null ? CFG.getSupUser().AccountId.getString() : null;
		deposit.BoxId.assign(box.BoxId);
		deposit.BoxDepositType.setLkValue(depositType);
		deposit.UserAccountId.assign(CFG.getCurrUser().AccountId);
		deposit.SupAccountId.setString(supAccountId);
		deposit.WorkstationId.assign(CFG.getCurrWorkstation().WorkstationId);
		// Starts at zero. recalcDepositAmount overwrites it whenever a detail amount changes.
		deposit.DepositAmount.setMoney(0L);

		setLayout(new BorderLayout());

		// Must run after the deposit fields above are set, because the PayListPanel constructor
		// reads BoxDepositType for its title and for the final-close autofill rules.
		pPayList = new PayListPanel(this);

		setBorder(brdAll);
		// Two rows: the scrollable list of payment rows above, and the detail panel of the
		// selected row below.
		setLayout(new JvGridLayout(2, 1));

		add(JvGridLayout.encode(0, 0, 1, 1), pMaster);
		add(JvGridLayout.encode(1, 0, 1, 1), pDetail);

		pMaster.getContent().setLayout(new JvBlockLayout());
		pDetail.getContent().setLayout(new JvBlockLayout());

		pMaster.getContent().add(pPayList);

		// The bag edit is bound to deposit.BagNumber. inputChecked reads its text for the
		// mandatory and minimum-length rules.
		pPayList.txtBagNumber.setText(bagNumber);
	}

	/**
	 * Sums every deposit detail into the main currency. Main-currency amounts are added as they
	 * are. Foreign amounts are divided by their exchange rate and rounded, and a zero rate adds
	 * the amount unconverted. For example, 10000 money units at rate 1.25 add 8000. The sum is
	 * then rounded to the main currency's decimals. Setting DepositAmount fires
	 * DepositAmountChangeAdapter, which refreshes the Total label.
	 */
	private void recalcDepositAmount() {
		long total = 0;

		for (DODepositDetail detail : deposit.DetailList.getItems()) {
			// The currency record is only used when the detail's ISO code differs from the main
			// currency.
			DOCurrency currency = CFG.getCurrency(detail.CurrencyISO.getString());
			if (detail.CurrencyISO.isSameString(mainCurrency.ISOCode))
				total += detail.Amount.getMoney();
			else if (currency.ExchangeRate.getMoney() != 0)
				total += Math.round((double) detail.Amount.getMoney() / currency.ExchangeRate.getFloat());
			else
				total += detail.Amount.getMoney();

		}

		// Rounding is applied once to the whole total, not to each converted line.
		total = JvUtils.round(total, mainCurrency.RoundDecimals.getInt());

		deposit.DepositAmount.setMoney(total);
	}

	/**
	 * Returns the box's own figures for one payment method and currency pair, or null if the box
	 * holds none. These serve as the expected amounts and as the autofill source.
	 */
	private DOBoxDetail getBoxDepositDetails(String pluginId, String currencyISOCode) {
		for (DOBoxDetail item : box.DetailList.getItems())
			if (item.PluginId.isSameString(pluginId) && item.CurrencyISO.isSameString(currencyISOCode))
				return item;

		return null;
	}

	/**
	 * Keeps at most one deposit detail per plugin and currency pair, so a row and the autofill
	 * code can share the same detail. The amount listener is attached only when the detail is
	 * created, so a detail never gets two listeners from this method.
	 */
	private DODepositDetail findOrCreateDepositDetail(String pluginId, String currencyISO) {
		for (DODepositDetail detail : deposit.DetailList.getItems())
			if (detail.PluginId.isSameString(pluginId) && detail.CurrencyISO.isSameString(currencyISO))
				return detail;

		DODepositDetail result = new DODepositDetail();

		result = deposit.DetailList.add();
		result.PluginId.setString(pluginId);
		result.CurrencyISO.setString(currencyISO);

		result.Amount.addDataChangeListener(new DetailAmountChangeAdapter(this));

		return result;
	}

	/**
	 * Attached to each detail's Amount so that any change, whether typed, summed from a breakdown
	 * or autofilled, recomputes the deposit total.
	 */
	private class DetailAmountChangeAdapter extends JvHRObject implements IvDataChangeListener {

		public DetailAmountChangeAdapter(IvHR owner) {
			super(owner);
		}

		@Override
		public void dataChanged(Object source, JvNode field) {
			recalcDepositAmount();
		}
	}

	/**
	 * Очищает панель деталей (DetailPanel) и помещает в неё новую панель.
	 * 
	 * @param panel
	 *            - новая панель; при null панель деталей остаётся пустой.
	 */
	public void setActiveDetailPanel(JvComponent panel) {
		pDetail.getContent().removeAll();
		if (panel != null) {
			pDetail.getContent().add(panel);
			// Scrolls back to the top so the new content starts in view.
			pDetail.setOffsetY(0);
		}

		// Revalidation is needed after removeAll/add so the scroll pane lays out its new content.
		pDetail.revalidate();
		pDetail.repaint();
	}

	/**
	 * The top area, holding the bag number and total form, the payment methods form and, when
	 * there are foreign currencies, a foreign currency form. It also owns row selection.
	 */
	private class PayListPanel extends JvComponent {
		private final JvFormPanel pBagForm = new JvFormPanel(this);
		private final JvFormPanel pCurrForm = new JvFormPanel(this);
		private final JvFormPanel pPayForm = new JvFormPanel(this);
		private final JvDBTouchEdit txtBagNumber = new JvDBTouchEdit(this, deposit.BagNumber);
		private final JvLabel lblDepositAmount = new JvLabel(this);

		public PayListPanel(IvHR owner) {
			super(owner);
			setLayout(new JvBlockLayout());

			txtBagNumber.setDefaultFocus(true);
			VgsDef.Text.SectionFont.assignTo(txtBagNumber);
			txtBagNumber.setTextHint(CFG.getLang().Box.BagNumberHint.getText());
			txtBagNumber.addKeyListener(new BagKeyAdapter());
			txtBagNumber.setTransparent(true);

			lblDepositAmount.setHorizontalAlignment(SwingConstants.RIGHT);
			VgsDef.Text.SectionFont.assignTo(lblDepositAmount);

			// The listener keeps the Total label in sync. The explicit refresh shows the initial
			// zero, because the listener only fires on later changes.
			deposit.DepositAmount.addDataChangeListener(new DepositAmountChangeAdapter(this));
			refreshDepositAmountLabel();

			add(pBagForm);
			pBagForm.setBorder(brdAll);

			// The section title is the description of the deposit type, so the cashier sees which
			// kind of deposit is being made.
			pBagForm.getContentPane().add(new FieldTitlePanel(pBagForm, deposit.BoxDepositType.getLkValue().getDescription()));
			pBagForm.getContentPane().add(new FieldEntryBasePanel(pBagForm, CFG.getLang().Box.BagNumber.getText(), null, txtBagNumber, false));
			pBagForm.getContentPane()
					.add(new FieldEntryBasePanel(pBagForm, CFG.getLang().Common.Total.getText(), null, lblDepositAmount, true));

			add(pPayForm);
			pPayForm.setBorder(brdAll);
			pPayForm.getContentPane().add(new FieldTitlePanel(pPayForm, CFG.getLang().Payment.PaymentMethods.getText()));

			BaseItemPanel firstItem = null;
			PlgPayBase foreignPaymentMethod = null;
			// A method is eligible if it is not a reservation split and either the user's rights
			// list its plugin ID or the box already holds a nonzero amount for it (paymentUsed).
			// That second case lets money already in the box be declared even by a user without
			// that method.
			for (PlgPayBase item : PluginManager.getPaymentMethodInstances())
				if (!item.getPaymentType().isLookup(LkSNPaymentType.ReservationSplit)
						&& (JvArray.contains(item.getPluginId(), CFG.getRights().PaymentMethodIDs.getArray()) || paymentUsed(item))) {

					// The foreign currency method is set aside and gets one row per foreign
					// currency after this loop. If several qualify, the last one seen is kept.
					if (item.getPaymentType().isLookup(LkSNPaymentType.ForeignCurrency)) {
						foreignPaymentMethod = item;
						continue;
					}

					BaseItemPanel pItem;

					// Cash rows get a denomination breakdown in the main currency. Every other
					// method gets a plain quantity and amount entry.
					if (item.getPaymentType().isLookup(LkSNPaymentType.Cash))
						pItem = new CashItemPanel(pPayForm, item, mainCurrency, item.getPluginInstanceDesc(), item.getIconName());
					else
						pItem = new FieldPayItemPanel(pPayForm, item);

					// On a final close, autofill methods are disabled and pre-filled with the
					// box's quantity and currency amount. A disabled row shows no detail panel
					// when selected.
					if (item.getAutoFill() && deposit.BoxDepositType.isLookup(LkSNBoxDepositType.FinalClose)) {
						pItem.setEnabled(false);

						DOBoxDetail boxDepositDetails = getBoxDepositDetails(item.getPluginId(), mainCurrency.ISOCode.getString());
						if (boxDepositDetails != null) {
							DODepositDetail depositDetails = findOrCreateDepositDetail(item.getPluginId(), mainCurrency.ISOCode.getString());
							depositDetails.Quantity.setInt(boxDepositDetails.Quantity.getInt());
							depositDetails.Amount.setMoney(boxDepositDetails.CurrencyAmount.getMoney());
						}
					}

					// Autofill rows are hidden unless the rights allow them. Their deposit detail
					// was already created by the row constructor, so their amount still counts in
					// the total and is still sent.
					if (!item.getAutoFill() || CFG.getRights().ShowAutofillPayments.getBoolean())
						pPayForm.getContentPane().add(pItem);

					// The first eligible method is selected on open, whether or not its row was
					// added to the form.
					if (firstItem == null)
						firstItem = pItem;
				}

			if (firstItem != null)
				setSelectedItem(firstItem);

			// The form is always prepared but is only added to the panel when at least one foreign
			// currency row exists.
			pCurrForm.setBorder(brdAll);
			pCurrForm.getContentPane().add(new FieldTitlePanel(pCurrForm, CFG.getLang().Payment.ForeignCurrency.getText()));

			if (foreignPaymentMethod != null) {

				boolean hasForeignCurrencies = false;
				for (DOCurrency currency : CFG.getCurrWorkstation().CurrencyList.getItems())
					if (!currency.ISOCode.isSameString(mainCurrency.ISOCode)) {
						FieldEntryBasePanel pItem = new CashItemPanel(pCurrForm, foreignPaymentMethod, currency);

						// Autofilled foreign rows also get one breakdown line with quantity 1 and
						// a unit amount equal to the whole expected amount. For example, 250.00
						// becomes 1 × 250.00, so the breakdown sums to the detail amount.
						if (foreignPaymentMethod.getAutoFill() && deposit.BoxDepositType.isLookup(LkSNBoxDepositType.FinalClose)) {
							pItem.setEnabled(false);

							DOBoxDetail boxDepositDetails = getBoxDepositDetails(foreignPaymentMethod.getPluginId(), currency.ISOCode.getString());
							if (boxDepositDetails != null) {
								DODepositDetail depositDetails = findOrCreateDepositDetail(foreignPaymentMethod.getPluginId(), currency.ISOCode.getString());
								depositDetails.Quantity.setInt(boxDepositDetails.Quantity.getInt());
								depositDetails.Amount.setMoney(boxDepositDetails.CurrencyAmount.getMoney());

								DOBreakDown breakDown = new DOBreakDown();
								breakDown.Quantity.setInt(1);
								breakDown.UnitAmount.setMoney(boxDepositDetails.CurrencyAmount.getMoney());
								depositDetails.BreakDownList.add(breakDown);
							}
						}

						// Unlike the main loop, foreign rows are added even when they are
						// autofilled.
						pCurrForm.getContentPane().add(pItem);

						hasForeignCurrencies = true;
					}

				if (hasForeignCurrencies)
					add(pCurrForm);
			}
		}

		/**
		 * Reports whether the box holds a nonzero currency amount for this method. It checks the
		 * main currency for normal methods, and every non-main workstation currency for the
		 * foreign currency method.
		 */
		private boolean paymentUsed(PlgPayBase item) {
			DOBoxDetail boxDetails = new DOBoxDetail();
			if (!item.getPaymentType().isLookup(LkSNPaymentType.ForeignCurrency)) {
				boxDetails = getBoxDepositDetails(item.getPluginId(), mainCurrency.ISOCode.getString());
				if (boxDetails != null && boxDetails.CurrencyAmount.getMoney() != 0)
					return true;
			} else
				for (DOCurrency currency : CFG.getCurrWorkstation().CurrencyList.getItems())
					if (!currency.ISOCode.isSameString(mainCurrency.ISOCode)) {
						boxDetails = getBoxDepositDetails(item.getPluginId(), currency.ISOCode.getString());
						if (boxDetails != null && boxDetails.CurrencyAmount.getMoney() != 0)
							return true;
					}

			return false;
		}

		private void refreshDepositAmountLabel() {
			lblDepositAmount.setText(mainCurrFormatter.format(deposit.DepositAmount));
		}

		private class DepositAmountChangeAdapter extends JvHRObject implements IvDataChangeListener {

			public DepositAmountChangeAdapter(IvHR owner) {
				super(owner);
			}

			@Override
			public void dataChanged(Object source, JvNode field) {
				refreshDepositAmountLabel();
			}
		}

		/**
		 * Selection is by identity across both forms, so exactly the clicked row is highlighted.
		 * Its detail panel is shown only if the row is enabled; otherwise the detail area is
		 * cleared.
		 */
		private void setSelectedItem(BaseItemPanel pItem) {
			for (FieldBasePanel item : pCurrForm.getFields())
				item.setSelected(item == pItem);

			for (FieldBasePanel item : pPayForm.getFields())
				item.setSelected(item == pItem);

			if (pItem.isEnabled())
				setActiveDetailPanel(pItem.getDetailPanel());
			else
				setActiveDetailPanel(null);
		}

		private class BagKeyAdapter extends KeyAdapter {
			@Override
			public void keyPressed(KeyEvent e) {
				super.keyPressed(e);
			}
		}

		/**
		 * Ищем BaseItemPanel. Если нет, то возвращаем Null.
		 * 
		 * @param pluginId - PluginId из документа для BaseItemPanel.
		 * @param isoCode - CurrencyIso из документа для BaseItemPanel.
		 */
		public BaseItemPanel getPaymentPanel(String pluginId, String isoCode) {
			// The payment form is searched before the foreign currency form, and the first row
			// whose detail has the same plugin and ISO code wins. Callers must handle a null
			// result.
			for (FieldBasePanel pFieldBase : pPayForm.getFields())
				if (pFieldBase instanceof BaseItemPanel) {
					BaseItemPanel pBaseItem = (BaseItemPanel) pFieldBase;
					if (pBaseItem.depositDetail.PluginId.isSameString(pluginId) && pBaseItem.depositDetail.CurrencyISO.isSameString(isoCode))
						return pBaseItem;
				}

			for (FieldBasePanel pFieldBase : pCurrForm.getFields())
				if (pFieldBase instanceof BaseItemPanel) {
					BaseItemPanel pBaseItem = (BaseItemPanel) pFieldBase;
					if (pBaseItem.depositDetail.PluginId.isSameString(pluginId) && pBaseItem.depositDetail.CurrencyISO.isSameString(isoCode))
						return pBaseItem;
				}

			return null;
		}

		/**
		 * A clickable row bound to one deposit detail. It shows the declared amount, an optional
		 * expected amount from the box, a state icon, and a coloured left bar for a warning or an
		 * error.
		 */
		private abstract class BaseItemPanel extends FieldEntryBasePanel {
			private final JvComponent pValue = new JvComponent(this);
			private final JvComponent pValueBody = new JvComponent(this);
			private final JvLabel lblIcon = new JvLabel(this);
			private final JvLabel lblDeclared = new JvLabel(this);
			private final JvLabel lblExpected = new JvLabel(this);
			/**
			 * This is the same object held in deposit.DetailList, so changes made through the row
			 * go straight into the request.
			 */
			protected final DODepositDetail depositDetail;
			protected DOBoxDetail expectedDetail;
			protected final JvCurrency currFormatter;

			private boolean warning = false;
			private boolean error = false;
			private boolean showExpected = false;
			protected final boolean autoFill;

			public BaseItemPanel(IvHR owner, String label, String labelIconName, DODepositDetail depositDetail, DOBoxDetail expectedDetail,
					DOCurrency currency, boolean autoFill) {
				super(owner, label, labelIconName);

				this.depositDetail = depositDetail;
				this.expectedDetail = expectedDetail;
				this.autoFill = autoFill;

				// Each row formats with its own currency, using the decimal and thousand
				// separators from the rights.
				currFormatter = SnappUtils.getJvCurrency(currency, CFG.getRights().DecimalSeparator.getString(),
						CFG.getRights().ThousandSeparator.getString());
				// If the box has no figures for this pair, a zero detail is used, so the expected
				// label shows a formatted zero.
				if (this.expectedDetail == null)
					this.expectedDetail = createEmptyDetail(depositDetail.PluginId, depositDetail.CurrencyISO);

				setReadOnlyValue(true);
				setValue(pValue);

				setCursor(JvCursor.HandCursor);
				setSelectable(true);

				// Rows autofilled on a final close get a different icon in green, and all other
				// rows get the default icon.
				boolean checked = this.autoFill && deposit.BoxDepositType.isLookup(LkSNBoxDepositType.FinalClose);
				ImageIcon icon = JvFA.getIcon("font-awesome-\uf054", VgsDef.FlatListItem.IconSize, new Color(0, 0, 0, 96));
				if (checked)
					icon = JvFA.getIcon("font-awesome-\uf00c", VgsDef.FlatListItem.IconSize, JvColor.fromHex(JvCLDef.Colors.clrGreen));

				lblIcon.setIcon(icon);

				lblDeclared.setHorizontalAlignment(SwingConstants.RIGHT);
				VgsDef.Text.SectionFont.assignTo(lblDeclared);

				lblExpected.setHorizontalAlignment(SwingConstants.RIGHT);
				lblExpected.setForeground(VgsDef.Text.SubTitleColor);
				// Hidden until ShowExpectedAmountAction turns expected amounts on.
				lblExpected.setText(expectedDetail == null ? "—" : currFormatter.format(expectedDetail.CurrencyAmount));
				lblExpected.setVisible(showExpected);
				VgsDef.Text.SectionFont.assignTo(lblExpected);

				pValue.setLayout(new BorderLayout(VgsDef.BoardBtn.ButtonMargin * 2, 0));
				pValue.add(lblIcon, BorderLayout.EAST);
				pValue.add(pValueBody, BorderLayout.CENTER);

				pValueBody.setLayout(new BorderLayout());
				pValueBody.add(lblDeclared, BorderLayout.CENTER);
				pValueBody.add(lblExpected, BorderLayout.SOUTH);

				// Keeps the declared label in step with the detail amount. The call after it shows
				// the starting value.
				depositDetail.Amount.addDataChangeListener(new AmountChangeAdapter(this));

				refreshAmountLabel();
			}

			private DOBoxDetail createEmptyDetail(FtUUID pluginId, FtString currISO) {
				DOBoxDetail det = new DOBoxDetail();
				det.Amount.setLong(0);
				det.CurrencyAmount.setLong(0);
				det.Quantity.setInt(0);
				det.PluginId.assign(pluginId);
				det.CurrencyISO.assign(currISO);
				return det;
			}

			protected abstract JvComponent getDetailPanel();

			private void refreshAmountLabel() {
				lblDeclared.setText(currFormatter.format(depositDetail.Amount));
			}

			private class AmountChangeAdapter extends JvHRObject implements IvDataChangeListener {

				public AmountChangeAdapter(IvHR owner) {
					super(owner);
				}

				@Override
				public void dataChanged(Object source, JvNode field) {
					refreshAmountLabel();
				}
			}

			public boolean isWarning() {
				return warning;
			}

			/**
			 * Repaints only when the flag actually changes. The over/short check sets it on rows
			 * that did not match.
			 */
			public void setWarning(boolean warning) {
				if (isWarning() != warning) {
					this.warning = warning;
					repaint();
				}
			}

			public boolean isError() {
				return error;
			}

			/**
			 * Set by inputChecked when a typed amount cannot be parsed, and cleared when it parses
			 * or is emptied.
			 */
			public void setError(boolean error) {
				if (isError() != error) {
					this.error = error;
					repaint();
				}
			}
			/**
			 * Вывод Expected на основной панели Payments.
			 * @param showExpected - Вывести ли Expected.
			 */
			public void setShowExpected(boolean showExpected) {
				if (this.showExpected != showExpected) {
					this.showExpected = showExpected;
					lblExpected.setVisible(showExpected);
					forceRepaint();
				}
			}

			/**
			 * Уведомление о том кнопка нажата, и что компонента выделена.
			 */
			@Override
			protected void doClick() {
				super.doClick();
				// The base click handling runs first. Selecting the row then shows its detail
				// panel below.
				setSelectedItem(this);
			}

			/**
			 * Reuses an existing breakdown line only if both its unit amount and its fund category
			 * match the denomination. Otherwise it adds a new line. So a coin and a banknote with
			 * the same face value get separate lines.
			 */
			protected DOBreakDown findOrCreateBreakDownItem(DOCurrency.DOCurrencyDetail currencyItem) {

				// The new object is only used to name the UnitAmount field for the child lookup.
				// It is never added to the list.
				DOBreakDown dummy = new DOBreakDown();
				DOBreakDown result = (DOBreakDown) depositDetail.BreakDownList.findChildItem(dummy.UnitAmount, currencyItem.Amount.getString());

				if (result == null || !currencyItem.FundCategory.isLookup(result.FundCategory.getLkValue())) {
					result = depositDetail.BreakDownList.add();
					result.UnitAmount.assign(currencyItem.Amount);
					result.FundCategory.assign(currencyItem.FundCategory);
				}

				return result;
			}

			/**
			 * Перерисовка закладки <warning или error>
			 */
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);

				// A warning is drawn in preference to an error. The bar is two margins wide along
				// the left edge of the row.
				if (warning) {
					g.setColor(JvColor.fromHex(JvCLDef.Colors.clrOrange));
					g.fillRect(0, 0, VgsDef.BoardBtn.ButtonMargin * 2, getHeight() - 1);
				} else if (error) {
					g.setColor(JvColor.fromHex(JvCLDef.Colors.clrRed));
					g.fillRect(0, 0, VgsDef.BoardBtn.ButtonMargin * 2, getHeight() - 1);
				}

			}
		}

		/**
		 * A cash row whose detail panel holds one form per fund category, with one FieldCashPanel
		 * line per denomination of the currency.
		 */
		private class CashItemPanel extends BaseItemPanel {

			private final JvComponent pDetail = new JvComponent(this);

			public CashItemPanel(IvHR owner, PlgPayBase paymentMethod, DOCurrency currency, String label, String iconName) {
				super(owner, label, iconName, findOrCreateDepositDetail(paymentMethod.getPluginId(), currency.ISOCode.getString()),
						getBoxDepositDetails(paymentMethod.getPluginId(), currency.ISOCode.getString()), currency, paymentMethod.getAutoFill());

				pDetail.setLayout(new JvBlockLayout());

				// The map ensures one form per fund category, created in the order the categories
				// first appear among the currency's denominations.
				JvLockMap<LookupItem, JvFormPanel> map = new JvLockMap<>();
				for (DOCurrencyDetail detail : currency.CurrencyDetailList.getItems()) {
					JvFormPanel pForm = map.get(detail.FundCategory.getLkValue());
					if (pForm == null) {
						String title = JvMultiLang.translate(CFG.getLang(), detail.FundCategory.getLookupDesc());
						pForm = new JvFormPanel(pDetail);
						pForm.setBorder(brdAll);
						pForm.getContentPane().add(new FieldTitlePanel(pForm, title, getCashDetailIconName(detail.FundCategory.getLkValue())));
						pDetail.add(pForm);
						map.put(detail.FundCategory.getLkValue(), pForm);
					}

					// Each denomination is bound to its own breakdown line in this row's deposit
					// detail.
					pForm.getContentPane().add(new FieldCashPanel(pForm, paymentMethod, depositDetail, findOrCreateBreakDownItem(detail)));
				}
			}

			/**
			 * Used for foreign currency rows, which are labelled with the currency's name and icon
			 * instead of the method's.
			 */
			public CashItemPanel(IvHR owner, PlgPayBase paymentMethod, DOCurrency currency) {
				this(owner, paymentMethod, currency, currency.CurrencyName.getString(), currency.IconName.getString());
			}

			/**
			 * Categories other than coins, rolls and banknotes return null, so their title is
			 * built without an icon name.
			 */
			private String getCashDetailIconName(LookupItem fundCategory) {
				if (fundCategory.isLookup(LkFundCategory.Coins))
					return "coins.png";
				else if (fundCategory.isLookup(LkFundCategory.Rolls))
					return "coinsroll.png";
				else if (fundCategory.isLookup(LkFundCategory.Banknotes))
					return "pay_cash.png";
				else
					return null;
			}

			@Override
			protected JvComponent getDetailPanel() {
				return pDetail;
			}
		}

		/**
		 * A main-currency row for non-cash methods. Its detail panel takes a quantity, bound
		 * directly, and a typed amount.
		 */
		private class FieldPayItemPanel extends BaseItemPanel {

			private final FieldGenericPanel pDetail;

			public FieldPayItemPanel(IvHR owner, PlgPayBase paymentMethod) {
				super(owner, paymentMethod.getDescription(), paymentMethod.getIconName(),
						findOrCreateDepositDetail(paymentMethod.getPluginId(), mainCurrency.ISOCode.getString()),
						getBoxDepositDetails(paymentMethod.getPluginId(), mainCurrency.ISOCode.getString()), mainCurrency,
						paymentMethod.getAutoFill());

				pDetail = new FieldGenericPanel(this, paymentMethod, depositDetail);
			}

			@Override
			protected JvComponent getDetailPanel() {
				return pDetail;
			}
		}
	}

	/**
	 * One denomination line. The quantity edit is bound to the breakdown line, and the line shows
	 * the unit amount and the line total.
	 */
	public class FieldCashPanel extends FieldBasePanel {

		private final JvDBTouchEdit txtQuantity = new JvDBTouchEdit(this);
		private final JvLabel lblAmount = new JvLabel(this);
		private final JvLabel lblTotal = new JvLabel(this);
		private final JvLabel lblTotalExpected = new JvLabel(this);
		private final DOBreakDown breakDownItem;
		private final DODepositDetail depositDetail;
		private final DOCurrency currency;
		private final JvCurrency currFormatter;

		public FieldCashPanel(IvHR owner, PlgPayBase paymentMethod, DODepositDetail depositDetail, DOBreakDown breakDownItem) {
			super(owner);

			this.depositDetail = depositDetail;
			this.breakDownItem = breakDownItem;
			// The currency is looked up from the detail's ISO code, so formatting and rounding
			// follow the detail's own currency.
			currency = CFG.getCurrency(depositDetail.CurrencyISO.getString());

			currFormatter = SnappUtils.getJvCurrency(currency, CFG.getRights().DecimalSeparator.getString(),
					CFG.getRights().ThousandSeparator.getString());

			txtQuantity.setField(breakDownItem.Quantity);
			lblAmount.setText(currFormatter.format(breakDownItem.UnitAmount));

			setLayout(new JvGridLayout(3, 1));
			add(JvGridLayout.encode(0, 0, 1, 1), txtQuantity);
			add(JvGridLayout.encode(1, 0, 1, 1), lblAmount);
			add(JvGridLayout.encode(2, 0, 1, 1), lblTotal);

			Border brdPadding = new EmptyBorder(10, 10, 10, 10);
			// A one-pixel line on the right separates the columns of the line.
			Border brdRightLine = new MatteBorder(0, 0, 0, 1, JvFormPanel.clrBorder);

			lblAmount.setBorder(new CompoundBorder(brdRightLine, brdPadding));
			lblTotal.setBorder(new CompoundBorder(brdRightLine, brdPadding));
			lblTotalExpected.setBorder(brdPadding);
			txtQuantity.setBorder(new CompoundBorder(brdRightLine, brdPadding));

			VgsDef.Text.SectionFont.assignTo(txtQuantity);
			txtQuantity.setTextHint("Quantity");
			txtQuantity.setFillColor(Color.WHITE);
			txtQuantity.setTransparent(true);

			VgsDef.Text.SectionFont.assignTo(lblAmount);
			lblAmount.setHorizontalAlignment(SwingConstants.RIGHT);

			VgsDef.Text.SectionFont.assignTo(lblTotal);
			lblTotal.setHorizontalAlignment(SwingConstants.LEFT);
			lblTotal.setVerticalAlignment(SwingConstants.TOP);

			// Quantity changes update this line's total and then the totals of the whole detail.
			breakDownItem.Quantity.addDataChangeListener(new QuantityChangeAdapter(this));
		}

		private class QuantityChangeAdapter extends JvHRObject implements IvDataChangeListener {

			public QuantityChangeAdapter(IvHR owner) {
				super(owner);
			}

			@Override
			public void dataChanged(Object source, JvNode field) {
				// Line total is quantity × unit amount in money units. For example, 3 × 500 gives
				// 1500.
				long total = breakDownItem.Quantity.getInt() * breakDownItem.UnitAmount.getMoney();
				lblTotal.setText(currFormatter.format(total));
				recalcDetailsTotals();
			}
		}

		/**
		 * Re-sums every breakdown line of the detail, not just this one. Quantity is the total
		 * piece count, and Amount is rounded to the currency's decimals. For example, 3 × 500 and
		 * 2 × 1000 give quantity 5 and amount 3500. Setting Amount then refreshes the row label
		 * and the deposit total.
		 */
		private void recalcDetailsTotals() {
			int quantity = 0;
			long amount = 0;

			for (DOBreakDown breakDownItem : depositDetail.BreakDownList.getItems()) {
				quantity += breakDownItem.Quantity.getInt();
				amount += breakDownItem.UnitAmount.getMoney() * breakDownItem.Quantity.getInt();
			}

			depositDetail.Quantity.setInt(quantity);

			depositDetail.Amount.setMoney(JvUtils.round(amount, currency.RoundDecimals.getInt()));
		}
	}

	/**
	 * Running the full validation when the amount field loses focus parses the typed amounts into
	 * their details straight away, so the row labels and the total update. The bag number checks
	 * can throw here as well.
	 */
	private class FocusListener extends FocusAdapter {
		@Override
		public void focusLost(FocusEvent e) {
			inputChecked();
		}
	}

	/**
	 * The quantity edit is bound to the detail. The amount edit is plain text and reaches the
	 * detail only when inputChecked parses it.
	 */
	public class FieldGenericPanel extends JvComponent {
		private final JvDBTouchEdit txtQuantity = new JvDBTouchEdit(this);
		private final JvTouchEdit txtAmount = new JvTouchEdit(this);

		public FieldGenericPanel(IvHR owner, PlgPayBase paymentMethod, DODepositDetail depositDetail) {
			super(owner);

			VgsDef.Text.SectionFont.assignTo(txtQuantity);
			VgsDef.Text.SectionFont.assignTo(txtAmount);
			txtQuantity.setTransparent(true);
			txtAmount.setTransparent(true);

			txtQuantity.setField(depositDetail.Quantity);

			txtAmount.addFocusListener(new FocusListener());

			setLayout(new JvBlockLayout());
			JvFormPanel pForm = new JvFormPanel(this);
			pForm.setBorder(brdAll);
			pForm.getContentPane().add(new FieldTitlePanel(pForm, paymentMethod.getDescription(), paymentMethod.getIconName()));
			pForm.getContentPane().add(new FieldEntryBasePanel(pForm, CFG.getLang().Common.Quantity.getText(), null, txtQuantity, false));
			pForm.getContentPane().add(new FieldEntryBasePanel(pForm, CFG.getLang().Common.Amount.getText(), null, txtAmount, false));
			add(pForm);
		}
	}

	/**
	 * Throws EUserException for a missing or too-short bag number. Then it parses the typed amount
	 * of each non-cash row into its detail. It returns false if any amount fails to parse; such
	 * rows get the red error bar.
	 */
	private boolean inputChecked() {
		boolean noError = true;
		if (CFG.getRights().ForceBagNumber.getBoolean() && pPayList.txtBagNumber.getText().isEmpty()) {
			Toolkit.getDefaultToolkit().beep();
			throw new EUserException(CFG.getLang().Box.BagNumberMandatory.getText());
		}

		// The length rule applies only to a non-empty number when a minimum is set. For example,
		// with a minimum of 6, "12345" is rejected.
		if (!pPayList.txtBagNumber.getText().isEmpty() && CFG.getRights().BagNumberMinLength.getInt() != 0
				&& pPayList.txtBagNumber.getText().length() < CFG.getRights().BagNumberMinLength.getInt()) {
			Toolkit.getDefaultToolkit().beep();
			throw new EUserException(CFG.getLang().Box.BagNumberErrorLength.getText(CFG.getRights().BagNumberMinLength.getString()));
		}

		for (FieldBasePanel pFieldBase : pPayList.pPayForm.getFields())
			if (pFieldBase instanceof PayListPanel.FieldPayItemPanel) {
				// Only non-cash rows in the payment form have a typed amount. Cash and foreign
				// rows take their amounts from the breakdown lines.
				String txtAmount = ((PayListPanel.FieldPayItemPanel) pFieldBase).pDetail.txtAmount.getText();
				if (!JvString.isSameString(txtAmount, "")) {
					/** Меняем запятые на точки, чтобы правильно сконвертировать суммы. */
					txtAmount = txtAmount.replace(",", ".");

					Long amount = null;
					try {
						// For example, "12,50" becomes "12.50", is parsed as 12.5 and is then
						// converted to money units. Any parse error leaves amount null, and the
						// row is flagged.
						amount = FtCurrency.encodeMoney(Double.parseDouble(txtAmount));
						((PayListPanel.FieldPayItemPanel) pFieldBase).depositDetail.Amount.setMoney(amount);
					} catch (Exception e) {
						amount = null;
					}
					((PayListPanel.FieldPayItemPanel) pFieldBase).setError(amount == null);
					noError = noError && (amount != null);
				} else if (!((PayListPanel.FieldPayItemPanel) pFieldBase).autoFill) {
					((PayListPanel.FieldPayItemPanel) pFieldBase).setError(false);
					((PayListPanel.FieldPayItemPanel) pFieldBase).depositDetail.Amount.setMoney(0);
				}
			}

		return noError;
	}

	/**
	 * An initial fund is not sent from here; the listener is told that it is confirmed. Every
	 * other type is saved through the web service, and its receipt is printed with a template
	 * chosen by type. Types other than final close, cash add and cash lift leave the template
	 * null.
	 */
	private void doSaveDeposit() {
		if (deposit.BoxDepositType.isLookup(LkSNBoxDepositType.InitialFund)) {
			if (listener != null)
				listener.confirmed();
		} else {
			String templateId = null;

			if (deposit.BoxDepositType.isLookup(LkSNBoxDepositType.FinalClose))
				templateId = CFG.getRights().BoxFinalReceipt_DocTemplateId.getString();
			else if (deposit.BoxDepositType.isLookup(LkSNBoxDepositType.CashAdd, LkSNBoxDepositType.CashLift))
				templateId = CFG.getRights().BoxDepositReceipt_DocTemplateId.getString();

			// The save call runs on the current thread, and its receipt document is passed to the
			// print thread. The supervisor is cleared after the save, so the next operation starts
			// without one.
			doPrintReceipt(WsBO.box_SaveDeposit(deposit).BoxReceiptDoc, templateId);
			CFG.setSupUser(null);
		}
	}

	/**
	 * The message panel stays up until printListener hides it, whether printing succeeds or fails.
	 */
	private void doPrintReceipt(DOPrint_BoxReceipt boxReceipt, String templateId) {
		FrmMain.getInstance().showMessagePanel();
		FrmMain.getInstance().setMessageText(CFG.getLang().Receipt.PrintingReceipt.getText());

		new PrintBoxReceiptThread(boxReceipt, templateId, printListener).start();
	}

	/**
	 * Only a final close is compared with the box's expected amounts, using the over/short
	 * tolerance from the rights. Other types save at once.
	 */
	private void saveDeposit() {
		if (deposit.BoxDepositType.isLookup(LkSNBoxDepositType.FinalClose)) {

			BoxMaintenanceUtils.DOResult overShort = BoxMaintenanceUtils.checkOverShort(box, deposit, CFG.getRights().BoxClosureOvershortTolerance);

			if (overShort.OverShortFlag.getBoolean()) {

				IMsgDlgListener dialogListener = new MsgDlgAdapter() {
					// While retries remain, OK uses one retry and marks every mismatched row with
					// a warning, leaving the panel open for correction. Once no retries are left,
					// OK saves the deposit despite the mismatch.
					protected void doOk() {

						if (overShortRemainingRetries > 0) {
							overShortRemainingRetries--;

							for (BoxMaintenanceUtils.DOBoxMatch item : overShort.MatchList.getItems())
								if (item.OverShortFlag.getBoolean()) {
									PayListPanel.BaseItemPanel pPaymentItem = pPayList.getPaymentPanel(item.PluginId.getString(),
											item.CurrencyISO.getString());

									if (pPaymentItem != null)
										pPaymentItem.setWarning(true);
								}
						} else
							doSaveDeposit();
					}
				};

				MsgDlg.showDialog("warning.png", CFG.getLang().Common.Warning.getText(), CFG.getLang().Box.OverShort.getText(), dialogListener,
						MsgDlgBtn.btnOk);

			} else {
				doSaveDeposit();
			}

		} else {
			doSaveDeposit();
		}
	}

	/**
	 * Enabled only when the rights allow a manual cash drawer and at least one drawer plugin is
	 * loaded. It is re-evaluated whenever the rights change.
	 */
	private class OpenDrawerAction extends JvAction {

		public OpenDrawerAction(IvHR owner) {
			super(owner);
			setIconName("brdgly-opendrawer.png");

			// Field initializers run before this constructor body, so refreshEventAdapter, though
			// declared below, is already set here.
			JvEventDispatcher.addListener("EVENT_RightsChanged", refreshEventAdapter);
		}

		private final transient IMsgDlgListener dlgListener = new MsgDlgAdapter() {
			protected void doBtnClicked(MsgDlgBtn btn) {
				if (btn == MsgDlgBtn.btnYes) {
					// Opening the drawer by hand is logged as an operational warning that carries
					// the user's account name and the workstation.
					CFG.log(LkSNLogType.Operational, LkSNLogLevel.Warn, LkSNLogDataType.PlainText,
							CFG.getLang().Common.CashDrawerOpenLog.getText(CFG.getCurrUser().AccountName.getString()), 0,
							LkSNEntityType.Workstation, CFG.getCurrWorkstation().WorkstationId.getString());

					AppPOS.cashDrawerAsyncOpen(true);
				}
			}
		};

		@Override
		public void execute(ActionEvent e) {
			MsgDlg.showConfirm(CFG.getLang().Common.ConfirmCashDrawerOpen.getText(), dlgListener);
		}

		@Override
		public void refreshEnabled() {
			setEnabled(CFG.getRights().BoxCashDrawer.isLookup(LkSNRightBoxCashDrawer.Manual)
					&& !PluginManager.getPluginsInstanceOf(PlgCdwBase.class).isEmpty());
		}

		protected final transient JvEventAdapter refreshEventAdapter = new JvEventAdapter(null) {
			@Override
			public void event(Object sender, String eventCode) {
				refreshEnabled();
			}
		};
	}

	/**
	 * Toggles the expected amounts. Hiding is always allowed. Showing needs the current user's
	 * right, or else a supervisor login whose rights include it.
	 */
	private class ShowExpectedAmountAction extends JvAction {
		public ShowExpectedAmountAction(IvHR owner) {
			super(owner);
			setIconName("font-awesome-\uf007");
		}

		@Override
		public void execute(ActionEvent e) {
			if (isSelected()) {
				setShowExpectedAmount(false);
			} else if (CFG.getRights().AllowShowExpectedAmountOnFinalClose.getBoolean()) {
				setShowExpectedAmount(true);
			} else {
				FrmSupervisorLogin.execute(new FrmSupervisorLogin.Adapter() {
					@Override
					public void confirmed(DOEnt_User.DOUser user) {
						// Throwing here refuses the supervisor, and the expected amounts stay
						// hidden.
						if (!user.Rights.AllowShowExpectedAmountOnFinalClose.getBoolean())
							throw new EUserException(CFG.getLang().Box.ErrorUserCannotSeeExpectedAmount.getText());
						setShowExpectedAmount(true);
					}

					@Override
					public void cancelled() {
					}
				}, false);
			}
		}

		/**
		 * The selected state of the action mirrors visibility, and the change is applied to the
		 * rows of both forms.
		 */
		private void setShowExpectedAmount(boolean show) {
			setSelected(show);
			for (FieldBasePanel pFieldBase : pPayList.pPayForm.getFields())
				if (pFieldBase instanceof PayListPanel.BaseItemPanel)
					((PayListPanel.BaseItemPanel) pFieldBase).setShowExpected(show);

			for (FieldBasePanel pFieldBase : pPayList.pCurrForm.getFields())
				if (pFieldBase instanceof PayListPanel.BaseItemPanel)
					((PayListPanel.BaseItemPanel) pFieldBase).setShowExpected(show);
		}
	}

	private class ConfirmAction extends JvAction {
		public ConfirmAction(IvHR owner) {
			super(owner);
			setIconName("font-awesome-\uf00c");
		}

		private final transient IMsgDlgListener dlgListener = new MsgDlgAdapter() {
			protected void doBtnClicked(MsgDlgBtn btn) {
				if (btn == MsgDlgBtn.btnYes)
					saveDeposit();
			}
		};

		@Override
		public void execute(ActionEvent e) {
			// When validation returns false nothing is saved, and the rows with errors keep their
			// red bar.
			if (inputChecked())
				if (askConfirmation)
					MsgDlg.showConfirm(CFG.getLang().Common.Confirm.getText() + "?", dlgListener);
				else
					saveDeposit();
		}
	}

	private class CancelAction extends JvAction {
		public CancelAction(IvHR owner) {
			super(owner);
			setIconName("font-awesome-\uf00d");
		}

		@Override
		public void execute(ActionEvent e) {
			// Cancelling only notifies the listener. Nothing is saved or printed.
			if (listener != null)
				listener.cancelled();
		}
	}

	/**
	 * confirmed() is called for an initial fund, or after a receipt prints. cancelled() is called
	 * from the Cancel action.
	 */
	public static interface IListener {
		void confirmed();

		void cancelled();
	}

	/**
	 * Empty implementations, so a caller can override only the callback it needs.
	 */
	public static class Adapter implements IListener {
		@Override
		public void confirmed() {
		}

		@Override
		public void cancelled() {
		}
	}
}

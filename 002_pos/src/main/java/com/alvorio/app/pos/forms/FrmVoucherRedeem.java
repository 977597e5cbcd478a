/*
 * Dialog that redeems a voucher into the sale cart in up to three steps. The input field first
 * takes an account search text or a voucher barcode, then an individual voucher code, and finally
 * a confirmation to create a voucher that was not found. OkAction reads the shared step field to
 * pick the branch. The account load and voucher search run on worker threads that share the
 * account, voucher and step fields with the UI. aOk shows a loading state until each of them
 * finishes.
 */
package com.alvorio.app.pos.forms;

import com.alvorio.Application;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.ui.account.AccountAsyncSearchPanel;
import com.alvorio.cl.EUserException;
import com.alvorio.cl.EWsException;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvCLDef;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.CFG;
import com.alvorio.library.LOG;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Account;
import com.alvorio.snapp.encode.EncDateBase;
import com.alvorio.snapp.encode.EncType;
import com.alvorio.ticket.dataobject.DOAccount;
import com.alvorio.ticket.dataobject.DOAccountRef;
import com.alvorio.ticket.dataobject.DOVoucher;
import com.alvorio.ticket.lookup.LkSNErrorCode;
import com.alvorio.ticket.lookup.LkSNVoucherStatus;
import com.alvorio.ui.BoardDialogBase;
import com.alvorio.ui.BoardDialogButtonPanel;
import com.alvorio.ui.TaskPadCodeItem;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvColor;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvTouchEdit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class FrmVoucherRedeem extends BoardDialogBase
{
	/**
	 * Steps of the dialog in order; OkAction branches on the current one.
	 */
	private enum NvStep
	{
		Account,
		Voucher,
		Confirm
	}

	private final JvComponent     pContent            = new JvComponent(this);
	private final JvLabel         lblTitle            = new JvLabel(this, CFG.getLang().Account.Credit.VoucherRedeemAction.getText());
	/**
	 * Result panel for account searches; it stays hidden until a search starts and reports back
	 * through AccountSearchAdapter.
	 */
	private final AccountAsyncSearchPanel pAccountSearch      = new AccountAsyncSearchPanel(this, 3, 4, new AccountSearchAdapter());
	/**
	 * Holds the chosen account's tile once the account passes its credit checks.
	 */
	private final JvComponent     pSelAccountContainer = new JvComponent(this);
	private final JvAction        aOk                 = new OkAction(this);
	private final JvAction        aCancel             = new CancelAction(this);
	private final BoardDialogButtonPanel pButtons     = new BoardDialogButtonPanel(this, new JvAction[] {aOk, aCancel});
	private final JvTouchEdit     txtInput            = new JvTouchEdit(this);
	private final JvLabel         lblError            = new JvLabel(this);
	/**
	 * Advanced by setSelectedAccount to Voucher and by searchVoucher to Confirm.
	 */
	private       NvStep          step                = NvStep.Account;
	/**
	 * Text of the last started account search, so a repeated OK with unchanged text picks a result
	 * instead of searching again.
	 */
	private       String          oldSearchText       = null;
	/**
	 * Set by the account load; createVoucher uses it, when not null, to set the cart's sale
	 * channel.
	 */
	private       DOAccount       account             = null;
	/**
	 * Starts empty so the chosen account's id, code and name can be copied in before any voucher
	 * is loaded.
	 */
	private       DOVoucher       voucher             = new DOVoucher();


	public FrmVoucherRedeem(IvHR owner)
	{
		super(owner);
		setLayout(new JvBlockLayout());
		add(lblTitle, BorderLayout.NORTH);
		add(pContent, BorderLayout.CENTER);
		add(pButtons, BorderLayout.SOUTH);

		VgsDef.Text.TitleFont.assignTo(lblTitle);
		lblTitle.setForeground(Color.BLACK);
		lblTitle.setHorizontalAlignment(SwingConstants.CENTER);

		initContent();
	}


	/**
	 * Opens the dialog with no owner.
	 */
	public static void execute()
	{
		FrmVoucherRedeem frm = new FrmVoucherRedeem(null);
		frm.showDialog();
	}


	private void initContent()
	{
		// Base margin for every inner border; the top gets one and a half times it, for example a
		// margin of 10 gives 15.
		int m = VgsDef.BoardBtn.ButtonMargin * 2;
		pContent.setBorder(new EmptyBorder(Math.round(m * 1.5f), m, m, m));
		pContent.setLayout(new JvBlockLayout());

		pContent.add(txtInput);
		VgsDef.Text.TextFieldFont .assignTo(txtInput);
		txtInput.setTextHint(CFG.getLang().Account.Account.getText() + " / " + CFG.getLang().Common.Voucher.getText());
		txtInput.setDefaultFocus(true);
		// Forwards every key press in the field to the search panel while the field keeps focus.
		txtInput.addKeyListener(new KeyAdapter()
		{
			@Override public void keyPressed(KeyEvent e) {pAccountSearch.handleKeyEvent(e);}
		});

		pContent.add(pSelAccountContainer);
		pSelAccountContainer.setLayout(new BorderLayout());
		pSelAccountContainer.setBorder(new EmptyBorder(m, 0, 0, 0));
		pSelAccountContainer.setVisible(false);

		pContent.add(pAccountSearch);
		pAccountSearch.setBorder(new EmptyBorder(m, 0, 0, 0));
		pAccountSearch.setVisible(false);

		pContent.add(lblError);
		VgsDef.Text.SectionFont .assignTo(lblError);
		lblError.setBorder(new EmptyBorder(m, 0, 0, 0));
		lblError.setForeground(JvColor.fromHex(JvCLDef.Colors.clrRed));
		lblError.setPreferredSize(new Dimension(Application.getAppRect().width / 5, VgsDef.FlatListItem.ItemHeight));
		// Error label width is one fifth of the application width; the label stays hidden until
		// setError gets a message.
		lblError.setVisible(false);
	}


	/**
	 * A null message hides the label. Any other text is wrapped in html tags and also sounds a
	 * beep. The form is resized in both cases.
	 */
	private void setError(String msg)
	{
		lblError.setVisible(msg != null);
		if (msg != null)
		{
			lblError.setText("<html>" + JvString.getEmpty(msg) + "</html>");
			Toolkit.getDefaultToolkit().beep();
		}
		refreshFormSize();
	}


	/**
	 * Search panel callbacks; an error hides the result list and shows the message instead.
	 */
	private class AccountSearchAdapter implements AccountAsyncSearchPanel.IAccountSearchListener
	{
		@Override
		public void onError(String msg)
		{
			setError(msg);
			pAccountSearch.setVisible(false);
			pAccountSearch.forceRepaint();
			refreshFormSize();
		}


		@Override
		public void itemClicked(DOAccountRef accountRef)
		{
			setSelectedAccount(accountRef);
		}


		@Override
		public void resizeNeeded()
		{
			refreshFormSize();
		}
	}


	/**
	 * Hides the result list, then loads the full account on a worker thread. It advances to the
	 * Voucher step only if the account has no outstanding debt and a positive total available.
	 */
	private void setSelectedAccount(final DOAccountRef accountRef)
	{
		pAccountSearch.setVisible(false);
		refreshFormSize();
		JvThreadUtils.run(new Thread()
		{
			@Override
			public void run()
			{
				aOk.setLoading(true);
				try
				{
					// Stores the loaded account in the shared field before the checks, so it is
					// set even when a check fails.
					account = WsBO.account_LoadEntAccount(accountRef.AccountId.getString()).Account;

					if (account.AccountFinance.OutstandingDebt.getBoolean())
					{
						setError(CFG.getLang().Account.Credit.ErrorOutstandingDebts.getText());
					}
					else if (account.AccountFinance.TotalAvailable.getMoney() <= 0)
					{
						// Reached when the total available is zero or less, for example 0, which
						// is shown formatted in the main currency.
						setError(CFG.getLang().Account.Credit.ErrorDepositInsufficient.getText(new String[]
						{
							CFG.formatMainCurr(account.AccountFinance.TotalAvailable)
						}));
					}
					else
					{
						// The UI changes for the Voucher step are queued to the event thread.
						JvThreadUtils.eventQueueInvokeLater(new Thread()
						{
							@Override
							public void run()
							{
								// Copies the account's identity into the pending voucher;
								// searchVoucher reuses it if the code is not found.
								voucher.AccountId.assign(account.AccountId);
								voucher.AccountCode.assign(account.AccountCode);
								voucher.AccountName.assign(account.DisplayName);

								step = NvStep.Voucher;
								setError(null);
								txtInput.setText(null);
								txtInput.setTextHint(CFG.getLang().Account.Credit.IndividualVoucherCode.getText());
								// Limits the input to the size of the voucher code field.
								txtInput.setMaxLength(voucher.VoucherCode.getSize());
								pSelAccountContainer.add(new TaskPadCodeItem(pSelAccountContainer, accountRef.IconName.getString(), accountRef.ProfilePictureId.getString(), accountRef.AccountCode.getString(), accountRef.DisplayName.getString()));
								pSelAccountContainer.setVisible(true);
								pAccountSearch.setVisible(false);
								pContent.forceRepaint();
								refreshFormSize();
							}
						});
					}
				}
				finally
				{
					// Clears the loading state whether the load passed, failed a check or threw.
					aOk.setLoading(false);
				}
			}
		});
	}


	/**
	 * Confirm step. When an account was selected, its sale channel is set before the voucher is added. On any
	 * error the dialog stays open and shows a message.
	 */
	private void createVoucher()
	{
		try
		{
			if (account != null)
				SaleFlow.shopCartController.setSaleChannelId(account.AccountFinance.SaleChannelId.getString(), true);
			SaleFlow.getStepSelection().addVoucherToCart(voucher);
			hideDialog();
		}
		catch (EUserException ue)
		{
			setError(JvUtils.getErrorMessage(ue));
		}
		catch (Throwable t)
		{
			LOG.error(t);
			setError(CFG.getLang().Common.GenericError.getText());
		}
	}


	/**
	 * Adds a voucher that was found and is redeemable, then closes the dialog.
	 */
	private void activateVoucher()
	{
		SaleFlow.getStepSelection().addVoucherToCart(voucher);
		hideDialog();
	}


	/**
	 * Returns true only if the text decodes as a barcode of voucher type; text that fails to
	 * decode returns false.
	 */
	private boolean isVoucherCode(String code)
	{
		EncDateBase edb = new EncDateBase();
		try
		{
			edb.setBarcode(code);
			return EncType.Voucher.equals(edb.getEncType());
		}
		catch (Throwable t)
		{
			// not a decodable barcode
		}
		return false;
	}


	/**
	 * Runs on a SearchVoucherThread. An empty code only shows an error, with no service call.
	 */
	private void searchVoucher(String accountId, String individualCode)
	{
		if (individualCode.isEmpty())
		{
			setError(CFG.getLang().Voucher.VoucherCodeEmpty.getText());
		}
		else
		{
			try
			{
				voucher = WsBO.account_LoadEntVoucher(accountId, individualCode).Voucher;
				// The active flag is checked first, so an inactive voucher reports blocked even
				// when its status is redeemable.
				if (!voucher.Active.getBoolean())
				{
					setError(CFG.getLang().Account.Credit.VoucherCannotRedeem.getText(new String[] {CFG.getLang().Common.Blocked.getText()}));
				}
				else if (voucher.VoucherStatus.isLookup(new LookupItem[] {LkSNVoucherStatus.Issued, LkSNVoucherStatus.Committed, LkSNVoucherStatus.PartiallyRedeemed}))
				{
					// Issued, Committed and PartiallyRedeemed are the only statuses that go to the
					// cart; other statuses name themselves in the error.
					activateVoucher();
				}
				else
				{
					setError(CFG.getLang().Account.Credit.VoucherCannotRedeem.getText(new String[] {voucher.VoucherStatus.getLookupDesc(CFG.getLang())}));
				}
			}
			catch (Throwable t)
			{
				// Voucher not found: the load threw before voucher was reassigned, so its account
				// fields still come from the chosen account.
				if (EWsException.isErrorCode(t, LkSNErrorCode.VoucherNotInMemory))
				{
					DOVoucher newVoucher = new DOVoucher();
					newVoucher.AccountId.assign(voucher.AccountId);
					newVoucher.AccountCode.assign(voucher.AccountCode);
					newVoucher.AccountName.assign(voucher.AccountName);
					newVoucher.VoucherCode.setString(individualCode);

					voucher = newVoucher;
					setError(CFG.getLang().Account.Credit.VoucherNotExists_Create.getText(new String[]
					{
						individualCode
					}));
					// The next OK calls createVoucher with this new voucher.
					step = NvStep.Confirm;
				}
				else
				{
					t.printStackTrace();
					if (t instanceof EUserException)
					{
						setError(JvUtils.getErrorMessage(t));
					}
					else
					{
						setError(CFG.getLang().Common.GenericError.getText());
					}
				}
			}
		}
	}





	/**
	 * Worker thread for searchVoucher; the caller sets aOk loading before starting it.
	 */
	private class SearchVoucherThread extends Thread
	{
		private final String accountId;
		private final String individualCode;


		public SearchVoucherThread(String accountId, String individualCode)
		{
			this.accountId      = accountId;
			this.individualCode = individualCode;
			setPriority(MIN_PRIORITY);
			setName(getClass().getSimpleName());
		}


		@Override
		public void run()
		{
			try
			{
				searchVoucher(accountId, individualCode);
			}
			finally
			{
				// Ends the loading state whatever the search outcome.
				aOk.setLoading(false);
			}
		}
	}


	/**
	 * Enter runs this action; what it does depends on the current step.
	 */
	private class OkAction extends JvAction
	{
		public OkAction(IvHR owner)
		{
			super(owner);
			setIconName("font-awesome-\uf00c");
			putValue("AcceleratorKey", getSimpleKeyStroke(KeyEvent.VK_ENTER));
		}

		
		@Override
		public void execute(ActionEvent e)
		{
			if (FrmVoucherRedeem.this.step == NvStep.Account)
			{
				String code = txtInput.getText();
				// Text shorter than three characters, for example "ab", is rejected as account not
				// found before any search.
				if (JvString.getEmpty(code).length() < 3)
				{
					setError(CFG.getLang().Account.AccountNotFound.getText());
				}
				else if (isVoucherCode(code))
				{
					// A voucher barcode skips the account step and searches with no account id.
					aOk.setLoading(true);
					JvThreadUtils.run(new SearchVoucherThread(null, code));
				}
				else
				{
					DOAccountRef accountRef = null;
					// Same text as the last search: use the panel's selected result. If it returns
					// null, the search runs again.
					if (JvString.isSameString(FrmVoucherRedeem.this.oldSearchText, code))
					{
						accountRef = pAccountSearch.findSelItem();
					}

					if (accountRef != null)
					{
						setSelectedAccount(accountRef);
					}
					else
					{
						DOCmd_Account.DORequest.DOSearchRequest req = new DOCmd_Account.DORequest.DOSearchRequest();
						req.FullText.setString(code);
						// Limits the search to accounts that can pay on credit.
						req.PayOnCreditOnly.setBoolean(true);

						pAccountSearch.startSearch(req);

						pAccountSearch.setVisible(true);
						lblError.setVisible(false);
						FrmVoucherRedeem.this.oldSearchText = code;
					}

					pContent.forceRepaint();
					refreshFormSize();
				}
			}
			else if (FrmVoucherRedeem.this.step == NvStep.Voucher)
			{
				aOk.setLoading(true);
				// Searches the individual code under the account loaded in the Account step.
				JvThreadUtils.run(new SearchVoucherThread(account.AccountId.getString(), txtInput.getText()));
			}
			else
			{
				// Confirm step: create the voucher that was not found.
				FrmVoucherRedeem.this.createVoucher();
			}
		}
	}


	/**
	 * Escape closes the dialog with nothing added to the cart.
	 */
	private class CancelAction extends JvAction
	{
		public CancelAction(IvHR owner)
		{
			super(owner);
			setIconName("font-awesome-\uf00d");
			putValue("AcceleratorKey", getSimpleKeyStroke(KeyEvent.VK_ESCAPE));
		}


		@Override
		public void execute(ActionEvent e)
		{
			FrmVoucherRedeem.this.hideDialog();
		}
	}
}

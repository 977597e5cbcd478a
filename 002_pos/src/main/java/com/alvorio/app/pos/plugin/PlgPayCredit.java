/*
 * Lets a sale be paid on an account's credit line. The detail panel searches accounts by the typed
 * text on a background thread and narrows the result to one account. That happens directly on a
 * single match, through a popup list of two to five matches, or from the cart's own account when
 * the panel activates. The chosen account is then loaded lazily and checked for status, credit
 * line, debts, credit limits and item limit against the split and the cart. Only an account that
 * passes every check is stored and the confirm action fired, and doBeforeConfirm then writes the
 * account id and a description into the payment split.
 */
package com.alvorio.app.pos.plugin;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.entity.dataobject.DOEnt_Account;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.CFG;
import com.alvorio.library.LazyListener;
import com.alvorio.library.OC;
import com.alvorio.library.WsBO;
import com.alvorio.plugin.PaymentDetailPanel;
import com.alvorio.plugin.PlgPayBase;
import com.alvorio.plugin.PluginBase;
import com.alvorio.service.dataobject.DOCmd_Account;
import com.alvorio.ticket.dataobject.DOAccount;
import com.alvorio.ticket.dataobject.DOAccountRef;
import com.alvorio.ticket.dataobject.DOPayment;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.lookup.LkSNAccountStatus;
import com.alvorio.ticket.lookup.LkSNPaymentType;
import com.alvorio.ticket.lookup.LkSNShopCartItemType;
import com.alvorio.ui.BoardPopup;
import com.alvorio.ui.TaskPadListItem;
import com.alvorio.vcl.IvChangeListener;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvColor;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvImageCache;
import com.alvorio.vcl.JvShadeLabel;
import com.alvorio.vcl.JvTouchEdit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class PlgPayCredit extends PlgPayBase {

  /**
   * Alias handed to the base constructor to identify this plugin class.
   */
  public static final String pluginClassAlias = "pay_credit";

  public static class DetailPanel extends PaymentDetailPanel {

    private final JvComponent pContent = new JvComponent(this);
    private final JvTouchEdit txtAccount = new JvTouchEdit(this);
    private final SearchAction aSearch = new SearchAction(this);
    private final JvAppleBtn btnSearch = new JvAppleBtn(this, aSearch);
    private final JvShadeLabel lblError = new JvShadeLabel(this);
    /**
     * Set only when an account passes every check in setActiveAccount(DOAccount) and cleared by
     * doReset. doBeforeConfirm dereferences it, so confirm must run only after it is set:
     * doActivate disables confirm, and setActiveAccount executes it right after the assignment.
     */
    private DOAccount activeAccount = null;

    public DetailPanel(IvHR aOwner) {
      super(aOwner);
      setBorder(new EmptyBorder(6, 6, 6, 6));
      setLayout(new JvGridLayout(4, 3));

      add(JvGridLayout.encode(0, 0, 3, 3), pContent);
      add(JvGridLayout.encode(3, 0, 1, 1), btnSearch);

      pContent.setBorder(new EmptyBorder(6, 6, 6, 6));
      pContent.setLayout(new JvBlockLayout());
      pContent.add(txtAccount);
      pContent.add(lblError);
      lblError.setBorder(new EmptyBorder(6, 6, 6, 6));

      VgsDef.Text.TextFieldFont.assignTo(txtAccount);
      txtAccount.setTextHint(CFG.getLang().Account.Account.getText());
      // Any edit of the account text clears the previous error through SearchChangeAdapter.
      txtAccount.addChangeListener(new SearchChangeAdapter(this));

      VgsDef.Text.TitleFont.assignTo(lblError);
      lblError.setFrontColor(VgsDef.Text.ErrorColor);
      lblError.setShadeColor(JvColor.fromHex("ffffff", 128));
      lblError.setHorizontalAlignment(SwingConstants.CENTER);
    }

    private class SearchChangeAdapter extends JvHRObject implements IvChangeListener {

      public SearchChangeAdapter(IvHR aOwner) {
        super(aOwner);
      }

      @Override
      public void changed(Object aSource, Object aItem) {
        setErrorText("");
      }

    }

    private void setErrorText(String s) {
      // Newlines become <br> because the text is wrapped in html tags, where plain line breaks
      // would not show as separate lines.
      s = JvString.getEmpty(s).replace("\n", "<br>");
      lblError.setText("<html>" + s + "</html>");
    }

    @Override
    protected void doBeforeConfirm() {
      super.doBeforeConfirm();
      // The description is the display name, prefixed by the external code in brackets when one is
      // set, e.g. "[X1] Shop account".
      String desc = activeAccount.DisplayName.getEmptyString();
      if (!activeAccount.AccountCodeExt.isNull()) {
        desc = "[" + activeAccount.AccountCodeExt.getString() + "] " + desc;
      }

      DOPayment.Split split = getSplit();
      split.PayMethodId.setString(getPluginInstance().getPluginId());
      split.DescDetail1.setString(desc);
      split.DescDetail2.setString(null);
      // Detail is cleared first so nothing from an earlier use of the split survives beside the
      // credit account id.
      split.Detail.clear();
      split.Detail.Credit.AccountId.assign(activeAccount.AccountId);
    }

    public DOAccount getActiveAccount() {
      return activeAccount;
    }

    /**
     * Counts units recursively: a matrix-cell item adds its quantity, while any other item adds
     * only the count of its child items. For example, a bundle holding matrix cells of quantity 3
     * and 1 counts as 4.
     */
    private int getShopCartItemCount(ArrayList<DOShopCart.DOShopCartItem> itemList) {
      int result = 0;
      for (DOShopCart.DOShopCartItem item : itemList) {
        if (LkSNShopCartItemType.MatrixCell.equals(item.ShopCartItemType.getLkValue())) {
          result += item.Quantity.getInt();
        } else {
          result += getShopCartItemCount(item.Items.getItems());
        }
      }
      return result;
    }

    /**
     * Turns the loading indicator on and fetches the full account asynchronously;
     * AccountDetailLazyAdapter ends loading and passes the result on.
     */
    public void setActiveAccount(String aAccountId) {
      aSearch.setLoading(true);
      OC.getLazy(DOEnt_Account.class, aAccountId, new AccountDetailLazyAdapter(this));
    }

    /**
     * A null account clears the selection. Otherwise the first failing check shows its error and
     * leaves activeAccount unchanged, so confirm is not fired.
     */
    public void setActiveAccount(DOAccount acct) {
      FrmMain.getInstance().hideDarkLayer();
      if (acct == null) {
        activeAccount = acct;
      } else {
        // With a per-transaction limit of 100 and auto-pay credits on with a balance of 20, the
        // effective limit becomes 120.
        long totalAvailable = acct.AccountFinance.TotalAvailable.getMoney();
        long creditPerTrn = acct.AccountFinance.CreditPerTransaction.getMoney();
        if (acct.AccountFinance.AutoPayCredits.getBoolean()) {
          // add credit balance to the per-transaction limit
          creditPerTrn += acct.AccountFinance.Balance.getMoney();
        }

        if (!acct.AccountStatus.isLookup(LkSNAccountStatus.Active)) {
          setErrorText(CFG.getLang().Account.AccountDisabledError.getText());
        } else if (!acct.HasFinance.getBoolean()) {
          setErrorText(CFG.getLang().Account.Credit.ErrorNoCreditLine.getText(acct.DisplayName.getString()));
        } else if (acct.AccountFinance.OutstandingDebt.getBoolean()) {
          setErrorText(CFG.getLang().Account.Credit.ErrorOutstandingDebts.getText(acct.DisplayName.getString()));
        } else if (!acct.AccountFinance.TotalCredit.isNull() && totalAvailable < getSplit().Amount.getMoney()) {
          setErrorText(CFG.getLang().Account.Credit.ErrorTotalCreditWithName
              .getText(acct.DisplayName.getString(), CFG.formatMainCurr(totalAvailable)));
        } else if (!acct.AccountFinance.CreditPerTransaction.isNull() && creditPerTrn < getSplit().Amount.getMoney()) {
          setErrorText(CFG.getLang().Account.Credit.ErrorTransactionLimit
              .getText(acct.DisplayName.getString(), CFG.formatMainCurr(creditPerTrn)));
        } else if (!acct.AccountFinance.ItemsPerTransaction.isNull()
            && acct.AccountFinance.ItemsPerTransaction.getInt() < getShopCartItemCount(SaleFlow.getShopCart().Items.getItems())) {
          setErrorText(CFG.getLang().Account.Credit.ErrorItemLimit.getText(
              acct.DisplayName.getString(), acct.AccountFinance.ItemsPerTransaction.getDisplayText()));
        } else {
          // The account is stored before confirm runs, because the confirm path reads it in
          // doBeforeConfirm.
          this.activeAccount = acct;
          aDetailConfirm.execute(null);
        }
      }
    }

    private class AccountDetailLazyAdapter extends JvHRObject implements LazyListener<DOEnt_Account> {

      public AccountDetailLazyAdapter(IvHR aOwner) {
        super(aOwner);
      }

      @Override
      public void lazyReturn(DOEnt_Account aObj, Throwable aError) {
        // The controls are re-enabled before any error is rethrown, so a failed load does not
        // leave the field and button disabled.
        aSearch.setLoading(false);
        aSearch.setEnabled(true);
        txtAccount.setEnabled(true);
        if (aError != null) {
          JvUtils.rethrow(aError);
        }
        setActiveAccount(aObj.Account);
      }

    }

    /**
     * The search runs on a background thread. The field and button stay disabled until the finally
     * block, or for a single match the account load, re-enables them, also after an error.
     */
    private void searchStart(final String aSearchText) {
      aSearch.setLoading(true);
      aSearch.setEnabled(false);
      txtAccount.setEnabled(false);

      JvThreadUtils.run(new Thread() {
        @Override
        public void run() {
          // True once a single match has started the lazy account load, which then re-enables the
          // controls itself.
          boolean accountLoading = false;
          try {
            DOCmd_Account.DORequest.DOSearchRequest req = new DOCmd_Account.DORequest.DOSearchRequest();
            req.PayOnCreditOnly.setBoolean(true);
            req.FullText.setString(txtAccount.getText());
            req.PagePos.setInt(1);
            // A page size of 5 matches searchEnd, which lists up to five matches in a popup and
            // reports only the count above that.
            req.RecordPerPage.setInt(5);
            DOCmd_Account.DOAnswer.DOSearchAnswer ans = WsBO.account_Search(req);
            // Computed before searchEnd because searchEnd itself starts the account load on a
            // single match.
            accountLoading = ans.TotalRecordCount.getInt() == 1;
            searchEnd(ans);
          } catch (Throwable ex) {
            accountLoading = false;
            // Failures from the web service call or from searchEnd become the error label text.
            setErrorText(JvUtils.getErrorMessage(ex));
          } finally {
            if (!accountLoading) {
              aSearch.setLoading(false);
              aSearch.setEnabled(true);
              txtAccount.setEnabled(true);
            }
          }
        }
      });
    }

    /**
     * One match loads that account, none shows "not found", two to five open a pick list under the
     * text field, and more show only the total count.
     */
    private void searchEnd(DOCmd_Account.DOAnswer.DOSearchAnswer ans) {
      ArrayList<DOAccountRef> list = ans.AccountList.getItems();
      if (ans.TotalRecordCount.getInt() == 1) {
        setActiveAccount(list.get(0).AccountId.getString());
      } else if (ans.TotalRecordCount.getInt() < 1) {
        setErrorText(CFG.getLang().Account.AccountNotFound.getText());
      } else if (ans.TotalRecordCount.getInt() <= 5) {
        JvComponent cont = new JvComponent(this);
        cont.setLayout(new JvBlockLayout());
        cont.setFillColor(Color.WHITE);
        for (DOAccountRef account : list) {
          cont.add(new AccountItemPanel(cont, account));
        }
        BoardPopup.popup(txtAccount, cont);
      } else {
        setErrorText(CFG.getLang().Account.AccountsFound
            .getText(ans.TotalRecordCount.getString()));
      }
    }

    /**
     * Popup row with the account's icon, display name and account code; clicking it loads that
     * account.
     */
    private class AccountItemPanel extends TaskPadListItem {

      private final DOAccountRef account;

      public AccountItemPanel(IvHR aOwner, DOAccountRef account) {
        super(aOwner);

        this.account = account;

        this.setLayout(new JvGridLayout(10, 2));
        this.setPreferredSize(new Dimension(VgsDef.BoardBtn.ButtonSize * 3, VgsDef.FlatListItem.ItemHeight));

        // icon
        JLabel icon = new JLabel(JvImageCache.getIcon(account.IconName.getString(), VgsDef.FlatListItem.IconSize));
        this.add(JvGridLayout.encode(0, 0, 2, 2), icon);

        // name
        JLabel name = new JLabel(account.DisplayName.getString());
        VgsDef.Text.TitleFont.assignTo(name);
        name.setVerticalAlignment(SwingConstants.BOTTOM);
        name.setForeground(VgsDef.Text.TitleColor);
        this.add(JvGridLayout.encode(2, 0, 8, 1), name);

        // code
        JLabel code = new JLabel(account.AccountCode.getString());
        VgsDef.Text.SubTitleFont.assignTo(code);
        code.setVerticalAlignment(SwingConstants.TOP);
        code.setForeground(VgsDef.Text.SubTitleColor);
        this.add(JvGridLayout.encode(2, 1, 8, 1), code);
      }

      @Override
      protected void doClick() {
        // Takes the same lazy load and validation path as a single search match.
        setActiveAccount(account.AccountId.getString());
      }

    }

    private class SearchAction extends JvAction {

      public SearchAction(IvHR owner) {
        super(owner);
        setIconName("font-awesome-\uf054");
        // Enter in the panel starts the search just like the button.
        this.putValue(ACCELERATOR_KEY, getSimpleKeyStroke(KeyEvent.VK_ENTER));
      }

      @Override
      public void execute(ActionEvent e) {
        searchStart(txtAccount.getText());
      }

    }

    @Override
    protected void doActivate() {
      // Confirm stays disabled until an account is accepted. If the cart already carries an
      // account, that account is loaded and checked at once.
      aDetailConfirm.setEnabled(false);
      txtAccount.setDefaultFocus(true);
      if (!SaleFlow.getShopCart().AccountId.isNull()) {
        setActiveAccount(SaleFlow.getShopCart().AccountId.getString());
      }
    }

    @Override
    protected void doDeactivate() {
    }

    @Override
    protected void doReset() {
      // Clears both the accepted account and the search text for the next use of the panel.
      activeAccount = null;
      txtAccount.setText("");
    }

  }

  /**
   * Registers DetailPanel as this plugin's detail panel and switches the base validation flag off.
   */
  public PlgPayCredit(IvHR aOwner) {
    super(aOwner, pluginClassAlias, LkSNPaymentType.Credit, "pay_credit.png");
    setDetailPanelClass(DetailPanel.class);
    setValidationNeeded(false);
  }

  @Override
  protected void doInit() {
    // The plugin reports itself active with an empty status text as soon as it is initialised.
    setStatus(PluginBase.PlgStatus.Active, "");
  }

}

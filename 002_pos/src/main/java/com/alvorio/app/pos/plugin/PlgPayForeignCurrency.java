/*
 * Lets a sale be paid in a foreign currency. The panel builds one button for each foreign currency
 * of the workstation, limited to the ISO codes allowed by rights, or all foreign currencies when
 * that list is empty. On activation each button converts the split amount into its currency and
 * rounds it up. A click stores the currency and amount in static fields and fires confirm.
 * doBeforeConfirm then prefers an amount the user edited, converts it back to the main currency,
 * checks it against the balance and allowed change, and fills the split; doReset clears the shared
 * state.
 */
package com.alvorio.app.pos.plugin;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvCurrency;
import com.alvorio.cl.JvFont;
import com.alvorio.cl.JvGraphics;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.lookup.LkCurrencyType;
import com.alvorio.library.CFG;
import com.alvorio.plugin.PaymentDetailPanel;
import com.alvorio.plugin.PlgPayBase;
import com.alvorio.plugin.PluginBase;
import com.alvorio.ticket.dataobject.DOCurrency;
import com.alvorio.ticket.dataobject.DOPayment;
import com.alvorio.ticket.library.SnappUtils;
import com.alvorio.ticket.lookup.LkSNPaymentType;
import com.alvorio.ui.BtnBase;
import com.alvorio.ui.ButtonListPanel;
import com.alvorio.vcl.JvColor;
import com.alvorio.vcl.JvRectangle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.math.RoundingMode;

import javax.swing.border.EmptyBorder;

public class PlgPayForeignCurrency extends PlgPayBase {

  public static final String pluginClassAlias = "pay_foreigncurr";
  /**
   * Static, so every DetailPanel shares the selection. It is written in CurrencyBtn.doClick before
   * confirm, read in doBeforeConfirm and cleared by doReset.
   */
  private static DOCurrency selectedCurr = null;
  private static long selectedAmount = 0;

  public static class DetailPanel extends PaymentDetailPanel {

    private final ButtonListPanel pButtonList = new ButtonListPanel(this, 2, 3);

    public DetailPanel(IvHR aOwner) {
      super(aOwner);
      int m = VgsDef.BoardBtn.ButtonMargin;
      setBorder(new EmptyBorder(m, m, m, m));
      setLayout(new BorderLayout());
      add(pButtonList);

      for (DOCurrency item : CFG.getCurrWorkstation().CurrencyList.getItems()) {
        //only a specific selection of currencies is relevant here
        if (item.CurrencyType.isLookup(LkCurrencyType.Foreign)) {
          // An empty ISO list in rights means no restriction on the foreign currencies shown.
          if (CFG.getRights().ForeignCurrencyISOs.isEmpty()
              || CFG.getRights().ForeignCurrencyISOs.contains(item.ISOCode.getString())) {
                  pButtonList.addButton(new CurrencyBtn(this, item));
            }
        }
      }
    }

    private class CurrencyBtn extends BtnBase {

      private final DOCurrency currency;
      private final String rate;
      private final JvCurrency formatter;
      private long amount;
      private final JvFont fntAmount = new JvFont(VgsDef.Text.FontName, Font.BOLD, 2.0f);
      private final JvFont fntRate = new JvFont(VgsDef.Text.FontName, Font.BOLD, 1.2f);

      public CurrencyBtn(IvHR aOwner, DOCurrency aCurrency) {
        super(aOwner);
        this.currency = aCurrency;
        formatter = SnappUtils.getJvCurrency(aCurrency,
                CFG.getRights().DecimalSeparator.getString(),
                CFG.getRights().ThousandSeparator.getString());
        // Caption line showing one unit of the main currency against the exchange rate, formatted
        // in the foreign currency.
        rate = CFG.getMainCurrencyFormatter().format(1f) + " = " + formatter.format(aCurrency.ExchangeRate.getMoney());
        this.setIconName(aCurrency.IconName.getString());
        this.setCaption(aCurrency.CurrencyName.getString());
      }

      public void setAmount(long aAmount) {
        // Converts a main-currency amount with the exchange rate and rounds up using the
        // currency's smallest denomination. For example, 10.00 at rate 1.1 gives 11.00 before that
        // rounding.
        this.amount = JvUtils.currencyRounding(Math.round((double) aAmount * currency.ExchangeRate.getFloat()),
                currency.SmallestDenomination.getMoney(),
                currency.AlgebraicThreshold.getMoney(),
                RoundingMode.UP);
        // The amount is drawn into a cached image, so the cache must be dropped for the new amount
        // to show.
        invalidateImgCache();
      }

      @Override
      protected void doClick() {
        super.doClick();
        // Currency and amount are stored before confirm executes, because doBeforeConfirm reads
        // only these static fields.
        setSelectedCurr(currency);
        setSelectedAmount(amount);
        aDetailConfirm.execute(null);
      }

      @Override
      protected void paintForeground(Graphics2D g2, Shape aShape, boolean aPressed) {
        if (getCaption() == null) {
          // Without a caption no band is drawn and the band top sits at the bottom edge, so the
          // client area below uses the full height.
          this.blackBandY = aShape.getBounds().y + aShape.getBounds().height;
        } else {
          g2.setFont(this.getCaptionFont());
          Rectangle r = aShape.getBounds();
          int h = g2.getFontMetrics().getHeight() + 2;
          Rectangle bbRect = new Rectangle(r.x, r.y + r.height - h, r.width, h);
          this.blackBandY = bbRect.y;
          // Translucent dark band behind the caption. The caption is drawn one pixel higher in
          // dark and then in white, giving a shadow effect.
          g2.setPaint(new Color(0, 0, 0, 100));
          g2.fill(bbRect);
          bbRect.x += 10;
          bbRect.width -= 20;
          bbRect.y--;
          g2.setColor(JvColor.alpha(Color.BLACK, 192));
          JvGraphics.textRect(g2,this.getCaption(), bbRect);
          bbRect.y++;
          g2.setColor(Color.WHITE);
          JvGraphics.textRect(g2,this.getCaption(), bbRect);
        }

        JvRectangle rClient = new JvRectangle(aShape.getBounds());
        // The client area ends where the caption band starts.
        rClient.height = this.blackBandY - rClient.y;
        rClient.inflate(-MARGIN, -MARGIN + 2);
        //having icon without cropping here

        Image img = getIcon().getImage();
        int iw = img.getWidth(null);
        int ih = img.getHeight(null);

        //left aligned
        Rectangle rIcon = new Rectangle(rClient.x + MARGIN, rClient.y + MARGIN, iw, ih);
        g2.drawImage(getIcon().getImage(), rIcon.x, rIcon.y, null);

        //the exchange rate overlays the icon
        JvRectangle rRate = new JvRectangle(rClient);
        // Font shrinks as needed so the rate fits the client width.
        g2.setFont(JvGraphics.adaptFontToWidth(fntRate.getFont(), rate, rRate.width - 1));
        //exchange rate at the top
        rRate.y = rClient.y;
        rRate = drawText(g2, rate, rRate, 4, 1);

        JvRectangle rPrice = new JvRectangle(rClient);
        String sAmount = formatter.format(amount);
        g2.setFont(JvGraphics.adaptFontToWidth(fntAmount.getFont(), sAmount, rPrice.width - 1));
        //amount placed at the bottom
        rPrice.y = this.blackBandY - g2.getFontMetrics().getHeight() - MARGIN * 2;
        rPrice = drawText(g2, sAmount, rPrice, 4, 1);
      }

    }

    @Override
    protected void doBeforeConfirm() {
      super.doBeforeConfirm();

      DOPayment.Split split = getSplit();
      long currencyAmount = 0L;

      //adopt to user edit
      if (SaleFlow.getStepPayment().getSelSplit() != null && SaleFlow.getStepPayment().getSelSplit().EditMode.getBoolean()) {
        String sAmount = JvString.replace(SaleFlow.getStepPayment().getSelSplit().EditAmount.getEmptyString(), ",", ".");
        currencyAmount = FtCurrency.encodeMoney(JvString.strToFloatDef(sAmount, 0));
      }

      // Zero means no edit or an unparsable one, so the amount chosen by the button click is used.
      if (currencyAmount == 0L) {
        currencyAmount = selectedAmount;
      }

      //round to the decimals of the selected currency
      currencyAmount = JvUtils.round(currencyAmount, selectedCurr.RoundDecimals.getInt());

      split.PayMethodId.setString(getPluginInstance().getPluginId());

      //convert the amounts to the main currency for validation
      long smallestDenomInMainCurrency = JvUtils.round(
              Math.round((double) selectedCurr.SmallestDenomination.getMoney() / selectedCurr.ExchangeRate.getFloat()),
              CFG.getMainCurrency().RoundDecimals.getInt());
      // The paid amount is converted the same way, e.g. 11.00 at rate 1.1 gives 10.00, then
      // rounded to main-currency decimals.
      long mainCurrencyAmount = JvUtils.round(
              Math.round((double) currencyAmount / selectedCurr.ExchangeRate.getFloat()),
              CFG.getMainCurrency().RoundDecimals.getInt());

      //max change is at least the smallest denomination
      Long maxChangeAmount = getPluginInstance().getMaxChangeAmount() != null
              ? Math.max(smallestDenomInMainCurrency, getPluginInstance().getMaxChangeAmount())
              : null;
      // The amount check runs before any amount is written into the split.
      SaleFlow.getStepPayment().checkAmountTooHigh(
              SaleFlow.getStepPayment().getBalance(),
              mainCurrencyAmount,
              maxChangeAmount,
              split.SplitId.getString());

      // The split keeps both the main-currency amount used for the balance and the amount in the
      // foreign currency.
      split.Amount.setMoney(mainCurrencyAmount);
      split.CurrencyAmount.setMoney(currencyAmount);

      split.ExchangeRate.assign(selectedCurr.ExchangeRate);
      split.CurrencyISO.setString(selectedCurr.ISOCode.getString());
      split.DescDetail1.setString(selectedCurr.CurrencyName.getString());
      JvCurrency formatter = SnappUtils.getJvCurrency(selectedCurr,
              CFG.getRights().DecimalSeparator.getString(),
              CFG.getRights().ThousandSeparator.getString());
      split.DescDetail2.setString(formatter.format(currencyAmount));
      split.Detail.clear();
    }

    @Override
    protected void doActivate() {
      // Confirm stays disabled; a button click fires it directly. Each button's converted amount
      // is refreshed from the current split amount.
      aDetailConfirm.setEnabled(false);

      for (BtnBase btn : pButtonList.getButtons()) {
        ((CurrencyBtn) btn).setAmount(getSplit().Amount.getMoney());
      }
    }

    @Override
    protected void doDeactivate() {
    }

    @Override
    protected void doReset() {
      // Clears the shared selection and zeroes every button's amount.
      setSelectedCurr(null);
      setSelectedAmount(0);
      for (BtnBase btn : pButtonList.getButtons()) {
        ((CurrencyBtn) btn).setAmount(0);
      }
    }

  }

  /**
   * Registers DetailPanel as this plugin's detail panel and switches the base validation flag off.
   */
  public PlgPayForeignCurrency(IvHR aOwner) {
    super(aOwner, pluginClassAlias, LkSNPaymentType.ForeignCurrency, "pay_foreigncurr.png");
    setDetailPanelClass(DetailPanel.class);
    setValidationNeeded(false);
  }

  @Override
  protected void doInit() {
    setStatus(PluginBase.PlgStatus.Active, "");
  }

  private static void setSelectedCurr(DOCurrency aSelectedCurr) {
    PlgPayForeignCurrency.selectedCurr = aSelectedCurr;
  }

  private static void setSelectedAmount(long aSelectedAmount) {
    PlgPayForeignCurrency.selectedAmount = aSelectedAmount;
  }

}

/*
 * Lets a cashier pay with membership points held on a customer's media. The detail panel shows one
 * button for each point type that the workstation offers and the user's rights allow. Each button
 * shows the exchange rate and the current split amount converted into points. Clicking a button
 * reads a media, checks its point balance, stores the chosen point type, amount and media in
 * static fields, and then fires confirmation, where doBeforeConfirm turns that selection into
 * split values. Validation places a hold on the points through the back office, and voiding
 * releases that hold by its stored id.
 */
package com.alvorio.app.pos.plugin;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.forms.FrmMediaPickup;
import com.alvorio.app.pos.forms.FrmMediaPickupAdapter;
import com.alvorio.cl.EUserException;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvCurrency;
import com.alvorio.cl.JvFont;
import com.alvorio.cl.JvGraphics;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.plugin.PaymentDetailPanel;
import com.alvorio.plugin.PlgPayBase;
import com.alvorio.plugin.PluginBase;
import com.alvorio.ticket.dataobject.DOMediaRef;
import com.alvorio.ticket.dataobject.DOMembershipPoint;
import com.alvorio.ticket.dataobject.DOPayment;
import com.alvorio.ticket.dataobject.DOPortfolioSlot;
import com.alvorio.ticket.library.SnappUtils;
import com.alvorio.ticket.lookup.LkSNCCAuthType;
import com.alvorio.ticket.lookup.LkSNPaymentType;
import com.alvorio.ticket.lookup.LkSNTicketStatus;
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

public class PlgPayMembershipPoint extends PlgPayBase {

   /** Alias classname identifying this plugin class              */
   public static final String pluginClassAlias="pay_membership_point";
   
    public PlgPayMembershipPoint(IvHR owner) {
        super (owner, pluginClassAlias, LkSNPaymentType.MembershipPoints, "membershipoint.png");
        // Registers DetailPanel as the panel shown for this payment and flags that this method
        // needs validation, which validate and sendRequest carry out here.
        setDetailPanelClass(DetailPanel.class);
        setValidationNeeded(true);
    }

    @Override
    protected void doInit(){
        setStatus(PluginBase.PlgStatus.Active, "");
    }  
    
    @Override
    public boolean validate(DOPayment.Split split){
      // Validation sends a Sale request, which places the hold; voiding sends VoidSale, which
      // releases it using the hold id kept on the split detail.
      return sendRequest(split, LkSNCCAuthType.Sale);
    }    
    
    @Override
    public boolean voidPayment(DOPayment.Split split) {
      return sendRequest(split, LkSNCCAuthType.VoidSale);
    }
    
    /** A sale puts the membership points on hold; any other request voids the hold. */
    private boolean sendRequest(DOPayment.Split split, LookupItem reqType){
      boolean result = false;
      if (reqType.isLookup(LkSNCCAuthType.Sale)){
        // A split whose main-currency amount is zero or negative places no hold and leaves
        // PortfolioSlotHoldId untouched, yet still counts as validated.
        if (split.Amount.getMoney() > 0){
          // The hold is sized in points (CurrencyAmount), not in main currency, against the
          // portfolio and point type set in doBeforeConfirm; the returned id is kept on the split
          // so a later void can release it.
          String portfolioSlotHoldId = WsBO.portfolio_HoldMembershipPoint(split.Detail.MembershipPoint.PortfolioId.getString(), split.Detail.MembershipPoint.MembershipPointId.getString(), split.CurrencyAmount.getMoney());          
          split.Detail.MembershipPoint.PortfolioSlotHoldId.setString(portfolioSlotHoldId);          
        }
        result = true;
      }else{
        // Uses whatever hold id the split carries, so this relies on an earlier sale having stored
        // one.
        WsBO.portfolio_VoidWalletPaymentOnHold(split.Detail.MembershipPoint.PortfolioSlotHoldId.getString());
        
        result = true;
      }      
      // Every path that returns yields true; errors raised by the back-office calls are not caught
      // here.
      return result;
    }

    
    /**
     * Point-type selection panel whose selection lives in static fields, so every instance of the
     * panel shares it and it persists until doReset or the next selection overwrites it.
     */
    public static class DetailPanel extends PaymentDetailPanel {
      
      private final ButtonListPanel pButtonList = new ButtonListPanel(this, 2, 3);
      private static DOMembershipPoint selectedMemPoint = null;
      private static long selectedAmount = 0;
      private static DOMediaRef selectedMedia = null;
      
      public DetailPanel(IvHR owner){
        super(owner);
        
        int margin = VgsDef.BoardBtn.ButtonMargin;
        setBorder(new EmptyBorder(margin, margin, margin, margin));
        setLayout(new BorderLayout());
        add(pButtonList);
        
        // Builds one button for each point type of the current workstation that passes the filter
        // below.
        for (DOMembershipPoint item : CFG.getCurrWorkstation().MembershipPointList.getItems()){
          // An empty rights list allows every point type; otherwise its id must be listed. The
          // type must also be valid for payment, and the fiscal date must fall within its validity
          // range, both ends inclusive, with a null bound left open.
          if ((CFG.getRights().MembershipPointIDs.isEmpty() || CFG.getRights().MembershipPointIDs.contains(item.MembershipPointId.getString())) && item.ValidForPayment.getBoolean() && (item.ValidDateFrom.isNull() || item.ValidDateFrom.getDate2().isBeforeOrEquals(CFG.getFiscalDate())) && ((item.ValidDateTo.isNull() || item.ValidDateTo.getDate2().isAfterOrEquals(CFG.getFiscalDate())))){
            pButtonList.addButton(new MembershipPointBtn(this, item));
          }
        }        
      }
      
      private static void setSelectedMemPoint(DOMembershipPoint membershipPoint){
        selectedMemPoint = membershipPoint;
      }
      
      private static void setSelectedAmount(long value){
        selectedAmount = value;
      }
      
      private static void setSelectedMedia(DOMediaRef value){
        selectedMedia = value;
      }    
      
      private class MembershipPointBtn extends BtnBase {
        private final DOMembershipPoint membershipPoint;
        /**
         * Rate text in the form one main-currency unit = N points, formatted with the point type's
         * own formatter.
         */
        private final String rate;
        private final JvCurrency formatter;
        /**
         * Current split amount converted into points and rounded by setAmount; the balance check
         * compares against it and the button paints it.
         */
        private long amount;
        private final JvFont fntAmount = new JvFont(VgsDef.Text.FontName, Font.BOLD, 2.0f);      
        private final JvFont fntRate = new JvFont(VgsDef.Text.FontName, Font.BOLD, 1.2f);      
        
        public MembershipPointBtn(IvHR owner, DOMembershipPoint membershipPoint) {
          super(owner);
          this.membershipPoint = membershipPoint;
          formatter = SnappUtils.getJvCurrency(membershipPoint, CFG.getRights().DecimalSeparator.getString(), CFG.getRights().ThousandSeparator.getString());
          rate = CFG.getMainCurrencyFormatter().format(1f) + " = " + formatter.format(membershipPoint.ExchangeRate.getMoney(), false);
          setIconName(membershipPoint.IconName.getString());
          setCaption(membershipPoint.MembershipPointName.getString());
        }
        
        public void setAmount(long amount){
          // Converts a main-currency amount into points by multiplying by the exchange rate, then
          // rounds up using the point type's smallest denomination and threshold; for example,
          // 1000 at a rate of 2.5 gives 2500 before that rounding. The image cache is invalidated
          // so the new amount is repainted.
          this.amount = JvUtils.currencyRounding(Math.round((double) amount * membershipPoint.ExchangeRate.getFloat()), membershipPoint.SmallestDenomination.getMoney(), membershipPoint.AlgebraicThreshold.getMoney(), RoundingMode.UP);
          invalidateImgCache();
        }
        
        private void checkMediaBalance(DOMediaRef media){
          // Only active media can pay; any other status raises a user error that quotes the
          // status.
          if (!media.MediaStatus.isLookup(LkSNTicketStatus.Active)){
            throw new EUserException(CFG.getLang().Media.MediaStatusNotValid.getText(media.MediaStatus.getHtmlLookupDesc(CFG.getLang())));
          }
                  
          long alreadySelectedCredit = 0;
          long availableCredit = 0;
          // Available credit is the balance plus the credit limit of the slot for this point type.
          // If several slots match, the last one wins; if none match, it stays 0 and the check
          // below fails.
          for (DOPortfolioSlot slot : media.MembershipPointBalanceList){
            if (slot.MembershipPointId.isSameString(membershipPoint.MembershipPointId)){
              availableCredit = slot.SlotBalance.getMoney() + slot.SlotCreditLimit.getMoney();
            }
          }
          // Subtracts points already taken from the same media by splits in this payment, matched
          // by media code when the media has no portfolio and by portfolio id otherwise.
          for (DOPayment.Split split : DetailPanel.this.getSplitList()){
            if ((media.PortfolioId.isNull() && split.Detail.MembershipPoint.MediaCode.isSameString(media.MediaCalcCode))
             || (!media.PortfolioId.isNull() && split.Detail.MembershipPoint.PortfolioId.isSameString(media.PortfolioId))
            ){
              alreadySelectedCredit += split.CurrencyAmount.getMoney();
            }
          }
          availableCredit -= alreadySelectedCredit;
          // The remaining credit must strictly exceed the amount: with balance 500, limit 0 and
          // 200 already used, 300 remain, so an amount of 300 is refused while 299 passes.
          if (availableCredit <= amount){
            throw new EUserException(CFG.getLang().Payment.WalletBalanceTooShort.getText(formatter.format(availableCredit)));
          }
          // Stores the selection before firing the confirm action, because doBeforeConfirm reads
          // these values.
          setSelectedMemPoint(membershipPoint);
          setSelectedAmount(amount);
          setSelectedMedia(media);
          DetailPanel.this.aDetailConfirm.execute(null);
        }
        
        @Override
        protected void doClick(){
          super.doClick();
          // Reads a media through the pickup form; the balance check runs from the read callback,
          // so confirmation happens only once a media has been read and has passed.
          FrmMediaPickup.execute(true, false, true, true, new FrmMediaPickupAdapter(){            
            @Override
            public void mediaRead(String mediaCode, String data, DOMediaRef mediaRef, boolean manualInput){
              checkMediaBalance(mediaRef);
            }              
          });      
        }     
        
        @Override
        protected void paintForeground(Graphics2D g2, Shape shape, boolean CenterIsPressed) {
          // Without a caption the band starts at the bottom edge, so the client area takes the
          // full height.
          if (getCaption() == null) {
            blackBandY = shape.getBounds().y + shape.getBounds().height;
          } else {
            g2.setFont(getCaptionFont());            
            Rectangle r = shape.getBounds();
            int h = g2.getFontMetrics().getHeight() + 2;
            // A translucent black band along the bottom edge, one font line plus 2 pixels high,
            // holds the caption.
            Rectangle bbRect = new Rectangle(r.x, r.y + r.height - h, r.width, h);
            blackBandY = bbRect.y;
            g2.setPaint(new Color(0, 0, 0, 100));
            g2.fill(bbRect);
            bbRect.x += 10;
            bbRect.width -= 20;
            // Draws the caption one pixel higher in semi-transparent black as a shadow, then in
            // white at the original position, inset 10 pixels on each side.
            bbRect.y--;
            g2.setColor(JvColor.alpha(Color.BLACK, 192));
            JvGraphics.textRect(g2, getCaption(), bbRect);
            bbRect.y++;
            g2.setColor(Color.WHITE);
            JvGraphics.textRect(g2, getCaption(), bbRect);
          }

          JvRectangle rClient = new JvRectangle(shape.getBounds());

          // The client area stops at the top of the caption band and is inset by MARGIN
          // horizontally and by two pixels less vertically.
          rClient.height = blackBandY - rClient.y;//- blackband
          rClient.inflate(-MARGIN, -MARGIN+2);

          Image img = getIcon().getImage();
          int iconReqWidth = img.getWidth(null);
          int iconReqHeight = img.getHeight(null);
          // The icon is drawn at its natural size in the top-left corner, offset a further MARGIN
          // inside the client area.
          Rectangle rIcon = new Rectangle(rClient.x+MARGIN, rClient.y+MARGIN, iconReqWidth, iconReqHeight);        
          g2.drawImage(getIcon().getImage(), rIcon.x, rIcon.y, null);
          
          JvRectangle rRate = new JvRectangle(rClient);
          // The rate font is adapted to the client width, and the rate is drawn at the top of the
          // client area.
          g2.setFont(JvGraphics.adaptFontToWidth(fntRate.getFont(), rate, rRate.width - 1));
          rRate.y = rClient.y;        
          rRate = drawText(g2, rate, rRate, 4, 1);
          
          JvRectangle rPrice = new JvRectangle(rClient);
          String sAmount = formatter.format(amount, false); //already round-ed          
          g2.setFont(JvGraphics.adaptFontToWidth(fntAmount.getFont(), sAmount, rPrice.width - 1));
          // The amount sits just above the caption band, one text line plus two margins above it.
          rPrice.y = blackBandY - g2.getFontMetrics().getHeight() - (2 * MARGIN);
          rPrice = drawText(g2, sAmount, rPrice, 4, 1);
        }
      }
      
      @Override
      protected void doBeforeConfirm() {
        super.doBeforeConfirm();
        DOPayment.Split split = getSplit();
        
        long currencyAmount = 0;
        // When the selected split is being edited, its typed amount overrides the button amount; a
        // comma decimal separator becomes a dot, and unparsable text becomes 0.
        if (SaleFlow.getStepPayment().getSelSplit() != null && SaleFlow.getStepPayment().getSelSplit().EditMode.getBoolean()){
          String sAmount = JvString.replace(SaleFlow.getStepPayment().getSelSplit().EditAmount.getEmptyString(), ",", ".");
          currencyAmount = FtCurrency.encodeMoney(JvString.strToFloatDef(sAmount, 0f));
        }
        // Zero, whether from no edit or from unparsable input, falls back to the amount stored by
        // checkMediaBalance.
        if (currencyAmount == 0) currencyAmount = selectedAmount;
        // Relies on a point type having been selected, which checkMediaBalance does before it
        // fires confirmation.
        currencyAmount = JvUtils.round(currencyAmount, selectedMemPoint.RoundDecimals.getInt());
        
        split.PayMethodId.setString(getPluginInstance().getPluginId());
        // Converts points back to main currency by dividing by the exchange rate and rounding to
        // the main currency's decimals: 2500 points at 2.5 gives 1000.
        long mainCurrencyAmount = JvUtils.round(Math.round((double)currencyAmount / (double)selectedMemPoint.ExchangeRate.getFloat()), CFG.getMainCurrency().RoundDecimals.getInt());
        // The split's current amount is added back to the balance because this confirmation
        // replaces it, so the limit check sees the balance as it was before this split.
        SaleFlow.getStepPayment().checkAmountTooHigh(SaleFlow.getStepPayment().getBalance() + split.Amount.getMoney(), mainCurrencyAmount, getPluginInstance().getMaxChangeAmount(), split.SplitId.getString());        
        split.Amount.setMoney(mainCurrencyAmount);
        split.CurrencyAmount.setMoney(currencyAmount);
        split.ExchangeRate.setMoney(selectedMemPoint.ExchangeRate.getMoney());
        split.DescDetail1.setString(selectedMemPoint.MembershipPointName.getString());
        JvCurrency formatter = SnappUtils.getJvCurrency(selectedMemPoint, CFG.getRights().DecimalSeparator.getString(), CFG.getRights().ThousandSeparator.getString());
        split.DescDetail2.setString(formatter.format(currencyAmount, false));
        // Clears the detail first so that only the point type, portfolio and media code set below
        // remain; validate later adds the hold id.
        split.Detail.clear();
        split.Detail.MembershipPoint.MembershipPointId.assign(selectedMemPoint.MembershipPointId);
        split.Detail.MembershipPoint.PortfolioId.assign(selectedMedia.PortfolioId);
        split.Detail.MembershipPoint.MediaCode.assign(selectedMedia.MediaCalcCode);
      }    
      
      @Override
      protected void doActivate() {        
        // Refreshes each button's point amount from the split's main-currency amount whenever the
        // panel activates; the cast holds because the constructor adds only MembershipPointBtn
        // instances.
        for (BtnBase btn : pButtonList.getButtons()){
          ((MembershipPointBtn)btn).setAmount(getSplit().Amount.getMoney());
        }
      }
      
      @Override
      protected void doDeactivate() {
      }
      
      @Override
      protected void doReset() {
        // Clears the shared point type and amount, and sets every button's displayed amount to
        // zero.
        setSelectedMemPoint(null);
        setSelectedAmount(0);
        for (BtnBase btn : pButtonList.getButtons()){
          ((MembershipPointBtn)btn).setAmount(0);
        }
      }      
    }
}

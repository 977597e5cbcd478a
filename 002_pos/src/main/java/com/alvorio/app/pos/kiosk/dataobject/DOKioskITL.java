/*
 * Holds the kiosk's user-interface texts, each field created with an English default. The defaults
 * stay in place until loadPropertyFile reads a properties stream and writes its values into the
 * fields whose names match the keys.
 */
package com.alvorio.app.pos.kiosk.dataobject;

import com.alvorio.cl.JvUtils;
import com.alvorio.cl.document.FtITL;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvFieldNode;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

public class DOKioskITL
  extends JvDocument
{
  /**
   * Its default is "en", unlike the other fields, which default to display text.
   */
  public final FtITL ISO = new FtITL(this, "en");
  public final FtITL ShopcartEmptyWarningMsg = new FtITL(this, "Shopcart is empty");
  public final FtITL EmptyCart = new FtITL(this, "Empty");
  public final FtITL Checkout = new FtITL(this, "Checkout");
  public final FtITL Total = new FtITL(this, "Total");
  public final FtITL Back = new FtITL(this, "Back");
  public final FtITL Abort = new FtITL(this, "Abort");
  public final FtITL OK = new FtITL(this, "OK");
  public final FtITL SelectPayMethodMsg = new FtITL(this, "Please select a payment method");
  public final FtITL PayDue = new FtITL(this, "Amount due");
  public final FtITL PayTendered = new FtITL(this, "Credit");
  public final FtITL PayBalance = new FtITL(this, "Balance");
  public final FtITL PrintingTickets = new FtITL(this, "Printing tickets...");
  /**
   * The text carries the numbered tokens %1 and %2, as do DispensingChange, AllVoidReturnMsg and
   * InsufficientChange, so a replacement value should keep them.
   */
  public final FtITL PrintingTicketNN = new FtITL(this, "Printing ticket %1 of %2");
  public final FtITL DispensingChange = new FtITL(this, "Dispensing change: %1");
  public final FtITL AllTicketVoidMsg = new FtITL(this, "All tickets have been voided because of a printer fail");
  public final FtITL AllVoidReturnMsg = new FtITL(this, "All tickets have been voided.\nReturning all money: %1");
  public final FtITL GoodbyeMsg = new FtITL(this, "Thank you for using SnApp Kiosk.\nA new transaction can be started shortly.");
  public final FtITL OutOfOrderMsg = new FtITL(this, "OUT OF\nORDER");
  public final FtITL RefundFailedMsg = new FtITL(this, "REFUND FAILED\nThis is your PNR:");
  public final FtITL FollowPinPadMsg = new FtITL(this, "Follow PinPad instructions");
  public final FtITL FollowPinPadMsgForRefund = new FtITL(this, "Transaction refund\nPlease, insert the same credit card userd for the payment\nand follow the PinPad instructions");
  public final FtITL RefundCashMsg = new FtITL(this, "Retrieve cash");
  public final FtITL MaxChange = new FtITL(this, "Maximum change available");
  public final FtITL InsufficientChange = new FtITL(this, "The due change is %1 but the maximum change available is %2.\nIf you continue you will loose an amount of %3");
  public final FtITL Continue = new FtITL(this, "Continue");
  public final FtITL PayMethodsAvailable = new FtITL(this, "Available payment methods");
  public final FtITL PaymentAborted = new FtITL(this, "Payment aborted");
  public final FtITL Active = new FtITL(this, "Active");
  public final FtITL CCFailedMsg = new FtITL(this, "Credit card transaction failed");
  public final FtITL PaymentNotActive = new FtITL(this, "Payment method not avtive");

  /**
   * Loading comes first and clear() runs only after it succeeds, so a stream that cannot be read
   * leaves the current texts as they were. The stream is closed in the finally block whether or
   * not load throws. Properties.load stores only String keys and values, so the casts below hold.
   * A key with no child field of that name is skipped; for example, "Checkout=Kasse" sets Checkout
   * and an unknown key "Foo=x" changes nothing. Every failure, checked or not, is passed to
   * JvUtils.rethrow.
   */
  public void loadPropertyFile(InputStream is) {
    try {
      Properties props = new Properties();
      try {
        props.load(is);
      } finally {
        is.close();
      }
      this.clear();
      for (Map.Entry<Object, Object> entry : props.entrySet()) {
        String key = (String)entry.getKey();
        String value = (String)entry.getValue();
        JvFieldNode field = findChildField(key);
        if (field != null)
          field.setString(value);
      }
    }
    catch (Throwable t) {
      JvUtils.rethrow(t);
    }
  }
}

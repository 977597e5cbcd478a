/*
 * Lets the user pick a batch date on a calendar and step a batch number up or down, then writes
 * both back to the shop cart's reservation and to CFG. The constructor takes the reservation from
 * the cart and shows its batch date and number. When no batch date is set it shows CFG's fiscal
 * date instead. The label text is the only store of the current number: plus and minus parse it,
 * change it by one and rewrite it, and apply reads it back before closing the popup.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvFont;
import com.alvorio.cl.JvString;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ui.BoardPopup;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvCalendar;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.NvSubIcon;

import java.awt.Color;
import java.awt.Font;

public class BatchPrintSetupPanel extends JvComponent {

   /**
    * Grid of 5 by 5 board-button cells; the calendar takes the top four rows and the controls
    * share the bottom row.
    */
   private static final int cols = 5;
   private static final int rows = 5;
   private final JvCalendar pCalendar = new JvCalendar(this);
   private final JvLabel lblBatchNumber = new JvLabel(this, "0", 0);
   private final PlusBtn btnPlus = new PlusBtn(this);
   private final MinusBtn btnMinus = new MinusBtn(this);
   private final ApplyBtn btnApply = new ApplyBtn(this);
   /**
    * Fetched once in the constructor; every button reads or writes this same reservation object.
    */
   private final DOShopCart.DOReservation resDO;

   public BatchPrintSetupPanel(IvHR owner) {
      super(owner);
      resDO = SaleFlow.getShopCart().Reservation;

      // Panel size is cols and rows times the button size, e.g. a ButtonSize of 80 gives 400 by
      // 400.
      int b = VgsDef.BoardBtn.ButtonSize;
      this.setPreferredSize(b * cols,
              b * rows);
      this.setFillColor(Color.WHITE);
      this.setLayout(new JvGridLayout(cols, rows));
      this.add(JvGridLayout.encode(0, 0, cols, rows - 1), pCalendar);
      // Bottom row: minus in column 0, the number in column 1, plus in column 2, and apply
      // spanning columns 3 and 4.
      this.add(JvGridLayout.encode(0, rows - 1, 1, 1), btnMinus);      
      this.add(JvGridLayout.encode(1, rows - 1, 1, 1), lblBatchNumber);
      this.add(JvGridLayout.encode(2, rows - 1, 1, 1), btnPlus);
      this.add(JvGridLayout.encode(3, rows - 1, 2, 1), btnApply);

      JvDate2 date = resDO.BatchDate.isNull() ? CFG.getFiscalDate() : resDO.BatchDate.getDate2();
      pCalendar.setDate2(date);
      lblBatchNumber.setText("" + resDO.BatchNumber.getInt());
      JvFont f = new JvFont(VgsDef.Text.FontName, Font.BOLD, 3.5f);
      f.assignTo(lblBatchNumber);

      this.enableDisable();
   }

   /**
    * Minus is disabled at zero or below, so the buttons can step down only as far as 0; plus has
    * no upper limit.
    */
   private void enableDisable() {
      btnMinus.setEnabled(getBatchNumber() > 0);
   }
   
   /**
    * Parses the label text, with 1 as the default when it does not read as an integer.
    */
   private int getBatchNumber() {
      return JvString.strToIntDef(lblBatchNumber.getText(), 1);
   }

   private class PlusBtn extends JvAppleBtn {

      public PlusBtn(IvHR owner) {
         super(owner);
         this.setIconName("font-awesome-\uf067");
         this.setIconSize(VgsDef.BoardBtn.IconSizeMedium);
      }

      @Override
      protected void doClick() {
         // Re-checking after the change lets minus turn back on, e.g. going from 0 to 1.
         lblBatchNumber.setText("" + (getBatchNumber() + 1));
         enableDisable();
      }
   }

   private class MinusBtn extends JvAppleBtn {

      public MinusBtn(IvHR owner) {
         super(owner);
         this.setIconName("font-awesome-\uf068");
         this.setIconSize(VgsDef.BoardBtn.IconSizeMedium);
      }

      @Override
      protected void doClick() {
         // Stepping from 1 to 0 disables minus here, which stops further decrements.
         lblBatchNumber.setText("" + (getBatchNumber() - 1));
         enableDisable();
      }
   }

   private class ApplyBtn extends JvAppleBtn {

      public ApplyBtn(IvHR owner) {
         super(owner);
         this.setIconName("font-awesome-\uf00c");
         this.setSubIcon(NvSubIcon.TransformNegative);
         this.setIconSize(VgsDef.BoardBtn.IconSizeMedium);
         this.setBackground(VgsDef.BoardBtn.BGSelColor);
      }

      @Override
      protected void doClick() {
         // CFG.updateBatchInfo is passed the values read back from the reservation fields, so it
         // gets what was stored there; the popup is closed only after both writes.
         resDO.BatchDate.setDate2(pCalendar.getDate2());
         resDO.BatchNumber.setInt(getBatchNumber());
         CFG.updateBatchInfo(resDO.BatchDate.getDate2(), resDO.BatchNumber.getInt());
         BoardPopup.popout();
      }
   }
}

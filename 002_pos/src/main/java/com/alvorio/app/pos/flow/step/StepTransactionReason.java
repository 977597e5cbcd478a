package com.alvorio.app.pos.flow.step;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.lookup.LkSNTransactionType;

/**
 * StepTransactionReason
 * ---------------------------------------------------------------------------
 * Step to show the window for entering Transaction Reasons, in the following
 * cases:
 * - Reissuing a Media
 */
public class StepTransactionReason extends Step
{
  /**
   * Only a media reissue asks for a reason. Every other transaction type skips the step, in either
   * direction.
   */
  @Override
  protected boolean doStepNeeded(boolean forward)
  {
    DOShopCart shopCart = SaleFlow.getShopCart();
    return shopCart.Transaction.TransactionType.isLookup(LkSNTransactionType.MediaReissue);
  }
}

/*
 * The open-tab step is offered only when WsBO reports a connection, the operator's OpenTab right
 * is Allowed or Forced, the sale is Normal, the cart has no account and no tab is already open.
 */
package com.alvorio.app.pos.flow.step;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.lookup.LkSNRightOpenTab;
import com.alvorio.ticket.lookup.LkSNTransactionType;

public class StepOpentab extends Step {
    
    @Override
    protected boolean doStepNeeded(boolean forward) {
        return WsBO.isConnected() &&
           CFG.getRights().OpenTab.isLookup(LkSNRightOpenTab.Allowed, LkSNRightOpenTab.Forced) && 
           SaleFlow.getShopCart().Transaction.TransactionType.isLookup(LkSNTransactionType.Normal) && 
           SaleFlow.getShopCart().AccountId.isNull() &&
           !SaleFlow.isOpentab();
    }    
}

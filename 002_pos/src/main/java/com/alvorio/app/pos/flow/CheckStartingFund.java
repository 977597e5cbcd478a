/*
 * Checkout check that makes sure the cash box has a starting fund for the current fiscal date. If
 * the box was initialised for another day, the operator is asked whether to start again: yes
 * clears the box date and opens the starting fund form, and no fails the check. With no box date
 * at all the form opens directly. The check passes once the form reports checked.
 */
package com.alvorio.app.pos.flow;

import com.alvorio.app.pos.forms.FrmBoxStartingFund;
import com.alvorio.library.CFG;
import com.alvorio.ui.IMsgDlgListener;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgBtn;

public class CheckStartingFund extends CheckBase {
        
        public CheckStartingFund(CheckManagerBase manager) {
            super(manager);
        }

        @Override
        protected void execute() {
            //if cassa è inizializzata per data diversa...
            if (CFG.getBoxFiscalDate() != null && !CFG.getBoxFiscalDate().isSameDay(CFG.getFiscalDate())) {
                String text = CFG.getLang().Box.WarnBoxNewFiscalDate.getText();
                MsgDlg.showDialog("warning.png",CFG.getLang().Box.BoxNewFiscalDateDetected.getText(),text,new IMsgDlgListener() {
                    @Override
                    public void btnClicked(MsgDlgBtn btn) {
                        if(btn==MsgDlgBtn.btnYes)
                        {   
                            // Clearing the box date first leaves the box in the same state as the
                            // uninitialised case handled below, before the same form runs.
                            CFG.setBoxFiscalDate(null);    
                            FrmBoxStartingFund.checkStartingFund(new FrmBoxStartingFund.AdapterFund() {
                                @Override
                                public void checked() {
                                    doCheckDone();
                                }
                            }, true);
                        }
                        else
                            doCheckFailed();
                    }
                },MsgDlgBtn.btnYes,MsgDlgBtn.btnNo);
            } else if(CFG.getBoxFiscalDate() == null){
                FrmBoxStartingFund.checkStartingFund(new FrmBoxStartingFund.AdapterFund() {
                    @Override
                    public void checked() {
                        doCheckDone();
                    }
                }, true);
            } else{
                doCheckDone();
            }
        }
        
        
    }

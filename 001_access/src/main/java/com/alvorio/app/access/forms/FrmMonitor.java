/*
 * Monitor screen that fills its area with a non-editable board and lays three panels on the
 * board's grid. The monitor panel takes the top-left 24 columns by 12 rows, and the log panel sits
 * below it in the same columns for 6 rows. The toolbar takes an 8-column strip to the right that
 * spans all 18 rows.
 */
package com.alvorio.app.access.forms;

import com.alvorio.app.access.ui.LogPanel;
import com.alvorio.app.access.ui.MonitorPanel;
import com.alvorio.app.access.ui.TP_AccCtrlToolbar;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;
import com.alvorio.vcl.JvBoard;
import com.alvorio.vcl.JvBoardItem;
import com.alvorio.vcl.JvColor;
import com.alvorio.vcl.JvComponent;

import java.awt.BorderLayout;

public class FrmMonitor extends JvComponent{
  
  ////Board
  public final JvBoard bBoard=new JvBoard(this);
  
  ////Constructors
  public FrmMonitor(IvHR hr0){
    super(hr0);
    
    setLayout(new BorderLayout());
    
    bBoard.setEditMode(false);
    bBoard.setSquareCells(false);
    add(bBoard,BorderLayout.CENTER);
    
    init();
    
  }
  
  
  private void init(){

    // This assigns a static shared setting, so the light-blue board color and the recalc reach
    // beyond this form.
    VgsDef.Board.BackgroundColor=JvColor.fromHex("7d9ec3");//light blue
    VgsDef.recalc();

    bBoard.setBackgroundColor("7d9ec3");//light blue
    this.setBackground(bBoard.getBackground());

    JvBoardItem bItem;
    
    bItem=new JvBoardItem(bBoard, new MonitorPanel(this));
    bItem.setCol(0);
    bItem.setRow(0);
    bItem.setForCols(24);
    bItem.setForRows(12);
    
    bItem=new JvBoardItem(bBoard, new LogPanel(this));
    bItem.setCol(0);
    bItem.setRow(12);
    bItem.setForCols(24);
    bItem.setForRows(6);

    bItem=new JvBoardItem(bBoard, new TP_AccCtrlToolbar(this));
    bItem.setCol(24);
    bItem.setRow(0);
    bItem.setForCols(8);
    bItem.setForRows(18);
    
  }
  
  public JvBoard getBoard(){
    return bBoard;
  }

}

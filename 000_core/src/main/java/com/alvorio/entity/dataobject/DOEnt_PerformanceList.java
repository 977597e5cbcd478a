package com.alvorio.entity.dataobject;

import com.alvorio.cl.document.JvNode;

/**
 * The cached list entity of the performances of an event month.
 */
public class DOEnt_PerformanceList extends DOEntBase {
  public DOEnt_PerformanceList() {
  }

  public DOEnt_PerformanceList(JvNode parentNode) {
    super(parentNode);
  }
}

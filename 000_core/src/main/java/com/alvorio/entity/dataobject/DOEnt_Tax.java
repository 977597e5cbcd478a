package com.alvorio.entity.dataobject;

import com.alvorio.cl.document.JvNode;

/**
 * A tax entity, cached by id.
 */
public class DOEnt_Tax extends DOEntBase {
  public DOEnt_Tax() {
  }

  public DOEnt_Tax(JvNode parentNode) {
    super(parentNode);
  }
}

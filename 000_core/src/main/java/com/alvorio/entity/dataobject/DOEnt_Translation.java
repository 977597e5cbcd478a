package com.alvorio.entity.dataobject;

import com.alvorio.cl.document.JvNode;

/**
 * A translation entity, cached by id.
 */
public class DOEnt_Translation extends DOEntBase {
  public DOEnt_Translation() {
  }

  public DOEnt_Translation(JvNode parentNode) {
    super(parentNode);
  }
}

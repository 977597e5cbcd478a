package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/**
 * A document a template can refer to by entity type and id only: when it is not downloaded, the
 * template parser loads it (CFG.getDynDataSource) before reading it.
 */
public class DODynBase extends JvDocument {
  public DODynBase() {
  }

  public DODynBase(JvNode parentNode) {
    super(parentNode);
  }

  private boolean downloaded = true;

  /** False while the document holds only the reference (type and id) and its data must be loaded. */
  public boolean isDownloaded() {
    return downloaded;
  }

  public void setDownloaded(boolean downloaded) {
    this.downloaded = downloaded;
  }
}

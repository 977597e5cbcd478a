package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.ticket.lookup.LkSNSeatHoldStatus;

/**
 * The Hold command of the back office: seat holds on performances and their status changes.
 */
public class DOCmd_Hold extends DOCmdBase {
  public final DORequest Request = new DORequest(this);
  public final DOAnswer Answer = new DOAnswer(this);

  /** What the program sends. */
  public static class DORequest extends JvNode {
    public final FtString Command = new FtString(this);
    public final DOHoldStatusRequest HoldStatus = new DOHoldStatusRequest(this);

    public DORequest(JvNode parentNode) {
      super(parentNode);
    }

    /** The HoldStatus request. */
    public static class DOHoldStatusRequest extends JvNode {
      public final FtUUID HoldId = new FtUUID(this);
      public final FtLookup<LkSNSeatHoldStatus> HoldStatus = new FtLookup<>(this, LkSNSeatHoldStatus.class);

      public DOHoldStatusRequest(JvNode parentNode) {
        super(parentNode);
      }
    }
  }

  /** What the back office answers. */
  public static class DOAnswer extends JvNode {
    public DOAnswer(JvNode parentNode) {
      super(parentNode);
    }
  }
}

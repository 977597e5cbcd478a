package stubs.devices;

import com.alvorio.cl.IvHR;
import com.alvorio.plugin.AccessPointBase;
import com.alvorio.service.dataobject.DOCmd_Validate;
import com.alvorio.ticket.lookup.LkSNAccessPointOperatorCmd;

/**
 * Stand-in for an access point device (a turnstile); no hardware is driven. The workstation data
 * names it by its full class name. It starts Active with its reader on. A media code read with
 * readMediaCode (by a test, or a user through the access point screens) is validated through
 * AccessPointBase.doMediaRead; the stand-in records the answer, counts good and bad reads, and
 * lets the person through at once when the passage is granted, so the entry and exit counters move.
 */
public class StandInAccessPoint extends AccessPointBase {

  private DOCmd_Validate.DOAnswer lastAnswer = null;
  private int goodReads = 0;
  private int badReads = 0;
  private int openings = 0;

  public StandInAccessPoint(IvHR owner) {
    super(owner);
  }

  @Override
  protected void doInit() {
    setReaderActive(true);
    setStatus(AptStatus.Active, "");
  }

  @Override
  protected void doFinalize() {
    setReaderActive(false);
  }

  /** The gate opens and the person passes straight away. */
  @Override
  protected void doOpen(AptAccessType accessType) {
    synchronized (this) {
      openings++;
    }
    if (accessType == AptAccessType.Exit)
      rotateOut(1);
    else
      rotateIn(1);
  }

  /** A barcode read on the front (entry) reader. */
  public DOCmd_Validate.DOAnswer readMediaCode(String mediaCode) {
    return readMediaCode(mediaCode, AptReadPosition.Front);
  }

  /** A barcode read on the given reader side; records and returns the answer. */
  public DOCmd_Validate.DOAnswer readMediaCode(String mediaCode, AptReadPosition position) {
    DOCmd_Validate.DOAnswer answer = doMediaRead(mediaCode, LkSNAccessPointOperatorCmd.UseTicket, position,
        AptReadDataType.Barcode);
    synchronized (this) {
      lastAnswer = answer;
      if (getGoodLightStatus())
        goodReads++;
      else
        badReads++;
    }
    return answer;
  }

  public DOCmd_Validate.DOAnswer getLastAnswer() {
    return lastAnswer;
  }

  public int getGoodReads() {
    return goodReads;
  }

  public int getBadReads() {
    return badReads;
  }

  public int getOpenings() {
    return openings;
  }
}

package stubs.backoffice;

import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.entity.dataobject.DOEnt_Workstation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.w3c.dom.Element;

/**
 * One call to the stand-in: the store, the session, the command document as read and its raw
 * Request element (for request groups whose declared field type cannot hold what is sent).
 */
final class BoCall {
  final BoStore st;
  final String session;
  final DOCmdBase cmd;
  private final Element request;

  BoCall(BoStore st, String session, DOCmdBase cmd, Element request) {
    this.st = st;
    this.session = session;
    this.cmd = cmd;
    this.request = request;
  }

  /** The workstation the header names (id). */
  String wsId() {
    return cmd.Header.WorkstationId.getNullString();
  }

  /** The workstation the header names, or null. */
  DOEnt_Workstation.DOWorkstation ws() {
    return st.workstation(wsId());
  }

  /** The user the header names, else the one logged in in this session. */
  String userId() {
    return cmd.Header.UserAccountId.isNull() ? st.sessions.get(session) : cmd.Header.UserAccountId.getString();
  }

  String userName() {
    return st.userName(userId());
  }

  /** Reads the Request group of that name (as sent) into target and returns target. */
  <T extends JvNode> T part(String path, T target) {
    Element e = request;
    for (String name : path.split("\\."))
      e = e == null ? null : child(e, name);
    if (e != null)
      target.readXML(e);
    return target;
  }

  /** Reads each item element of the Request list at path into a new document of the supplier. */
  <T extends JvNode> List<T> parts(String path, Supplier<T> make) {
    List<T> r = new ArrayList<>();
    Element e = request;
    for (String name : path.split("\\."))
      e = e == null ? null : child(e, name);
    for (org.w3c.dom.Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element) {
        T t = make.get();
        t.readXML((Element) n);
        r.add(t);
      }
    return r;
  }

  static Element child(Element parent, String name) {
    for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && n.getNodeName().equals(name))
        return (Element) n;
    return null;
  }
}

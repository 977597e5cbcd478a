package com.alvorio.cl.document;

/**
 * The state of a user action kept in a document (for instance a shop cart item's Trash or Minus
 * action): whether it may run, whether it is switched on and (when set) whether it is shown.
 * Actions bound to it (JvAction.addBinding) follow its changes.
 */
public class JvActionNode extends JvNode {
    public final FtBoolean Enabled = new FtBoolean(this);
    public final FtBoolean Selected = new FtBoolean(this);
    public final FtBoolean Visible = new FtBoolean(this);

    public JvActionNode(JvNode parentNode) {
        super(parentNode);
    }
}

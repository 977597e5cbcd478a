/*
 * Wraps one DOUser node holding the account code, id and name, the user name, role ids and a
 * nested rights tree. Each field is built with the node it belongs to as its parent.
 */
package com.alvorio.entity.dataobject;

import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtStringArray;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.dataobject.DORightRoot;

/**
 * A user entity: the logged-in user (account, name and rights).
 */
public class DOEnt_User extends DOEntBase {
    public final DOUser User = new DOUser(this);

    public DOEnt_User() {
    }

    public DOEnt_User(JvNode parentNode) {
        super(parentNode);
    }

    /** A user. */
    public static class DOUser extends JvNode {
        public final FtString AccountCode = new FtString(this);
        public final FtUUID AccountId = new FtUUID(this);
        public final FtString AccountName = new FtString(this);
        /**
         * Rights is a nested DORightRoot node rather than a plain value, built with this DOUser as
         * its parent.
         */
        public final DORightRoot Rights = new DORightRoot(this);
        public final FtString UserName = new FtString(this);
        /**
         * Role ids are plain strings, while AccountId is a UUID field.
         */
        public final FtStringArray RoleIDs = new FtStringArray(this);

        public DOUser(JvNode parentNode) {
            super(parentNode);
        }
    }
}

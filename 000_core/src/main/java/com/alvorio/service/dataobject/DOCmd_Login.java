/*
 * Declares the login exchange. A Login request carries a user name, a password, a new password,
 * auto-login and supervisor flags and a workstation id. An OfflineLogin request carries a user
 * account id and a workstation id. Both sit beside a Command string. The answers mirror the
 * requests: a login returns a DOEnt_User.DOUser node, and an offline login returns a workstation
 * id and name.
 */
package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.entity.dataobject.DOEnt_User;

/**
 * The Login command of the back office: user login, password change and the reconciliation of an
 * offline login.
 */
public class DOCmd_Login extends DOCmdBase {
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        /**
         * Both sub-requests, and both sub-answers below, are final fields, so each is always built
         * whichever Command is sent.
         */
        public final FtString Command = new FtString(this);
        public final DOLoginRequest Login = new DOLoginRequest(this);
        public final DOOfflineLoginRequest OfflineLogin = new DOOfflineLoginRequest(this);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }

        /** The Login request. */
        public static class DOLoginRequest extends JvNode {
            public final FtBoolean AutoLogin = new FtBoolean(this);
            /**
             * Password and NewPassword are two separate FtString fields in the same node, the same
             * type as UserName.
             */
            public final FtString NewPassword = new FtString(this);
            public final FtString Password = new FtString(this);
            public final FtBoolean Supervisor = new FtBoolean(this);
            public final FtString UserName = new FtString(this);
            public final FtUUID WorkstationId = new FtUUID(this);

            public DOLoginRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The OfflineLogin request. */
        public static class DOOfflineLoginRequest extends JvNode {
            /**
             * OfflineLogin names the user by account id, not by user name as Login does.
             */
            public final FtUUID UserAccountId = new FtUUID(this);
            public final FtUUID WorkstationId = new FtUUID(this);

            public DOOfflineLoginRequest(JvNode parentNode) {
                super(parentNode);
            }
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        public final DOLoginAnswer Login = new DOLoginAnswer(this);
        public final DOOfflineLoginAnswer OfflineLogin = new DOOfflineLoginAnswer(this);

        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }

        /** The answer to OfflineLogin. */
        public static class DOOfflineLoginAnswer extends JvNode {
            /**
             * The offline answer returns a workstation id together with its name, and this id is
             * kept apart from the one sent in the request.
             */
            public final FtUUID WorkstationId = new FtUUID(this);
            public final FtString WorkstationName = new FtString(this);

            public DOOfflineLoginAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to Login. */
        public static class DOLoginAnswer extends JvNode {
            /**
             * The user node is a DOEnt_User.DOUser from the entity package, built with this answer
             * as parent rather than as a class nested here.
             */
            public final DOEnt_User.DOUser User = new DOEnt_User.DOUser(this);

            public DOLoginAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }
    }
}

package stubs.backoffice;

import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.entity.dataobject.DOEnt_Workstation;

/**
 * One call to the stand-in: the store, the session and the command document as read.
 */
final class BoCall {
    final BoStore st;
    final String session;
    final DOCmdBase cmd;

    BoCall(BoStore st, String session, DOCmdBase cmd) {
        this.st = st;
        this.session = session;
        this.cmd = cmd;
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
}

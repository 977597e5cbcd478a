/*
 * Declares the workstation command. The request carries a Command string and the keys of one
 * workstation to load. The answer carries both a search result list and a full workstation entity
 * group, and each part is built eagerly as a final field with its enclosing node as parent.
 */
package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.entity.dataobject.DOEnt_Workstation;
import com.alvorio.ticket.lookup.LkSNWorkstationType;

/**
 * The Workstation command of the back office: workstation searches and the loading of the
 * workstation entity.
 */
public class DOCmd_Workstation extends DOCmdBase {
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        public final FtString Command = new FtString(this);
        public final DOLoadEntWorkstationRequest LoadEntWorkstation = new DOLoadEntWorkstationRequest(this);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }

        /** The LoadEntWorkstation request. */
        public static class DOLoadEntWorkstationRequest extends JvNode {
            /**
             * The workstation to load can be given by the string key WorkstationAK or by its UUID,
             * and both fields are always present on the request.
             */
            public final FtString WorkstationAK = new FtString(this);
            public final FtUUID WorkstationId = new FtUUID(this);

            public DOLoadEntWorkstationRequest(JvNode parentNode) {
                super(parentNode);
            }
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        public final DOSearchAnswer Search = new DOSearchAnswer(this);
        /**
         * The loaded workstation reuses the entity data object DOEnt_Workstation instead of a
         * nested class, built with this answer as its parent.
         */
        public final DOEnt_Workstation LoadEntWorkstation = new DOEnt_Workstation(this);

        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }

        /** The answer to Search. */
        public static class DOSearchAnswer extends JvNode {
            /**
             * Unlike the lists in DOAccount, this list passes the name "Workstation" along with
             * the element class.
             */
            public final FtList<DOWorkstation> WorkstationList = new FtList<>(this, DOWorkstation.class, "Workstation");

            public DOSearchAnswer(JvNode parentNode) {
                super(parentNode);
            }

            /** A workstation. */
            public static class DOWorkstation extends JvNode {
                /**
                 * StationSerial is an integer here, but the encode classes reject station serials
                 * outside 0 to 9999 when building barcodes.
                 */
                public final FtInteger StationSerial = new FtInteger(this);
                public final FtUUID WorkstationId = new FtUUID(this);
                public final FtString WorkstationName = new FtString(this);
                public final FtLookup<LkSNWorkstationType> WorkstationType = new FtLookup<>(this, LkSNWorkstationType.class);

                public DOWorkstation(JvNode parentNode) {
                    super(parentNode);
                }
            }
        }
    }
}

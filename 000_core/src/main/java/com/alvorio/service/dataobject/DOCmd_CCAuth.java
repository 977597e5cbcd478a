/*
 * Carries the credit card authorization exchange with the back office. PostCCAuthRequest sends the
 * amount, card and input data, and its answer returns an AuthId. The GetCCAuthStatus and
 * PostSignature requests each carry an AuthId of the same type, so later calls refer to the
 * authorization the first call created. The status answer reports the authorization status, a text
 * message, custom data and a request status from the same LkSNUploadStatus lookup the status
 * request sends.
 */
package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtDate;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.ticket.lookup.LkSNCCAuthStatus;
import com.alvorio.ticket.lookup.LkSNCCInputType;
import com.alvorio.ticket.lookup.LkSNImageFormat;
import com.alvorio.ticket.lookup.LkSNUploadStatus;

/**
 * The CCAuth command of the back office: credit card authorization through the back office: the
 * request, the polling of its status and the signature.
 */
public class DOCmd_CCAuth extends DOCmdBase {
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        public final DOGetCCAuthStatusRequest GetCCAuthStatus = new DOGetCCAuthStatusRequest(this);
        public final DOPostCCAuthRequestRequest PostCCAuthRequest = new DOPostCCAuthRequestRequest(this);
        /**
         * Command selects among the three operation nodes, which are all built whatever it holds.
         */
        public final FtString Command = new FtString(this);
        public final DOPostSignatureRequest PostSignature = new DOPostSignatureRequest(this);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }

        /** The GetCCAuthStatus request. */
        public static class DOGetCCAuthStatusRequest extends JvNode {
            public final FtUUID AuthId = new FtUUID(this);
            /**
             * The request sends a status from LkSNUploadStatus, the same lookup its answer reports
             * back in ReqStatus.
             */
            public final FtLookup<LkSNUploadStatus> ReqStatus = new FtLookup<>(this, LkSNUploadStatus.class);

            public DOGetCCAuthStatusRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The PostCCAuthRequest request. */
        public static class DOPostCCAuthRequestRequest extends JvNode {
            /**
             * Amount is a currency field, while CCAuthType is a plain integer rather than a
             * lookup.
             */
            public final FtCurrency Amount = new FtCurrency(this);
            public final FtInteger CCAuthType = new FtInteger(this);
            public final FtDate CardExpDate = new FtDate(this);
            public final FtString CardHolderName = new FtString(this);
            public final FtInteger CardNumber = new FtInteger(this);
            public final FtString CardType = new FtString(this);
            /**
             * Card data can travel as separate fields, as Track2 or as an encrypted block with a
             * key, and IsEncrypted is sent as a flag beside them.
             */
            public final FtString EncryptedBlock = new FtString(this);
            public final FtString EncryptedKey = new FtString(this);
            public final FtString ISOCodeNumeric = new FtString(this);
            /**
             * InputType is a typed lookup over LkSNCCInputType.
             */
            public final FtLookup<LkSNCCInputType> InputType = new FtLookup<>(this, LkSNCCInputType.class);
            public final FtBoolean IsEncrypted = new FtBoolean(this);
            public final FtString Track2 = new FtString(this);

            public DOPostCCAuthRequestRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The PostSignature request. */
        public static class DOPostSignatureRequest extends JvNode {
            public final FtUUID AuthId = new FtUUID(this);
            /**
             * The signature image travels as a string, and an LkSNImageFormat lookup gives its
             * format.
             */
            public final FtString Image = new FtString(this);
            public final FtLookup<LkSNImageFormat> ImageFormat = new FtLookup<>(this, LkSNImageFormat.class);
            /**
             * Retry is an integer count sent along with the signature.
             */
            public final FtInteger Retry = new FtInteger(this);

            public DOPostSignatureRequest(JvNode parentNode) {
                super(parentNode);
            }
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        public final DOPostCCAuthRequestAnswer PostCCAuthRequest = new DOPostCCAuthRequestAnswer(this);
        public final DOGetCCAuthStatusAnswer GetCCAuthStatus = new DOGetCCAuthStatusAnswer(this);

        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }

        /** The answer to GetCCAuthStatus. */
        public static class DOGetCCAuthStatusAnswer extends JvDocument {
            /**
             * Unlike the other answer nodes, this one extends JvDocument and has a no-argument
             * constructor, so a status answer can be built without a parent.
             */
            public final FtUUID AuthId = new FtUUID(this);
            public final FtLookup<LkSNCCAuthStatus> AuthStatus = new FtLookup<>(this, LkSNCCAuthStatus.class);
            public final FtString AuthTxtMessage = new FtString(this);
            public final FtString CustomData = new FtString(this);
            public final FtLookup<LkSNUploadStatus> ReqStatus = new FtLookup<>(this, LkSNUploadStatus.class);

            public DOGetCCAuthStatusAnswer() {
            }

            public DOGetCCAuthStatusAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to PostCCAuthRequest. */
        public static class DOPostCCAuthRequestAnswer extends JvNode {
            /**
             * The AuthId returned here is the one the status and signature requests carry.
             */
            public final FtUUID AuthId = new FtUUID(this);

            public DOPostCCAuthRequestAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }
    }
}

/*
 * Describes the request and answer trees exchanged for account commands. A DORequest and a
 * DOAnswer node hang off the command, and each is built from typed field objects that receive
 * their owning node as parent. The request carries a Command string next to one sub-node per
 * operation. The answer carries a same-named sub-node for each operation that returns data, so
 * request and answer nodes with one name belong together. Search and CreditSearch page their
 * results with PagePos and RecordPerPage and report a TotalRecordCount, while LoadEntAccount
 * answers with a whole DOEnt_Account.
 */
package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtDate;
import com.alvorio.cl.document.FtIntArray;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtStringArray;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.entity.dataobject.DOEnt_Account;
import com.alvorio.ticket.dataobject.DOAccount;
import com.alvorio.ticket.dataobject.DOAccountRef;
import com.alvorio.ticket.dataobject.DOCredit;
import com.alvorio.ticket.dataobject.DOVoucher;
import com.alvorio.ticket.lookup.LkSNEntityType;

/**
 * The Account command of the back office: account searches (accounts, credit, duplicates),
 * account and voucher loading, account saving and the sale channel change.
 */
public class DOCmd_Account extends DOCmdBase {
    /**
     * Both trees are created with this command as their parent node, so they exist from the moment
     * the command object is constructed.
     */
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        /**
         * Command names the operation, but every operation sub-node below is built at once,
         * whatever value Command holds.
         */
        public final FtString Command = new FtString(this);
        public final DOSearchRequest Search = new DOSearchRequest(this);
        public final DOCreditSearchRequest CreditSearch = new DOCreditSearchRequest(this);
        public final DOLoadEntAccountRequest LoadEntAccount = new DOLoadEntAccountRequest(this);
        public final DOLoadEntVoucherRequest LoadEntVoucher = new DOLoadEntVoucherRequest(this);
        public final DOSaveAccountRequest SaveAccount = new DOSaveAccountRequest(this);
        public final DOSearchDuplicatesRequest SearchDuplicates = new DOSearchDuplicatesRequest(this);
        public final DOUpdateSaleChannelRequest UpdateSaleChannel = new DOUpdateSaleChannelRequest(this);

        /**
         * Java runs the field initializers above right after super(parentNode), so every operation
         * node already has this node as parent when the constructor returns.
         */
        public DORequest(JvNode parentNode) {
            super(parentNode);
        }

        /** The CreditSearch request. */
        public static class DOCreditSearchRequest extends JvDocument {
            public final FtUUID AccountId = new FtUUID(this);
            /**
             * An integer array, so several credit status codes can be sent in one request.
             */
            public final FtIntArray CreditStatus = new FtIntArray(this);
            /**
             * DueDate and IssueDate each come as a From/To pair of dates, bounding the search on
             * both sides.
             */
            public final FtDate DueDateFrom = new FtDate(this);
            public final FtDate DueDateTo = new FtDate(this);
            public final FtDate IssueDateFrom = new FtDate(this);
            public final FtDate IssueDateTo = new FtDate(this);
            /**
             * Paging pair: RecordPerPage sets the page size and PagePos the page, and the answer
             * reports TotalRecordCount beside the list; for example, 45 records at 20 per page
             * make 3 pages.
             */
            public final FtInteger PagePos = new FtInteger(this);
            public final FtInteger RecordPerPage = new FtInteger(this);

            /**
             * The no-argument constructor lets this request be built without a parent node, which
             * the JvNode-based siblings such as DOLoadEntAccountRequest cannot do.
             */
            public DOCreditSearchRequest() {
            }

            /**
             * Used when the request is embedded under DORequest.
             */
            public DOCreditSearchRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The Search request. */
        public static class DOSearchRequest extends JvDocument {
            public final FtUUID AccountId = new FtUUID(this);
            public final FtString Address = new FtString(this);
            public final FtUUID CategoryBranchId = new FtUUID(this);
            public final FtString City = new FtString(this);
            /**
             * An integer array of entity type codes, so one search can cover several entity types.
             */
            public final FtIntArray EntityTypes = new FtIntArray(this);
            public final FtString FullText = new FtString(this);
            public final FtString MediaCode = new FtString(this);
            /**
             * Same paging pair as the credit search; the matching answer also carries
             * TotalRecordCount.
             */
            public final FtInteger PagePos = new FtInteger(this);
            public final FtBoolean PayOnCreditOnly = new FtBoolean(this);
            public final FtString Province = new FtString(this);
            public final FtInteger RecordPerPage = new FtInteger(this);
            public final FtUUID WaiterByOpAreaId = new FtUUID(this);

            /**
             * Like the credit search request, this one can be built standalone as well as under
             * DORequest.
             */
            public DOSearchRequest() {
            }

            public DOSearchRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The LoadEntAccount request. */
        public static class DOLoadEntAccountRequest extends JvNode {
            public final FtUUID AccountId = new FtUUID(this);

            public DOLoadEntAccountRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The LoadEntVoucher request. */
        public static class DOLoadEntVoucherRequest extends JvNode {
            public final FtUUID AccountId = new FtUUID(this);
            /**
             * The voucher is given by its code together with the account id.
             */
            public final FtString VoucherCode = new FtString(this);

            public DOLoadEntVoucherRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The SaveAccount request. */
        public static class DOSaveAccountRequest extends JvNode {
            /**
             * The whole account object is sent, and the SaveAccount answer returns a DOAccount of
             * the same type.
             */
            public final DOAccount Account = new DOAccount(this);

            public DOSaveAccountRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The SearchDuplicates request. */
        public static class DOSearchDuplicatesRequest extends JvNode {
            /**
             * A typed lookup: the class argument ties the field to LkSNEntityType values, while
             * Values holds the strings to match.
             */
            public final FtLookup<LkSNEntityType> EntityType = new FtLookup<>(this, LkSNEntityType.class);
            public final FtStringArray Values = new FtStringArray(this);

            public DOSearchDuplicatesRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The UpdateSaleChannel request. */
        public static class DOUpdateSaleChannelRequest extends JvNode {
            /**
             * Both ids are plain UUIDs: one for the account, one for the sale channel.
             */
            public final FtUUID AccountId = new FtUUID(this);
            public final FtUUID SaleChannelId = new FtUUID(this);

            public DOUpdateSaleChannelRequest(JvNode parentNode) {
                super(parentNode);
            }
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        public final DOCreditSearchAnswer CreditSearch = new DOCreditSearchAnswer(this);
        /**
         * LoadEntAccount answers with the entity object itself, not with a wrapper node as the
         * other answers use.
         */
        public final DOEnt_Account LoadEntAccount = new DOEnt_Account(this);
        public final DOLoadEntVoucherAnswer LoadEntVoucher = new DOLoadEntVoucherAnswer(this);
        public final DOSaveAccountAnswer SaveAccount = new DOSaveAccountAnswer(this);
        public final DOSearchAnswer Search = new DOSearchAnswer(this);
        public final DOSearchDuplicatesAnswer SearchDuplicates = new DOSearchDuplicatesAnswer(this);

        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }

        /** The answer to CreditSearch. */
        public static class DOCreditSearchAnswer extends JvNode {
            /**
             * Holds DOCredit items under the label Credit, with TotalRecordCount beside them for
             * paging.
             */
            public final FtList<DOCredit> CreditList = new FtList<>(this, DOCredit.class, "Credit");
            public final FtInteger TotalRecordCount = new FtInteger(this);

            public DOCreditSearchAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to Search. */
        public static class DOSearchAnswer extends JvNode {
            /**
             * Search and SearchDuplicates both answer with DOAccountRef lists labelled Account,
             * but only Search adds a TotalRecordCount.
             */
            public final FtList<DOAccountRef> AccountList = new FtList<>(this, DOAccountRef.class, "Account");
            public final FtInteger TotalRecordCount = new FtInteger(this);

            public DOSearchAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to LoadEntVoucher. */
        public static class DOLoadEntVoucherAnswer extends JvNode {
            public final DOVoucher Voucher = new DOVoucher(this);

            public DOLoadEntVoucherAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to SaveAccount. */
        public static class DOSaveAccountAnswer extends JvNode {
            public final DOAccount Account = new DOAccount(this);

            public DOSaveAccountAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to SearchDuplicates. */
        public static class DOSearchDuplicatesAnswer extends JvNode {
            public final FtList<DOAccountRef> AccountList = new FtList<>(this, DOAccountRef.class, "Account");

            public DOSearchDuplicatesAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }
    }
}

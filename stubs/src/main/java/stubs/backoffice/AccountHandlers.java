package stubs.backoffice;

import com.alvorio.cl.JvDate2;
import com.alvorio.cl.lookup.LkCommonStatus;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.entity.dataobject.DOEnt_Account;
import com.alvorio.entity.dataobject.DOEnt_Category;
import com.alvorio.entity.dataobject.DOEnt_Product;
import com.alvorio.entity.dataobject.DOEnt_Workstation;
import com.alvorio.service.dataobject.DOCmd_Account;
import com.alvorio.service.dataobject.DOCmd_Action;
import com.alvorio.service.dataobject.DOCmd_Media;
import com.alvorio.service.dataobject.DOCmd_Note;
import com.alvorio.service.dataobject.DOCmd_Portfolio;
import com.alvorio.service.dataobject.DOCmd_PostTransaction;
import com.alvorio.service.dataobject.DOCmd_Ticket;
import com.alvorio.service.dataobject.DOCmd_Validate;
import com.alvorio.snapp.encode.EncDateBase;
import com.alvorio.snapp.encode.EncType;
import com.alvorio.ticket.dataobject.DOAccount;
import com.alvorio.ticket.dataobject.DOAccountRef;
import com.alvorio.ticket.dataobject.DOBiometric;
import com.alvorio.ticket.dataobject.DOCredit;
import com.alvorio.ticket.dataobject.DOGuestProductType;
import com.alvorio.ticket.dataobject.DOIncProductRef;
import com.alvorio.ticket.dataobject.DOLocationOwner;
import com.alvorio.ticket.dataobject.DOMediaRef;
import com.alvorio.ticket.dataobject.DOMembershipActivity;
import com.alvorio.ticket.dataobject.DOMembershipPoint;
import com.alvorio.ticket.dataobject.DOMetaDataItem;
import com.alvorio.ticket.dataobject.DOMetaField;
import com.alvorio.ticket.dataobject.DOPerformanceRef;
import com.alvorio.ticket.dataobject.DOPortfolio;
import com.alvorio.ticket.dataobject.DOPortfolioRef;
import com.alvorio.ticket.dataobject.DOPortfolioSlot;
import com.alvorio.ticket.dataobject.DOSaleChannel;
import com.alvorio.ticket.dataobject.DOTicketRef;
import com.alvorio.ticket.dataobject.DOTicketUsageRef;
import com.alvorio.ticket.dataobject.DOVoucher;
import com.alvorio.ticket.dataobject.DOWalletActivity;
import com.alvorio.ticket.lookup.LkSNAccessPointOperatorCmd;
import com.alvorio.ticket.lookup.LkSNAccountStatus;
import com.alvorio.ticket.lookup.LkSNActionStatus;
import com.alvorio.ticket.lookup.LkSNCreditStatus;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNErrorCode;
import com.alvorio.ticket.lookup.LkSNMetaFieldType;
import com.alvorio.ticket.lookup.LkSNPaymentType;
import com.alvorio.ticket.lookup.LkSNPortfolioSlotLogType;
import com.alvorio.ticket.lookup.LkSNTicketStatus;
import com.alvorio.ticket.lookup.LkSNTicketUsageType;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.ticket.lookup.LkSNValidateResult;
import com.alvorio.ticket.lookup.LkSNVoucherStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import stubs.backoffice.BackOfficeServer.BoError;
import stubs.backoffice.BackOfficeServer.Registry;

/**
 * The stand-in's handlers for customers and what they hold: accounts, notes, actions, portfolios
 * (wallet, membership points, biometrics, usages), media, tickets and the validation of a media
 * at an access point.
 */
final class AccountHandlers {

    private AccountHandlers() {
    }

    static void register(Registry r) {
        r.on(DOCmd_Account.class, "Search", AccountHandlers::accountSearch);
        r.on(DOCmd_Account.class, "CreditSearch", AccountHandlers::creditSearch);
        r.on(DOCmd_Account.class, "LoadEntAccount", (cmd, c) -> cmd.Answer.LoadEntAccount.Account.assign(account(c.st, cmd.Request.LoadEntAccount.AccountId.getString())));
        r.on(DOCmd_Account.class, "LoadEntVoucher", (cmd, c) -> {
            DOVoucher v = c.st.voucherByCode(cmd.Request.LoadEntVoucher.VoucherCode.getString());
            if (v == null || !cmd.Request.LoadEntVoucher.AccountId.isNull() && !BoStore.same(v.AccountId, cmd.Request.LoadEntVoucher.AccountId.getString()))
                throw new BoError(LkSNErrorCode.VoucherNotInMemory.getCode(), "Voucher not found: " + cmd.Request.LoadEntVoucher.VoucherCode.getEmptyString());
            cmd.Answer.LoadEntVoucher.Voucher.assign(v);
        });
        r.on(DOCmd_Account.class, "SaveAccount", AccountHandlers::saveAccount);
        r.on(DOCmd_Account.class, "SearchDuplicates", (cmd, c) -> {
            LookupItem type = cmd.Request.SearchDuplicates.EntityType.getLkValue();
            String[] values = cmd.Request.SearchDuplicates.Values.getArray();
            if (values.length == 0)
                throw BoError.bad("No value to compare");
            for (DOEnt_Account a : c.st.entities(DOEnt_Account.class)) {
                if (type != null && !a.Account.EntityType.isLookup(type))
                    continue;
                boolean all = true;
                for (String v : values) {
                    boolean found = false;
                    for (DOMetaDataItem m : a.Account.MetaDataList)
                        found |= m.Value.getEmptyString().trim().equalsIgnoreCase(v == null ? "" : v.trim());
                    all &= found;
                }
                if (all)
                    accountRef(c.st, a.Account, cmd.Answer.SearchDuplicates.AccountList.add());
            }
        });
        r.on(DOCmd_Account.class, "UpdateSaleChannel", (cmd, c) -> {
            DOAccount a = account(c.st, cmd.Request.UpdateSaleChannel.AccountId.getString());
            String scId = cmd.Request.UpdateSaleChannel.SaleChannelId.getNullString();
            DOSaleChannel sc = null;
            for (DOSaleChannel x : c.st.saleChannels)
                if (BoStore.same(x.SaleChannelId, scId))
                    sc = x;
            if (scId != null && sc == null)
                throw BoError.notFound("Sale channel " + scId);
            a.AccountFinance.SaleChannelId.setString(scId);
            a.AccountFinance.SaleChannelCode.setString(sc == null ? null : sc.SaleChannelCode.getString());
            a.AccountFinance.SaleChannelName.setString(sc == null ? null : sc.SaleChannelName.getString());
            c.st.changed(a.EntityType.getLkValue(), a.AccountId.getString(), true);
        });
        r.on(DOCmd_Note.class, "AddNote", (cmd, c) -> {
            DOCmd_Note.DORequest.DOAddNoteRequest q = cmd.Request.AddNote;
            if (q.Note.getEmptyString().trim().isEmpty())
                throw BoError.bad("Empty note");
            addNote(c, q.EntityType.getLkValue(), q.EntityId.getString(), q.Note.getString());
        });
        r.on(DOCmd_Note.class, "Search", (cmd, c) -> {
            DOCmd_Note.DORequest.DOSearchRequest q = cmd.Request.Search;
            List<BoStore.NoteRec> list = BoStore.filter(c.st.notes, n -> BoStore.key(n.entityId).equals(BoStore.key(q.EntityId)));
            list.sort(Comparator.comparing((BoStore.NoteRec n) -> n.note.NoteDateTime.getDate2()).reversed());
            cmd.Answer.Search.TotalRecordCount.setInt(list.size());
            for (BoStore.NoteRec n : BoStore.page(list, q.PagePos, q.RecordPerPage))
                cmd.Answer.Search.NoteList.add().assign(n.note);
        });
        r.on(DOCmd_Action.class, "Search", (cmd, c) -> {
            DOCmd_Action.DORequest.DOSearchRequest q = cmd.Request.Search;
            List<BoStore.ActionRec> list = BoStore.filter(c.st.actions, a -> q.SaleId.isNull() || BoStore.same(q.SaleId, a.saleId));
            cmd.Answer.Search.TotalRecordCount.setInt(list.size());
            for (BoStore.ActionRec a : BoStore.page(list, q.PagePos, q.RecordPerPage)) {
                DOCmd_Action.DOAnswer.DOSearchAnswer.DOActionItem item = cmd.Answer.Search.ActionList.add();
                item.ActionId.setString(a.actionId);
                item.CreateDateTime.setDate2(a.createDateTime);
                item.CloseDateTime.setDate2(a.closeDateTime);
                item.ActionStatus.setLkValue(a.closeDateTime == null ? LkSNActionStatus.Draft : LkSNActionStatus.Sent);
                item.CommonStatus.setLkValue(a.closeDateTime == null ? LkCommonStatus.Active : LkCommonStatus.Completed);
            }
        });
        r.on(DOCmd_Action.class, "LastResEmail", (cmd, c) -> {
            DOCmd_Action.DORequest.DOLastResEmail q = cmd.Request.LastResEmail;
            BoStore.SaleRec s = q.SaleId.isNull() ? c.st.saleByCode(q.SaleCode.getString()) : c.st.sales.get(BoStore.key(q.SaleId));
            if (s == null)
                throw BoError.notFound("Sale " + q.SaleId.isNull(q.SaleCode.getEmptyString()));
            if (s.accountId == null || BoStore.metaValue(c.st.account(s.accountId).Account.MetaDataList.getItems(), LkSNMetaFieldType.EmailAddress1) == null)
                throw BoError.bad("Sale " + s.sale.SaleCode.getString() + " has no account with an e-mail address");
            cmd.Answer.LastResEmail.ActionId.setString(addAction(c.st, s).actionId);
        });
        registerPortfolio(r);
        r.on(DOCmd_Media.class, "Search", AccountHandlers::mediaSearch);
        r.on(DOCmd_Media.class, "LookupByMediaCode", (cmd, c) -> {
            String code = cmd.Request.LookupByMediaCode.MediaCode.getString();
            Object[] pm = "last".equals(code) ? lastMedia(c) : c.st.mediaByCode(code);
            if (pm == null)
                throw new BoError(LkSNErrorCode.MediaNotInMemory.getCode(), "Media not found: " + cmd.Request.LookupByMediaCode.MediaCode.getEmptyString());
            mediaRef(c.st, ((DOPortfolio.DOMedia) pm[1]).MediaId.getString(), cmd.Answer.LookupByMediaCode.Media);
        });
        r.on(DOCmd_Media.class, "ExternalMediaCodeExists", (cmd, c) -> {
            String code = cmd.Request.ExternalMediaCodeExists.MediaCode.getEmptyString().trim();
            boolean exists = c.st.mediaByCode(code) != null;
            for (List<String> pool : c.st.extMediaCodes.values())
                exists |= pool.contains(code);
            cmd.Answer.ExternalMediaCodeExists.Exists.setBoolean(exists);
        });
        r.on(DOCmd_Media.class, "PickExternalMediaCode", (cmd, c) -> {
            List<String> pool = c.st.extMediaCodes.get(BoStore.key(cmd.Request.PickExternalMediaCode.TagId));
            if (pool == null)
                throw BoError.notFound("External media codes of tag " + cmd.Request.PickExternalMediaCode.TagId.getEmptyString());
            while (!pool.isEmpty()) {
                String code = pool.remove(0);
                if (c.st.mediaByCode(code) == null) {
                    cmd.Answer.PickExternalMediaCode.MediaCode.setString(code);
                    return;
                }
            }
        });
        r.on(DOCmd_Ticket.class, "Search", (cmd, c) -> {
            DOCmd_Ticket.DORequest.DOSearchRequest q = cmd.Request.Search;
            List<String> ids = new ArrayList<>();
            // the upgrade chain: the ticket and the ones it was upgraded from
            List<String> chain = new ArrayList<>();
            BoStore.TicketRec link = q.UpgradeTicketId.isNull() ? null : c.st.tickets.get(BoStore.key(q.UpgradeTicketId));
            while (link != null && !chain.contains(BoStore.key(link.ticketId))) {
                chain.add(BoStore.key(link.ticketId));
                link = link.upgradedFrom == null ? null : c.st.tickets.get(BoStore.key(link.upgradedFrom));
            }
            for (BoStore.TicketRec tr : c.st.tickets.values()) {
                DOPortfolio.DOTicket tk = (DOPortfolio.DOTicket) c.st.ticket(tr.ticketId)[1];
                if ((q.PortfolioId.isNull() || BoStore.same(q.PortfolioId, tr.portfolioId))
                        && (q.UpgradeTicketId.isNull() || chain.contains(BoStore.key(tr.ticketId)) || BoStore.same(tk.RenewDstTicketId, q.UpgradeTicketId.getString())))
                    ids.add(tr.ticketId);
            }
            cmd.Answer.Search.TotalRecordCount.setInt(ids.size());
            for (String id : BoStore.page(ids, q.PagePos, q.RecordPerPage))
                ticketRef(c.st, id, cmd.Answer.Search.TicketList.add());
        });
        r.on(DOCmd_Ticket.class, "GetMembershipLimitQty", (cmd, c) -> {
            // the units of the product the membership's tickets include, less those already taken
            DOCmd_Ticket.DORequest.DOGetMembershipLimitQtyRequest q = cmd.Request.GetMembershipLimitQty;
            if (c.st.product(q.ProductId.getString()) == null)
                throw BoError.notFound("Product " + q.ProductId.getEmptyString());
            int total = 0, taken = 0;
            for (Object[] inc : included(c.st, portfolio(c.st, q.PortfolioId.getString())))
                if (BoStore.same(q.ProductId, (String) inc[0])) {
                    total = (Integer) inc[1];
                    taken = (Integer) inc[2];
                }
            cmd.Answer.GetMembershipLimitQty.QtyTotal.setInt(total);
            cmd.Answer.GetMembershipLimitQty.QtyAvailable.setInt(Math.max(0, total - taken));
        });
        r.on(DOCmd_Validate.class, "", AccountHandlers::validate);
    }

    ////////////////////////////////////////////////////////////////////
    //// Accounts

    static DOAccount account(BoStore st, String id) {
        DOEnt_Account a = st.account(id);
        if (a == null)
            throw BoError.notFound("Account " + id);
        a.Account.NoteCount.setInt(noteCount(st, id));
        a.Account.PortfolioCount.setInt(portfolios(st, id).size());
        a.Account.InstallmentContractCount.setInt(BoStore.filter(st.contracts.values(), ic -> BoStore.key(ic.accountId).equals(BoStore.key(id))).size());
        // the masks of the account's category shape its form
        DOEnt_Category cat = a.Account.CategoryId.isNull() ? null : st.entity(DOEnt_Category.class, a.Account.CategoryId.getString());
        if (a.Account.MaskIDs.isEmpty() && cat != null)
            a.Account.MaskIDs.assign(cat.Category.MaskIDs);
        credits(st, a.Account);
        // the points history of its portfolios, the latest first, each move with the balance after it
        a.Account.MembershipTransactionList.clear();
        for (DOPortfolio p : portfolios(st, id)) {
            Map<String, Long> after = new HashMap<>();
            List<BoStore.PointMove> moves = BoStore.filter(st.pointMoves, m -> BoStore.same(p.PortfolioId, m.portfolioId));
            for (int i = moves.size() - 1; i >= 0; i--) {
                BoStore.PointMove m = moves.get(i);
                long balance = after.computeIfAbsent(BoStore.key(m.membershipPointId), k -> points(st, p.PortfolioId.getString(), m.membershipPointId));
                DOAccount.DOMembershipTransaction mt = a.Account.MembershipTransactionList.add();
                mt.TransactionId.setString(m.transactionId);
                mt.LogDateTime.setDate2(m.dateTime);
                mt.MembershipPointId.setString(m.membershipPointId);
                mt.MembershipPointName.setString(pointName(st, m.membershipPointId));
                mt.TransactionCode.setString(m.entityCode);
                mt.Points.setMoney(m.amount);
                mt.Balance.setMoney(balance);
                after.put(BoStore.key(m.membershipPointId), balance - m.amount);
            }
        }
        return a.Account;
    }

    /**
     * Fills the account's open credit from its credit payments, and its advance deposit: what the
     * deposits on the account paid, less the advance payments made with it.
     */
    private static void credits(BoStore st, DOAccount a) {
        long open = 0, deposit = 0;
        for (BoStore.TrnRec t : st.transactions.values())
            for (BoStore.PayRec p : t.payments) {
                if (p.pay.PaymentType.isLookup(LkSNPaymentType.Credit) && BoStore.same(p.pay.CreditLine.AccountId, a.AccountId.getString()) && p.settledBy == null)
                    open += p.pay.PaymentAmount.getMoney();
                if (p.tookNothing())
                    continue;
                if (t.doc.Request.TransactionType.isLookup(LkSNTransactionType.DepositOnAccount) && BoStore.same(t.doc.Request.AccountId, a.AccountId.getString()))
                    deposit += p.pay.PaymentAmount.getMoney();
                else if (p.pay.PaymentType.isLookup(LkSNPaymentType.AdvancedPayment) && BoStore.same(p.pay.CreditLine.AccountId, a.AccountId.getString()))
                    deposit -= p.pay.PaymentAmount.getMoney();
            }
        a.AccountFinance.TotalOpen.setMoney(open);
        a.AccountFinance.AdvDeposit.setMoney(deposit);
        if (!a.AccountFinance.TotalCredit.isNull())
            a.AccountFinance.TotalAvailable.setMoney(a.AccountFinance.TotalCredit.getMoney() - open);
        a.AccountFinance.OutstandingDebt.setBoolean(open > 0);
    }

    static List<DOPortfolio> portfolios(BoStore st, String accountId) {
        return BoStore.filter(st.portfolios.values(), p -> BoStore.same(p.AccountId, accountId));
    }

    static int noteCount(BoStore st, String entityId) {
        return BoStore.filter(st.notes, n -> BoStore.key(n.entityId).equals(BoStore.key(entityId))).size();
    }

    static void addNote(BoCall c, LookupItem type, String entityId, String text) {
        if (c.st.account(entityId) == null && !c.st.sales.containsKey(BoStore.key(entityId)) && !c.st.portfolios.containsKey(BoStore.key(entityId))
                && !c.st.transactions.containsKey(BoStore.key(entityId)))
            throw BoError.notFound("Entity " + entityId);
        BoStore.NoteRec n = new BoStore.NoteRec();
        n.entityId = entityId;
        n.entityType = type;
        n.note.Note.setString(text);
        n.note.NoteDateTime.setDate2(JvDate2.now());
        n.note.UserAccountName.setString(c.userName());
        c.st.notes.add(n);
    }

    private static String accountCode(BoStore st) {
        return new EncDateBase(EncType.Account, st.licenseId, 0, System.currentTimeMillis(), st.nextServerSerial()) {
        }.getBarcode();
    }

    /**
     * Stores an account (new when it has no id): code, display name from the names, tax exemption
     * count, note and picture.
     */
    private static void saveAccount(DOCmd_Account cmd, BoCall c) {
        DOAccount in = cmd.Request.SaveAccount.Account;
        if (in.isEmpty())
            throw BoError.bad("No account data");
        if (in.EntityType.isNull() || !BoStore.isAccountType(in.EntityType.getLkValue()))
            throw BoError.bad("An account is a person or an organization");
        DOEnt_Account ent = in.AccountId.isNull() ? null : c.st.account(in.AccountId.getString());
        boolean isNew = ent == null;
        if (isNew) {
            ent = new DOEnt_Account();
            ent.Account.assign(in);
            if (in.AccountId.isNull())
                ent.Account.AccountId.setString(BoStore.newId());
            ent.Account.AccountCode.setString(accountCode(c.st));
            if (ent.Account.AccountStatus.isNull())
                ent.Account.AccountStatus.setLkValue(LkSNAccountStatus.Active);
            c.st.putEntity(DOEnt_Account.class, ent.Account.AccountId.getString(), ent);
        } else {
            String code = ent.Account.AccountCode.getString();
            ent.Account.assign(in);
            ent.Account.AccountCode.setString(code);
        }
        DOAccount a = ent.Account;
        // the posted items name their meta field; its type comes from the field's definition
        for (DOMetaDataItem m : a.MetaDataList)
            for (DOMetaField f : c.st.metaFields)
                if (m.MetaFieldType.isNull() && BoStore.same(f.MetaFieldId, m.MetaFieldId.getString()))
                    m.MetaFieldType.assign(f.MetaFieldType);
        String first = BoStore.metaValue(a.MetaDataList.getItems(), LkSNMetaFieldType.FirstName);
        String last = BoStore.metaValue(a.MetaDataList.getItems(), LkSNMetaFieldType.LastName);
        if (a.DisplayName.isNull() || first != null || last != null)
            a.DisplayName.setString(((first == null ? "" : first) + " " + (last == null ? "" : last)).trim());
        if (a.DisplayName.getEmptyString().isEmpty())
            throw BoError.bad("The account needs a name");
        // the tax exemption certificates on file: the one the account names
        a.TaxExemptCount.setInt(a.TaxExemptCertificateCode.isNull() ? 0 : 1);
        // the category with the names above it ("Persons / Members"): the longest path any category gives
        String catPath = null;
        for (DOEnt_Category root : c.st.entities(DOEnt_Category.class)) {
            String path = categoryPath(root.Category, a.CategoryId.getNullString());
            if (path != null && (catPath == null || path.length() > catPath.length()))
                catPath = path;
        }
        if (catPath != null)
            a.CategoryRecursiveName.setString(catPath);
        if (!a.NewNote.isNull()) {
            addNote(c, a.EntityType.getLkValue(), a.AccountId.getString(), a.NewNote.getString());
            a.NewNote.setNull();
        }
        if (!a.NewProfilePicture.isNull()) {
            BoStore.RepoRec pic = new BoStore.RepoRec();
            pic.repositoryId = BoStore.newId();
            pic.entityId = a.AccountId.getString();
            pic.entityType = a.EntityType.getLkValue();
            pic.data = a.NewProfilePicture.getString();
            c.st.repository.put(BoStore.key(pic.repositoryId), pic);
            a.ProfilePictureId.setString(pic.repositoryId);
            a.NewProfilePicture.setNull();
        }
        for (DOPortfolio p : portfolios(c.st, a.AccountId.getString()))
            c.st.setPortfolioAccount(p, a.AccountId.getString());
        c.st.changed(a.EntityType.getLkValue(), a.AccountId.getString(), true);
        cmd.Answer.SaveAccount.Account.assign(account(c.st, a.AccountId.getString()));
    }

    private static String categoryPath(DOEnt_Category.DOCategory node, String categoryId) {
        if (BoStore.same(node.CategoryId, categoryId))
            return node.CategoryName.getString();
        for (DOEnt_Category.DOCategory child : node.CategoryList) {
            String path = categoryPath(child, categoryId);
            if (path != null)
                return node.CategoryName.getString() + " / " + path;
        }
        return null;
    }

    static void accountRef(BoStore st, DOAccount a, DOAccountRef r) {
        List<DOMetaDataItem> md = a.MetaDataList.getItems();
        r.AccountId.assign(a.AccountId);
        r.AccountCode.assign(a.AccountCode);
        r.AccountStatus.assign(a.AccountStatus);
        r.DisplayName.assign(a.DisplayName);
        r.EntityType.assign(a.EntityType);
        r.IconName.assign(a.IconName);
        r.ProfilePictureId.assign(a.ProfilePictureId);
        r.CategoryRecursiveName.assign(a.CategoryRecursiveName);
        r.FirstName.setString(BoStore.metaValue(md, LkSNMetaFieldType.FirstName));
        r.LastName.setString(BoStore.metaValue(md, LkSNMetaFieldType.LastName));
        r.EmailAddress.setString(BoStore.metaValue(md, LkSNMetaFieldType.EmailAddress1));
        String address = BoStore.metaValue(md, LkSNMetaFieldType.Address1), zip = BoStore.metaValue(md, LkSNMetaFieldType.ZipCode);
        r.CalcAddress.setString(address == null && zip == null ? null : ((address == null ? "" : address) + " " + (zip == null ? "" : zip)).trim());
        List<String> phones = new ArrayList<>();
        for (LookupItem t : new LookupItem[] {LkSNMetaFieldType.HomePhone, LkSNMetaFieldType.BusinessPhone})
            if (BoStore.metaValue(md, t) != null)
                phones.add(BoStore.metaValue(md, t));
        r.CalcPhones.setString(phones.isEmpty() ? null : String.join(", ", phones));
        r.NoteCount.setInt(noteCount(st, a.AccountId.getString()));
        List<DOBiometric> bio = st.biometrics.get(BoStore.key(a.AccountId));
        r.BiometricTemplateCount.setInt(bio == null ? 0 : bio.size());
        List<String> locs = new ArrayList<>();
        for (DOLocationOwner lo : a.LocationList)
            locs.add(lo.LocationAccountId.getString());
        r.RelatedLocationIDs.setArray(locs.toArray(new String[0]));
    }

    /** True when the category is the branch or below it. */
    private static boolean inBranch(DOEnt_Category.DOCategory node, String branchId, String catId, boolean inside) {
        inside |= BoStore.same(node.CategoryId, branchId);
        if (inside && BoStore.same(node.CategoryId, catId))
            return true;
        for (DOEnt_Category.DOCategory child : node.CategoryList)
            if (inBranch(child, branchId, catId, inside))
                return true;
        return false;
    }

    private static void accountSearch(DOCmd_Account cmd, BoCall c) {
        DOCmd_Account.DORequest.DOSearchRequest q = cmd.Request.Search;
        int[] types = q.EntityTypes.getArray();
        DOPortfolio byMedia = null;
        if (!q.MediaCode.isNull()) {
            Object[] pm = c.st.mediaByCode(q.MediaCode.getString());
            if (pm == null) {
                cmd.Answer.Search.TotalRecordCount.setInt(0);
                return;
            }
            byMedia = (DOPortfolio) pm[0];
        }
        final DOPortfolio media = byMedia;
        List<String> waiters = new ArrayList<>();
        if (!q.WaiterByOpAreaId.isNull())
            for (Map.Entry<String, String> e : c.st.loggedIn.entrySet()) {
                DOEnt_Workstation.DOWorkstation ws = c.st.workstation(e.getValue());
                if (ws != null && BoStore.same(ws.OpAreaId, q.WaiterByOpAreaId.getString()))
                    waiters.add(e.getKey());
            }
        List<DOEnt_Account> list = BoStore.filter(c.st.entities(DOEnt_Account.class), ent -> {
            DOAccount a = ent.Account;
            StringBuilder all = new StringBuilder(a.DisplayName.getEmptyString()).append(' ').append(a.AccountCode.getEmptyString());
            for (DOMetaDataItem m : a.MetaDataList)
                all.append(' ').append(m.Value.getEmptyString());
            if (types.length > 0 && Arrays.stream(types).noneMatch(t -> t == a.EntityType.getInt()))
                return false;
            if (!q.AccountId.isNull() && !BoStore.same(a.AccountId, q.AccountId.getString()))
                return false;
            if (!BoStore.like(all.toString(), q.FullText.getNullString()) || !BoStore.like(all.toString(), q.Address.getNullString())
                    || !BoStore.like(all.toString(), q.City.getNullString()) || !BoStore.like(all.toString(), q.Province.getNullString()))
                return false;
            if (media != null && !BoStore.same(a.AccountId, media.AccountId.getNullString()))
                return false;
            if (q.PayOnCreditOnly.getBoolean() && !(a.HasFinance.getBoolean() && a.AccountFinance.TotalCredit.getMoney() > 0))
                return false;
            if (!q.WaiterByOpAreaId.isNull() && !waiters.contains(BoStore.key(a.AccountId)))
                return false;
            if (!q.CategoryBranchId.isNull()) {
                boolean in = false;
                for (DOEnt_Category root : c.st.entities(DOEnt_Category.class))
                    in |= inBranch(root.Category, q.CategoryBranchId.getString(), a.CategoryId.getNullString(), false);
                return in;
            }
            return true;
        });
        list.sort(Comparator.comparing((DOEnt_Account a) -> a.Account.DisplayName.getEmptyString()));
        cmd.Answer.Search.TotalRecordCount.setInt(list.size());
        for (DOEnt_Account a : BoStore.page(list, q.PagePos, q.RecordPerPage))
            accountRef(c.st, a.Account, cmd.Answer.Search.AccountList.add());
    }

    /** The credit payments of accounts: open until the account's credit days are over. */
    private static void creditSearch(DOCmd_Account cmd, BoCall c) {
        DOCmd_Account.DORequest.DOCreditSearchRequest q = cmd.Request.CreditSearch;
        int[] status = q.CreditStatus.getArray();
        List<DOCredit> list = new ArrayList<>();
        for (BoStore.TrnRec t : c.st.transactions.values())
            for (BoStore.PayRec p : t.payments) {
                if (!p.pay.PaymentType.isLookup(LkSNPaymentType.Credit))
                    continue;
                String accountId = p.pay.CreditLine.AccountId.isNull(c.st.sales.get(BoStore.key(t.saleId)).accountId);
                if (!q.AccountId.isNull() && !BoStore.same(q.AccountId, accountId))
                    continue;
                DOEnt_Account a = accountId == null ? null : c.st.account(accountId);
                JvDate2 due = t.fiscalDate.addDays(a == null ? 0 : a.Account.AccountFinance.CreditDays.getInt());
                if (!q.IssueDateFrom.isNull() && t.fiscalDate.isBefore(q.IssueDateFrom.getDate2()) || !q.IssueDateTo.isNull() && t.fiscalDate.isAfter(q.IssueDateTo.getDate2())
                        || !q.DueDateFrom.isNull() && due.isBefore(q.DueDateFrom.getDate2()) || !q.DueDateTo.isNull() && due.isAfter(q.DueDateTo.getDate2()))
                    continue;
                LookupItem cs = p.settledBy == null ? LkSNCreditStatus.Opened : LkSNCreditStatus.Paid;
                if (status.length > 0 && Arrays.stream(status).noneMatch(x -> x == cs.getCode()))
                    continue;
                DOCredit cr = new DOCredit();
                cr.AccountId.setString(accountId);
                cr.CreditStatus.setLkValue(cs);
                cr.CommonStatus.setLkValue(p.settledBy != null ? LkCommonStatus.Completed : due.isBefore(JvDate2.date()) ? LkCommonStatus.Warning : LkCommonStatus.Active);
                cr.DueDate.setDate2(due);
                cr.IssueTransactionDesc.setString(t.code + " " + t.fiscalDate.getXMLDate());
                if (p.settledBy != null)
                    cr.SettleTransactionDesc.setString(p.settledBy.code + " " + p.settledBy.fiscalDate.getXMLDate());
                cr.PaymentAmount.assign(p.pay.PaymentAmount);
                cr.PaymentId.setString(p.paymentId);
                list.add(cr);
            }
        cmd.Answer.CreditSearch.TotalRecordCount.setInt(list.size());
        for (DOCredit cr : BoStore.page(list, q.PagePos, q.RecordPerPage))
            cmd.Answer.CreditSearch.CreditList.add().assign(cr);
    }

    /** The media the workstation's latest transaction issued ("last" at a media prompt), or null. */
    private static Object[] lastMedia(BoCall c) {
        Object[] last = null;
        for (BoStore.TrnRec t : c.st.transactions.values())
            if (BoStore.key(t.workstationId).equals(BoStore.key(c.wsId())) && !t.mediaIds.isEmpty())
                last = c.st.mediaById(t.mediaIds.get(t.mediaIds.size() - 1));
        return last;
    }

    /** Queues the e-mail of the sale's confirmation. */
    /** A draft e-mail of the sale to its account: the order confirmation. */
    static BoStore.ActionRec addAction(BoStore st, BoStore.SaleRec s) {
        BoStore.ActionRec a = new BoStore.ActionRec();
        a.actionId = BoStore.newId();
        a.saleId = s.saleId;
        a.createDateTime = JvDate2.now();
        DOEnt_Account acc = s.accountId == null ? null : st.account(s.accountId);
        a.to = acc == null ? "" : BoStore.metaValue(acc.Account.MetaDataList.getItems(), LkSNMetaFieldType.EmailAddress1);
        a.subject = "Your order " + s.sale.SaleCode.getEmptyString();
        a.body = "Dear " + (acc == null ? "customer" : acc.Account.DisplayName.getEmptyString()) + ",\nthank you for your order "
                + s.sale.SaleCode.getEmptyString() + " of " + String.format("%.2f", SaleHandlers.saleTotal(s) / 100.0) + ".";
        st.actions.add(a);
        return a;
    }

    /**
     * The back office's page of an e-mail action (admin?page=pos_email&id=...&ReadOnly=...), shown
     * by TPB_Email. A draft is edited (unless ReadOnly) and saved or sent by the page's scripts
     * doSave() and doSend(), which the program's Save and Send call: they submit the page's form
     * (cmd=save or send, subject, body). Once loaded, the page tells the program its status with
     * sendNSCommand('INFO', 'actionstatus=...') (the program offers Save for a draft).
     */
    static String emailPage(BoStore st, java.util.function.Function<String, String> param) {
        BoStore.ActionRec a = null;
        for (BoStore.ActionRec x : st.actions)
            if (BoStore.key(x.actionId).equals(BoStore.key(param.apply("id"))))
                a = x;
        if (a == null)
            return "<html><head><title>E-mail</title></head><body><p>No e-mail " + esc(param.apply("id")) + "</p></body></html>";
        boolean edit = !"true".equalsIgnoreCase(param.apply("ReadOnly"));
        String cmd = param.apply("cmd");
        if (a.closeDateTime == null && edit && (cmd.equals("save") || cmd.equals("send"))) {
            a.subject = param.apply("subject");
            a.body = param.apply("body");
        }
        if (a.closeDateTime == null && cmd.equals("send"))
            a.closeDateTime = JvDate2.now();
        LookupItem status = a.closeDateTime == null ? LkSNActionStatus.Draft : LkSNActionStatus.Sent;
        StringBuilder h = new StringBuilder("<html><head><title>E-mail</title><script type=\"text/javascript\">")
                .append("function submitAs(cmd) { var f = document.forms[0]; if (f) { f.cmd.value = cmd; f.submit(); } }")
                .append(" function doSave() { submitAs('save'); } function doSend() { submitAs('send'); }")
                .append(" window.onload = function() { sendNSCommand('INFO', 'actionstatus=").append(status.getCode()).append("'); };")
                .append("</script></head><body>");
        h.append("<p>").append(status.getName()).append(a.closeDateTime == null ? "" : " " + a.closeDateTime.format("yyyy-MM-dd HH:mm"))
                .append("</p><p>To: ").append(esc(a.to)).append("</p>");
        if (a.closeDateTime == null) {
            h.append("<form action=\"admin\" method=\"get\"><input type=\"hidden\" name=\"cmd\">");
            for (String name : new String[] {"page", "id", "WorkstationId", "UserAccountId", "ReadOnly"})
                h.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"").append(esc(param.apply(name))).append("\">");
            if (edit)
                h.append("<p>Subject <input type=\"text\" name=\"subject\" size=\"60\" value=\"").append(esc(a.subject)).append("\"></p>")
                        .append("<p><textarea name=\"body\" rows=\"10\" cols=\"60\">").append(esc(a.body)).append("</textarea></p>");
            else
                h.append("<h3>").append(esc(a.subject)).append("</h3><p>").append(esc(a.body).replace("\n", "<br>")).append("</p>");
            h.append("</form>");
        } else
            h.append("<h3>").append(esc(a.subject)).append("</h3><p>").append(esc(a.body).replace("\n", "<br>")).append("</p>");
        return h.append("</body></html>").toString();
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    ////////////////////////////////////////////////////////////////////
    //// Portfolios

    private static DOPortfolio portfolio(BoStore st, String id) {
        DOPortfolio p = st.portfolios.get(BoStore.key(id));
        if (p == null)
            throw BoError.notFound("Portfolio " + id);
        return p;
    }

    private static void registerPortfolio(Registry r) {
        r.on(DOCmd_Portfolio.class, "Search", (cmd, c) -> {
            DOCmd_Portfolio.DORequest.DOSearchRequest q = cmd.Request.Search;
            String account = q.AccountId.isNull(q.PortfolioGroupAccountId.getNullString());
            List<DOPortfolio> list = BoStore.filter(c.st.portfolios.values(), p -> (account == null || BoStore.same(p.AccountId, account))
                    && (q.PortfolioGroupPortfolioId.isNull() || BoStore.same(p.PortfolioId, q.PortfolioGroupPortfolioId.getString())));
            cmd.Answer.Search.TotalRecordCount.setInt(list.size());
            for (DOPortfolio p : BoStore.page(list, q.PagePos, q.RecordPerPage))
                portfolioRef(c, p, cmd.Answer.Search.PortfolioList.add());
        });
        r.on(DOCmd_Portfolio.class, "LookupByAccountId", (cmd, c) -> {
            account(c.st, cmd.Request.LookupByAccountId.AccountId.getString());
            for (DOPortfolio p : portfolios(c.st, cmd.Request.LookupByAccountId.AccountId.getString()))
                cmd.Answer.LookupByAccountId.PortfolioList.add().assign(p);
        });
        r.on(DOCmd_Portfolio.class, "LookupByPortfolioId", (cmd, c) -> {
            cmd.Answer.LookupByPortfolioId.Portfolio.assign(portfolio(c.st, cmd.Request.LookupByPortfolioId.PortfolioId.getString()));
            // each ticket with the payments of the sale that sold it
            for (DOPortfolio.DOTicket tk : cmd.Answer.LookupByPortfolioId.Portfolio.TicketList) {
                BoStore.TicketRec tr = c.st.tickets.get(BoStore.key(tk.TicketId));
                BoStore.SaleRec s = tr == null || tr.saleId == null ? null : c.st.sales.get(BoStore.key(tr.saleId));
                for (BoStore.TrnRec t : s == null ? List.<BoStore.TrnRec>of() : s.transactions)
                    for (BoStore.PayRec p : t.payments)
                        if (!p.tookNothing())
                            SaleHandlers.payRecap(p, t, tk.PaymentList.add());
            }
        });
        r.on(DOCmd_Portfolio.class, "SearchBiometric", (cmd, c) -> {
            DOCmd_Portfolio.DORequest.DOSearchBiometricRequest q = cmd.Request.SearchBiometric;
            List<DOBiometric> list = c.st.biometrics.get(BoStore.key(q.PortfolioId.isNull(q.AccountId.getNullString())));
            list = list == null ? new ArrayList<>() : list;
            cmd.Answer.SearchBiometric.TotalRecordCount.setInt(list.size());
            for (DOBiometric b : BoStore.page(list, q.PagePos, q.RecordPerPage))
                cmd.Answer.SearchBiometric.BiometricList.add().assign(b);
        });
        r.on(DOCmd_Portfolio.class, "AddBiometric", (cmd, c) -> {
            DOCmd_Portfolio.DORequest.DOAddBiometricRequest q = cmd.Request.AddBiometric;
            String owner = biometricOwner(c.st, q.AccountId.getNullString(), q.PortfolioId.getNullString());
            if (q.Template.isNull())
                throw BoError.bad("No template");
            List<DOBiometric> list = c.st.biometrics.computeIfAbsent(BoStore.key(owner), k -> new ArrayList<>());
            DOBiometric b = new DOBiometric();
            b.BiometricSerial.setInt(list.stream().mapToInt(x -> x.BiometricSerial.getInt()).max().orElse(0) + 1);
            b.BiometricType.assign(q.BiometricType);
            b.Template.assign(q.Template);
            DOEnt_Workstation.DOWorkstation ws = c.st.workstation(q.WorkstationId.isNull(c.wsId()));
            if (ws != null)
                b.WorkstationType.assign(ws.WorkstationType);
            list.add(b);
        });
        r.on(DOCmd_Portfolio.class, "RemoveBiometric", (cmd, c) -> {
            DOCmd_Portfolio.DORequest.DORemoveBiometricRequest q = cmd.Request.RemoveBiometric;
            String owner = biometricOwner(c.st, q.AccountId.getNullString(), q.PortfolioId.getNullString());
            List<DOBiometric> list = c.st.biometrics.get(BoStore.key(owner));
            for (int serial : q.BiometricSerials.getArray())
                if (list == null || !list.removeIf(b -> b.BiometricSerial.getInt() == serial))
                    throw BoError.notFound("Biometric template " + serial);
        });
        r.on(DOCmd_Portfolio.class, "CalcPartialRefund", (cmd, c) -> {
            Object[] pt = c.st.ticket(cmd.Request.CalcPartialRefund.TicketId.getString());
            if (pt == null)
                throw BoError.notFound("Ticket " + cmd.Request.CalcPartialRefund.TicketId.getEmptyString());
            DOPortfolio.DOTicket tk = (DOPortfolio.DOTicket) pt[1];
            cmd.Answer.CalcPartialRefund.FullRefundAmount.assign(tk.UnitAmount);
            cmd.Answer.CalcPartialRefund.PartialRefund.TicketId.assign(tk.TicketId);
            cmd.Answer.CalcPartialRefund.PartialRefund.UnitRefundAmount.setMoney(partialRefund(c.st, (DOPortfolio) pt[0], tk));
        });
        r.on(DOCmd_Portfolio.class, "GetGuestProductTypes", (cmd, c) -> {
            DOPortfolio p = portfolio(c.st, cmd.Request.GetGuestProductTypes.PortfolioId.getString());
            for (DOPortfolio.DOTicket tk : p.TicketList) {
                if (!LkSNTicketStatus.isGood(tk.TicketStatus.getLkValue()))
                    continue;
                DOGuestProductType g = null;
                for (DOGuestProductType x : cmd.Answer.GetGuestProductTypes.GuestProductTypeList)
                    if (x.ProductId.isSameString(tk.ProductId.getString()))
                        g = x;
                if (g == null) {
                    g = cmd.Answer.GetGuestProductTypes.GuestProductTypeList.add();
                    g.ProductId.assign(tk.ProductId);
                    g.ProductName.assign(tk.ProductName);
                    g.IconName.assign(tk.IconName);
                    g.QtyTotal.setInt(0);
                    g.QtyEncoded.setInt(0);
                }
                g.QtyTotal.setInt(g.QtyTotal.getInt() + tk.GroupQuantity.getInt());
                if (entries(p, tk, LkSNTicketUsageType.Entry) > 0)
                    g.QtyEncoded.setInt(g.QtyEncoded.getInt() + tk.GroupQuantity.getInt());
            }
        });
        r.on(DOCmd_Portfolio.class, "GetIncProductList", (cmd, c) -> {
            for (Object[] inc : included(c.st, portfolio(c.st, cmd.Request.GetIncProductList.PortfolioId.getString()))) {
                DOIncProductRef ref = cmd.Answer.GetIncProductList.IncProductList.add();
                ref.ProductId.setString((String) inc[0]);
                ref.QtyTotal.setInt((Integer) inc[1]);
                ref.QtyAvailable.setInt((Integer) inc[1] - (Integer) inc[2]);
            }
        });
        r.on(DOCmd_Portfolio.class, "GetMembershipActivity", (cmd, c) -> {
            DOCmd_Portfolio.DORequest.DOGetMembershipActivityRequest q = cmd.Request.GetMembershipActivity;
            List<BoStore.PointMove> list = BoStore.filter(c.st.pointMoves, m -> q.AccountId.isNull()
                    || BoStore.same(portfolio(c.st, m.portfolioId).AccountId, q.AccountId.getString()));
            cmd.Answer.GetMembershipActivity.TotalRecordCount.setInt(list.size());
            for (BoStore.PointMove m : BoStore.page(list, q.PagePos, q.RecordPerPage)) {
                DOMembershipActivity a = cmd.Answer.GetMembershipActivity.ActivityList.add();
                a.LogDateTime.setDate2(m.dateTime);
                a.MembershipPointName.setString(pointName(c.st, m.membershipPointId));
                a.EntityCode.setString(m.entityCode);
                a.Amount.setMoney(m.amount);
            }
        });
        r.on(DOCmd_Portfolio.class, "GetWalletActivity", (cmd, c) -> {
            DOCmd_Portfolio.DORequest.DOGetWalletActivityRequest q = cmd.Request.GetWalletActivity;
            for (DOPortfolio.DOWalletUsage u : portfolio(c.st, q.PortfolioId.getString()).WalletUsageList) {
                if (!q.TransactionId.isNull() && !BoStore.same(u.TransactionId, q.TransactionId.getString()))
                    continue;
                DOWalletActivity a = cmd.Answer.GetWalletActivity.ActivityList.add();
                a.EntityType.assign(u.EntityType);
                a.EntityCode.assign(u.EntityCode);
                a.IconName.assign(u.IconName);
                a.LogDateTime.assign(u.LogDateTime);
                a.Amount.assign(u.Amount);
                a.LocationName.assign(u.LocationName);
                a.WorkstationName.assign(u.WorkstationName);
                a.PortfolioSlotLogType.setLkValue(u.Amount.getMoney() >= 0 ? LkSNPortfolioSlotLogType.TopUp : LkSNPortfolioSlotLogType.Charge);
                BoStore.TrnRec t = u.TransactionId.isNull() ? null : c.st.transactions.get(BoStore.key(u.TransactionId));
                if (t != null) {
                    a.Transaction.TransactionType.assign(u.TransactionType);
                    for (DOCmd_PostTransaction.DORequest.DOSaleItem item : t.doc.Request.SaleItemList) {
                        DOWalletActivity.DOWalletSaleItem si = a.Transaction.SaleItemList.add();
                        String[] prod = SaleHandlers.lineProduct(c.st, item.ProductId.getString());
                        si.ProductCode.setString(prod[1]);
                        si.ProductName.setString(prod[2]);
                        si.Quantity.assign(item.Quantity);
                        si.UnitAmount.assign(item.UnitAmount);
                        si.TotalAmount.assign(item.TotalAmount);
                        si.UnitGrossFull.assign(item.UnitRawPrice);
                        si.TotalGrossFull.setMoney(item.UnitRawPrice.getMoney() * item.Quantity.getInt());
                    }
                }
            }
        });
        r.on(DOCmd_Portfolio.class, "GetWalletUsageList", (cmd, c) -> {
            DOCmd_Portfolio.DORequest.DOGetWalletUsageListRequest q = cmd.Request.GetWalletUsageList;
            List<DOPortfolio> list = q.PortfolioId.isNull() ? new ArrayList<>(c.st.portfolios.values()) : List.of(portfolio(c.st, q.PortfolioId.getString()));
            for (DOPortfolio p : list)
                for (DOPortfolio.DOWalletUsage u : p.WalletUsageList)
                    if (q.EntityId.isNull() || BoStore.same(u.TransactionId, q.EntityId.getString()))
                        cmd.Answer.GetWalletUsageList.WalletUsageList.add().assign(u);
        });
        r.on(DOCmd_Portfolio.class, "HoldWalletPayment", (cmd, c) -> {
            DOCmd_Portfolio.DORequest.DOHoldWalletPaymentRequest q = cmd.Request.HoldWalletPayment;
            DOPortfolio p = portfolio(c.st, q.PortfolioId.getString());
            String mp = q.MembershipPointId.getNullString();
            long amount = q.Amount.getMoney();
            if (amount <= 0)
                throw BoError.bad("Amount must be positive");
            long available = (mp == null ? p.WalletBalance.getMoney() : points(c.st, p.PortfolioId.getString(), mp)) - held(c.st, p.PortfolioId.getString(), mp);
            if (available < amount)
                throw BoError.bad((mp == null ? "Wallet balance" : pointName(c.st, mp)) + " too low: " + available + " available");
            BoStore.WalletHold h = new BoStore.WalletHold();
            h.holdId = BoStore.newId();
            h.portfolioId = p.PortfolioId.getString();
            h.membershipPointId = mp;
            h.amount = amount;
            c.st.walletHolds.put(BoStore.key(h.holdId), h);
            cmd.Answer.HoldWalletPayment.PortfolioSlotHoldId.setString(h.holdId);
        });
        r.on(DOCmd_Portfolio.class, "VoidWalletPaymentOnHold", (cmd, c) -> {
            if (c.st.walletHolds.remove(BoStore.key(cmd.Request.VoidWalletPaymentOnHold.PortfolioSlotHoldId)) == null)
                throw BoError.notFound("Wallet hold " + cmd.Request.VoidWalletPaymentOnHold.PortfolioSlotHoldId.getEmptyString());
        });
        r.on(DOCmd_Portfolio.class, "MembershipPointDeposit", (cmd, c) -> {
            DOCmd_Portfolio.DORequest.DOMembershipPointDeposit q = cmd.Request.MembershipPointDeposit;
            DOPortfolio p = portfolio(c.st, q.PortfolioId.getString());
            String mp = q.MembershipPointId.getNullString();
            if (pointName(c.st, mp) == null)
                throw BoError.notFound("Membership point " + mp);
            long balance = points(c.st, p.PortfolioId.getString(), mp) + q.Amount.getMoney();
            if (balance < 0)
                throw BoError.bad("Not enough points");
            movePoints(c.st, p.PortfolioId.getString(), mp, q.Amount.getMoney(), "Manual", null);
            for (Map.Entry<String, Long> e : c.st.pointBalances.get(BoStore.key(p.PortfolioId)).entrySet()) {
                DOPortfolioSlot slot = cmd.Answer.MembershipPointDeposit.MembershipPointTransaction.SlotList.add();
                slot.MembershipPointId.setString(e.getKey());
                slot.MembershipPointName.setString(pointName(c.st, e.getKey()));
                slot.SlotBalance.setMoney(e.getValue());
            }
        });
        r.on(DOCmd_Portfolio.class, "PrepareSettlement", (cmd, c) -> {
            DOCmd_Portfolio.DORequest.DOPrepareSettlementRequest q = cmd.Request.PrepareSettlement;
            DOPortfolio p = q.PortfolioId.isNull() ? CatalogHandlers.portfolioOfMedia(c.st, q.MediaCode.getString()) : portfolio(c.st, q.PortfolioId.getString());
            if (p.WalletBalance.getMoney() - held(c.st, p.PortfolioId.getString(), null) <= 0)
                throw BoError.bad("Nothing to settle on the wallet");
        });
        r.on(DOCmd_Portfolio.class, "SearchTicketUsage", (cmd, c) -> {
            DOCmd_Portfolio.DORequest.DOSearchTicketUsageRequest q = cmd.Request.SearchTicketUsage;
            DOPortfolio p;
            if (!q.PortfolioId.isNull())
                p = portfolio(c.st, q.PortfolioId.getString());
            else {
                Object[] pm = c.st.mediaById(q.MediaId.getString());
                if (pm == null)
                    throw new BoError(LkSNErrorCode.MediaNotInMemory.getCode(), "Media not found: " + q.MediaId.getEmptyString());
                p = (DOPortfolio) pm[0];
            }
            List<DOTicketUsageRef> list = p.TicketUsageList.getItems();
            list.sort(Comparator.comparing((DOTicketUsageRef u) -> u.UsageDateTime.getDate2()).reversed());
            for (DOTicketUsageRef u : list)
                if (q.MediaId.isNull() || BoStore.same(u.MediaId, q.MediaId.getString()))
                    cmd.Answer.SearchTicketUsage.TicketUsageList.add().assign(u);
        });
    }

    private static String biometricOwner(BoStore st, String accountId, String portfolioId) {
        if (portfolioId != null)
            return portfolio(st, portfolioId).PortfolioId.getString();
        account(st, accountId);
        return accountId;
    }

    private static void portfolioRef(BoCall c, DOPortfolio p, DOPortfolioRef r) {
        r.PortfolioId.assign(p.PortfolioId);
        r.AccountId.assign(p.AccountId);
        r.AccountCode.assign(p.AccountCode);
        r.AccountName.assign(p.AccountName);
        r.AccountCategoryId.assign(p.AccountCategoryId);
        r.AccountCategoryRecursiveName.assign(p.AccountCategoryRecursiveName);
        r.AccountProfilePictureId.assign(p.AccountProfilePictureId);
        r.IconName.assign(p.IconName);
        r.MediaCount.setInt(p.MediaList.getSize());
        List<String> codes = new ArrayList<>();
        for (DOPortfolio.DOMedia m : p.MediaList)
            for (DOPortfolio.DOMediaCode mc : m.MediaCodeList)
                codes.add(mc.MediaCode.getString());
        r.MediaCodes.setArray(codes.toArray(new String[0]));
        List<DOBiometric> bio = c.st.biometrics.get(BoStore.key(p.PortfolioId));
        r.BiometricCount.setInt(bio == null ? 0 : bio.size());
        r.WalletBalance.assign(p.WalletBalance);
        r.Settled.setBoolean(p.WalletBalance.getMoney() == 0 && p.TicketList.getItems().stream().noneMatch(t -> LkSNTicketStatus.isGood(t.TicketStatus.getLkValue())));
        BoStore.LockRec lock = c.st.locks.get(LkSNEntityType.Portfolio.getCode() + "|" + BoStore.key(p.PortfolioId));
        if (lock != null) {
            r.StrongLock.setBoolean(lock.strong);
            r.LockWorkstationId.setString(lock.workstationId);
            r.LockWorkstationName.assign(lock.info.WorkstationName);
        }
    }

    /** Moves money in or out of the wallet and records the usage. */
    static void walletMove(BoStore st, DOPortfolio p, long amount, BoStore.TrnRec t, LookupItem entityType) {
        long balance = p.WalletBalance.getMoney() + amount;
        if (balance < 0)
            throw BoError.bad("Wallet balance too low: " + p.WalletBalance.getMoney());
        p.WalletBalance.setMoney(balance);
        DOPortfolio.DOWalletUsage u = p.WalletUsageList.add();
        u.LogDateTime.setDate2(t == null ? JvDate2.now() : t.dateTime);
        u.EntityType.setLkValue(entityType);
        u.Amount.setMoney(amount);
        if (t != null) {
            DOEnt_Workstation.DOWorkstation ws = st.workstation(t.workstationId);
            u.EntityCode.setString(t.code);
            u.TransactionId.setString(t.transactionId);
            u.TransactionType.setLkValue(t.doc.Request.TransactionType.isNull() ? LkSNTransactionType.Normal : t.doc.Request.TransactionType.getLkValue());
            u.LocationName.assign(ws.LocationName);
            u.WorkstationName.assign(ws.WorkstationName);
            u.UserAccountName.setString(st.userName(t.userId));
        }
    }

    static void releaseHold(BoStore st, String holdId) {
        if (holdId != null)
            st.walletHolds.remove(BoStore.key(holdId));
    }

    private static long held(BoStore st, String portfolioId, String mp) {
        long sum = 0;
        for (BoStore.WalletHold h : st.walletHolds.values())
            if (BoStore.key(h.portfolioId).equals(BoStore.key(portfolioId)) && BoStore.key(h.membershipPointId).equals(BoStore.key(mp)))
                sum += h.amount;
        return sum;
    }

    static long points(BoStore st, String portfolioId, String mp) {
        Map<String, Long> m = st.pointBalances.get(BoStore.key(portfolioId));
        return m == null || !m.containsKey(BoStore.key(mp)) ? 0 : m.get(BoStore.key(mp));
    }

    static void movePoints(BoStore st, String portfolioId, String mp, long amount, String entityCode, String transactionId) {
        st.pointBalances.computeIfAbsent(BoStore.key(portfolioId), k -> new HashMap<>()).merge(BoStore.key(mp), amount, Long::sum);
        BoStore.PointMove m = new BoStore.PointMove();
        m.portfolioId = portfolioId;
        m.membershipPointId = mp;
        m.amount = amount;
        m.dateTime = JvDate2.now();
        m.entityCode = entityCode;
        m.transactionId = transactionId;
        st.pointMoves.add(m);
    }

    /** The name of a membership point of any workstation, or null when unknown. */
    private static String pointName(BoStore st, String mp) {
        for (DOEnt_Workstation ws : st.workstations.values())
            for (DOMembershipPoint p : ws.Workstation.MembershipPointList)
                if (BoStore.same(p.MembershipPointId, mp))
                    return p.MembershipPointName.getString();
        return null;
    }

    /** Refuses a voucher that is not active, used up or out of its dates. */
    static void checkRedeem(DOVoucher v, int qty) {
        JvDate2 today = JvDate2.date();
        if (!v.Active.getBoolean() || v.VoucherStatus.isLookup(LkSNVoucherStatus.Redeemed, LkSNVoucherStatus.Voided)
                || !v.ValidDateFrom.isNull() && v.ValidDateFrom.getDate2().isAfter(today) || !v.ValidDateTo.isNull() && v.ValidDateTo.getDate2().isBefore(today))
            throw BoError.bad("Voucher " + v.VoucherCode.getString() + " cannot be redeemed");
        if (v.QuantityMax.getInt() > 0 && v.QuantityRedeemed.getInt() + qty > v.QuantityMax.getInt())
            throw BoError.bad("Voucher " + v.VoucherCode.getString() + " allows " + (v.QuantityMax.getInt() - v.QuantityRedeemed.getInt()) + " more");
    }

    static void redeemVoucher(DOVoucher v, int qty) {
        checkRedeem(v, qty);
        int done = v.QuantityRedeemed.getInt() + qty;
        v.QuantityRedeemed.setInt(done);
        v.VoucherStatus.setLkValue(v.QuantityMax.getInt() > 0 && done < v.QuantityMax.getInt() ? LkSNVoucherStatus.PartiallyRedeemed : LkSNVoucherStatus.Redeemed);
    }

    /** The part of the ticket's price not yet used: days left of a validity, entries left of a limit. */
    private static long partialRefund(BoStore st, DOPortfolio p, DOPortfolio.DOTicket tk) {
        long price = tk.UnitAmount.getMoney();
        if (!LkSNTicketStatus.isGood(tk.TicketStatus.getLkValue()))
            return 0;
        BoStore.TicketRec tr = st.tickets.get(BoStore.key(tk.TicketId));
        int used = entries(p, tk, LkSNTicketUsageType.Entry);
        if (tr != null && tr.entryLimit > 0)
            return price * Math.max(0, tr.entryLimit - used) / tr.entryLimit;
        if (!tk.ValidDateFrom.isNull() && !tk.ValidDateTo.isNull()) {
            long total = (tk.ValidDateTo.getDate().getTime() - tk.ValidDateFrom.getDate().getTime()) / 86400000L + 1;
            long left = (tk.ValidDateTo.getDate().getTime() - JvDate2.date().getDate().getTime()) / 86400000L + 1;
            return price * Math.max(0, Math.min(total, left)) / total;
        }
        return used == 0 ? price : 0;
    }

    /** Why the ticket cannot be voided (null when it can). */
    static String voidRefusal(BoStore st, DOPortfolio p, DOPortfolio.DOTicket tk) {
        if (!LkSNTicketStatus.isGood(tk.TicketStatus.getLkValue()))
            return "The ticket is " + tk.TicketStatus.getLookupDesc().toLowerCase();
        if (entries(p, tk, LkSNTicketUsageType.Entry) > 0)
            return "The ticket was used";
        for (DOPerformanceRef pr : tk.PerformanceList)
            if (pr.DateTimeFrom.getDate2().isBefore(JvDate2.now()))
                return "The performance has begun";
        return null;
    }

    /** The products the portfolio's tickets include: {product id, quantity, quantity taken}. */
    private static List<Object[]> included(BoStore st, DOPortfolio p) {
        List<Object[]> r = new ArrayList<>();
        for (DOPortfolio.DOTicket tk : p.TicketList) {
            if (!LkSNTicketStatus.isGood(tk.TicketStatus.getLkValue()))
                continue;
            for (Object o : st.productExtra(tk.ProductId.getString()).included) {
                JSONObject j = (JSONObject) o;
                Object[] inc = null;
                for (Object[] x : r)
                    if (((String) x[0]).equalsIgnoreCase(j.getString("ProductId")))
                        inc = x;
                if (inc == null) {
                    int taken = 0;
                    for (DOTicketUsageRef u : p.TicketUsageList)
                        if (u.UsageType.isLookup(LkSNTicketUsageType.ProductRedeem) && u.IncProductCode.getEmptyString().equalsIgnoreCase(j.getString("ProductId"))
                                && LkSNValidateResult.isGood(u.ValidateResult.getLkValue()))
                            taken++;
                    inc = new Object[] {j.getString("ProductId"), 0, taken};
                    r.add(inc);
                }
                inc[1] = (Integer) inc[1] + j.optInt("Quantity", 1);
            }
        }
        return r;
    }

    ////////////////////////////////////////////////////////////////////
    //// Media and tickets

    /** Good usages of the type by the ticket. */
    static int entries(DOPortfolio p, DOPortfolio.DOTicket tk, LookupItem usageType) {
        int n = 0;
        for (DOTicketUsageRef u : p.TicketUsageList)
            if (u.UsageType.isLookup(usageType) && LkSNValidateResult.isGood(u.ValidateResult.getLkValue()) && u.TicketCode.isSameString(tk.TicketCode.getString()))
                n++;
        return n;
    }

    static void mediaRef(BoStore st, String mediaId, DOMediaRef r) {
        Object[] pm = st.mediaById(mediaId);
        BoStore.MediaRec mr = st.medias.get(BoStore.key(mediaId));
        DOPortfolio p = (DOPortfolio) pm[0];
        DOPortfolio.DOMedia m = (DOPortfolio.DOMedia) pm[1];
        r.MediaId.assign(m.MediaId);
        r.MediaCalcCode.assign(m.MediaCalcCode);
        List<String> codes = new ArrayList<>();
        for (DOPortfolio.DOMediaCode mc : m.MediaCodeList)
            codes.add(mc.MediaCode.getString());
        r.MediaCodes.setArray(codes.toArray(new String[0]));
        r.MediaStatus.assign(m.MediaStatus);
        r.MediaStatusDesc.setString(m.MediaStatus.getLookupDesc());
        r.CommonStatus.setLkValue(LkSNTicketStatus.isGood(m.MediaStatus.getLkValue()) ? LkCommonStatus.Active : LkCommonStatus.Error);
        r.ExclusiveUse.setBoolean(mr.exclusiveUse);
        r.PrintDateTime.setDate2(mr.printDateTime);
        r.DocTemplateId.setString(SaleHandlers.mediaTemplate(st, mr));
        BoStore.TrnRec t = mr.transactionId == null ? null : st.transactions.get(BoStore.key(mr.transactionId));
        if (t != null) {
            DOEnt_Workstation.DOWorkstation ws = st.workstation(t.workstationId);
            r.TransactionId.setString(t.transactionId);
            r.TransactionCode.setString(t.code);
            r.LocationName.assign(ws.LocationName);
            r.OpAreaName.assign(ws.OpAreaName);
            r.WorkstationName.assign(ws.WorkstationName);
        }
        r.PortfolioId.assign(p.PortfolioId);
        r.MainPortfolioId.assign(p.PortfolioId);
        r.PortfolioMediaCount.setInt(p.MediaList.getSize());
        int good = 0;
        DOPortfolio.DOTicket main = null;
        for (DOPortfolio.DOTicket tk : p.TicketList)
            if (LkSNTicketStatus.isGood(tk.TicketStatus.getLkValue())) {
                good++;
                if (main == null)
                    main = tk;
            }
        r.TicketCount.setInt(good);
        int inc = 0;
        for (Object[] x : included(st, p))
            inc += (Integer) x[1] - (Integer) x[2];
        r.IncProdCount.setInt(inc);
        r.GuestProductTypeCount.setInt((int) p.TicketList.getItems().stream().filter(tk -> LkSNTicketStatus.isGood(tk.TicketStatus.getLkValue()))
                .map(tk -> BoStore.key(tk.ProductId)).distinct().count());
        // the active membership cards of the account (of the portfolio when it has none): good media
        // of portfolios with a good membership ticket valid today
        int cards = 0;
        JvDate2 today = JvDate2.date();
        for (DOPortfolio pf : p.AccountId.isNull() ? List.of(p) : portfolios(st, p.AccountId.getString()))
            if (pf.TicketList.getItems().stream().anyMatch(tk -> tk.ProductMembership.getBoolean() && LkSNTicketStatus.isGood(tk.TicketStatus.getLkValue())
                    && (tk.ValidDateFrom.isNull() || !tk.ValidDateFrom.getDate2().isAfter(today)) && (tk.ValidDateTo.isNull() || !tk.ValidDateTo.getDate2().isBefore(today))))
                cards += (int) pf.MediaList.getItems().stream().filter(md -> LkSNTicketStatus.isGood(md.MediaStatus.getLkValue())).count();
        r.ActivePrivilegeCardCount.setInt(cards);
        r.AccountId.assign(p.AccountId);
        r.AccountCode.assign(p.AccountCode);
        r.AccountName.assign(p.AccountName);
        r.AccountCategoryRecursiveName.assign(p.AccountCategoryRecursiveName);
        r.AccountProfilePictureId.assign(p.AccountProfilePictureId);
        if (main == null && !p.TicketList.isEmpty())
            main = p.TicketList.getItem(0);
        if (main != null) {
            r.MainProductId.assign(main.ProductId);
            r.MainProductCode.assign(main.ProductCode);
            r.MainProductName.assign(main.ProductName);
            r.MainTicketId.assign(main.TicketId);
            r.MainTicketUpgrade.setBoolean(st.tickets.get(BoStore.key(main.TicketId)).upgradedFrom != null);
            r.MainTicketCode.assign(main.TicketCode);
            r.MainTicketStatus.assign(main.TicketStatus);
            r.MainTicketPrice.assign(main.UnitAmount);
            r.MainTicketGroupQuantity.assign(main.GroupQuantity);
            if (!main.PerformanceList.isEmpty()) {
                DOPerformanceRef pr = main.PerformanceList.getItem(0);
                r.MainTicketEventName.assign(pr.EventName);
                r.MainTicketPerformanceId.assign(pr.PerformanceId);
                r.MainTicketPerformanceDateTimeFrom.assign(pr.DateTimeFrom);
                r.MainTicketLocationName.assign(pr.LocationName);
            }
        }
        r.WalletBalance.assign(p.WalletBalance);
        Map<String, Long> pts = st.pointBalances.get(BoStore.key(p.PortfolioId));
        if (pts != null)
            for (Map.Entry<String, Long> e : pts.entrySet()) {
                DOPortfolioSlot slot = r.MembershipPointBalanceList.add();
                slot.MembershipPointId.setString(e.getKey());
                slot.MembershipPointName.setString(pointName(st, e.getKey()));
                slot.SlotBalance.setMoney(e.getValue());
            }
    }

    static void ticketRef(BoStore st, String ticketId, DOTicketRef r) {
        Object[] pt = st.ticket(ticketId);
        DOPortfolio p = (DOPortfolio) pt[0];
        DOPortfolio.DOTicket tk = (DOPortfolio.DOTicket) pt[1];
        BoStore.TicketRec tr = st.tickets.get(BoStore.key(ticketId));
        r.TicketId.assign(tk.TicketId);
        r.TicketSerial.setInt(tr.serial);
        r.TicketStatus.assign(tk.TicketStatus);
        r.CommonStatus.setLkValue(LkSNTicketStatus.isGood(tk.TicketStatus.getLkValue()) ? LkCommonStatus.Active : LkCommonStatus.Error);
        r.ProductId.assign(tk.ProductId);
        r.ProductName.assign(tk.ProductName);
        r.GroupQuantity.assign(tk.GroupQuantity);
        r.UnitAmount.assign(tk.UnitAmount);
        r.UnitTax.setMoney(tr.unitTax);
        r.Barcode.assign(tk.TicketCode);
        List<String> codes = new ArrayList<>();
        for (DOPortfolio.DOMedia m : p.MediaList)
            for (DOPortfolio.DOMediaCode mc : m.MediaCodeList)
                codes.add(mc.MediaCode.getString());
        r.MediaCodes.setArray(codes.toArray(new String[0]));
        r.EncodeDateTime.assign(tk.EncodeDateTime);
        r.EncodeFiscalDate.setDate2(tk.EncodeDateTime.isNull() ? null : tk.EncodeDateTime.getDate2().getDatePart());
        List<String> perfs = new ArrayList<>();
        for (DOPerformanceRef pr : tk.PerformanceList) {
            perfs.add(pr.PerformanceId.getString());
            r.PerformanceList.add().Performance.assign(pr);
        }
        r.Performances.setArray(perfs.toArray(new String[0]));
    }

    private static void mediaSearch(DOCmd_Media cmd, BoCall c) {
        DOCmd_Media.DORequest.DOSearchRequest q = cmd.Request.Search;
        boolean goodOnly = Boolean.parseBoolean(q.GoodMediaOnly.getEmptyString()) || "1".equals(q.GoodMediaOnly.getString());
        String ticketPortfolio = null;
        if (!q.DefaultTicketId.isNull()) {
            Object[] pt = c.st.ticket(q.DefaultTicketId.getString());
            if (pt == null)
                throw BoError.notFound("Ticket " + q.DefaultTicketId.getString());
            ticketPortfolio = ((DOPortfolio) pt[0]).PortfolioId.getString();
        }
        final String byTicket = ticketPortfolio;
        List<BoStore.MediaRec> list = BoStore.filter(c.st.medias.values(), m -> {
            Object[] pm = c.st.mediaById(m.mediaId);
            DOPortfolio.DOMedia media = (DOPortfolio.DOMedia) pm[1];
            boolean codeOk = q.MediaCode.isNull();
            for (DOPortfolio.DOMediaCode mc : media.MediaCodeList)
                codeOk |= mc.MediaCode.getEmptyString().equalsIgnoreCase(q.MediaCode.getEmptyString().trim());
            return codeOk && (q.MediaId.isNull() || BoStore.same(q.MediaId, m.mediaId)) && (q.PortfolioId.isNull() || BoStore.same(q.PortfolioId, m.portfolioId))
                    && (q.SaleId.isNull() || BoStore.same(q.SaleId, m.saleId)) && (q.TransactionId.isNull() || BoStore.same(q.TransactionId, m.transactionId))
                    && (byTicket == null || BoStore.key(byTicket).equals(BoStore.key(m.portfolioId)))
                    && (!goodOnly || LkSNTicketStatus.isGood(media.MediaStatus.getLkValue()));
        });
        cmd.Answer.Search.TotalRecordCount.setInt(list.size());
        for (BoStore.MediaRec m : BoStore.page(list, q.PagePos, q.RecordPerPage))
            mediaRef(c.st, m.mediaId, cmd.Answer.Search.MediaList.add());
    }

    ////////////////////////////////////////////////////////////////////
    //// Validation

    /**
     * Validates a media code at a redemption point: the media must be known and good, a ticket of
     * its portfolio good and valid today with entries left (an exit needs an entry before); an
     * operator override lets a used ticket through. A product redemption takes one of the products
     * the tickets include. Every answer (good or not) is recorded as a usage of the portfolio.
     */
    private static void validate(DOCmd_Validate cmd, BoCall c) {
        DOCmd_Validate.DORequest q = cmd.Request;
        DOCmd_Validate.DOAnswer a = cmd.Answer;
        a.Reentry.setBoolean(false);
        a.Flash.setBoolean(false);
        a.OverrideAvailable.setBoolean(false);
        String where = redemptionPoint(c, q.RedemptionPoint.AccessPointId.getNullString());
        Object[] pm = c.st.mediaByCode(q.MediaCode.getString());
        if (pm == null) {
            a.ResultCode.setLkValue(LkSNValidateResult.MediaNotFound);
            a.OperatorMsg.setString("Media not found: " + q.MediaCode.getEmptyString());
            a.CustomerMsg.setString("Unknown ticket");
            return;
        }
        DOPortfolio p = (DOPortfolio) pm[0];
        DOPortfolio.DOMedia media = (DOPortfolio.DOMedia) pm[1];
        a.Match.PortfolioId.assign(p.PortfolioId);
        a.Match.AccountId.assign(p.AccountId);
        a.Match.AccountDisplayName.assign(p.AccountName);
        a.Match.ProfilePictureId.assign(p.AccountProfilePictureId);
        LookupItem usage = q.RedemptionPoint.UsageType.isNull() ? LkSNTicketUsageType.Entry : q.RedemptionPoint.UsageType.getLkValue();
        boolean override = q.OperatorCmd.isLookup(LkSNAccessPointOperatorCmd.Override);
        if (!LkSNTicketStatus.isGood(media.MediaStatus.getLkValue())) {
            deny(c, a, p, media, null, usage, where, "Media " + media.MediaStatus.getLookupDesc().toLowerCase(), "Ticket not valid", false);
            return;
        }
        if (usage.isLookup(LkSNTicketUsageType.ProductRedeem)) {
            redeem(c, a, p, media, q.RedemptionPoint.IncProductCode.getString(), where);
            return;
        }
        JvDate2 today = JvDate2.date();
        String why = "No valid ticket";
        boolean canOverride = false;
        for (DOPortfolio.DOTicket tk : p.TicketList) {
            if (!LkSNTicketStatus.isGood(tk.TicketStatus.getLkValue())) {
                why = "Ticket " + tk.TicketStatus.getLookupDesc().toLowerCase();
                continue;
            }
            if (!tk.ValidDateFrom.isNull() && tk.ValidDateFrom.getDate2().getDatePart().isAfter(today)) {
                why = "Valid from " + tk.ValidDateFrom.getDate2().getXMLDate();
                continue;
            }
            if (!tk.ValidDateTo.isNull() && tk.ValidDateTo.getDate2().getDatePart().isBefore(today)) {
                why = "Expired on " + tk.ValidDateTo.getDate2().getXMLDate();
                continue;
            }
            BoStore.TicketRec tr = c.st.tickets.get(BoStore.key(tk.TicketId));
            if (tr != null && tr.entryLimit < 0) {
                why = tk.ProductName.getEmptyString() + " is no admission";
                continue;
            }
            int in = entries(p, tk, LkSNTicketUsageType.Entry), out = entries(p, tk, LkSNTicketUsageType.Exit);
            if (usage.isLookup(LkSNTicketUsageType.Exit)) {
                if (in <= out && !override) {
                    why = "No entry before this exit";
                    canOverride = true;
                    continue;
                }
            } else if (tr != null && tr.entryLimit > 0 && in >= tr.entryLimit && !override) {
                why = "Already used (" + in + " of " + tr.entryLimit + " entries)";
                canOverride = true;
                continue;
            }
            ticketAnswer(a, tk);
            a.Reentry.setBoolean(usage.isLookup(LkSNTicketUsageType.Entry) && in > 0);
            a.ResultCode.setLkValue(LkSNValidateResult.Good);
            String count = tr != null && tr.entryLimit > 0 ? " (" + (in + 1) + " of " + tr.entryLimit + ")" : "";
            a.OperatorMsg.setString((override ? "Override: " : "") + usage.getDescription() + " OK: " + tk.ProductName.getEmptyString()
                    + (usage.isLookup(LkSNTicketUsageType.Entry) ? count : ""));
            a.CustomerMsg.setString(usage.isLookup(LkSNTicketUsageType.Exit) ? "Goodbye" : a.Match.AccountDisplayName.isNull() ? "Welcome"
                    : "Welcome " + a.Match.AccountDisplayName.getString());
            recordUsage(c, p, media, tk, usage, where, LkSNValidateResult.Good, null);
            return;
        }
        DOPortfolio.DOTicket first = p.TicketList.isEmpty() ? null : p.TicketList.getItem(0);
        deny(c, a, p, media, first, usage, where, why, "Ticket not valid", canOverride);
    }

    /** The name of the redemption point: an access point, else a workstation (by id or access key). */
    private static String redemptionPoint(BoCall c, String id) {
        Object[] ap = id == null ? null : c.st.accessPoint(id);
        if (ap != null)
            return ((DOEnt_Workstation.DOWorkstation.DOAccessPoint) ap[1]).AccessPointName.getString();
        DOEnt_Workstation.DOWorkstation ws = id == null ? c.ws() : c.st.workstation(id) != null ? c.st.workstation(id) : c.st.workstationByAK(id);
        if (ws == null)
            throw BoError.notFound("Redemption point " + id);
        return ws.WorkstationName.getString();
    }

    private static void ticketAnswer(DOCmd_Validate.DOAnswer a, DOPortfolio.DOTicket tk) {
        a.Ticket.TicketId.assign(tk.TicketId);
        a.Ticket.ProductName.assign(tk.ProductName);
        if (!tk.PerformanceList.isEmpty()) {
            DOPerformanceRef pr = tk.PerformanceList.getItem(0);
            a.Performance.PerformanceId.assign(pr.PerformanceId);
            a.Performance.EventName.assign(pr.EventName);
            a.Performance.DateTimeFrom.assign(pr.DateTimeFrom);
        }
    }

    private static void deny(BoCall c, DOCmd_Validate.DOAnswer a, DOPortfolio p, DOPortfolio.DOMedia media, DOPortfolio.DOTicket tk, LookupItem usage,
            String where, String operatorMsg, String customerMsg, boolean canOverride) {
        if (tk != null)
            ticketAnswer(a, tk);
        a.ResultCode.setLkValue(LkSNValidateResult.Denied);
        a.OperatorMsg.setString(operatorMsg);
        a.CustomerMsg.setString(customerMsg);
        a.Flash.setBoolean(true);
        a.OverrideAvailable.setBoolean(canOverride);
        recordUsage(c, p, media, tk, usage, where, LkSNValidateResult.Denied, null);
    }

    private static void redeem(BoCall c, DOCmd_Validate.DOAnswer a, DOPortfolio p, DOPortfolio.DOMedia media, String productId, String where) {
        DOEnt_Product prod = productId == null ? null : c.st.product(productId);
        for (Object[] inc : included(c.st, p))
            if (((String) inc[0]).equalsIgnoreCase(productId) && (Integer) inc[1] > (Integer) inc[2] && prod != null) {
                a.ResultCode.setLkValue(LkSNValidateResult.Good);
                a.OperatorMsg.setString("Redeemed: " + prod.Product.ProductName.getString() + " (" + ((Integer) inc[1] - (Integer) inc[2] - 1) + " left)");
                a.CustomerMsg.setString("Enjoy");
                a.Ticket.ProductName.assign(prod.Product.ProductName);
                recordUsage(c, p, media, null, LkSNTicketUsageType.ProductRedeem, where, LkSNValidateResult.Good, prod);
                return;
            }
        deny(c, a, p, media, null, LkSNTicketUsageType.ProductRedeem, where, prod == null ? "Unknown product " + productId
                : prod.Product.ProductName.getString() + " is not included or all taken", "Not included", false);
    }

    private static void recordUsage(BoCall c, DOPortfolio p, DOPortfolio.DOMedia media, DOPortfolio.DOTicket tk, LookupItem usage, String where,
            LookupItem result, DOEnt_Product incProduct) {
        DOTicketUsageRef u = p.TicketUsageList.add();
        u.TicketUsageId.setString(BoStore.newId());
        u.UsageType.setLkValue(usage);
        u.UsageDateTime.setDate2(JvDate2.now());
        u.ValidateResult.setLkValue(result);
        u.MediaId.assign(media.MediaId);
        u.WorkstationName.setString(c.ws() == null ? where : c.ws().WorkstationName.getString());
        u.AccessAreaName.setString(where);
        if (tk != null) {
            u.TicketCode.assign(tk.TicketCode);
            u.ProductName.assign(tk.ProductName);
            u.IconName.assign(tk.IconName);
            if (!tk.PerformanceList.isEmpty()) {
                u.EventName.assign(tk.PerformanceList.getItem(0).EventName);
                u.PerfDateTimeFrom.assign(tk.PerformanceList.getItem(0).DateTimeFrom);
            }
        }
        if (incProduct != null) {
            u.IncProductCode.assign(incProduct.Product.ProductId);
            u.IncProductName.assign(incProduct.Product.ProductName);
        }
    }
}

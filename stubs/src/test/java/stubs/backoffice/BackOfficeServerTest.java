package stubs.backoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvorio.cl.EWsException;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.entity.dataobject.DOEnt_Workstation;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Box;
import com.alvorio.service.dataobject.DOCmd_Hold;
import com.alvorio.service.dataobject.DOCmd_Login;
import com.alvorio.service.dataobject.DOCmd_PostTransaction;
import com.alvorio.service.dataobject.DOCmd_Right;
import com.alvorio.service.dataobject.DOCmd_SaleSearch;
import com.alvorio.service.dataobject.DOCmd_Seat;
import com.alvorio.service.dataobject.DOCmd_Transaction;
import com.alvorio.service.dataobject.DOCmd_Validate;
import com.alvorio.ticket.dataobject.DOAccount;
import com.alvorio.ticket.dataobject.DOBox;
import com.alvorio.ticket.dataobject.DOMediaRef;
import com.alvorio.ticket.dataobject.DOMetaDataItem;
import com.alvorio.ticket.dataobject.DORightRoot;
import com.alvorio.ticket.dataobject.DOSalePayment;
import com.alvorio.ticket.lookup.LkSNBoxDepositType;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNErrorCode;
import com.alvorio.ticket.lookup.LkSNMetaFieldType;
import com.alvorio.ticket.lookup.LkSNPaymentType;
import com.alvorio.ticket.lookup.LkSNRightType;
import com.alvorio.ticket.lookup.LkSNSeatHoldStatus;
import com.alvorio.ticket.lookup.LkSNTicketUsageType;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.ticket.lookup.LkSNValidateResult;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The back-office stand-in run in-process with its seed and called through the program's own
 * client (WsBO): login, workstation, language, validation, a sale posted then found, documents
 * sent whole (account, deposit), seat holds and toolbar layouts saved by level.
 */
public class BackOfficeServerTest {
    /** Media codes of the seed: a membership (always good), a used ticket, a ticket good once. */
    static final String MEMBER_CODE = "10000100000876600000012";
    static final String USED_CODE = "10000100000876600000020";
    static final String ONCE_CODE = "10000100000876600000038";
    static final String ADULT_ID = "00000000-0000-0000-0008-000000000001";
    static final String ACCOUNT_JOHN = "00000000-0000-0000-000D-000000000002";
    static final String ACCESS_POINT_1 = "00000000-0000-0000-0002-000000000001";
    static final String SEATED_PERF = "00000000-0000-0000-000A-000000000001";
    static final String STALLS = "00000000-0000-0000-000C-000000000001";

    @BeforeClass
    public static void start() throws Exception {
        BackOfficeServer.start(0, BackOfficeServer.defaultSeed());
        CFG.Config.SystemUrl.setString("http://127.0.0.1:" + BackOfficeServer.getPort() + "/bo");
        CFG.setCurrWorkstation(WsBO.workstation_LoadEntWorkstationByAK("POS1"));
    }

    @AfterClass
    public static void stop() {
        BackOfficeServer.stop();
    }

    @Test
    public void loginChecksThePassword() {
        String wsId = CFG.getCurrWorkstation().WorkstationId.getString();
        DOCmd_Login.DOAnswer.DOLoginAnswer ans = WsBO.login_login(wsId, "admin", "password", null, false);
        assertEquals("Administrator", ans.User.AccountName.getString());
        assertTrue(ans.User.Rights.SuperUser.getBoolean());
        assertEquals("en", ans.User.Rights.LangISO.getString()); // the workstation's rights under the user's
        try {
            WsBO.login_login(wsId, "cashier", "wrong", null, false);
            fail("wrong password accepted");
        } catch (EWsException e) {
            assertEquals(BackOfficeServer.STATUS_LOGIN_REFUSED, e.getStatusCode());
            assertTrue(e.getMessage().contains("Wrong password"));
        }
        try {
            WsBO.login_login(wsId, "cashier", "1234", null, true);
            fail("cashier accepted as supervisor");
        } catch (EWsException e) {
            assertEquals(BackOfficeServer.STATUS_FORBIDDEN, e.getStatusCode());
        }
    }

    @Test
    public void workstationsAndLanguage() {
        DOEnt_Workstation.DOWorkstation pos = CFG.getCurrWorkstation();
        assertEquals("Box office 1", pos.WorkstationName.getString());
        assertEquals("pay_cash", pos.PluginList.getItem(0).ClassAlias.getString());
        assertEquals("EUR", pos.CurrencyList.getItem(0).ISOCode.getString());
        DOEnt_Workstation.DOWorkstation acc = WsBO.workstation_LoadEntWorkstationByAK("ACC1").Workstation;
        assertEquals(2, acc.AccessPointList.getSize());
        assertEquals("stubs.devices.StandInAccessPoint", acc.AccessPointList.getItem(0).DriverClassAlias.getString());
        try {
            WsBO.workstation_LoadEntWorkstationByAK("NOPE");
            fail("unknown workstation found");
        } catch (EWsException e) {
            assertTrue(e.isErrorCode(LkSNErrorCode.RemoteObjectNotFound));
        }
        assertEquals("Yes", WsBO.lang_LoadLang("en").Common.Yes.getText());
        assertEquals("Valid from 1 to 2", WsBO.lang_LoadLang("en").Common.ValidFromTo.getText("1", "2"));
    }

    private static DOCmd_Validate validate(String code) {
        DOCmd_Validate req = new DOCmd_Validate();
        req.Request.MediaCode.setString(code);
        req.Request.RedemptionPoint.AccessPointId.setString(ACCESS_POINT_1);
        req.Request.RedemptionPoint.UsageType.setLkValue(LkSNTicketUsageType.Entry);
        return WsBO.validate(req);
    }

    @Test
    public void validateGoodUsedUnknown() {
        assertTrue(LkSNValidateResult.isGood(validate(MEMBER_CODE).Answer.ResultCode.getLkValue()));
        assertTrue(validate(MEMBER_CODE).Answer.Reentry.getBoolean());
        DOCmd_Validate used = validate(USED_CODE);
        assertTrue(used.Answer.ResultCode.isLookup(LkSNValidateResult.Denied));
        assertTrue(used.Answer.OperatorMsg.getString().startsWith("Already used"));
        assertTrue(validate("99999999").Answer.ResultCode.isLookup(LkSNValidateResult.MediaNotFound));
        DOCmd_Validate once = validate(ONCE_CODE);
        assertTrue(once.Answer.ResultCode.isLookup(LkSNValidateResult.Good));
        assertEquals("Adult day ticket", once.Answer.Ticket.ProductName.getString());
        assertTrue(validate(ONCE_CODE).Answer.ResultCode.isLookup(LkSNValidateResult.Denied));
    }

    @Test
    public void postedSaleIsFound() {
        DOCmd_PostTransaction trn = new DOCmd_PostTransaction();
        DOCmd_PostTransaction.DORequest q = trn.Request;
        q.TransactionType.setLkValue(LkSNTransactionType.Normal);
        q.TransactionFiscalDate.setDate2(JvDate2.date());
        q.TransactionSerial.setInt(1);
        q.WorkstationId.assign(CFG.getCurrWorkstation().WorkstationId);
        q.AccountId.setString(ACCOUNT_JOHN);
        q.SaleCodeExt.setString("TESTPNR1");
        q.Paid.setBoolean(true);
        DOCmd_PostTransaction.DORequest.DOSaleItem item = q.SaleItemList.add();
        item.ProductId.setString(ADULT_ID);
        item.Quantity.setInt(2);
        item.UnitAmount.setMoney(2500);
        item.UnitRawPrice.setMoney(2500);
        item.TotalAmount.setMoney(5000);
        DOSalePayment pay = q.PaymentList.add();
        pay.PaymentType.setLkValue(LkSNPaymentType.Cash);
        pay.PaymentAmount.setMoney(5000);
        WsBO.postTransaction(trn);
        WsBO.postTransaction(trn); // the same serial again: taken once

        DOCmd_SaleSearch search = new DOCmd_SaleSearch();
        search.Request.SaleCode.setString("TESTPNR1");
        DOCmd_SaleSearch found = WsBO.searchSale(search);
        assertEquals(1, found.getTotalRecordCount());
        assertEquals(5000, found.Answer.SaleList.getItem(0).TotalAmount.getMoney());
        assertTrue(found.Answer.SaleList.getItem(0).Paid.getBoolean());

        String saleId = found.Answer.SaleList.getItem(0).SaleId.getString();
        assertEquals(2, WsBO.sale_LoadEntSale(saleId).Sale.ItemCount.getInt());
        DOCmd_Transaction tq = new DOCmd_Transaction();
        tq.Request.Command.setString("Search");
        tq.Request.Search.Code.setString("TESTPNR1");
        DOCmd_Transaction trnFound = WsBO.transaction(tq);
        assertEquals(1, trnFound.Answer.Search.RecordCount.getInt());

        // each unit got a media with a back-office code, good once at the gate
        String mediaCode = WsBO.sale_GetNotPrintedMedias(saleId).get(0).DataSource.Ticket.MediaCode.getString();
        DOMediaRef media = WsBO.media_LookupByMediaCode(mediaCode, null);
        assertEquals("John Smith", media.AccountName.getString());
        assertTrue(validate(mediaCode).Answer.ResultCode.isLookup(LkSNValidateResult.Good));

        WsBO.note_AddNote(LkSNEntityType.Sale, saleId, "Birthday party");
        assertEquals("Birthday party", WsBO.note_Search(saleId, 1, 10).NoteList.getItem(0).Note.getString());
        assertFalse(WsBO.box_ClosedForTheDay());
        assertEquals(5000, WsBO.box_getCurrentBox(false, JvDate2.date()).DetailList.getItem(0).Amount.getMoney());
    }

    @Test
    public void savedAccountLoads() {
        DOAccount acc = new DOAccount();
        acc.EntityType.setLkValue(LkSNEntityType.Person);
        DOMetaDataItem first = acc.MetaDataList.add();
        first.MetaFieldType.setLkValue(LkSNMetaFieldType.FirstName);
        first.Value.setString("Ada");
        DOMetaDataItem last = acc.MetaDataList.add();
        last.MetaFieldType.setLkValue(LkSNMetaFieldType.LastName);
        last.Value.setString("Lovelace");
        String id = WsBO.account_SaveAccount(acc).AccountId.getString();
        assertEquals("Ada Lovelace", WsBO.account_LoadEntAccount(id).Account.DisplayName.getString());
    }

    @Test
    public void savedDepositShowsInTheBox() {
        String boxId = WsBO.box_getCurrentBox(true, JvDate2.date()).BoxId.getString();
        DOCmd_Box.DORequest.DOSaveDepositRequest dep = new DOCmd_Box.DORequest.DOSaveDepositRequest();
        dep.BoxId.setString(boxId);
        dep.BoxDepositType.setLkValue(LkSNBoxDepositType.CashAdd);
        dep.DepositAmount.setMoney(1234);
        WsBO.box_SaveDeposit(dep);
        boolean found = false;
        for (DOBox.DOBoxDeposit d : WsBO.box_getCurrentBox(false, JvDate2.date()).DepositList)
            found |= d.BoxDepositType.isLookup(LkSNBoxDepositType.CashAdd) && d.DepositAmount.getMoney() == 1234;
        assertTrue(found);
    }

    @Test
    public void seatHoldTakesAndReleasesSeats() {
        DOCmd_Hold hold = new DOCmd_Hold();
        hold.Request.Command.setString("Hold");
        DOCmd_Hold.DOHoldItem item = hold.Request.Hold.ItemList.add();
        item.PerformanceId.setString(SEATED_PERF);
        item.SeatCategoryId.setString(STALLS);
        item.Quantity.setInt(2);
        DOCmd_Hold.DOAnswer.DOHoldAnswer ans = WsBO.hold(hold).Answer.Hold;
        String holdId = ans.HoldId.getString();
        assertEquals(2, ans.ItemList.getItem(0).SeatList.getSize());
        String seatId = ans.ItemList.getItem(0).SeatList.getItem(0).SeatId.getString();
        assertEquals(0, freeSeats(seatId, null));
        assertEquals(1, freeSeats(seatId, holdId));
        hold.Request.Hold.ItemList.getItem(0).SeatList.add().SeatId.setString(seatId); // a new hold on a held seat
        try {
            WsBO.hold(hold);
            fail("held seat taken twice");
        } catch (EWsException e) {
            assertTrue(e.isErrorCode(LkSNErrorCode.ResourceSoldOut));
        }
        WsBO.holdStatus(holdId, LkSNSeatHoldStatus.Released);
        assertEquals(1, freeSeats(seatId, null));
    }

    private static int freeSeats(String seatId, String holdId) {
        for (DOCmd_Seat.DOAnswer.DOLoadSeatStatusAnswer.DOSeatStatus s : WsBO.seat_LoadSeatStatus(SEATED_PERF, holdId, null, null).SeatList)
            if (s.SeatId.isSameString(seatId))
                return s.QuantityFree.getInt();
        return -1;
    }

    /** Saves the toolbar layout (null clears it) at a level, as the POS toolbar's save does. */
    private static void saveToolbar(LookupItem level, String entityId, String json) {
        DOCmd_Right.DORequest.DOSaveRequest req = new DOCmd_Right.DORequest.DOSaveRequest();
        req.EntityType.setLkValue(level);
        req.EntityId.setString(entityId);
        DOCmd_Right.DORight right = req.RightList.add();
        right.RightType.setLkValue(LkSNRightType.ToolbarJSON);
        right.RightValue.setString(json);
        WsBO.right_save(req);
    }

    private static DORightRoot rights(String workstationAK) {
        return WsBO.workstation_LoadEntWorkstationByAK(workstationAK).Workstation.Rights;
    }

    @Test
    public void toolbarSavedByLevel() {
        DOEnt_Workstation.DOWorkstation pos = CFG.getCurrWorkstation();
        saveToolbar(LkSNEntityType.Location, pos.LocationId.getString(), "{\"L\":1}");
        saveToolbar(LkSNEntityType.OperatingArea, pos.OpAreaId.getString(), "{\"O\":1}");
        assertTrue(rights("POS1").POS_ToolbarPosition.isLookup(LkSNEntityType.Workstation)); // its own layout over the others
        assertEquals("{\"O\":1}", rights("ACC1").POS_ToolbarJSON.getString()); // none of its own: the operating area's
        assertTrue(rights("ACC1").POS_ToolbarPosition.isLookup(LkSNEntityType.OperatingArea));
        saveToolbar(LkSNEntityType.Workstation, pos.WorkstationId.getString(), null);
        saveToolbar(LkSNEntityType.OperatingArea, pos.OpAreaId.getString(), null);
        assertEquals("{\"L\":1}", rights("POS1").POS_ToolbarJSON.getString());
        assertTrue(rights("POS1").POS_ToolbarPosition.isLookup(LkSNEntityType.Location));
        assertEquals("{\"L\":1}", WsBO.login_login(pos.WorkstationId.getString(), "cashier", "1234", null, false).User.Rights.POS_ToolbarJSON.getString());
    }
}

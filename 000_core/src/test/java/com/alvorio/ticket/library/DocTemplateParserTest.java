/*
 * Gives DocTemplateParser data objects as named or unnamed sources and checks the filled text.
 * ${Name.Field} reads a named source, a bare ${Field} reads the unnamed one, and
 * ${#List}...${/List} repeats its text for each item of the list. Dynamic fields of an account
 * come from the output's getDynDataSource, which loads them once and reuses them.
 */
package com.alvorio.ticket.library;

import static org.junit.Assert.assertEquals;

import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.ticket.dataobject.DOAccount;
import com.alvorio.ticket.dataobject.DODynBase;
import com.alvorio.ticket.dataobject.DOMetaDataItem;
import com.alvorio.ticket.dataobject.DOPrint_Ticket;
import com.alvorio.ticket.dataobject.DOPrint_TrnReceipt;
import com.alvorio.ticket.lookup.LkSNEntityType;

import org.junit.Test;

/** Placeholders filled from data sources, dynamic sources loaded through the output once. */
public class DocTemplateParserTest {
    /**
     * Counts the calls to getDynDataSource.
     */
    private int loads = 0;

    private final IDocTemplateOutput output = new IDocTemplateOutput() {
        @Override
        public DODynBase getDynDataSource(LookupItem entityType, String entityId) {
            loads++;
            DODynBase data = new DODynBase();
            data.DisplayName.setString("Ann Lee <" + entityId + ">");
            DOMetaDataItem meta = data.MetaDataList.add();
            meta.MetaFieldCode.setString("FirstName");
            meta.Value.setString("Ann");
            return data;
        }

        @Override
        public String escape(String text) {
            // Turns angle brackets into square ones, so the output shows which values went through
            // escaping.
            return text.replace("<", "[").replace(">", "]");
        }
    };

    @Test
    public void fillsPlaceholdersAndLoadsDynamicData() {
        DOPrint_Ticket.DODynAccount account = new DOPrint_Ticket.DODynAccount();
        account.AccountId.setString("A1");
        account.EntityType.setLkValue(LkSNEntityType.Person);
        DOAccount named = new DOAccount();
        named.AccountCode.setString("C-7");

        DocTemplateParser parser = new DocTemplateParser(null, null, output);
        parser.addDataSource("Account", account);
        parser.addDataSource(null, named);
        // DisplayName and FirstName are not in the account object, so they come from the loaded
        // dynamic data, and the display name is escaped to "Ann Lee [A1]". The unknown field
        // Nothing gives nothing.
        assertEquals("Dear Ann Lee [A1] (Ann), code C-7.",
                parser.parse("Dear ${Account.DisplayName} (${Account.FirstName}), code ${AccountCode}${Account.Nothing}."));
        parser.parse("${Account.DisplayName}");
        // The second parse on the same parser reuses the data already loaded.
        assertEquals("loaded once", 1, loads);
    }

    @Test
    public void sectionRepeatsItsTextForEachItemOfAList() {
        DOPrint_TrnReceipt receipt = new DOPrint_TrnReceipt();
        receipt.Transaction.WorkstationName.setString("POS1");
        for (String name : new String[] { "Ticket", "Coffee" })
            receipt.SaleItemList.add().ProductName.setString(name);
        DocTemplateParser parser = new DocTemplateParser(null, null, output);
        parser.addDataSource(null, receipt);
        // The section repeats once per sale item, and inside it ${Transaction.WorkstationName}
        // still reaches the receipt. The template's own angle brackets are not escaped, and the
        // empty PaymentList gives nothing.
        assertEquals("<Ticket@POS1><Coffee@POS1>|",
                parser.parse("${#SaleItemList}<${ProductName}@${Transaction.WorkstationName}>${/SaleItemList}|${#PaymentList}x${/PaymentList}"));
    }
}

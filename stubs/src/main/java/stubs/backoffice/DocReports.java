/*
 * Builds a sales report for one document template: it reads the template, the date range and an
 * optional workstation from the query parameters, sums units and amounts per product name and
 * amounts per payment method over the matching stored transactions, then writes those lines into a
 * minimal PDF. Void transactions count their units negatively, lines whose already-held units
 * equal the quantity are skipped, and payments that took nothing are left out. The PDF writer puts
 * 50 lines on each page and records each object's byte offset for the cross-reference table, so
 * objects must be added in numbering order.
 */
package stubs.backoffice;

import com.alvorio.cl.JvDate2;
import com.alvorio.entity.dataobject.DOEnt_DocTemplate;
import com.alvorio.entity.dataobject.DOEnt_Workstation;
import com.alvorio.service.dataobject.DOCmd_PostTransaction;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * The stand-in's document reports (GET .../docproc?id=template&amp;p_DateFrom=...&amp;p_DateTo=...&amp;p_Workstation=...):
 * a report template run on the stored transactions of the fiscal days asked (of one workstation
 * when named): units and amount per product, payments per method and the total, as a PDF.
 */
final class DocReports {

    private DocReports() {
    }

    static byte[] docproc(BoStore st, UnaryOperator<String> param) {
        DOEnt_DocTemplate t = st.entity(DOEnt_DocTemplate.class, param.apply("id"));
        if (t == null)
            throw BackOfficeServer.BoError.notFound("Document template " + param.apply("id"));
        JvDate2 from = day(param.apply("p_DateFrom")), to = day(param.apply("p_DateTo"));
        String wsId = param.apply("p_Workstation");
        DOEnt_Workstation.DOWorkstation ws = wsId.isEmpty() ? null : st.workstation(wsId);
        Map<String, long[]> products = new LinkedHashMap<>();
        Map<String, Long> payments = new LinkedHashMap<>();
        long total = 0;
        int count = 0;
        for (BoStore.TrnRec tr : st.transactions.values()) {
            JvDate2 d = tr.fiscalDate.getDatePart();
            if (from != null && d.isBefore(from) || to != null && d.isAfter(to) || ws != null && !BoStore.key(tr.workstationId).equals(BoStore.key(wsId)))
                continue;
            count++;
            total += tr.total;
            int index = 0;
            // a void gives its lines' units back, a discount line's too (posted as a unit, its amount given back)
            boolean back = !tr.doc.Request.TransactionType.isNull() && SaleHandlers.isVoidType(tr.doc.Request.TransactionType.getLkValue());
            for (DOCmd_PostTransaction.DORequest.DOSaleItem item : tr.doc.Request.SaleItemList) {
                // units the sale had already (a reservation printed or paid later) are not sold again
                int had = tr.hadUnits.getOrDefault(index++, 0);
                if (had > 0 && had == item.Quantity.getInt())
                    continue;
                String name = st.product(item.ProductId.getString()) == null ? item.ShopCartItemType.getLookupDesc()
                        : st.product(item.ProductId.getString()).Product.ProductName.getString();
                long[] p = products.computeIfAbsent(name, k -> new long[2]);
                p[0] += back ? -Math.abs(item.Quantity.getInt()) : item.Quantity.getInt() - had;
                p[1] += item.TotalAmount.getMoney() - had * item.UnitAmount.getMoney();
            }
            // a payment refused or cancelled stays with its transaction but took nothing
            for (BoStore.PayRec p : tr.payments)
                if (!p.tookNothing())
                    payments.merge(p.pay.PaymentMethodName.isNull(p.pay.PaymentType.getLookupDesc()), p.pay.PaymentAmount.getMoney(), Long::sum);
        }
        List<String> lines = new ArrayList<>();
        lines.add(t.DocTemplate.DocTemplateName.getEmptyString());
        lines.add("From " + (from == null ? "-" : from.getXMLDate()) + " to " + (to == null ? "-" : to.getXMLDate())
                + "  Workstation: " + (ws == null ? "all" : ws.WorkstationName.getEmptyString()));
        lines.add("");
        for (Map.Entry<String, long[]> e : products.entrySet())
            lines.add(e.getValue()[0] + " x " + e.getKey() + "  " + money(e.getValue()[1]));
        lines.add("");
        for (Map.Entry<String, Long> e : payments.entrySet())
            lines.add(e.getKey() + "  " + money(e.getValue()));
        lines.add("");
        lines.add("Transactions " + count + "  Total " + money(total));
        return pdf(lines);
    }

    private static JvDate2 day(String xml) {
        return xml.isEmpty() ? null : JvDate2.createByXML(xml).getDatePart();
    }

    static String money(long hundredths) {
        return String.format("%.2f", hundredths / 100.0);
    }

    /** A PDF of text lines in Helvetica, 50 lines to a page. */
    static byte[] pdf(List<String> lines) {
        List<String> objects = new ArrayList<>();
        int pages = Math.max(1, (lines.size() + 49) / 50);
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++)
            kids.append(4 + 2 * i).append(" 0 R ");
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < pages; i++) {
            StringBuilder text = new StringBuilder("BT /F1 11 Tf 50 800 Td 14 TL\n");
            for (String line : lines.subList(i * 50, Math.min(lines.size(), i * 50 + 50)))
                text.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
            text.append("ET");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>");
            objects.add("<< /Length " + text.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + text + "\nendstream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder tail = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int off : offsets)
            tail.append(String.format("%010d 00000 n \n", off));
        tail.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, tail.toString());
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
    }
}

package com.alvorio.ticket.library;

import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.dataobject.DOWsLang;

import java.security.SecureRandom;

/**
 * Helpers about sales (reservations): their code and the text of their status.
 */
public class SaleUtils {

    private static final String PNR_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom random = new SecureRandom();

    /** A new reservation code: 8 letters and digits that cannot be mistaken for each other. */
    public static String generatePNR() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++)
            sb.append(PNR_CHARS.charAt(random.nextInt(PNR_CHARS.length())));
        return sb.toString();
    }

    /** The sale status followed by what is done (approved, paid, completed), e.g. "Open - Approved, Paid". */
    public static String getSaleStatusText(DOWsLang.DOLangItem lang, LookupItem saleStatus, boolean approved, boolean paid,
            boolean completed) {
        StringBuilder flags = new StringBuilder();
        if (approved)
            flags.append(lang.Common.Approved.getText());
        if (paid)
            flags.append(flags.length() > 0 ? ", " : "").append("Paid");
        if (completed)
            flags.append(flags.length() > 0 ? ", " : "").append(lang.Common.Completed.getText());
        String status = (saleStatus == null) ? "" : saleStatus.getDescription(lang);
        return flags.length() == 0 ? status : status + " - " + flags;
    }
}

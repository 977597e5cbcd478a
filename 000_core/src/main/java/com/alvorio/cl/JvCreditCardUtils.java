/*
 * Turns the raw text a card reader sends into a DecodedCreditCardInfo, masks card numbers for
 * display and picks a brand from a number's leading digits. decodeSwipe reads track 1 first and
 * falls back to track 2 for the number and expiry. It stores the number through setCardNumber, so
 * spaces and dashes are dropped before its digit check. The holder name comes only from track 1,
 * via holderName. The info's masked number is built by maskCardNumber each time it is asked for,
 * so it follows any later change to the number.
 */
package com.alvorio.cl;

/**
 * Payment card helpers: decoding the magnetic tracks a card reader sends, masking the number and
 * telling the card brand from it.
 */
public class JvCreditCardUtils {

    public enum CreditCardType {
        Visa("Visa"), MasterCard("MasterCard"), Amex("American Express"), Discover("Discover"), Diners("Diners Club"), JCB("JCB"),
        Maestro("Maestro"), Unknown("Unknown");

        private final String description;

        CreditCardType(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /** The card data read from a swipe or typed in. The expiry is MMYY. */
    public static class DecodedCreditCardInfo {
        private String cardNumber;
        private String expDate;
        private String cardHolderName;
        private String track1;
        private String track2;
        private String encryptedBlock;
        private String encryptedKey;
        private boolean swiped;
        private boolean encrypted;

        public String getCardNumber() { return cardNumber; }
        /**
         * Spaces and dashes are dropped, so "4111-1111 1111 1111" is stored as sixteen digits,
         * which the digit check at the end of decodeSwipe expects.
         */
        public void setCardNumber(String v) { cardNumber = v == null ? null : v.replaceAll("[\\s-]", ""); }
        public String getMaskedCardNumber() { return maskCardNumber(cardNumber); }
        public String getExpDate() { return expDate; }
        public void setExpDate(String v) { expDate = v; }
        public String getCardHolderName() { return cardHolderName; }
        public void setCardHolderName(String v) { cardHolderName = v; }
        public String getTrack1() { return track1; }
        public void setTrack1(String v) { track1 = v; }
        public String getTrack2() { return track2; }
        public void setTrack2(String v) { track2 = v; }
        public String getEncryptedBlock() { return encryptedBlock; }
        public void setEncryptedBlock(String v) { encryptedBlock = v; }
        public String getEncryptedKey() { return encryptedKey; }
        public void setEncryptedKey(String v) { encryptedKey = v; }
        public boolean getSwiped() { return swiped; }
        public void setSwiped(boolean v) { swiped = v; }
        public boolean getEncrypted() { return encrypted; }
        public void setEncrypted(boolean v) { encrypted = v; }
    }

    /**
     * Decodes the ISO 7813 tracks of a swipe: track 1 "%B<number>^<SURNAME/NAME>^<YYMM>...?" and
     * track 2 ";<number>=<YYMM>...?". Either track is enough. null when neither is found.
     */
    public static DecodedCreditCardInfo decodeSwipe(String raw) {
        if (raw == null)
            return null;
        DecodedCreditCardInfo info = new DecodedCreditCardInfo();
        int t1 = raw.indexOf("%B");
        if (t1 >= 0) {
            int end = raw.indexOf('?', t1);
            // The track keeps its leading 'B' because it starts one past '%', and with no closing
            // '?' it runs to the end of raw; the split below skips that 'B'.
            String track = raw.substring(t1 + 1, end < 0 ? raw.length() : end);
            // Limit -1 keeps trailing empty fields, so a track that ends right after the expiry
            // still has a parts[2].
            String[] parts = track.substring(1).split("\\^", -1);
            // Track 1 counts only with a number, a name part and at least four expiry characters;
            // otherwise nothing from it is kept.
            if (parts.length >= 3 && parts[2].length() >= 4) {
                info.setTrack1(track);
                info.setCardNumber(parts[0]);
                info.setCardHolderName(holderName(parts[1]));
                // The track holds YYMM, and swapping the two halves gives MMYY, so "2512" becomes
                // "1225".
                info.setExpDate(parts[2].substring(2, 4) + parts[2].substring(0, 2));
            }
        }
        int t2 = raw.indexOf(';');
        if (t2 >= 0) {
            int end = raw.indexOf('?', t2);
            String track = raw.substring(t2 + 1, end < 0 ? raw.length() : end);
            int eq = track.indexOf('=');
            // eq > 0 needs a number before '=', and eq + 5 needs four expiry characters after it.
            if (eq > 0 && track.length() >= eq + 5) {
                info.setTrack2(track);
                // Track 2 is stored anyway, but its number and expiry are used only when track 1
                // gave no number.
                if (info.getCardNumber() == null) {
                    info.setCardNumber(track.substring(0, eq));
                    info.setExpDate(track.substring(eq + 3, eq + 5) + track.substring(eq + 1, eq + 3));
                }
            }
        }
        // Whichever track supplied it, the number must be 12 to 19 digits, or the whole swipe is
        // rejected even when a track was stored.
        if (info.getCardNumber() == null || !info.getCardNumber().matches("\\d{12,19}"))
            return null;
        info.setSwiped(true);
        return info;
    }

    /** "SURNAME/NAME" read as "NAME SURNAME". */
    private static String holderName(String s) {
        String t = s.trim();
        int slash = t.indexOf('/');
        return slash < 0 ? t : (t.substring(slash + 1).trim() + " " + t.substring(0, slash).trim()).trim();
    }

    /** All digits but the last four replaced by '*'. */
    public static String maskCardNumber(String number) {
        if (number == null)
            return null;
        // Numbers of four characters or fewer come back unmasked, so "123" keeps all three
        // characters.
        int keep = Math.min(4, number.length());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < number.length() - keep; i++)
            sb.append('*');
        return sb + number.substring(number.length() - keep);
    }

    /** The brand by the number's leading digits. */
    public static CreditCardType getCreditCardType(String number) {
        // Non-digits are removed first, so separators in the number do not change the result.
        String n = number == null ? "" : number.replaceAll("\\D", "");
        if (n.isEmpty())
            return CreditCardType.Unknown;
        // Both prefixes are -1 when the number is too short, which fails every range test below.
        int p2 = n.length() >= 2 ? Integer.parseInt(n.substring(0, 2)) : -1;
        int p4 = n.length() >= 4 ? Integer.parseInt(n.substring(0, 4)) : -1;
        if (n.startsWith("4"))
            return CreditCardType.Visa;
        // "2221..." has p2 22, outside 51 to 55, but its p4 2221 matches the second range.
        if ((p2 >= 51 && p2 <= 55) || (p4 >= 2221 && p4 <= 2720))
            return CreditCardType.MasterCard;
        if (p2 == 34 || p2 == 37)
            return CreditCardType.Amex;
        // Order matters here: "6011..." and "65..." give p2 60 and 65, which are inside the
        // Maestro range 56 to 69, so Discover must be tested first.
        if (n.startsWith("6011") || n.startsWith("65") || (p4 >= 6440 && p4 <= 6499))
            return CreditCardType.Discover;
        if (p2 == 36 || p2 == 38 || (p4 >= 3000 && p4 <= 3059))
            return CreditCardType.Diners;
        if (p4 >= 3528 && p4 <= 3589)
            return CreditCardType.JCB;
        if (p2 == 50 || (p2 >= 56 && p2 <= 69))
            return CreditCardType.Maestro;
        return CreditCardType.Unknown;
    }
}

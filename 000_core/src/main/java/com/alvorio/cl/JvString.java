package com.alvorio.cl;

import com.alvorio.cl.document.FtCurrency;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers: null-safe comparisons, conversions to and from numbers and money, random codes,
 * hex, files and streams. Money is a long in hundredths of the currency unit.
 */
public class JvString {
    public static final String LINE_SEPARATOR = "\n";

    private static final SecureRandom random = new SecureRandom();
    private static final Pattern YOUTUBE_ID = Pattern.compile("(?:v=|youtu\\.be/|/embed/|/v/)([A-Za-z0-9_-]{6,})");

    //// Comparison
    /** Equal ignoring case; two nulls are equal. */
    public static boolean isSameText(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** Equal with case; two nulls are equal. */
    public static boolean isSameString(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Compares with null first. */
    public static int compareTo(String a, String b, boolean ignoreCase) {
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : -1) : 1;
        return ignoreCase ? a.compareToIgnoreCase(b) : a.compareTo(b);
    }

    //// Null and empty
    /** null for null or "". */
    public static String getNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    /** "" for null. */
    public static String getEmpty(String s) {
        return s == null ? "" : s;
    }

    /** The trimmed text, or null when nothing is left. */
    public static String getTrimmedNull(String s) {
        return s == null ? null : getNull(s.trim());
    }

    //// Editing
    public static String replace(String s, String from, String to) {
        return s == null ? null : s.replace(from, to == null ? "" : to);
    }

    public static String replace(String s, char from, String to) {
        return replace(s, String.valueOf(from), to);
    }

    public static String replace(String s, char from, char to) {
        return s == null ? null : s.replace(from, to);
    }

    /** The number padded with zeros on the left to at least len digits. */
    public static String leadZero(long value, int len) {
        String s = Long.toString(Math.abs(value));
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < len; i++)
            sb.append('0');
        return (value < 0 ? "-" : "") + sb + s;
    }

    /** Each word with its first letter upper case and the rest lower case: "jOHN smith" gives "John Smith". */
    public static String getPascalCase(String s) {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length());
        boolean start = true;
        for (char c : s.toCharArray()) {
            sb.append(start ? Character.toUpperCase(c) : Character.toLowerCase(c));
            start = !Character.isLetterOrDigit(c) && c != '\'';
        }
        return sb.toString();
    }

    /** Cuts the text to at most max characters, at a word end when there is one, ending with "...". */
    public static String truncSmart(String s, int max) {
        if (s == null || s.length() <= max)
            return s;
        String cut = s.substring(0, Math.max(0, max - 3));
        int space = cut.lastIndexOf(' ');
        if (space > 0)
            cut = cut.substring(0, space);
        return cut.trim() + "...";
    }

    public static String addTrailingSlash(String path, String separator) {
        return path.endsWith(separator) ? path : path + separator;
    }

    public static String escapeHtml(String s) {
        if (s == null)
            return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String urlEncode(String s) {
        return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    //// Numbers and money
    private static String numText(String s) {
        return s == null ? "" : s.trim().replace(',', '.');
    }

    public static boolean tryStrToFloat(String s) {
        try {
            Double.parseDouble(numText(s));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The number in the text ("12,5" and "12.5" both read 12.5), or def when it is not one. */
    public static float strToFloatDef(String s, float def) {
        try {
            return Float.parseFloat(numText(s));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static int strToIntDef(String s, int def) {
        try {
            return Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Money from an amount text: "12,50" gives 1250. Throws NumberFormatException when it is not a number. */
    public static long strToMoney(String s) {
        return FtCurrency.encodeMoney(Double.parseDouble(numText(s)));
    }

    /** Money as a plain amount with a dot and two decimals, as forms and queries take it: 1250 gives "12.50". */
    public static String sqlMoney(long money) {
        return String.format(Locale.ROOT, "%.2f", FtCurrency.decodeMoney(money));
    }

    /** Money with the default currency's symbol (see JvCurrency.getDefault). */
    public static String formatCurr(long money) {
        return JvCurrency.getDefault().format(money, true);
    }

    /** Money in the default currency's format, without symbol; null gives "". */
    public static String currToStr(Number money) {
        return money == null ? "" : JvCurrency.getDefault().format(money.longValue(), false);
    }

    //// Random codes
    public static String generateRandom(String chars, int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    /** Random text of digits and upper-case letters (base 32, without I, L, O, U). */
    public static String generateRandom32(int len) {
        return generateRandom("0123456789ABCDEFGHJKMNPQRSTVWXYZ", len);
    }

    public static String generateRandomHex(int len) {
        return generateRandom("0123456789ABCDEF", len);
    }

    public static boolean isValidUUID(String s) {
        if (s == null || s.length() != 36)
            return false;
        try {
            UUID.fromString(s);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    //// Hex
    public static String byteArrayToHexString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data)
            sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }

    /** "1B40" gives {0x1B, 0x40}; spaces are ignored. */
    public static byte[] hexStringToByteArray(String hex) {
        String s = hex.replace(" ", "");
        byte[] result = new byte[s.length() / 2];
        for (int i = 0; i < result.length; i++)
            result[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        return result;
    }

    //// Streams and files (UTF-8)
    public static String loadStringFromStream(InputStream is) {
        try (InputStream in = is) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            throw JvUtils.rethrow(t);
        }
    }

    public static void saveStringToFile(String text, String fileName) {
        try {
            Files.write(Paths.get(fileName), getEmpty(text).getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            JvUtils.rethrow(t);
        }
    }

    //// Web
    /** The embed address that plays a YouTube video full screen, from its link or id; null when no id is found. */
    public static String getYoutubeFullScreenURL(String video) {
        if (video == null || video.trim().isEmpty())
            return null;
        String v = video.trim();
        Matcher m = YOUTUBE_ID.matcher(v);
        String id = m.find() ? m.group(1) : v.matches("[A-Za-z0-9_-]{6,}") ? v : null;
        return id == null ? null : "https://www.youtube.com/embed/" + id + "?autoplay=1&controls=0&rel=0&fs=1&loop=1&playlist=" + id;
    }
}

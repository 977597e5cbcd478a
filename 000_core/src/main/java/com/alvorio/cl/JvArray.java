package com.alvorio.cl;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Helpers for arrays of strings, ints and bytes. Every method takes null as an empty array and
 * returns a new array; none changes its arguments.
 */
public class JvArray {

    private static String[] orEmpty(String[] a) {
        return a == null ? new String[0] : a;
    }

    //// Building
    /** The array with the item added at the end. */
    public static String[] add(String item, String[] array) {
        String[] a = orEmpty(array);
        String[] r = Arrays.copyOf(a, a.length + 1);
        r[a.length] = item;
        return r;
    }

    /** The items of a followed by those of b. */
    public static String[] add(String[] a, String[] b) {
        String[] x = orEmpty(a);
        String[] y = orEmpty(b);
        String[] r = Arrays.copyOf(x, x.length + y.length);
        System.arraycopy(y, 0, r, x.length, y.length);
        return r;
    }

    public static int[] add(int item, int[] array) {
        int[] a = array == null ? new int[0] : array;
        int[] r = Arrays.copyOf(a, a.length + 1);
        r[a.length] = item;
        return r;
    }

    public static byte[] add(byte item, byte[] array) {
        byte[] a = array == null ? new byte[0] : array;
        byte[] r = Arrays.copyOf(a, a.length + 1);
        r[a.length] = item;
        return r;
    }

    public static int[] newArray(int... items) {
        return items.clone();
    }

    /** The array without any item equal to item. */
    public static String[] remove(String[] array, String item) {
        return Arrays.stream(orEmpty(array)).filter(s -> !JvString.isSameString(s, item)).toArray(String[]::new);
    }

    public static String[] fromList(List<String> list) {
        return list == null ? new String[0] : list.toArray(new String[0]);
    }

    public static String[] getArray(Collection<String> items) {
        return items == null ? new String[0] : items.toArray(new String[0]);
    }

    //// Queries
    public static int size(String[] array) {
        return array == null ? 0 : array.length;
    }

    public static boolean isEmpty(String[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(int[] array) {
        return array == null || array.length == 0;
    }

    public static int indexOf(String item, String[] array) {
        String[] a = orEmpty(array);
        for (int i = 0; i < a.length; i++)
            if (JvString.isSameString(a[i], item))
                return i;
        return -1;
    }

    public static int indexOf(int item, int... array) {
        if (array != null)
            for (int i = 0; i < array.length; i++)
                if (array[i] == item)
                    return i;
        return -1;
    }

    public static boolean contains(String item, String[] array) {
        return indexOf(item, array) >= 0;
    }

    public static boolean contains(int item, int[] array) {
        return indexOf(item, array) >= 0;
    }

    /** Same items in the same order. */
    public static boolean isSameArray(String[] a, String[] b) {
        return Arrays.equals(orEmpty(a), orEmpty(b));
    }

    //// Sets
    /** The items without repeats, in first-seen order. */
    public static String[] distinct(String[] array) {
        return new LinkedHashSet<>(Arrays.asList(orEmpty(array))).toArray(new String[0]);
    }

    /** The items of a that are also in b, in a's order. */
    public static String[] intersect(String[] a, String[] b) {
        return Arrays.stream(orEmpty(a)).filter(s -> contains(s, b)).toArray(String[]::new);
    }

    /** The items of a that are not in b, in a's order. */
    public static String[] subtract(String[] a, String[] b) {
        return Arrays.stream(orEmpty(a)).filter(s -> !contains(s, b)).toArray(String[]::new);
    }

    /** As subtract, for large arrays that are both sorted (Arrays.sort): looks b up by binary search. */
    public static String[] binarySubtract(String[] a, String[] b) {
        String[] y = orEmpty(b);
        return Arrays.stream(orEmpty(a)).filter(s -> Arrays.binarySearch(y, s) < 0).toArray(String[]::new);
    }

    //// Text
    /** The items joined with the separator; null items are left out. */
    public static String arrayToString(String[] array, String separator) {
        StringBuilder sb = new StringBuilder();
        for (String s : orEmpty(array)) {
            if (s == null)
                continue;
            if (sb.length() > 0)
                sb.append(separator);
            sb.append(s);
        }
        return sb.toString();
    }

    /** The text split at each separator (taken literally); null or "" gives an empty array. */
    public static String[] stringToArray(String text, String separator) {
        if (text == null || text.isEmpty())
            return new String[0];
        List<String> list = new ArrayList<>();
        int pos = 0;
        for (int i = text.indexOf(separator); i >= 0; i = text.indexOf(separator, pos)) {
            list.add(text.substring(pos, i));
            pos = i + separator.length();
        }
        list.add(text.substring(pos));
        return list.toArray(new String[0]);
    }

    /** As stringToArray, each item read as a number (NumberFormatException when one is not). */
    public static int[] stringToIntArray(String text, String separator) {
        return Arrays.stream(stringToArray(text, separator)).mapToInt(s -> Integer.parseInt(s.trim())).toArray();
    }

    /** The lines of a UTF-8 text file. */
    public static String[] loadStringsFromFile(String fileName) {
        try {
            return Files.readAllLines(Paths.get(fileName), StandardCharsets.UTF_8).toArray(new String[0]);
        } catch (Throwable t) {
            throw JvUtils.rethrow(t);
        }
    }
}

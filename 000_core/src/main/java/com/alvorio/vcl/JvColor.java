package com.alvorio.vcl;

import java.awt.Color;

/**
 * Colour helpers: hex text to Color and back, alpha, lighter and darker shades.
 */
public class JvColor {

    /** Reads "rrggbb", "#rrggbb" or "aarrggbb"; throws IllegalArgumentException on other text. */
    public static Color fromHex(String hex) {
        String s = hex == null ? "" : hex.trim();
        if (s.startsWith("#"))
            s = s.substring(1);
        try {
            if (s.length() == 6)
                return new Color(Integer.parseInt(s, 16));
            if (s.length() == 8)
                return new Color((int) Long.parseLong(s, 16), true);
        } catch (NumberFormatException e) {
            // falls through to the error below
        }
        throw new IllegalArgumentException("Invalid color: " + hex);
    }

    public static Color fromHex(String hex, int alpha) {
        return alpha(fromHex(hex), alpha);
    }

    /** Like fromHex, but gives def for an empty or invalid text. */
    public static Color fromHexDef(String hex, Color def) {
        if (hex == null || hex.trim().isEmpty())
            return def;
        try {
            return fromHex(hex);
        } catch (IllegalArgumentException e) {
            return def;
        }
    }

    /** "rrggbb" in lower case, without '#'. */
    public static String toHex(Color c) {
        return c == null ? null : String.format("%06x", c.getRGB() & 0xFFFFFF);
    }

    public static String getHexName(Color c) {
        return toHex(c);
    }

    public static Color alpha(Color c, int alpha) {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(0, Math.min(255, alpha)));
    }

    /** Moves each channel the given fraction (0..1) towards white. */
    public static Color lighter(Color c, float fraction) {
        return new Color(towards(c.getRed(), 255, fraction), towards(c.getGreen(), 255, fraction),
                towards(c.getBlue(), 255, fraction), c.getAlpha());
    }

    /** Moves each channel the given fraction (0..1) towards black. */
    public static Color darker(Color c, float fraction) {
        return new Color(towards(c.getRed(), 0, fraction), towards(c.getGreen(), 0, fraction),
                towards(c.getBlue(), 0, fraction), c.getAlpha());
    }

    private static int towards(int v, int target, float fraction) {
        return Math.max(0, Math.min(255, Math.round(v + (target - v) * fraction)));
    }
}

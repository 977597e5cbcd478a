package com.alvorio.cl;

/**
 * Shared constants of the class library: the named colors (hex "RRGGBB") of buttons and flags.
 */
public class JvCLDef {

    public static class Colors {
        public static final String clrBlue = "2C7BD6";
        public static final String clrGray = "8D8D8D";
        public static final String clrGreen = "3A9D3A";
        public static final String clrOrange = "E88A1A";
        public static final String clrPurple = "8E44AD";
        public static final String clrRed = "D82626";
    }
}

package com.alvorio.cl;

import java.awt.Color;
import java.awt.Font;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;

import javax.swing.border.Border;
import javax.swing.border.MatteBorder;

/**
 * The visual constants of the board and its parts: colors, fonts, sizes and the date formats
 * shown. Sizes follow the screen height; the values marked "derived" are recomputed by recalc()
 * after a base value (ScreenHeight, Board.BackgroundColor, FlatListItem.BorderColor) changes.
 */
public class VgsDef {
    public static int ScreenHeight = JvGraphics.getScreenHeight();
    /** Base text size in pixels, derived. */
    public static int EM;

    public static char DecimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();

    // SimpleDateFormat patterns of the locale, with four-digit years
    public static String ShortDateFormat = localePattern(DateFormat.getDateInstance(DateFormat.SHORT));
    public static String ShortTimeFormat = localePattern(DateFormat.getTimeInstance(DateFormat.SHORT));
    public static String ShortDateTimeFormat = ShortDateFormat + " " + ShortTimeFormat;
    public static String LongDateFormat = localePattern(DateFormat.getDateInstance(DateFormat.FULL));
    public static String LongDateTimeFormat = LongDateFormat + " " + ShortTimeFormat;

    public static class Board {
        public static Color BackgroundColor = new Color(0x4D5462);
        /** Panels on the board, derived: a light tint of BackgroundColor. */
        public static Color PanelBGColor;
        /** Derived: a darker BackgroundColor. */
        public static Color BorderColor;
        public static Color WarnBGColor = new Color(0xFFF4CE);
        public static Color WarnBrdColor = new Color(0xE0B040);
        /** Status bar in training mode. */
        public static Color StatusBar_TrnColor = new Color(0xE88A1A);
        /** Status bar on a test system. */
        public static Color StatusBar_TstColor = new Color(0x8E44AD);

        static {
            VgsDef.init();
        }
    }

    public static class BoardBtn {
        /** Derived from ScreenHeight. */
        public static int ButtonSize;
        public static int ButtonMargin;
        public static int IconSize;
        public static int IconSizeMedium;
        public static Color BGColor = new Color(0xF4F4F4);
        public static Color BGSelColor = new Color(0x2C7BD6);
        public static JvFont CaptionFont = new JvFont(Text.FontName, Font.PLAIN, 0.9f);

        static {
            VgsDef.init();
        }
    }

    public static class FlatListItem {
        /** Derived from ScreenHeight. */
        public static int ItemHeight;
        public static int IconSize;
        public static Color BorderColor = new Color(0xD0D0D0);
        public static Color HeaderColor = new Color(0xEEEEEE);
        public static Color SelBGFromColor = new Color(0xD6E6F8);
        public static Color SelBGToColor = new Color(0xB4CFEF);
        /** A bottom line in BorderColor, derived. */
        public static Border Border;

        static {
            VgsDef.init();
        }
    }

    public static class RaisedListItem {
        /** Derived from ScreenHeight. */
        public static int ItemHeight;

        static {
            VgsDef.init();
        }
    }

    public static class Text {
        public static String FontName = "SansSerif";
        public static Color TitleColor = new Color(0x333333);
        public static Color SubTitleColor = new Color(0x808080);
        public static Color ErrorColor = new Color(0xD82626);
        public static Color PrefFieldColor = new Color(0x1F4E99);
        public static JvFont HeaderFont = new JvFont(FontName, Font.BOLD, 1.0f);
        public static JvFont SectionFont = new JvFont(FontName, Font.BOLD, 1.4f);
        public static JvFont TitleFont = new JvFont(FontName, Font.BOLD, 1.2f);
        public static JvFont SubTitleFont = new JvFont(FontName, Font.PLAIN, 1.0f);
        public static JvFont TextFieldFont = new JvFont(FontName, Font.PLAIN, 1.2f);
    }

    static {
        recalc();
    }

    /** Nested classes call this so that reading any of them first sets the derived values. */
    static void init() {
    }

    /** The pixel size of a font em times the base text size. */
    public static int fontEM(float em) {
        return Math.max(1, Math.round(em * EM));
    }

    /** Recomputes the derived values from ScreenHeight and the base colors. */
    public static void recalc() {
        int h = Math.max(480, ScreenHeight);
        EM = Math.max(10, h / 80);
        BoardBtn.ButtonSize = h / 9;
        BoardBtn.ButtonMargin = Math.max(2, BoardBtn.ButtonSize / 20);
        BoardBtn.IconSize = BoardBtn.ButtonSize / 2;
        BoardBtn.IconSizeMedium = BoardBtn.ButtonSize / 3;
        FlatListItem.ItemHeight = h / 12;
        FlatListItem.IconSize = FlatListItem.ItemHeight / 2;
        RaisedListItem.ItemHeight = h / 10;

        Color bg = Board.BackgroundColor;
        Board.PanelBGColor = blend(bg, Color.WHITE, 0.85f);
        Board.BorderColor = bg.darker();
        FlatListItem.Border = new MatteBorder(0, 0, 1, 0, FlatListItem.BorderColor);
    }

    private static Color blend(Color a, Color b, float ratioB) {
        float r = 1f - ratioB;
        return new Color(Math.round(a.getRed() * r + b.getRed() * ratioB), Math.round(a.getGreen() * r + b.getGreen() * ratioB),
                Math.round(a.getBlue() * r + b.getBlue() * ratioB));
    }

    private static String localePattern(DateFormat df) {
        String p = df instanceof SimpleDateFormat ? ((SimpleDateFormat) df).toPattern() : "dd/MM/yyyy";
        return p.contains("yyyy") ? p : p.replaceAll("y+", "yyyy");
    }
}

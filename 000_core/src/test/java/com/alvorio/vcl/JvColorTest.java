package com.alvorio.vcl;

import static org.junit.Assert.assertEquals;

import java.awt.Color;

import org.junit.Test;

/**
 * Hex conversion of JvColor.
 */
public class JvColorTest {

    @Test
    public void readsSixAndEightDigitHex() {
        assertEquals(new Color(0x7d, 0x9e, 0xc3), JvColor.fromHex("7d9ec3"));
        assertEquals(new Color(0x7d, 0x9e, 0xc3), JvColor.fromHex("#7D9EC3"));
        assertEquals(new Color(0x11, 0x22, 0x33, 0x80), JvColor.fromHex("80112233"));
        assertEquals(new Color(255, 255, 255, 32), JvColor.fromHex("ffffff", 32));
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsInvalidHex() {
        JvColor.fromHex("12345z");
    }

    @Test
    public void fromHexDefFallsBack() {
        assertEquals(Color.WHITE, JvColor.fromHexDef(null, Color.WHITE));
        assertEquals(Color.WHITE, JvColor.fromHexDef("", Color.WHITE));
        assertEquals(Color.WHITE, JvColor.fromHexDef("nonsense", Color.WHITE));
        assertEquals(Color.RED, JvColor.fromHexDef("ff0000", Color.WHITE));
    }

    @Test
    public void toHexRoundTrips() {
        assertEquals("7d9ec3", JvColor.toHex(JvColor.fromHex("7D9EC3")));
        assertEquals("000000", JvColor.getHexName(Color.BLACK));
    }

    @Test
    public void shadesMoveTowardsWhiteAndBlack() {
        assertEquals(new Color(128, 128, 128), JvColor.lighter(Color.BLACK, 0.5f));
        assertEquals(new Color(50, 100, 0), JvColor.darker(new Color(100, 200, 0), 0.5f));
        assertEquals(96, JvColor.alpha(Color.RED, 96).getAlpha());
    }
}

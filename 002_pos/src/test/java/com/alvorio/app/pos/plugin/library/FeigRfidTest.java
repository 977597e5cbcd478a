package com.alvorio.app.pos.plugin.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

/** Frame parsing of the RFID reader's inventory answers. */
public class FeigRfidTest {
    private static final byte[] UID = {(byte) 0xE0, 0x04, 0x01, 0x00, 0x12, 0x34, 0x56, 0x78};

    /** An OK answer with one tag: status 00, one data set (type 03, DSFID 00, UID). */
    private static byte[] oneTagAnswer() {
        byte[] data = new byte[4 + UID.length];
        data[0] = FeigRfid.STATUS_OK;
        data[1] = 1;
        data[2] = 0x03;
        System.arraycopy(UID, 0, data, 4, UID.length);
        return FeigRfid.buildFrame((byte) 0x00, FeigRfid.CMD_ISO, data);
    }

    @Test
    public void requestFrame() {
        byte[] req = new FeigRfid().prepareInventoryRequest();
        assertArrayEquals(new byte[] {0x02, 0x00, 0x08, (byte) 0xFF, (byte) 0xB0, 0x01}, Arrays.copyOf(req, 6));
        int crc = FeigRfid.crc16(req, 6);
        assertEquals(crc & 0xFF, req[6] & 0xFF);
        assertEquals(crc >> 8, req[7] & 0xFF);
    }

    @Test
    public void splitFrame() {
        FeigRfid rfid = new FeigRfid();
        byte[] frame = oneTagAnswer();
        // noise before the start byte, then the frame in two pieces
        byte[] first = new byte[6];
        first[0] = 0x11;
        System.arraycopy(frame, 0, first, 1, 5);
        FeigRfid.UIDAnswer res = rfid.processUIDAnswer(first);
        assertEquals(FeigRfid.RES_INCOMPLETE, res.errorCode);
        assertNull(res.UID);

        res = rfid.processUIDAnswer(Arrays.copyOfRange(frame, 5, frame.length));
        assertEquals(FeigRfid.RES_UID, res.errorCode);
        assertEquals("E004010012345678", res.UID);
    }

    @Test
    public void badChecksum() {
        FeigRfid rfid = new FeigRfid();
        byte[] frame = oneTagAnswer();
        frame[frame.length - 1] ^= 0x01;
        FeigRfid.UIDAnswer res = rfid.processUIDAnswer(frame);
        assertEquals(FeigRfid.ERR_FRAME, res.errorCode);
        assertNull(res.UID);
        // the bad bytes are gone: a good frame afterwards parses
        assertEquals(FeigRfid.RES_UID, rfid.processUIDAnswer(oneTagAnswer()).errorCode);
    }
}

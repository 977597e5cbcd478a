package com.alvorio.app.pos.plugin.library;

import com.alvorio.cl.JvString;

import java.util.Arrays;

/**
 * Host side of the RFID reader (Feig type) that sits behind the Stimare printer's second channel:
 * builds the inventory request and parses the reader's answers, which may arrive in pieces.
 * <p>
 * The callers fix only the outcome codes; the frame layout below is the one chosen here, in the
 * usual shape of the reader's host protocol (start byte, length, address, command, data, CRC16):
 * <pre>
 * request  02 | LEN_H LEN_L | ADR FF | CMD B0 | MODE 01 (inventory)  | CRC_L CRC_H
 * answer   02 | LEN_H LEN_L | ADR    | CMD B0 | STATUS | [data]      | CRC_L CRC_H
 * </pre>
 * LEN counts the whole frame, start byte and CRC included (a bare answer has 8 bytes). The CRC16
 * runs over every byte before it: polynomial 0x8408 (reflected CCITT), preset 0xFFFF, sent low
 * byte first. STATUS 00 is followed by the number of tags found and one 10-byte data set per tag:
 * transponder type, DSFID and the 8-byte UID (sent most significant byte first, reported as upper
 * case hex). STATUS 01 means no tag in the field; any other status is a reader error.
 */
public class FeigRfid {
        public static final byte STX = 0x02;
        public static final byte ADDRESS = (byte) 0xFF;
        public static final byte CMD_ISO = (byte) 0xB0;
        public static final byte MODE_INVENTORY = 0x01;
        public static final byte STATUS_OK = 0x00;
        public static final byte STATUS_NO_TAG = 0x01;

        /** Smallest frame: start byte, length (2), address, command, status, CRC (2). */
        private static final int MIN_FRAME = 8;
        private static final int UID_SIZE = 8;
        private static final int DATA_SET_SIZE = UID_SIZE + 2;

        // Outcome codes of processUIDAnswer: below 100 a result, 100 and above an error.
        /** No complete answer yet: keep reading. */
        public static final int RES_INCOMPLETE = 0;
        /** One tag answered: UID holds its code. */
        public static final int RES_UID = 1;
        /** The reader found no tag: UID is null. */
        public static final int RES_NO_TAG = 2;
        /** The bytes received are no valid frame (length or checksum). */
        public static final int ERR_FRAME = 100;
        /** The reader answered with an error status. */
        public static final int ERR_READER = 101;
        /** More than one tag answered. */
        public static final int ERR_MULTIPLE_TAGS = 102;

        private byte[] buffer = new byte[0];

        /** The outcome of an answer: errorCode is one of the RES_ and ERR_ codes, UID the tag read. */
        public static class UIDAnswer {
                public String UID = null;
                public int errorCode = RES_INCOMPLETE;
        }

        /** The inventory request frame; any bytes left from an earlier answer are dropped. */
        public synchronized byte[] prepareInventoryRequest() {
                clearBuffer();
                return buildFrame(ADDRESS, CMD_ISO, new byte[] {MODE_INVENTORY});
        }

        /** Drops the bytes received so far. */
        public synchronized void clearBuffer() {
                buffer = new byte[0];
        }

        /**
         * Adds the received bytes to the buffer and parses the first complete inventory answer. Bytes
         * before a start byte are skipped, and frames of other commands are dropped. A bad length or
         * checksum empties the buffer and gives ERR_FRAME.
         */
        public synchronized UIDAnswer processUIDAnswer(byte[] data) {
                UIDAnswer res = new UIDAnswer();
                if (data != null && data.length > 0) {
                        byte[] b = Arrays.copyOf(buffer, buffer.length + data.length);
                        System.arraycopy(data, 0, b, buffer.length, data.length);
                        buffer = b;
                }
                while (true) {
                        int start = 0;
                        while (start < buffer.length && buffer[start] != STX)
                                start++;
                        buffer = Arrays.copyOfRange(buffer, start, buffer.length);
                        if (buffer.length < 3)
                                return res;

                        int len = ((buffer[1] & 0xFF) << 8) | (buffer[2] & 0xFF);
                        if (len < MIN_FRAME) {
                                clearBuffer();
                                res.errorCode = ERR_FRAME;
                                return res;
                        }
                        if (buffer.length < len)
                                return res;

                        byte[] frame = Arrays.copyOf(buffer, len);
                        buffer = Arrays.copyOfRange(buffer, len, buffer.length);
                        int crc = crc16(frame, len - 2);
                        if ((frame[len - 2] & 0xFF) != (crc & 0xFF) || (frame[len - 1] & 0xFF) != (crc >> 8)) {
                                clearBuffer();
                                res.errorCode = ERR_FRAME;
                                return res;
                        }
                        if (frame[4] == CMD_ISO) {
                                parseInventory(frame, res);
                                return res;
                        }
                }
        }

        /** Fills the answer from a checked inventory frame. */
        private static void parseInventory(byte[] frame, UIDAnswer res) {
                byte status = frame[5];
                if (status == STATUS_NO_TAG) {
                        res.errorCode = RES_NO_TAG;
                        return;
                }
                if (status != STATUS_OK) {
                        res.errorCode = ERR_READER;
                        return;
                }
                // a bare OK answer counts as no tag
                int count = frame.length > MIN_FRAME ? frame[6] & 0xFF : 0;
                int expected = frame.length > MIN_FRAME ? MIN_FRAME + 1 + count * DATA_SET_SIZE : MIN_FRAME;
                if (frame.length != expected)
                        res.errorCode = ERR_FRAME;
                else if (count == 0)
                        res.errorCode = RES_NO_TAG;
                else if (count > 1)
                        res.errorCode = ERR_MULTIPLE_TAGS;
                else {
                        // data set: type, DSFID, UID
                        res.UID = JvString.byteArrayToHexString(Arrays.copyOfRange(frame, 9, 9 + UID_SIZE));
                        res.errorCode = RES_UID;
                }
        }

        /** A frame: start byte, length, address, command, data and CRC. */
        static byte[] buildFrame(byte address, byte command, byte[] data) {
                int len = 7 + data.length;
                byte[] frame = new byte[len];
                frame[0] = STX;
                frame[1] = (byte) (len >> 8);
                frame[2] = (byte) len;
                frame[3] = address;
                frame[4] = command;
                System.arraycopy(data, 0, frame, 5, data.length);
                int crc = crc16(frame, len - 2);
                frame[len - 2] = (byte) crc;
                frame[len - 1] = (byte) (crc >> 8);
                return frame;
        }

        /** CRC16 of the first count bytes: polynomial 0x8408, preset 0xFFFF. */
        static int crc16(byte[] data, int count) {
                int crc = 0xFFFF;
                for (int i = 0; i < count; i++) {
                        crc ^= data[i] & 0xFF;
                        for (int bit = 0; bit < 8; bit++)
                                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
                }
                return crc & 0xFFFF;
        }
}

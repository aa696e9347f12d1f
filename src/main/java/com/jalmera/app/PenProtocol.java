package com.jalmera.app;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pure, side-effect-free ATW6095 wire format. The device speaks a
 * TLV protocol inside plain 8-byte-header frames.
 *
 * <p>Every multi-byte integer on the wire is big-endian. TLV values are
 * length-prefixed strings or BE integers. Built and parsed only —
 * no link logic here, so everything is JVM-unit-testable.
 */
public final class PenProtocol {

    private PenProtocol() {}

    // ---- Link constants ---------------------------------------------

    /** Data characteristic. */
    public static final String DATA_UUID = "001120a1-2233-4455-6677-889912345678";

    /** Command characteristic. */
    public static final String CMD_UUID  = "001120a3-2233-4455-6677-889912345678";

    /** GATT service. */
    public static final String SVC_UUID  = "001120a0-2233-4455-6677-889912345678";

    /** Service UUID in the pen's advertisement. */
    public static final String ADV_SVC_UUID = "0000dea0-0000-1000-8000-00805f9b34fb";

    /** Advertised-name prefix of the pens. */
    public static final String ADV_NAME_PREFIX = "ATW6095";

    /** Transfer chunk size in bytes. */
    public static final int XFER_CHUNK = 4096;

    // ---- Frame header layout ----------------------------------------
    // byte0: b0-5 channel. byte1: cmd_type.
    // byte2: b0-3 pkt_type. byte3: pkt_id (u8).
    // byte4: 0. byte5: 1. bytes6-7: bodyLen<<4 (u16 LE).

    public static final int PKT_REQUEST = 1;
    public static final int PKT_RESPONSE = 2;
    public static final int PKT_NOTIFY = 3;

    // ---- cmd_type values --------------------------------------------

    public static final int CMD_LIST = 0x40, CMD_XFER_START = 0x41, CMD_XFER_META = 0x42,
            CMD_XFER_ACK = 0x43, CMD_XFER_END = 0x44, CMD_XFER_ABORT = 0x45,
            CMD_SET_SERVER = 0x30, CMD_TRIGGER_SYNC = 0x31, CMD_QUERY_STATUS = 0x32,
            CMD_WIFI_PROV = 0x16;

    // ---- Status codes -----------------------------------------------
    public static final int RESULT_OK = 0, RESULT_NOT_FOUND = 1, RESULT_BUSY = 2, RESULT_BAD_ARG = 3;

    /** Device status snapshot TLV types. */
    public static final int ST_STATE = 0x0A,         // recorder state
                     ST_PENDING_COUNT = 0x0B, // pending transfer count
                     ST_PENDING_BYTES = 0x0C, // pending transfer bytes
                     ST_IP = 0x0D,            // device IP
                     ST_BATTERY = 0x10,       // battery
                     ST_STORAGE_FREE = 0x11,  // bytes free
                     ST_STORAGE_TOTAL = 0x12, // bytes total
                     ST_SN = 0x13,            // serial number
                     ST_FIRMWARE = 0x14;      // firmware version

    /**
     * Human label for a START failure status.
     * 0 is success → empty, so the caller can append it only when set.
     */
    public static String describeStartResult(int status) {
        switch (status) {
            // Success maps to "" so callers can skip appending it.
            case        RESULT_OK: return "";
            case RESULT_NOT_FOUND: return "文件不存在";
            case      RESULT_BUSY: return "录音卡片正忙";
            case   RESULT_BAD_ARG: return "参数错误";
            default:               return "未知错误 " + status;
        }
    }

    // ---- TLV helpers ------------------------------------------------

    /** One TLV record: [type][len][value]. Length is u8 (≤255). */
    public static byte[] tlv(int type, byte[] value) {
        if (value == null) value = new byte[0];
        // The length byte is u8, so 255 is the largest value that can be encoded.
        if (value.length > 0xFF)
            throw new IllegalArgumentException("tlv value too long: " + value.length);
        byte[] out = new byte[2 + value.length];
        out[0] = (byte) type;
        out[1] = (byte) value.length;
        System.arraycopy(value, 0, out, 2, value.length);
        return out;
    }

    /** Big-endian u32 value bytes. */
    public static byte[] beU32(long v) {
        // Only the low 32 bits of v are encoded; higher bits are dropped.
        return new byte[]{
                (byte) ((v >> 24) & 0xFF), (byte) ((v >> 16) & 0xFF),
                (byte) ((v >> 8) & 0xFF), (byte) (v & 0xFF)
        };
    }

    /** Big-endian u32 from value bytes. */
    public static long readBeU32(byte[] value) {
        long v = 0;
        if (value == null) return 0;
        // Reads any length, not just 4 bytes; an empty value gives 0, and more than 8 bytes shifts
        // the leading bytes out.
        for (byte b : value) v = (v << 8) | (b & 0xFF);
        return v;
    }

    // ---- Frame builders ---------------------------------------------

    /**
     * Build a full frame: 8-byte header with the body length + TLV body.
     */
    public static byte[] buildFrame(int channel, int cmdType, byte[] tlvBody, int pktId, int pktType) {
        if (tlvBody == null) tlvBody = new byte[0];
        // The header length field holds only 12 bits, so a body over 4095 bytes wraps here while
        // the full body is still copied after the header; e.g. 4100 bytes gives validLen 4.
        int validLen = tlvBody.length & 0xFFF;
        // Shift into bits 4-15; e.g. a 20-byte body gives lenField 0x140, written as bytes 0x40,
        // 0x01.
        int lenField = (validLen << 4) & 0xFFFF; // b4-15
        byte[] out = new byte[8 + tlvBody.length];
        // Channel keeps bits 0-5 and packet type bits 0-3; higher bits are dropped.
        out[0] = (byte) (channel & 0x3F);
        out[1] = (byte) cmdType;
        out[2] = (byte) (pktType & 0x0F);
        out[3] = (byte) (pktId & 0xFF);
        out[4] = 0; // ext_kind
        out[5] = 1; // ext_num
        // The length field is little-endian even though TLV integers are big-endian.
        out[6] = (byte) (lenField & 0xFF);
        out[7] = (byte) ((lenField >> 8) & 0xFF);
        System.arraycopy(tlvBody, 0, out, 8, tlvBody.length);
        return out;
    }

    public static byte[] buildRequest(int channel, int cmdType, byte[] tlvBody) {
        // Every request goes out with pktId 1.
        return buildFrame(channel, cmdType, tlvBody, 1, PKT_REQUEST);
    }

    /** LIST (0x40, pktId=1, empty body). */
    public static byte[] buildList(int channel) {
        return buildRequest(channel, CMD_LIST, new byte[0]);
    }

    /** XFER_START: [NAME str][OFFSET u32]. */
    public static byte[] buildXferStart(int channel, String name, long offset) {
        // The name's UTF-8 byte length, not its character count, must stay within 255 or tlv
        // throws.
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] nameTlv = tlv(TX_NAME, nameBytes);
        byte[] offsetTlv = tlv(TX_OFFSET, beU32(offset));
        body.write(nameTlv, 0, nameTlv.length);
        body.write(offsetTlv, 0, offsetTlv.length);
        return buildRequest(channel, CMD_XFER_START, body.toByteArray());
    }

    /** XFER_ACK: [OFFSET u32]. */
    public static byte[] buildXferAck(int channel, long offset) {
        return buildRequest(channel, CMD_XFER_ACK, tlv(TX_OFFSET, beU32(offset)));
    }

    /** XFER_ABORT (no body). */
    public static byte[] buildXferAbort(int channel) {
        return buildRequest(channel, CMD_XFER_ABORT, new byte[0]);
    }

    /** QUERY_STATUS (0x32, empty body) — device status TLV response. */
    public static byte[] buildQueryStatus(int channel) {
        return buildRequest(channel, CMD_QUERY_STATUS, new byte[0]);
    }

    /** TX (phone → device) TLV type bytes. */
    public static final int TX_NAME = 0x01,      // string
            TX_SIZE = 0x02,      // size
            TX_OFFSET = 0x03,    // u32
            TX_DURATION = 0x04,  // duration
            TX_MODE = 0x06,      // transfer mode
            TX_RESULT = 0x07,    // result
            TX_KIND = 0x08,      // kind byte
            TX_COUNT = 0x0F,     // file count
            TX_ENTRY = 0x0E;     // list manifest entry

    // ---- Frame parsing ----------------------------------------------

    /** One reassembled response frame with its TLV body split. */
    public static final class Frame {
        public final int cmd;
        public final int pktType;
        public final int pktId;
        public final Map<Integer, byte[]> tlvs;
        public final byte[] body; // raw body before TLV split (binary data)

        Frame(int cmd, int pktType, int pktId, Map<Integer, byte[]> tlvs, byte[] body) {
            this.cmd = cmd;
            this.pktType = pktType;
            this.pktId = pktId;
            this.tlvs = tlvs;
            this.body = body;
        }

        public byte[] tlv(int type) {
            return tlvs.get(type);
        }

        public int u8(int type, int def) {
            byte[] v = tlvs.get(type);
            // Reads only the first value byte; a missing or empty value returns def.
            return (v == null || v.length == 0) ? def : (v[0] & 0xFF);
        }

        public long u32(int type) {
            return readBeU32(tlvs.get(type));
        }

        public boolean has(int type) {
            return tlvs.get(type) != null;
        }

        public String text(int type) {
            byte[] v = tlvs.get(type);
            // A missing TLV reads as "" rather than null, so has() is the way to tell absent from
            // empty.
            return v == null ? "" : new String(v, StandardCharsets.UTF_8);
        }
    }

    /** Split a reassembled frame (8-byte hdr + body) into its TLV body. */
    public static Frame parseFrame(byte[] buf) {
        if (buf == null || buf.length < 8) return null;
        int cmd = buf[1] & 0xFF;
        int pktType = buf[2] & 0x0F;
        int pktId = buf[3] & 0xFF;
        int lenField = (buf[6] & 0xFF) | ((buf[7] & 0xFF) << 8);
        int validLen = (lenField >> 4) & 0xFFF;
        int bodyLen = buf.length - 8;
        byte[] body = new byte[bodyLen];
        System.arraycopy(buf, 8, body, 0, bodyLen);
        byte[] tlvBody;
        // Trust the header length only when it is non-zero and fits the received bytes; otherwise
        // parse the whole body so a zero or oversized field still yields TLVs.
        if (validLen > 0 && validLen <= bodyLen) {
            tlvBody = new byte[validLen];
            System.arraycopy(body, 0, tlvBody, 0, validLen);
        } else {
            tlvBody = body; // no usable length in the header → raw body
        }
        // body keeps every byte after the header, even past validLen, for callers that read binary
        // payload.
        return new Frame(cmd, pktType, pktId, parseTlvs(tlvBody), body);
    }

    /**
     * Parse a TLV body into a type → value map. Stops (returns what it
     * has) on a malformed length so a torn frame never throws.
     * Only the FIRST occurrence of each type is kept.
     */
    public static Map<Integer, byte[]> parseTlvs(byte[] body) {
        Map<Integer, byte[]> out = new LinkedHashMap<>();
        if (body == null) return out;
        int i = 0;
        // Needs at least a type and a length byte; a single trailing byte is ignored.
        while (i + 2 <= body.length) {
            int type = body[i] & 0xFF;
            int len = body[i + 1] & 0xFF;
            int end = i + 2 + len;
            // A value that runs past the end stops parsing and returns the records already read.
            if (end > body.length) break; // malformed: don't overrun
            // A repeated type is skipped but still stepped over, so later types are still read.
            if (!out.containsKey(type)) {
                byte[] value = new byte[len];
                System.arraycopy(body, i + 2, value, 0, len);
                out.put(type, value);
            }
            i = end;
        }
        return out;
    }

    // ---- LIST response parsing --------------------------------------

    /**
     * One on-device file from a LIST response: the device's own
     * name, byte size, duration, and resume offset.
     * {@code size == 0} marks a still-recording placeholder.
     */
    public static final class Entry {
        public final String name;
        public final long size;
        public final long durationMs;
        public final long offset;

        public Entry(String name, long size, long durationMs, long offset) {
            this.name = name;
            this.size = size;
            this.durationMs = durationMs;
            this.offset = offset;
        }

        /** True for the size==0 still-recording placeholder. */
        public boolean isStillRecording() {
            // Negative sizes also count as still recording.
            return size <= 0;
        }

        @Override
        public String toString() {
            return "Entry{" + name + " size=" + size
                    + " dur=" + durationMs + "ms off=" + offset + "}";
        }
    }

    /**
     * Parse a LIST response body into device files. Each file is a
     * 0x0E TLV whose value is [name len u8][name][size u32][duration u32]
     * [offset u32]. Too-short entries are skipped; parsing stops cleanly
     * on a TLV that overruns the body.
     */
    public static List<Entry> parseListEntries(byte[] body) {
        List<Entry> out = new ArrayList<>();
        if (body == null) return out;
        int i = 0;
        while (i + 2 <= body.length) {
            int type = body[i] & 0xFF;
            int len = body[i + 1] & 0xFF;
            int end = i + 2 + len;
            if (end > body.length) break;
            // Entries of any other type are stepped over, and a zero-length entry has no name
            // length byte to read.
            if (type == TX_ENTRY && len >= 1) {
                int nameLen = body[i + 2] & 0xFF;
                int sub = i + 3 + nameLen;   // fields after NAME
                // The name plus three u32 fields must fit inside this TLV's value; e.g. len 20
                // with nameLen 7 needs 1+7+12 = 20 bytes, which just fits.
                if (sub + 12 <= i + 2 + len) {  // 3 × u32 BE
                    String name = new String(body, i + 3, nameLen, StandardCharsets.UTF_8);
                    long size = be32(body, sub);
                    long dur = be32(body, sub + 4);
                    long off = be32(body, sub + 8);
                    out.add(new Entry(name, size, dur, off));
                }
            }
            i = end;
        }
        return out;
    }

    private static long be32(byte[] b, int off) {
        return ((long) (b[off] & 0xFF) << 24)
                | ((long) (b[off + 1] & 0xFF) << 16)
                | ((long) (b[off + 2] & 0xFF) << 8)
                | (b[off + 3] & 0xFF);
    }

    // ---- Name safety ------------------------------------------------

    /**
     * True when a device-reported name is safe to join under our files
     * dir: basename shape only – no separators, no “..”, and only
     * ASCII alnum, “.”, “_”, “-”, at most 64 characters.
     * External data is untrusted.
     */
    public static boolean isSafeEntryName(String name) {
        // The "..” check is needed because the character class itself allows dots.
        return name != null && !name.isEmpty() && name.length() <= 64
                && name.matches("[A-Za-z0-9._-]+")
                && !name.contains("..");
    }

}

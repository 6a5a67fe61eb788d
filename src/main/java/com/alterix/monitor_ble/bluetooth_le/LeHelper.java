/*
 * Reads raw BLE advertisement bytes, a run of length, type and data structures, to tell whether a
 * peripheral lists the service the GATT callbacks use and to pull its state byte from
 * manufacturer-specific data. It also holds the service and characteristic UUIDs those callbacks
 * look up. Its methods keep no state between calls.
 */
package com.alterix.monitor_ble.bluetooth_le;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class LeHelper {
    private static final byte AD_TYPE_UUID_16BIT = 0x02;
    private static final byte AD_TYPE_UUID_16BIT_LIST = 0x03;
    private static final byte AD_TYPE_UUID_128BIT = 0x06;
    private static final byte AD_TYPE_UUID_128BIT_LIST = 0x07;
    private static final byte AD_TYPE_MANUF = (byte)0xFF;

    // Services and their characteristics
    public static final UUID OSTOMI_SERV_UUID = UUID.fromString("000008bc-aa3a-4e5b-a0a3-06bb01569562");

    public static final UUID MEAS_DATA_UUID = UUID.fromString("000108bc-aa3a-4e5b-a0a3-06bb01569562");
    public static final UUID CAL_DATA_UUID = UUID.fromString("000208bc-aa3a-4e5b-a0a3-06bb01569562");
    public static final UUID BOND_UUID = UUID.fromString("000808bc-aa3a-4e5b-a0a3-06bb01569562");
    public static final UUID TIMEOUT_UUID = UUID.fromString("000708bc-aa3a-4e5b-a0a3-06bb01569562");

    // Device states in the manufacturer data
    public static final byte STATE_PAIRED = 0x01;
    public static final byte STATE_CALIBRATED = 0x02;
    public static final byte STATE_ERROR = 0x40;


    /**
     * Walks the structures and returns the byte after the two-byte company id in the first
     * manufacturer structure, or STATE_ERROR if there is none or it is too short. Example: bytes
     * 05 FF xx xx 01 give length 5 and type FF, ptr becomes 2, and adv_data[4] = 0x01 =
     * STATE_PAIRED is returned.
     */
    public static byte deviceState(byte[] adv_data) {
        int ptr = 0;
        while (ptr < adv_data.length - 2) {
            int length = adv_data[ptr++] & 0xFF;
            byte type = adv_data[ptr++];

            // The state byte follows the two-byte company id
            if (type == AD_TYPE_MANUF) {
                if (length < 4 || ptr + 2 >= adv_data.length)
                    return STATE_ERROR;
                return adv_data[ptr+2];
            }

            // The length counts the type byte, so skipping length - 1 bytes lands on the next
            // structure's length byte.
            ptr += length - 1;
        }

        return STATE_ERROR;
    }

    /**
     * Only a parsed UUID equal to OSTOMI_SERV_UUID gives true.
     */
    public static boolean isOstomiLE(byte[] adv_data) {
        List<UUID> uuids = parseUUIDs(adv_data);
        for (UUID uuid : uuids)
            if (OSTOMI_SERV_UUID.equals(uuid))
                return true;

        return false;
    }

    private static List<UUID> parseUUIDs(final byte[] advData) {
        List<UUID> uuids = new ArrayList<UUID>();

        int offset = 0;
        while (offset < (advData.length - 2)) {
            int len = advData[offset++] & 0xFF;
            // A zero length marks the end of the data, so any padding after it is not parsed.
            if (len == 0)
                break;

            int type = advData[offset++];
            // Remaining data bytes of this AD structure
            len--;
            // Clamping keeps a truncated structure from reading past the array.
            len = Math.min(len, advData.length - offset);
            switch (type) {
                case AD_TYPE_UUID_16BIT:
                case AD_TYPE_UUID_16BIT_LIST:
                    while (len > 1) {
                        int uuid16 = advData[offset++] & 0xFF;
                        uuid16 |= ((advData[offset++] & 0xFF) << 8);
                        len -= 2;
                        // Little-endian bytes 0F 18 give 0x180F, expanded into the standard
                        // Bluetooth base UUID 0000180f-0000-1000-8000-00805f9b34fb.
                        uuids.add(UUID
                                .fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                    }
                    break;
                case AD_TYPE_UUID_128BIT:
                case AD_TYPE_UUID_128BIT_LIST:
                    // A 128-bit UUID is sent little-endian, so its first eight bytes are the least
                    // significant half.
                    while (len > 15) {
                        long lsb = ByteBuffer.wrap(advData, offset, 8).order(ByteOrder.LITTLE_ENDIAN)
                                .getLong();
                        long msb = ByteBuffer.wrap(advData, offset + 8, 8).order(ByteOrder.LITTLE_ENDIAN)
                                .getLong();
                        offset += 16;
                        len -= 16;
                        uuids.add(new UUID(msb, lsb));
                    }
                    break;
                default:
                    break;
            }
            // Skips any leftover bytes, such as an odd trailing byte or an unhandled type, to the
            // next structure.
            offset += len;
        }

        return uuids;
    }
}

// Stands in for the handheld reader's SDK: the tags in the field are the lines EPC[,TID[,RSSI]] of the file named by system property uhf.tags.
package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RFIDWithUHFUART {
    public static final int Bank_EPC = 1;
    private boolean on, tidMode;
    private int power, link, fPtr, fLen;
    private String fHex;
    private Iterator<UHFTAGInfo> buffer;

    /** With system property uhf.ausente true, the device has no reader and this throws, as the SDK does. */
    public static RFIDWithUHFUART getInstance() {
        if (Boolean.getBoolean("uhf.ausente")) {
            throw new IllegalStateException("no UHF reader");
        }
        return new RFIDWithUHFUART();
    }

    public boolean init() { return on = true; }

    public boolean free() { on = false; return true; }

    public boolean isPowerOn() { return on; }

    public boolean setPower(int power) { this.power = power; return true; }

    public int getPower() { return power; }

    public boolean setRFLink(int link) { this.link = link; return true; }

    public boolean setEPCMode() { tidMode = false; return true; }

    public boolean setEPCAndTIDMode() { return tidMode = true; }

    public boolean setFilter(int bank, int ptr, int len, String hex) {
        fPtr = ptr;
        fLen = len;
        fHex = hex;
        return true;
    }

    /**
     * In this stub the tag file is read once when inventory starts, so each matching line comes
     * out of readTagFromBuffer a single time and then null follows; a real reader keeps reporting
     * tags while inventory runs.
     */
    public synchronized boolean startInventoryTag() {
        buffer = tags().iterator();
        return true;
    }

    public synchronized boolean stopInventory() {
        buffer = null;
        return true;
    }

    public synchronized UHFTAGInfo readTagFromBuffer() {
        return buffer != null && buffer.hasNext() ? buffer.next() : null;
    }

    public UHFTAGInfo inventorySingleTag() {
        List<UHFTAGInfo> t = tags();
        return t.isEmpty() ? null : t.get(0);
    }

    /**
     * In this stub the password and bank are ignored and the words come from the first matching
     * tag's EPC, word ptr being EPC word ptr − 2 (Gen2 keeps CRC and PC in words 0 and 1); a real
     * reader reads the named bank. So ptr 2, cnt 2 gives the EPC's first 8 hex digits, and a range
     * past the EPC gives null.
     */
    public String readData(String password, int bank, int ptr, int cnt) {
        UHFTAGInfo t = inventorySingleTag();
        int from = (ptr - 2) * 4, to = from + cnt * 4;
        return t == null || from < 0 || to > t.getEPC().length() ? null : t.getEPC().substring(from, to);
    }

    private List<UHFTAGInfo> tags() {
        List<UHFTAGInfo> tags = new ArrayList<>();
        String file = System.getProperty("uhf.tags");
        if (file == null) return tags;
        try (BufferedReader r = new BufferedReader(new FileReader(file))) {
            for (String line; (line = r.readLine()) != null; ) {
                String[] p = line.trim().split("\\s*,\\s*");
                if (!p[0].isEmpty() && matches(p[0]))
                    tags.add(new UHFTAGInfo(p[0], tidMode && p.length > 1 ? p[1] : null, p.length > 2 ? p[2] : ""));
            }
        } catch (IOException e) {
            // No file: no tags in the field.
        }
        return tags;
    }

    // The EPC bank's bit 32 is the EPC's first bit.
    private boolean matches(String epc) {
        for (int i = 0; i < fLen; i++) {
            int b = fPtr - 32 + i;
            if (b < 0 || b / 4 >= epc.length() || i / 4 >= fHex.length() || bit(epc, b) != bit(fHex, i)) return false;
        }
        return true;
    }

    private static int bit(String hex, int i) {
        return Character.digit(hex.charAt(i / 4), 16) >> (3 - i % 4) & 1;
    }
}

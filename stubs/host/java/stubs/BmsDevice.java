// Stand-in for the real BMS hardware that the app reaches over Bluetooth LE. It models the pack's
// registers and the frame protocol: it reassembles the frames the app writes, answers reads from
// its registers, streams its history records and runs the bootloader's upgrade steps. It has no
// Android code; ShadowBmsGatt carries its notifications to the app.
package stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BmsDevice {

    public static final UUID SERVICE_UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    public static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Word addresses. A read of n bytes at an address answers the words from there on, each
    // little-endian. Text is ASCII, two characters a word, low byte first, padded with 0.
    public static final int HW_VERSION = 0x2000;        // 5 words of text
    public static final int SW_VERSION = 0x2005;        // 5 words of text
    public static final int WARNINGS = 0x200A;          // 4 words, warning bits 0..57
    public static final int TOTAL_VOLTAGE = 0x200E;     // 0.1 V
    public static final int MIN_CELL = 0x2010;          // mV
    public static final int MAX_CELL = 0x2011;          // mV
    public static final int MIN_MAX_INDEX = 0x2012;     // low byte min cell, high byte max cell, from 0
    public static final int CELL_DIFF = 0x2013;         // mV
    public static final int CURRENT = 0x2019;           // 0.1 A, signed, charging positive
    public static final int MAX_DISCHARGE_CURRENT = 0x201C; // 0.1 A
    public static final int REMAINING_CAPACITY = 0x2023; // 0.01 Ah
    public static final int SOC_SOH = 0x2025;           // low byte SOC %, high byte SOH %
    public static final int CYCLES = 0x2026;
    public static final int CELL_COUNT = 0x2027;        // high byte
    public static final int TEMP_COUNT = 0x2032;        // high byte
    public static final int VENDOR_CODE = 0x208A;       // 5 words of text
    public static final int PACK_CODE = 0x208F;         // 8 words of text
    public static final int BMS_TYPE = 0x209C;          // 5 words of text
    public static final int PRODUCTION_DATE = 0x20A9;   // low byte year - 2000, high byte month; next word low byte day
    public static final int FAULT_COUNTS = 0x20AF;      // 10 words, see setFaultCount
    public static final int CELL_BLOCK = 0x2100;        // balance words, cell mV, temperatures two a word
    public static final int EXTREMES = 0x5000;          // 9 groups of 5 (value, cycle) pairs

    public static final int HISTORY = 0x4000;           // read of loop n at HISTORY + n: records logged in cycle n
    public static final int HISTORY_END = 0x4FFF;
    public static final int BOOT_ENTER = 0x8000;
    public static final int BOOT_ERASE = 0x8001;
    public static final int BOOT_CHECK = 0x8002;
    public static final int BOOT_BLOCK = 0x9001;        // block k at BOOT_BLOCK + k
    public static final int BOOT_LAST = 0x9FFF;

    /** Command byte of every frame the device sends. */
    public static final int REPLY_CMD = 0x01;

    private final String name;
    private final String address;
    private final char[] regs = new char[0x10000];
    private static final int NOTIFICATION_SIZE = 20;   // largest notification at the default ATT MTU of 23

    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
    private final List<byte[]> received = new ArrayList<>();
    private final Deque<byte[]> outbox = new ArrayDeque<>();
    private final Set<byte[]> streamed = new HashSet<>();

    private final List<byte[]> history = new ArrayList<>();
    private LocalDateTime clock = LocalDateTime.of(2024, 6, 2, 8, 0, 0);

    private final Set<Integer> refused = new HashSet<>();
    private final List<byte[]> blocks = new ArrayList<>();
    private boolean inBootloader;
    private boolean erased;
    private boolean lastBlock;
    private boolean outOfOrder;
    private volatile boolean inReach = true;

    public BmsDevice() {
        this("SIM-BMS-16S-0001", "C4:7F:51:0A:16:01");
    }

    /** A 16-cell, 4-sensor LFP pack of 100 Ah, charging; name and address as given. */
    public BmsDevice(String name, String address) {
        this.name = name;
        this.address = address;
        setText(HW_VERSION, 5, "HW2.1");
        setText(SW_VERSION, 5, "V1.9");
        setWord(CELL_COUNT, 16 << 8);
        setWord(TEMP_COUNT, 4 << 8);
        setWord(MAX_DISCHARGE_CURRENT, 1000);
        setWord(SOC_SOH, (96 << 8) | 76);
        setWord(REMAINING_CAPACITY, 7600);
        setWord(CURRENT, 185);
        setWord(WARNINGS, (1 << 4) | (1 << 14));      // cell difference high, charge high temperature

        setText(VENDOR_CODE, 5, "LFP16S100A");
        setText(PACK_CODE, 8, "PK16S100AH240517");
        setText(BMS_TYPE, 5, "BMS16S100A");
        setWord(PRODUCTION_DATE, (5 << 8) | 24);
        setWord(PRODUCTION_DATE + 1, 17);
        int[] faults = {3, 1, 5, 0, 2, 4, 7, 0, 1, 2};
        for (int i = 0; i < faults.length; i++) {
            setFaultCount(i, faults[i]);
        }

        int[] extremes = {
                3651, 3648, 3655, 3642, 3649,       // highest cell voltage while charging, mV
                2712, 2745, 2698, 2731, 2756,       // lowest cell voltage while discharging, mV
                88, 102, 95, 79, 91,                // largest cell difference, mV
                985, 1012, 967, 1003, 994,          // largest discharge current, 0.1 A
                502, 498, 515, 489, 507,            // largest charge current, 0.1 A
                44, 47, 45, 46, 43,                 // highest charge temperature, deg C
                3, 5, 1, 4, 6,                      // lowest charge temperature
                51, 49, 53, 48, 50,                 // highest discharge temperature
                -8, -5, -11, -3, -6};               // lowest discharge temperature
        int[] cycles = {388, 402, 365, 410, 399};
        for (int i = 0; i < extremes.length; i++) {
            int group = i / 5;
            int slot = i % 5;
            setExtreme(group, slot, extremes[i], cycles[(slot + group) % 5]);
        }

        int[] temps = {31, 33, 46, 29};
        for (int i = 0; i < temps.length; i++) {
            setTemperature(i, temps[i]);
        }
        setWord(CELL_BLOCK, 1 << 8);                  // bleeding the highest cell
        int[] cells = {3352, 3348, 3355, 3350, 3331, 3351, 3354, 3349,
                3393, 3353, 3350, 3347, 3352, 3356, 3351, 3349};
        for (int i = 0; i < cells.length; i++) {
            setCellVoltage(i, cells[i]);
        }

        // Three cycles of logged records, each a snapshot of the registers as they were then.
        for (int cycle = 410; cycle <= 412; cycle++) {
            setWord(CYCLES, cycle);
            for (int r = 1; r <= 4; r++) {
                setWord(SOC_SOH, (96 << 8) | (20 + 14 * r));
                logHistory();
                clock = clock.plusMinutes(30);
            }
            clock = clock.plusHours(9);
        }
        setWord(SOC_SOH, (96 << 8) | 76);
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    /** Out of reach, a connection attempt to the device never completes. */
    public void setInReach(boolean inReach) {
        this.inReach = inReach;
    }

    boolean isInReach() {
        return inReach;
    }

    // ---- registers ----

    public synchronized int getWord(int addr) {
        return regs[addr & 0xFFFF];
    }

    public synchronized void setWord(int addr, int value) {
        regs[addr & 0xFFFF] = (char) value;
    }

    public synchronized String getText(int addr, int words) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < words; i++) {
            int w = regs[addr + i];
            sb.append((char) (w & 0xFF)).append((char) (w >> 8));
        }
        return sb.toString().replace("\0", "");
    }

    /** Writes text into words registers from addr, padding with 0; longer text is cut. */
    public synchronized void setText(int addr, int words, String text) {
        byte[] b = text.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < words; i++) {
            int lo = 2 * i < b.length ? b[2 * i] & 0xFF : 0;
            int hi = 2 * i + 1 < b.length ? b[2 * i + 1] & 0xFF : 0;
            regs[addr + i] = (char) ((hi << 8) | lo);
        }
    }

    private int getCellCount() {
        return regs[CELL_COUNT] >> 8;
    }

    private int getTemperatureCount() {
        return regs[TEMP_COUNT] >> 8;
    }

    /** Cell i (from 0); before the cells, balance bits take 1 word up to 16 cells, 2 up to 32, else 3. */
    public synchronized int cellAddress(int i) {
        int cells = getCellCount();
        return CELL_BLOCK + (cells <= 16 ? 1 : (cells <= 32 ? 2 : 3)) + i;
    }

    /** Temperatures follow the cells, two a word: sensor 2k in the low byte, 2k+1 in the high. */
    public synchronized int temperatureAddress(int i) {
        return cellAddress(getCellCount()) + i / 2;
    }

    public synchronized int getCellVoltage(int i) {
        return regs[cellAddress(i)];
    }

    /** Sets cell i (from 0) and recomputes total voltage, min, max, their cells and difference. */
    public synchronized void setCellVoltage(int i, int mV) {
        regs[cellAddress(i)] = (char) mV;
        int sum = 0;
        int min = 0;
        int max = 0;
        for (int c = 0; c < getCellCount(); c++) {
            sum += getCellVoltage(c);
            if (getCellVoltage(c) < getCellVoltage(min)) {
                min = c;
            }
            if (getCellVoltage(c) > getCellVoltage(max)) {
                max = c;
            }
        }
        regs[TOTAL_VOLTAGE] = (char) Math.round(sum / 100f);
        regs[MIN_CELL] = (char) getCellVoltage(min);
        regs[MAX_CELL] = (char) getCellVoltage(max);
        regs[MIN_MAX_INDEX] = (char) ((max << 8) | min);
        regs[CELL_DIFF] = (char) (getCellVoltage(max) - getCellVoltage(min));
    }

    public synchronized int getTemperature(int i) {
        int w = regs[temperatureAddress(i)];
        return (byte) (i % 2 == 0 ? w : w >> 8);
    }

    /** Sets sensor i (from 0) in deg C, -128..127. */
    public synchronized void setTemperature(int i, int celsius) {
        int a = temperatureAddress(i);
        int shift = i % 2 == 0 ? 0 : 8;
        regs[a] = (char) ((regs[a] & ~(0xFF << shift)) | ((celsius & 0xFF) << shift));
    }

    /** Sets warning bit (0..57) as the warning page numbers them. */
    public synchronized void setWarning(int bit, boolean on) {
        int a = WARNINGS + bit / 16;
        int mask = 1 << (bit % 16);
        regs[a] = (char) (on ? regs[a] | mask : regs[a] & ~mask);
    }

    /**
     * Fault counter i: 0 over-voltage, 1 under-voltage, 2 difference high, 3 difference low,
     * 4 charge over-current, 5 discharge over-current, 6 charge high temperature, 7 charge low
     * temperature, 8 discharge high temperature, 9 discharge low temperature.
     */
    public synchronized void setFaultCount(int i, int count) {
        regs[FAULT_COUNTS + i] = (char) count;
    }

    /**
     * Historic extreme: group 0 highest charge cell mV, 1 lowest discharge cell mV, 2 largest
     * difference mV, 3 largest discharge current 0.1 A, 4 largest charge current 0.1 A, 5 highest
     * charge deg C, 6 lowest charge deg C, 7 highest discharge deg C, 8 lowest discharge deg C;
     * slot 0..4; value signed for groups 3..8.
     */
    public synchronized void setExtreme(int group, int slot, int value, int cycle) {
        int a = EXTREMES + group * 10 + slot * 2;
        regs[a] = (char) value;
        regs[a + 1] = (char) cycle;
    }

    // ---- history ----

    public synchronized void setClock(LocalDateTime time) {
        clock = time;
    }

    /** Logs a history record of the present registers, stamped with the clock. */
    public synchronized void logHistory() {
        int cells = getCellCount();
        int temps = getTemperatureCount();
        int balanceBytes = cells > 16 ? 4 : 2;
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        putWord(p, regs[CYCLES]);
        putWord(p, history.size() + 1);
        putWord(p, 0);
        p.write(clock.getYear() - 2000);
        p.write(clock.getMonthValue());
        p.write(clock.getDayOfMonth());
        p.write(clock.getHour());
        p.write(clock.getMinute());
        p.write(clock.getSecond());
        short current = (short) regs[CURRENT];
        p.write(current > 0 ? 1 : (current < 0 ? 2 : 3));   // charging, discharging, static
        p.write(regs[SOC_SOH] & 0xFF);
        p.write(regs[SOC_SOH] >> 8);
        putWord(p, regs[CURRENT]);
        for (int i = 0; i < 4; i++) {
            putWord(p, regs[WARNINGS + i]);
        }
        for (int i = 0; i < balanceBytes / 2; i++) {
            putWord(p, regs[CELL_BLOCK + i]);
        }
        for (int i = 0; i < cells; i++) {
            putWord(p, getCellVoltage(i));
        }
        for (int i = 0; i < temps; i++) {
            p.write(getTemperature(i));
        }
        while (p.size() < 0x40) {
            p.write(0);
        }
        history.add(p.toByteArray());
    }

    /** Payloads of the logged records, oldest first. */
    public synchronized List<byte[]> getHistory() {
        List<byte[]> copy = new ArrayList<>();
        for (byte[] r : history) {
            copy.add(r.clone());
        }
        return copy;
    }

    // ---- bootloader ----

    /** Makes the device answer the step at addr (0x8000, 0x8001, 0x9001+k, 0x9FFF, 0x8002) with failure. */
    public synchronized void setRefused(int addr, boolean refuse) {
        if (refuse) {
            refused.add(addr);
        } else {
            refused.remove(addr);
        }
    }

    /** The blocks received since the last erase, joined in order. */
    public synchronized byte[] getImage() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] b : blocks) {
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    // ---- link ----

    /** Every complete frame with a good CRC the app has written, in order. */
    public synchronized List<byte[]> getReceivedFrames() {
        List<byte[]> copy = new ArrayList<>();
        for (byte[] f : received) {
            copy.add(f.clone());
        }
        return copy;
    }

    /** A new link: bytes half received and notifications not yet sent are dropped. */
    synchronized void linkUp() {
        rx.reset();
        outbox.clear();
        streamed.clear();
    }

    /** Takes one packet written to the write characteristic; returns how many notifications it queued. */
    synchronized int receive(byte[] packet) {
        int before = outbox.size();
        rx.write(packet, 0, packet.length);
        byte[] buf = rx.toByteArray();
        int pos = 0;
        while (buf.length - pos >= 10) {
            if (!isSync(buf, pos)) {
                pos++;
                continue;
            }
            // A read (cmd 0) carries the wanted length and no data; other commands carry their data.
            int total = buf[pos + 6] == 0 ? 12 : 12 + (buf[pos + 9] & 0xFF);
            if (buf.length - pos < total) {
                break;
            }
            int crc = crc16(buf, pos + 6, total - 8);
            if ((buf[pos + total - 2] & 0xFF) != (crc & 0xFF) || (buf[pos + total - 1] & 0xFF) != (crc >> 8)) {
                pos++;
                continue;
            }
            byte[] frame = new byte[total];
            System.arraycopy(buf, pos, frame, 0, total);
            received.add(frame);
            handle(frame);
            pos += total;
        }
        rx.reset();
        rx.write(buf, pos, buf.length - pos);
        return Math.max(0, outbox.size() - before);
    }

    /** The next notification to send, or null. */
    synchronized byte[] nextNotification() {
        byte[] n = outbox.poll();
        streamed.remove(n);
        return n;
    }

    private void handle(byte[] f) {
        int cmd = f[6] & 0xFF;
        int addr = (f[7] & 0xFF) | ((f[8] & 0xFF) << 8);
        int len = f[9] & 0xFF;
        if (addr >= HISTORY && addr < HISTORY_END) {
            if (cmd == 0) {
                streamHistory(addr - HISTORY);
            } else {
                outbox.removeIf(streamed::contains);
                streamed.clear();
            }
        } else if (cmd == 0) {
            byte[] data = new byte[len];
            for (int i = 0; i < len; i++) {
                int w = regs[(addr + i / 2) & 0xFFFF];
                data[i] = (byte) (i % 2 == 0 ? w : w >> 8);
            }
            send(frame(addr, data, true), false);
        } else if (cmd == 1 && (addr >= BOOT_ENTER && addr <= BOOT_CHECK || addr >= BOOT_BLOCK && addr <= BOOT_LAST)) {
            byte[] data = new byte[f.length - 12];
            System.arraycopy(f, 10, data, 0, data.length);
            boolean ok = bootStep(addr, data);
            send(frame(addr, new byte[]{(byte) (ok ? 0 : 1)}, true), false);
        }
    }

    private boolean bootStep(int addr, byte[] data) {
        if (refused.contains(addr)) {
            return false;
        }
        if (addr == BOOT_ENTER) {
            inBootloader = true;
            return true;
        }
        if (!inBootloader) {
            return false;
        }
        if (addr == BOOT_ERASE) {
            blocks.clear();
            erased = true;
            lastBlock = false;
            outOfOrder = false;
            return true;
        }
        if (addr == BOOT_CHECK) {
            boolean ok = erased && lastBlock && !outOfOrder;
            if (ok) {
                inBootloader = false;
                erased = false;
            }
            return ok;
        }
        if (!erased) {
            return false;
        }
        int k = addr == BOOT_LAST ? blocks.size() - (lastBlock ? 1 : 0) : addr - BOOT_BLOCK;
        if (lastBlock && addr != BOOT_LAST) {
            outOfOrder = true;
            return false;
        }
        if (k == blocks.size()) {
            blocks.add(data);
        } else if (k == blocks.size() - 1) {
            blocks.set(k, data);                    // the app sent it again
        } else {
            outOfOrder = true;
            return false;
        }
        lastBlock = addr == BOOT_LAST;
        return true;
    }

    private void streamHistory(int loop) {
        List<byte[]> records = new ArrayList<>();
        for (byte[] r : history) {
            if (((r[0] & 0xFF) | ((r[1] & 0xFF) << 8)) == loop) {
                records.add(r);
            }
        }
        int n = records.size();
        send(frame(HISTORY_END, new byte[]{(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)}, true), true);
        for (int i = 0; i < n; i++) {
            send(frame(HISTORY + i % (HISTORY_END - HISTORY), records.get(i), false), true);
        }
        send(frame(HISTORY_END, new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}, true), true);
    }

    private void send(byte[] frame, boolean stream) {
        for (int pos = 0; pos < frame.length; pos += NOTIFICATION_SIZE) {
            byte[] n = new byte[Math.min(NOTIFICATION_SIZE, frame.length - pos)];
            System.arraycopy(frame, pos, n, 0, n.length);
            outbox.add(n);
            if (stream) {
                streamed.add(n);
            }
        }
    }

    /** 55 AA 00 00 AA 55, REPLY_CMD, address low, high, length, data, then CRC low, high if withCrc. */
    private static byte[] frame(int addr, byte[] data, boolean withCrc) {
        byte[] f = new byte[10 + data.length + (withCrc ? 2 : 0)];
        byte[] sync = {0x55, (byte) 0xAA, 0x00, 0x00, (byte) 0xAA, 0x55};
        System.arraycopy(sync, 0, f, 0, 6);
        f[6] = (byte) REPLY_CMD;
        f[7] = (byte) addr;
        f[8] = (byte) (addr >> 8);
        f[9] = (byte) data.length;
        System.arraycopy(data, 0, f, 10, data.length);
        if (withCrc) {
            int crc = crc16(f, 6, 4 + data.length);
            f[f.length - 2] = (byte) crc;
            f[f.length - 1] = (byte) (crc >> 8);
        }
        return f;
    }

    /** CRC-16, polynomial 0x1021, start 0xFFFF, over len bytes from off. */
    private static int crc16(byte[] b, int off, int len) {
        int crc = 0xFFFF;
        for (int i = off; i < off + len; i++) {
            crc ^= (b[i] & 0xFF) << 8;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        return crc;
    }

    private static boolean isSync(byte[] b, int p) {
        return b[p] == 0x55 && b[p + 1] == (byte) 0xAA && b[p + 2] == 0 && b[p + 3] == 0
                && b[p + 4] == (byte) 0xAA && b[p + 5] == 0x55;
    }

    private static void putWord(ByteArrayOutputStream out, int w) {
        out.write(w & 0xFF);
        out.write((w >> 8) & 0xFF);
    }
}

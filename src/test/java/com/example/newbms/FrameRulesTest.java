/*
 * Builds request frames with the app's own packer and feeds them back through the frame reader,
 * checking which frames the reader keeps and how the cell and sensor counts from one reply size
 * the voltage block of a later one. frame() turns register words into a packed frame, and
 * feedInPackets() cuts a byte stream into the 20-byte pieces a link delivers. Each test depends on
 * DataProcess statics that setUp() clears and that earlier replies in the same test have set, so
 * the order of replies within a test matters.
 */
package com.example.newbms;

import static org.junit.Assert.assertEquals;

import com.example.newbms.BLE.BLEActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {

    @Before
    public void setUp() {
        BLEActivity.mBluetoothGatt = null;   // frames are built, not sent
        // Cleared before each test so that bytes or state left in DataProcess by an earlier test
        // cannot join or change the frames fed here.
        DataProcess.clearTempList();
    }

    /**
     * Packs each word low byte first, so 3 << 8 becomes the bytes 0x00, 0x03. The packed frame is
     * 12 bytes longer than its data, which is why callers pass words * 2 + 12 as the length.
     */
    private static byte[] frame(int address, int... words) {
        byte[] data = new byte[words.length * 2];
        for (int i = 0; i < words.length; i++) {
            data[2 * i] = (byte) words[i];
            data[2 * i + 1] = (byte) (words[i] >> 8);
        }
        return DataProcess.pack_sendData(data, 1, address, data.length, 0);
    }

    private static void feedInPackets(byte[] stream) {
        // Slices the stream into 20-byte packets with a shorter last one, so a 45-byte stream
        // arrives as 20, 20 and 5 bytes and frames straddle packet edges.
        for (int pos = 0; pos < stream.length; pos += 20) {
            byte[] packet = new byte[Math.min(20, stream.length - pos)];
            System.arraycopy(stream, pos, packet, 0, packet.length);
            DataProcess.getFullFrame(packet, packet.length);
        }
    }

    @Test
    public void framesSplitAcrossPacketsAndAfterGarbageAreParsed() {
        int[] product = new int[69];
        // Each word holds its first character in the low byte, so 'B' << 8 | 'A' reads back as
        // "AB".
        product[20] = 'B' << 8 | 'A';
        product[24] = 'J' << 8 | 'I';
        product[52] = 17;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.writeBytes(new byte[]{0x13, 0x55, (byte) 0xAA, 0x00, 0x55});   // a broken header first
        stream.writeBytes(frame(0x2032, 3 << 8));
        byte[] corrupted = frame(0x2032, 9 << 8);
        corrupted[11] = 5;                                                     // a data byte changed on the way
        stream.writeBytes(corrupted);
        stream.writeBytes(frame(0x2076, product));
        feedInPackets(stream.toByteArray());
        // Words 20 to 24 are read as text. The zero words 21 to 23 give NUL characters, which are
        // stripped, leaving "ABIJ".
        assertEquals("ABIJ", DataProcess.IntArrayToASCIIString(DataProcess.productInfoArray, 20, 5).replace("\0", ""));
        assertEquals(17, DataProcess.productInfoArray[52]);
        // Only the intact 0x2032 frame carries 3. The damaged one carries 9, so a result of 3
        // shows that the damaged frame was dropped and that the good frame after the garbage was
        // kept.
        assertEquals(3, DataProcess.TempNum);
    }

    @Test
    public void cellAndTemperatureCountsSizeTheVoltageBlock() {
        int[] main = new int[42];
        // The cell count is taken from the high byte of word 39 of the 0x2000 reply.
        main[39] = 17 << 8;
        DataProcess.getFullFrame(frame(0x2000, main), main.length * 2 + 12);
        DataProcess.getFullFrame(frame(0x2032, 3 << 8), 14);
        assertEquals(17, DataProcess.BATStrings);
        assertEquals(4, DataProcess.getJunhengNum());

        // Cells * 2 + temperature sensors + balance words: 17 * 2 + 3 + 4 = 41 words.
        int[] block = new int[17 * 2 + 3 + 4];
        block[2] = 3301;             // first cell after the balance words
        DataProcess.getFullFrame(frame(0x2100, block), block.length * 2 + 12);
        assertEquals(block.length, DataProcess.volArray.length);
        assertEquals(3301, DataProcess.volArray[2]);

        main[39] = 16 << 8;
        DataProcess.getFullFrame(frame(0x2000, main), main.length * 2 + 12);
        // The balance word count follows the cell count: 16 cells give 2 words, 17 give 4 and 40
        // give 6.
        assertEquals(2, DataProcess.getJunhengNum());
        main[39] = 40 << 8;
        DataProcess.getFullFrame(frame(0x2000, main), main.length * 2 + 12);
        assertEquals(6, DataProcess.getJunhengNum());

        main[39] = 48 << 8;                                                    // more words than one reply carries
        DataProcess.getFullFrame(frame(0x2000, main), main.length * 2 + 12);
        int[] full = new int[90];
        full[89] = 3299;
        // Even though 48 cells would need a longer block, the 90-word reply is taken whole, so all
        // 90 words reach volArray.
        DataProcess.getFullFrame(frame(0x2100, full), full.length * 2 + 12);
        assertEquals(90, DataProcess.volArray.length);
        assertEquals(3299, DataProcess.volArray[89]);
    }
}

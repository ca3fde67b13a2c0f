/*
 * Feeds byte streams built with Headset.packet straight into Parser3, with no Bluetooth, and
 * checks the lines its callbacks write to a Recorder. The cases are a packet fed one byte at a
 * time, resync after garbage, a bad checksum and an oversize length, unknown codes mixed with
 * level-one rows, and parsing before any listener or MAC is set. The consumer passed to the
 * constructor does nothing here.
 */
package com.elririo.bluetoothconnect.parSer;

import static org.junit.Assert.assertEquals;

import com.elririo.bluetoothconnect.LinkTestBase.Recorder;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import standin.Headset;

public class Parser3Test {
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private final Recorder recorder = new Recorder();
    private final Parser3 parser = new Parser3(recorder, mac -> { }, MAC);

    // signal 0, att 61, med 42, then band powers delta 0x010203 ... middleGamma 8
    private static byte[] wavePacket() {
        // Delta arrives as the three bytes 1, 2, 3 read big-endian: 65536 + 512 + 3 = 66051, the
        // value the tests expect. The last group ends in 8 for middleGamma.
        return Headset.packet(0x02, 0, 0x04, 61, 0x05, 42, 0x83, 24, 1, 2, 3, 0, 0, 2, 0, 0, 3, 0, 0, 4,
                0, 0, 5, 0, 0, 6, 0, 0, 7, 0, 0, 8);
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    @Test
    public void packetSplitAcrossChunksParsesAsIfWhole() {
        // One byte per call forces the parser to keep partial packet state between calls, and the
        // result must equal parsing the whole packet.
        for (byte b : wavePacket()) parser.parseBytes(new byte[]{b});
        assertEquals(List.of("wave " + MAC + " signal 0 att 61 med 42 delta 66051 middleGamma 8 battery 0 temperature 0.0"),
                recorder.log);
    }

    @Test
    public void badChecksumDroppedAndParserResyncs() {
        byte[] bad = wavePacket();
        // Incrementing the last byte breaks the checksum, so the whole packet must be dropped with
        // no wave reported.
        bad[bad.length - 1]++;
        byte[] raw = Headset.packet(0x80, 2, 0xFF, 0xFE);
        // garbage, a dropped packet, a length over 169, then a good raw packet split in two chunks
        byte[] stream = join(new byte[]{0x12, (byte) 0xAA, 0x34}, bad, new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 200, 1}, raw);
        // Splitting at byte 20 checks that resync also holds across a chunk boundary. The raw
        // payload bytes 0xFF, 0xFE read as a signed 16-bit value give -2.
        parser.parseBytes(Arrays.copyOf(stream, 20));
        parser.parseBytes(Arrays.copyOfRange(stream, 20, stream.length));
        assertEquals(List.of("raw " + MAC + " -2"), recorder.log);
    }

    @Test
    public void unknownCodesSkippedAndLevelOneRowsRead() {
        parser.parseBytes(Headset.packet(0x10, 99, 0x90, 3, 0x83, 0x83, 0x83, 0x03, 75,
                0x55, 0x01, 88, 0x55, 0x85, 2, 0x01, 0x6D, 0x55, 0x87, 6, 0, 5, 0xFF, 0xFB, 0x01, 0x00,
                0x86, 2, 0x03, 0x20, 0x86, 2, 0x03, 0x2A));
        // A clean wave after the mixed packet shows the parser stays in step. The wave carries
        // battery 88 and temperature 36.5, which came from the earlier packet's rows, while
        // gravity and RR are reported as their own lines.
        parser.parseBytes(wavePacket());
        assertEquals(List.of("gravity " + MAC + " 5 -5 256", "rr " + MAC + " [800, 810] 75",
                "wave " + MAC + " signal 0 att 61 med 42 delta 66051 middleGamma 8 battery 88 temperature 36.5"), recorder.log);
    }

    @Test
    public void withoutListenerPacketsStillParse() {
        // With no listener the packet is parsed and nothing is reported. Its attention of 77 is
        // kept and appears in the next wave, where med stays 0.
        Parser3 silent = new Parser3(mac -> { });
        silent.parseBytes(Headset.packet(0x04, 77, 0x80, 2, 0, 1, 0x55, 0x87, 6, 0, 0, 0, 0, 0, 0, 0x86, 2, 0, 9));
        silent.setEEGPowerDataListener(recorder);
        silent.setMac(MAC);
        int[] powers = new int[26];
        powers[0] = 0x83;
        powers[1] = 24;
        powers[4] = 1;
        // Only bytes 0 and 1 and the last delta byte are set, so delta is 0, 0, 1, which gives 1,
        // and every other band is 0.
        silent.parseBytes(Headset.packet(powers));
        assertEquals(List.of("wave " + MAC + " signal 0 att 77 med 0 delta 1 middleGamma 0 battery 0 temperature 0.0"),
                recorder.log);
    }
}

/*
 * Tests Protocol framing. pack builds a frame; receive, fed one byte at a time, returns null until
 * a frame completes, then the command followed by the payload. A reset or a refused checksum
 * leaves the parser ready for the next frame.
 */
package com.landicorp.robert.comm.protocol;

import org.junit.Test;

import java.io.IOException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class ProtocolTest {
    private static byte[] feed(Protocol protocol, byte[] bytes) throws IOException {
        byte[] frame = null;
        for (byte b : bytes) {
            frame = protocol.receive(b);
        }
        return frame;
    }

    @Test
    public void framesRoundTripAfterNoiseAndAReset() throws IOException {
        Protocol protocol = new Protocol();
        byte[] frame = Protocol.pack((byte) 'D', new byte[] {1, 2, 3});
        // Frame: 2, command, two-byte length (0, 3), payload, then the XOR of the command, length
        // and payload. The zero high length byte is left out of the expression because it does not
        // change an XOR.
        assertArrayEquals(new byte[] {2, 'D', 0, 3, 1, 2, 3, 'D' ^ 3 ^ 1 ^ 2 ^ 3}, frame);
        // The leading 9s are skipped; 2, 'M', 0 starts a frame that never completes. reset drops
        // it; without it, the next bytes would be read as that frame's length.
        assertNull(feed(protocol, new byte[] {9, 9, 2, 'M', 0}));
        protocol.reset();
        assertArrayEquals(new byte[] {'D', 1, 2, 3}, feed(protocol, frame));
    }

    @Test
    public void badChecksumIsRefusedAndTheNextFrameStillComes() throws IOException {
        Protocol protocol = new Protocol();
        byte[] frame = Protocol.pack((byte) 'H', new byte[0]);
        // Flipping the lowest bit of the checksum makes receive throw IOException; the next good
        // frame is still parsed without a reset.
        frame[frame.length - 1] ^= 1;
        try {
            feed(protocol, frame);
            fail("bad checksum accepted");
        } catch (IOException expected) {
            // refused
        }
        assertArrayEquals(new byte[] {'H'}, feed(protocol, Protocol.pack((byte) 'H', new byte[0])));
    }
}

/*
 * Frames commands for the audio link and rebuilds frames from received bytes one at a time. pack
 * keeps no state. receive keeps the partly received frame between calls, so one instance serves
 * one byte stream, and reset discards that frame.
 */
package com.landicorp.robert.comm.protocol;

import java.io.IOException;

/**
 * The audio link's frame codec. A frame is 0x02, the command, the payload length (2 bytes,
 * big-endian), the payload and the XOR of command, length and payload.
 */
public class Protocol {
    /**
     * 协议事件监听.
     */
    public interface ProtocolListener<T> {
        void onPacket(int event, T packet);

        void onText(String text, T packet);

        void onCalibrationProgress(double progress);
    }

    private static final int STX = 0x02;

    /** The frame being received, null while waiting for STX. */
    private byte[] frame = null;
    private int received = 0;

    /**
     * 组帧.
     */
    public static byte[] pack(byte command, byte[] payload) {
        // Example: command 'H' (0x48) with no payload gives 02 48 00 00 48, the checksum being
        // 0x48 ^ 0 ^ 0.
        byte[] frame = new byte[payload.length + 5];
        frame[0] = STX;
        frame[1] = command;
        frame[2] = (byte) (payload.length >> 8);
        frame[3] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        frame[frame.length - 1] = checksum(frame);
        return frame;
    }

    private static byte checksum(byte[] frame) {
        byte sum = 0;
        // Covers everything between STX and the checksum byte itself.
        for (int i = 1; i < frame.length - 1; i++) {
            sum ^= frame[i];
        }
        return sum;
    }

    /**
     * Takes one received byte.
     * @return
     * the command followed by the payload once a whole frame is in, else null
     * @throws IOException
     * when a whole frame is in and its checksum does not match
     */
    public synchronized byte[] receive(byte b) throws IOException {
        if (frame == null) {
            // Bytes before an STX are dropped.
            if (b == STX) {
                // Five bytes hold the header and, for an empty payload, the checksum.
                frame = new byte[5];
                frame[0] = b;
                received = 1;
            }
            return null;
        }
        frame[received++] = b;
        if (received == 4) {
            // The length is known: make room for the payload and the checksum.
            byte[] whole = new byte[(((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF)) + 5];
            System.arraycopy(frame, 0, whole, 0, 4);
            frame = whole;
        }
        if (received < frame.length) {
            return null;
        }
        byte[] done = frame;
        // Reset comes before the check, so after a bad checksum the next STX starts a fresh frame.
        reset();
        if (checksum(done) != done[done.length - 1]) {
            throw new IOException("bad checksum");
        }
        // Drops STX, the two length bytes and the checksum, leaving the command plus the payload.
        byte[] packet = new byte[done.length - 4];
        packet[0] = done[1];
        System.arraycopy(done, 4, packet, 1, packet.length - 1);
        return packet;
    }

    /**
     * Drops any half-received frame.
     */
    public synchronized void reset() {
        frame = null;
        received = 0;
    }
}

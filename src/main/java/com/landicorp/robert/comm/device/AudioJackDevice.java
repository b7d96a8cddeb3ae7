/*
 * Drives a card reader over the headphone jack as a simple audio modem. send wraps a command in a
 * Protocol frame and plays it through an AudioTrack. A receiver thread reads the microphone, turns
 * the samples back into bytes with Demodulator, and assembles them into frames for the listener.
 * open must succeed before the send methods work; release stops both streams and retires the
 * receiver thread.
 */
package com.landicorp.robert.comm.device;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.landicorp.robert.comm.packet.CommPacket;
import com.landicorp.robert.comm.protocol.Protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 线控设备: the audio modem. Bits go out least significant first, samplesPerBit samples of
 * +amplitude for 1 and -amplitude for 0; what the microphone hears is read back the same way.
 */
public class AudioJackDevice implements CommDevice {
    private static final int SAMPLE_RATE = 44100;
    /**
     * The smallest sample that the receiver takes for sound.
     */
    private static final int LEVEL = 1000;
    /**
     * Bit slots of silence written after each frame, so that the other side sees where it ends.
     */
    private static final int GAP_BITS = 4;

    private CommPacket packet = null;
    private AudioTrack track = null;
    private AudioRecord record = null;
    /**
     * Only the thread stored here is current; one that finds another here ends by itself.
     */
    private volatile Thread receiver = null;
    private final Protocol protocol = new Protocol();

    @Override
    public synchronized int open(CommPacket packet, Context context, CommDeviceListener listener) {
        // Earlier streams and any receiver are dropped first, so open can be called again with
        // another packet, as calibration does.
        release();
        this.packet = (packet != null) ? packet : new CommPacket();
        int recordSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordSize);
        // -6 means the microphone could not be set up and -5 the speaker; both leave the device
        // released, so isOpen stays false.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            release();
            return -6;
        }
        int trackSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, trackSize, AudioTrack.MODE_STREAM);
        if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            release();
            return -5;
        }
        // Playing before any write starts the stream at once; send then blocks in write until its
        // samples are queued.
        track.play();
        record.startRecording();
        protocol.reset();
        // The thread gets this recorder and a fresh Demodulator directly, so a later open with new
        // streams does not change what an old thread reads.
        final AudioRecord input = record;
        final Demodulator demodulator = new Demodulator(this.packet.getSamplesPerBit(), LEVEL);
        receiver = new Thread(() -> receive(input, demodulator, listener), "Robert.AudioJackDevice.Receiver");
        receiver.start();
        return 0;
    }

    private void receive(AudioRecord input, Demodulator demodulator, CommDeviceListener listener) {
        short[] samples = new short[1024];
        // Loops until release or another open replaces receiver; a negative read, which is an
        // AudioRecord error code, also ends it.
        while (receiver == Thread.currentThread()) {
            int count = input.read(samples, 0, samples.length);
            if (count < 0) {
                return;
            }
            for (byte b : demodulator.take(samples, count)) {
                try {
                    byte[] frame = protocol.receive(b);
                    // Rechecks per frame, so no frame is dispatched after release, even one
                    // completed from a buffer already read.
                    if (frame != null && receiver == Thread.currentThread()) {
                        dispatch(frame, listener);
                    }
                } catch (IOException e) {
                    // A bad checksum is reported as -2, and reception goes on with the next byte.
                    listener.onError(-2, e.getMessage());
                }
            }
        }
    }

    private static void dispatch(byte[] frame, CommDeviceListener listener) {
        // frame is the command byte followed by the payload, as Protocol.receive returns it, so it
        // is never empty.
        byte[] payload = new byte[frame.length - 1];
        System.arraycopy(frame, 1, payload, 0, payload.length);
        switch (frame[0]) {
            case 'H':
                listener.onParameter(payload);
                break;
            case 'A':
                // An ack frame with no payload is ignored.
                if (payload.length > 0) {
                    listener.onAck(payload[0]);
                }
                break;
            case 'M':
                listener.onMessage(payload);
                break;
            case 'D':
                listener.onData(payload);
                break;
            case 'C':
                listener.onCancel(payload);
                break;
            case 'S':
                listener.onShutdown(payload);
                break;
            case 'R':
                listener.onReset();
                break;
            // Unknown commands are dropped.
            default:
                break;
        }
    }

    @Override
    public boolean isOpen() {
        // True from a successful open until release.
        return receiver != null;
    }

    @Override
    public int sendHandshake() {
        return send('H', new byte[0]);
    }

    @Override
    public int sendData(byte[] data) {
        return send('D', data);
    }

    @Override
    public int sendCancel() {
        return send('C', new byte[0]);
    }

    @Override
    public int sendShutdown() {
        return send('S', new byte[0]);
    }

    private synchronized int send(char command, byte[] payload) {
        if (track == null) {
            return -1;
        }
        // Example: a handshake has an empty payload, so its frame is 5 bytes and modulate yields
        // (5 × 8 + 4) × 16 × 2 = 1408 bytes at the default 16 samples per bit.
        byte[] sound = modulate(Protocol.pack((byte) command, payload), packet.getSamplesPerBit(),
                packet.getAmplitude());
        // Returns -1 both when not open and when the track accepts fewer bytes than the whole
        // sound.
        return (track.write(sound, 0, sound.length) == sound.length) ? 0 : -1;
    }

    /**
     * Turns a frame into 16-bit little-endian samples, followed by silence.
     */
    public static byte[] modulate(byte[] frame, int samplesPerBit, int amplitude) {
        // Two bytes per sample; the trailing GAP_BITS slots stay zero, the silence that ends a
        // burst for Demodulator.
        byte[] sound = new byte[(frame.length * 8 + GAP_BITS) * samplesPerBit * 2];
        int at = 0;
        for (byte b : frame) {
            for (int bit = 0; bit < 8; bit++) {
                // Bit 0 first, so STX 0x02 plays as one negative slot, one positive slot, then six
                // negative slots.
                short sample = (short) ((((b >> bit) & 1) == 1) ? amplitude : -amplitude);
                for (int i = 0; i < samplesPerBit; i++) {
                    // Low byte first, the little-endian order of 16-bit PCM.
                    sound[at++] = (byte) sample;
                    sound[at++] = (byte) (sample >> 8);
                }
            }
        }
        return sound;
    }

    @Override
    public void resetExchange() {
        // Drops a half-received frame; the Demodulator's bit state is left as it is.
        protocol.reset();
    }

    @Override
    public synchronized void release() {
        // The receive thread is not joined: it may be waiting for a lock that our caller holds.
        // It sees that it is no longer current and ends.
        receiver = null;
        if (record != null) {
            record.stop();
            record.release();
            record = null;
        }
        if (track != null) {
            track.stop();
            track.release();
            track = null;
        }
    }

    /**
     * Turns samples into bytes: a burst starts at the first sample at or above the level; each bit
     * is read at the middle of its slot until a slot's middle is silent.
     */
    public static class Demodulator {
        private final int samplesPerBit;
        private final int level;
        /** Samples into the current burst, -1 between bursts. */
        private int position = -1;
        /**
         * bits collects the current byte from bit 0 upward; bitCount is how many bits it holds.
         */
        private int bits = 0;
        private int bitCount = 0;

        public Demodulator(int samplesPerBit, int level) {
            this.samplesPerBit = samplesPerBit;
            this.level = level;
        }

        /**
         * @return
         * the whole bytes that these samples complete
         */
        public byte[] take(short[] samples, int count) {
            // State carries across calls, so a burst or a byte may span several sample buffers.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int i = 0; i < count; i++) {
                boolean heard = Math.abs(samples[i]) >= level;
                if (position < 0) {
                    if (!heard) {
                        continue;
                    }
                    // A new burst discards bits left over from a burst that ended mid-byte.
                    position = 0;
                    bits = 0;
                    bitCount = 0;
                }
                // With 16 samples per bit, bits are read at positions 8, 24, 40 and so on of the
                // burst; a silent middle ends the burst, which is how the gap after each frame is
                // found.
                if (position % samplesPerBit == samplesPerBit / 2) {
                    if (!heard) {
                        position = -1;
                        continue;
                    }
                    // Positive means 1 and negative means 0, mirroring modulate.
                    bits |= ((samples[i] > 0) ? 1 : 0) << bitCount;
                    if (++bitCount == 8) {
                        bytes.write(bits);
                        bits = 0;
                        bitCount = 0;
                    }
                }
                position++;
            }
            return bytes.toByteArray();
        }
    }
}

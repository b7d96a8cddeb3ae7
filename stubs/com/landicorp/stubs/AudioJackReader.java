/*
 * Hears each write made through ShadowAudioTrack on its own, demodulated with the reader's samples
 * per bit and minimum amplitude and parsed by a fresh Protocol, so a frame split across two writes
 * is lost. Answers are modulated at amplitude 10000 and queued for ShadowAudioRecord. When the
 * queue is empty, reads give silence after a 5 ms pause.
 */
package com.landicorp.stubs;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.landicorp.robert.comm.device.AudioJackDevice;
import com.landicorp.robert.comm.protocol.Protocol;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the audio-jack card reader, a device: not the real reader, only enough of one to
 * let the library run under Robolectric. It hears what the phone plays (ShadowAudioTrack) with its
 * own samples per bit and the smallest amplitude that it hears, and answers through what the
 * phone's microphone reads (ShadowAudioRecord): a handshake with its parameters, data with an
 * ack, a message (the request's length) and the request reversed, cancel and shutdown with their
 * echo.
 */
public class AudioJackReader implements ShadowAudioTrack.OnAudioDataWrittenListener,
        ShadowAudioRecord.AudioRecordSource {
    private static final int ANSWER_AMPLITUDE = 10000;

    private final int samplesPerBit;
    private final int minAmplitude;
    private final ArrayDeque<Short> speech = new ArrayDeque<>();
    /** The commands of the frames heard, in order. */
    public final List<Character> heard = Collections.synchronizedList(new ArrayList<>());
    /** Switched off, the reader hears and answers nothing. */
    public volatile boolean on = true;

    public AudioJackReader(int samplesPerBit, int minAmplitude) {
        this.samplesPerBit = samplesPerBit;
        this.minAmplitude = minAmplitude;
    }

    /**
     * Plugs the reader into the headset jack: the phone sees a wired headset, and the reader
     * takes the phone's speaker and microphone.
     */
    public static AudioJackReader plugIn(Context context, int samplesPerBit, int minAmplitude) {
        AudioJackReader reader = new AudioJackReader(samplesPerBit, minAmplitude);
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        ShadowAudioTrack.addAudioDataListener(reader);
        ShadowAudioRecord.setSource(reader);
        return reader;
    }

    public void unplug() {
        ShadowAudioTrack.removeAudioDataListener(this);
        ShadowAudioRecord.clearSource();
    }

    /**
     * The phone writes one frame and its silence at a time.
     */
    @Override
    public void onAudioDataWritten(AudioTrack audioTrack, byte[] audioData, AudioFormat format) {
        if (!on) {
            return;
        }
        short[] samples = toSamples(audioData);
        Protocol protocol = new Protocol();
        for (byte b : new AudioJackDevice.Demodulator(samplesPerBit, minAmplitude).take(samples, samples.length)) {
            try {
                byte[] frame = protocol.receive(b);
                if (frame != null) {
                    answer(frame);
                }
            } catch (IOException e) {
                // A garbled frame gets no answer.
            }
        }
    }

    private void answer(byte[] frame) {
        char command = (char) frame[0];
        heard.add(command);
        switch (command) {
            case 'H':
                speak('H', new byte[] {(byte) samplesPerBit});
                break;
            case 'D':
                byte[] reversed = new byte[frame.length - 1];
                for (int i = 0; i < reversed.length; i++) {
                    reversed[i] = frame[frame.length - 1 - i];
                }
                speak('A', new byte[] {'D'});
                speak('M', new byte[] {(byte) reversed.length});
                speak('D', reversed);
                break;
            default:
                speak(command, new byte[0]);
                break;
        }
    }

    private void speak(char command, byte[] payload) {
        short[] samples = toSamples(AudioJackDevice.modulate(Protocol.pack((byte) command, payload),
                samplesPerBit, ANSWER_AMPLITUDE));
        synchronized (speech) {
            for (short sample : samples) {
                speech.add(sample);
            }
        }
    }

    private static short[] toSamples(byte[] littleEndian) {
        short[] samples = new short[littleEndian.length / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) ((littleEndian[2 * i] & 0xFF) | (littleEndian[2 * i + 1] << 8));
        }
        return samples;
    }

    /**
     * Hands over what the reader says, or a short pause of silence when it says nothing.
     */
    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        synchronized (speech) {
            if (!speech.isEmpty()) {
                int count = Math.min(sizeInShorts, speech.size());
                for (int i = 0; i < count; i++) {
                    audioData[offsetInShorts + i] = speech.poll();
                }
                return count;
            }
        }
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 0);
        return sizeInShorts;
    }
}

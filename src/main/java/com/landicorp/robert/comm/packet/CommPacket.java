/*
 * Holds the two fixed settings that modulate uses to shape each bit; the no-argument constructor
 * gives 16 samples per bit at amplitude 8000.
 */
package com.landicorp.robert.comm.packet;

/**
 * 线控通信参数: the samples per bit and the output amplitude of the audio link.
 */
public class CommPacket {
    private final int samplesPerBit;
    private final int amplitude;

    public CommPacket() {
        this(16, 8000);
    }

    public CommPacket(int samplesPerBit, int amplitude) {
        this.samplesPerBit = samplesPerBit;
        this.amplitude = amplitude;
    }

    public int getSamplesPerBit() {
        return samplesPerBit;
    }

    public int getAmplitude() {
        return amplitude;
    }
}

/*
 * Turns each ExchangeCallback call into a short string in an unbounded blocking queue, so a test
 * thread can take the calls in the order the library makes them, from whatever thread. next waits
 * up to 5 s per call and gives null after that. bytes builds the List<Byte> that exchangeData
 * takes.
 */
package com.landicorp.robert.comm.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Keeps each ExchangeCallback call as a line, for a test to wait on.
 */
public class CallbackRecorder implements ExchangeCallback {
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Override
    public void onSendSuccess() {
        events.add("sent");
    }

    @Override
    public void onDataReceived(byte[] data) {
        events.add("data " + Arrays.toString(data));
    }

    @Override
    public void onMessageReceived(byte[] data) {
        events.add("message " + Arrays.toString(data));
    }

    @Override
    public void onExchangeError(int errorCode, String errorMessage) {
        // Only the code is kept, so tests compare strings like "error 12"; the message is dropped.
        events.add("error " + errorCode);
    }

    @Override
    public void onExchangeTimeout() {
        events.add("timeout");
    }

    /** A request for exchangeData. */
    public static List<Byte> bytes(int... values) {
        List<Byte> list = new ArrayList<>();
        for (int value : values) {
            // Values are cut to their low 8 bits, so 255 becomes -1.
            list.add((byte) value);
        }
        return list;
    }

    /** The next call, or null when none comes within 5 s. */
    public String next() throws InterruptedException {
        return events.poll(5, TimeUnit.SECONDS);
    }
}

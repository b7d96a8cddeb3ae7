/*
 * Finds audio-link settings the reader responds to. A background thread opens the device with each
 * candidate CommPacket in turn, sends a handshake and waits up to a second for the reader's
 * handshake frame. For each candidate the listener receives a text line and a progress value, then
 * one onPacket with the result. A run belongs to the thread stored in worker; stopCalibration
 * clears it and releases the device, after which the thread returns without reporting.
 */
package com.landicorp.robert.comm.protocol;

import android.content.Context;

import com.landicorp.robert.comm.device.CommDevice;
import com.landicorp.robert.comm.packet.CommPacket;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 线控参数校准: tries each candidate CommPacket in turn until the reader answers a handshake.
 */
public class CalibrationManager {
    /** onPacket event: the packet is one that the reader answered. */
    public static final int EVENT_CALIBRATION_SUCCESS = 0;
    /** onPacket event: no candidate was answered; the packet is null. */
    public static final int EVENT_CALIBRATION_FAILURE = 1;

    /**
     * Tried in this order; the first equals CommPacket's defaults.
     */
    private static final CommPacket[] CANDIDATES = {
            new CommPacket(16, 8000), new CommPacket(16, 24000),
            new CommPacket(32, 8000), new CommPacket(32, 24000),
            new CommPacket(8, 8000), new CommPacket(8, 24000)
    };
    private static final long ANSWER_WAIT_MILLIS = 1000;

    private final CommDevice device;
    private final Context context;
    /**
     * Must be set before startCalibration, since the thread calls it without a null check.
     */
    private Protocol.ProtocolListener<CommPacket> listener = null;
    /**
     * The running calibration thread, null when none runs. A thread that finds another here ends.
     */
    private volatile Thread worker = null;

    public CalibrationManager(CommDevice device, Context context) {
        this.device = device;
        this.context = context;
    }

    public void setListener(Protocol.ProtocolListener<CommPacket> listener) {
        this.listener = listener;
    }

    /**
     * @return
     * false while a calibration is running
     */
    public synchronized boolean startCalibration() {
        if (worker != null) {
            return false;
        }
        // The listener is called from this thread, not the caller's.
        worker = new Thread(this::calibrate, "Robert.CalibrationManager");
        worker.start();
        return true;
    }

    /**
     * Ends the run and releases the device without waiting for the thread, which may be waiting
     * for its listener's monitor.
     */
    public synchronized void stopCalibration() {
        Thread running = worker;
        worker = null;
        if (running != null) {
            running.interrupt();
            // Releasing here stops the device promptly; tryPacket's finally releases it again,
            // which release allows.
            device.release();
        }
    }

    private void calibrate() {
        for (int i = 0; i < CANDIDATES.length; i++) {
            CommPacket candidate = CANDIDATES[i];
            listener.onText("Trying " + candidate.getSamplesPerBit() + " samples per bit at amplitude "
                    + candidate.getAmplitude(), candidate);
            boolean answered = tryPacket(candidate);
            // A stopped or replaced run returns before any further listener call.
            if (worker != Thread.currentThread()) {
                return;
            }
            // Example: after the third of six candidates the progress is 0.5.
            listener.onCalibrationProgress((i + 1) / (double) CANDIDATES.length);
            if (answered) {
                finish(EVENT_CALIBRATION_SUCCESS, candidate);
                return;
            }
        }
        finish(EVENT_CALIBRATION_FAILURE, null);
    }

    private boolean tryPacket(CommPacket candidate) {
        final CountDownLatch answer = new CountDownLatch(1);
        try {
            // The latch counts down only on a handshake frame, so no answer within
            // ANSWER_WAIT_MILLIS means this candidate failed.
            if (device.open(candidate, context, new HandshakeListener(answer)) != 0
                    || device.sendHandshake() != 0) {
                return false;
            }
            return answer.await(ANSWER_WAIT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return false;
        } finally {
            // The device is released after every candidate, so each attempt starts from a fresh
            // open.
            device.release();
        }
    }

    private void finish(int event, CommPacket packet) {
        synchronized (this) {
            // Checking and clearing under the lock allows at most one onPacket per run, and none
            // after stopCalibration; the listener is then called outside the lock.
            if (worker != Thread.currentThread()) {
                return;
            }
            // Cleared before reporting, so the listener may start a new calibration.
            worker = null;
        }
        listener.onPacket(event, packet);
    }

    /**
     * Counts down on the reader's handshake answer and ignores everything else.
     */
    private static class HandshakeListener implements CommDevice.CommDeviceListener {
        private final CountDownLatch answer;

        HandshakeListener(CountDownLatch answer) {
            this.answer = answer;
        }

        @Override
        public void onParameter(byte[] requestData) {
            answer.countDown();
        }

        @Override
        public void onAck(byte slaveRequest) {}

        @Override
        public void onData(byte[] packet) {}

        @Override
        public void onMessage(byte[] packet) {}

        @Override
        public void onCancel(byte[] packet) {}

        @Override
        public void onShutdown(byte[] packet) {}

        @Override
        public void onReset() {}

        @Override
        public void onDisconnect() {}

        @Override
        public void onError(int aErrorCode, String aErrorMsg) {}
    }
}

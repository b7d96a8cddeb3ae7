/*
 * Tests audio-jack calibration against AudioJackReader, plugged in with a chosen samples per bit
 * and minimum amplitude. The test class is the CalibrationListener. Progress values go into a
 * synchronized list and open firstProgress. The packet event and its CommConfig go into volatile
 * fields and open done. This lets the test thread wait for, and read, results the calibration
 * reports from another thread. A reader at 32 and 20000 is found; one at 16 and 30000 hears
 * nothing.
 */
package com.landicorp.robert.comm.api;

import android.content.Context;

import com.landicorp.robert.comm.protocol.CalibrationManager;
import com.landicorp.robert.comm.protocol.CommConfig;
import com.landicorp.stubs.AudioJackReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioJackCalibrationTest implements CalibrationListener {
    private final List<Double> progress = Collections.synchronizedList(new ArrayList<>());
    private final CountDownLatch firstProgress = new CountDownLatch(1);
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * Stays -1 until onCalibrationPacket runs.
     */
    private volatile int event = -1;
    private volatile CommConfig config = null;
    private AudioJackReader reader;

    @Override
    public void onCalibrationPacket(int event, CommConfig params) {
        this.event = event;
        this.config = params;
        done.countDown();
    }

    @Override
    public void onCalibrationText(String message) {}

    @Override
    public void onCalibrationProgress(double progress) {
        this.progress.add(progress);
        firstProgress.countDown();
    }

    private CommunicationManagerBase plugIn(int samplesPerBit, int minAmplitude) {
        Context context = RuntimeEnvironment.getApplication();
        reader = AudioJackReader.plugIn(context, samplesPerBit, minAmplitude);
        return CommunicationManagerBase.getInstance(CommunicationManagerBase.DeviceType.AUDIOJACK, context);
    }

    private CommunicationManagerBase calibrate(int samplesPerBit, int minAmplitude) throws InterruptedException {
        CommunicationManagerBase manager = plugIn(samplesPerBit, minAmplitude);
        // True only means calibration started. The result comes later through onCalibrationPacket,
        // waited for up to 15 s.
        assertTrue(manager.calibrateCommParameter("reader", this));
        assertTrue(done.await(15, TimeUnit.SECONDS));
        return manager;
    }

    @After
    public void tearDown() {
        // No context is needed here: getInstance returns the same AUDIOJACK manager, as
        // CommunicationManagerBaseTest shows. Every test calls plugIn, so reader is set.
        CommunicationManagerBase.getInstance(CommunicationManagerBase.DeviceType.AUDIOJACK).closeResource();
        reader.unplug();
    }

    @Test
    public void findsParametersThatTheReaderHearsAndOpensWithThem() throws Exception {
        CommunicationManagerBase manager = calibrate(32, 20000);

        assertEquals(CalibrationManager.EVENT_CALIBRATION_SUCCESS, event);
        assertEquals(32, config.getPacket().getSamplesPerBit());
        // Samples per bit must match the reader's exactly; the amplitude need only be at least the
        // smallest the reader hears.
        assertTrue(config.getPacket().getAmplitude() >= 20000);
        // Success comes after four steps of a sixth each, with no further progress reported.
        assertEquals(Arrays.asList(1 / 6.0, 2 / 6.0, 3 / 6.0, 4 / 6.0), progress);

        CallbackRecorder callback = new CallbackRecorder();
        // The found config opens the device directly. The reader answers data with an ack, a
        // message holding the length 2, and the request reversed. Only the message and the data
        // reach the callback.
        assertEquals(0, manager.openDevice("audio", config));
        assertEquals(0, manager.exchangeData(CallbackRecorder.bytes(5, 6), 5000, callback));
        assertEquals("sent", callback.next());
        assertEquals("message [2]", callback.next());
        assertEquals("data [6, 5]", callback.next());
    }

    @Test
    public void failsWhenTheReaderHearsNothing() throws Exception {
        calibrate(16, 30000);
        assertEquals(CalibrationManager.EVENT_CALIBRATION_FAILURE, event);
        // On failure the config still arrives, but with no packet.
        assertNull(config.getPacket());
        // Failure is reported after progress reaches 1.0, the last step.
        assertEquals(1.0, progress.get(progress.size() - 1), 0);
    }

    @Test
    public void stopEndsTheRunAndOnlyOneRunsAtATime() throws Exception {
        CommunicationManagerBase manager = plugIn(16, 30000);
        assertTrue(manager.calibrateCommParameter("reader", this));
        // A second start while a run is going is refused.
        assertFalse(manager.calibrateCommParameter("reader", this));
        assertTrue(firstProgress.await(5, TimeUnit.SECONDS));

        manager.stopCalibrate();
        // After stop, no packet event comes within 2.5 s and progress stays at its first value:
        // the run ends without a result.
        assertFalse(done.await(2500, TimeUnit.MILLISECONDS));
        assertEquals(1, progress.size());
    }
}

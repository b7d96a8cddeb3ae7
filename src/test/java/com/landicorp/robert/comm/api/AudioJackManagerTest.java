/*
 * Tests open, exchange, cancel, close and search on the audio-jack manager against AudioJackReader
 * at 16 samples per bit and 4000 minimum amplitude. The reader is plugged in before each test and
 * unplugged after. Return codes checked: 0 success, -1 second master-slave exchange, -2 no open
 * device, -4 no wired headset.
 */
package com.landicorp.robert.comm.api;

import android.content.Context;
import android.media.AudioManager;

import com.landicorp.stubs.AudioJackReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.landicorp.robert.comm.api.CallbackRecorder.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioJackManagerTest {
    private Context context;
    private AudioJackReader reader;
    private CommunicationManagerBase manager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        reader = AudioJackReader.plugIn(context, 16, 4000);
        manager = CommunicationManagerBase.getInstance(CommunicationManagerBase.DeviceType.AUDIOJACK, context);
    }

    @After
    public void tearDown() {
        manager.closeResource();
        // Unplugging removes the reader from the shadow speaker and microphone, so the next test's
        // reader is the only one.
        reader.unplug();
    }

    @Test
    public void opensExchangesCancelsAndCloses() throws Exception {
        CallbackRecorder callback = new CallbackRecorder();
        assertEquals(0, manager.openDevice("audio", callback));
        assertTrue(manager.isConnected());

        assertEquals(0, manager.exchangeData(bytes(1, 2, 3), 5000));
        assertEquals("sent", callback.next());
        // The ack that comes first is not passed on. The message carries the request length 3, and
        // the data is the request reversed.
        assertEquals("message [3]", callback.next());
        assertEquals("data [3, 2, 1]", callback.next());

        assertEquals(0, manager.cancelExchange());
        // Cancelling after the exchange has already finished still reports error 12.
        assertEquals("error 12", callback.next());

        manager.closeDevice();
        // The frames the reader heard: handshake on open, data, cancel, and shutdown on close.
        assertEquals(Arrays.asList('H', 'D', 'C', 'S'), reader.heard);
        assertEquals(-2, manager.exchangeData(bytes(1), 5000));
    }

    @Test
    public void masterSlaveExchangeTimesOutAndRefusesASecondOne() throws Exception {
        CallbackRecorder callback = new CallbackRecorder();
        assertEquals(0, manager.openDevice("audio", callback, CommunicationManagerBase.ExchangeMode.MODE_MASTERSLAVE));
        // From here the reader hears and answers nothing, so the exchange can only time out.
        reader.on = false;

        assertEquals(0, manager.exchangeData(bytes(7), 300));
        // In master-slave mode a second exchange is refused with -1 while the first waits; the
        // first then times out after 300 ms.
        assertEquals(-1, manager.exchangeData(bytes(8), 300));
        assertEquals("timeout", callback.next());
    }

    @Test
    public void refusesExchangeBeforeOpenAndOpenWithoutHeadset() {
        assertEquals(-2, manager.exchangeData(bytes(1), 1000, new CallbackRecorder()));
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(false);
        // With the headset switched off, open fails with -4.
        assertEquals(-4, manager.openDevice("audio"));
    }

    @Test
    public void searchReportsThePluggedReaderAndFinishes() {
        List<String> events = new ArrayList<>();
        assertEquals(0, CommunicationManagerBase.searchDevices(new CommunicationManagerBase.DeviceSearchListener() {
            @Override
            public void onDeviceFound(DeviceInfo deviceInfo) {
                events.add("found " + deviceInfo.getDeviceType());
            }

            @Override
            public void onSearchFinished() {
                events.add("finished");
            }
        }, true, false, 1000, context));
        assertEquals(Arrays.asList("found AUDIOJACK", "finished"), events);
    }
}

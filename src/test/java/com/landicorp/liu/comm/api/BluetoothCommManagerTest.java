/*
 * Tests the Bluetooth manager against BluetoothReader, which holds the far end of the shadow
 * RFCOMM socket and sends each chunk it reads back reversed. The test class is also the search
 * listener: found devices and the end of a search are kept as strings, so a test compares the
 * whole list. setUp starts a fresh reader and gets the manager, and tearDown closes the manager's
 * resources after every test. Return codes checked: 0 success, -1 bad address, failed write or a
 * second master-slave exchange, -2 no open device, -3 open broken off.
 */
package com.landicorp.liu.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.landicorp.robert.comm.api.CallbackRecorder;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.stubs.BluetoothReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.landicorp.robert.comm.api.CallbackRecorder.bytes;
import static com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceType.BLUETOOTH;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothCommManagerTest implements CommunicationManagerBase.DeviceSearchListener {
    /**
     * Each found device becomes "TYPE name address", and each end of a search becomes "finished",
     * in the order the callbacks run.
     */
    private final List<String> searchEvents = new ArrayList<>();
    private Context context;
    private BluetoothReader reader;
    private CommunicationManagerBase manager;

    @Override
    public void onDeviceFound(DeviceInfo deviceInfo) {
        searchEvents.add(deviceInfo.getDeviceType() + " " + deviceInfo.getName() + " " + deviceInfo.getIdentifier());
    }

    @Override
    public void onSearchFinished() {
        searchEvents.add("finished");
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Starting the reader takes its end of the socket for this address before the manager
        // opens one, and starts its listener thread.
        reader = new BluetoothReader("00:11:22:33:44:55", "Reader").start();
        manager = CommunicationManagerBase.getInstance(BLUETOOTH, context);
    }

    @After
    public void tearDown() {
        // Releases whatever the test opened, so the next test starts from a closed manager.
        manager.closeResource();
    }

    @Test
    public void searchFindsTheAnnouncedReaderAndFinishesOnce() {
        // Arguments: the listener, two flags, a 10000 timeout and the context; 0 means the search
        // started. The flags are the other way round from AudioJackManagerTest, whose search
        // reports the audio jack instead.
        assertEquals(0, CommunicationManagerBase.searchDevices(this, false, true, 10000, context));
        reader.announce(context);
        // The end of discovery comes as a broadcast, which the manager turns into the single
        // "finished"; the stop call after it adds no second one.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Robolectric delivers the broadcasts only when the main looper is idled, so the events
        // are checked after this.
        shadowOf(Looper.getMainLooper()).idle();
        CommunicationManagerBase.stopSearchDevices();
        assertEquals(Arrays.asList("BLUETOOTH Reader 00:11:22:33:44:55", "finished"), searchEvents);
    }

    @Test
    public void searchEndsWhenStoppedOrTimedOut() {
        assertEquals(0, CommunicationManagerBase.searchDevices(this, false, true, 10000, context));
        // Stopping ends the search at once with "finished"; the announcement after it is not
        // reported.
        CommunicationManagerBase.stopSearchDevices();
        reader.announce(context);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("finished"), searchEvents);

        assertEquals(0, CommunicationManagerBase.searchDevices(this, false, true, 1000, context));
        // Advancing the main looper's clock by the 1000 timeout ends the second search without a
        // stop call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Arrays.asList("finished", "finished"), searchEvents);
    }

    @Test
    public void printerSendsTheBytesAndANewline() {
        // On success the reader receives the bytes followed by a newline; a string that is not a
        // Bluetooth address gives -1.
        assertEquals(0, manager.printer(reader.address, "hi".getBytes()));
        assertArrayEquals("hi\n".getBytes(), reader.received());
        assertEquals(-1, manager.printer("not an address", "hi".getBytes()));
    }

    @Test
    public void printerClosesTheSocketWhenTheLinkDrops() throws Exception {
        // The same device and UUID as in BluetoothReader.start reach the socket the reader holds,
        // so the test can get at it through its shadow.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(reader.address)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // Closing the sink the reader reads from makes the phone's writes fail, as a dropped link
        // would. printer must then return -1 and leave the socket closed.
        shadowOf(socket).getOutputStreamSink().close();
        assertEquals(-1, manager.printer(reader.address, "hi".getBytes()));
        assertFalse(socket.isConnected());
    }

    @Test
    public void opensExchangesAndCloses() throws Exception {
        CallbackRecorder callback = new CallbackRecorder();
        // -1 for a malformed address, 0 once the socket to the reader is connected.
        assertEquals(-1, manager.openDevice("not an address", callback));
        assertEquals(0, manager.openDevice(reader.address, callback));
        assertTrue(manager.isConnected());
        // The callback sees "sent", then the reader's reply, the request reversed, as data.
        assertEquals(0, manager.exchangeData(bytes(1, 2, 3), 5000));
        assertEquals("sent", callback.next());
        assertEquals("data [3, 2, 1]", callback.next());

        manager.closeDevice();
        assertFalse(manager.isConnected());
        // After closeDevice an exchange gives -2, the same code AudioJackManagerTest gets before
        // any open.
        assertEquals(-2, manager.exchangeData(bytes(1), 5000));
    }

    @Test
    public void openWithPinSetsThePin() {
        // The PIN ends up on the remote device and is read back through its shadow as bytes.
        assertEquals(0, manager.openDeviceWithSetpin(reader.address, "1234", new CallbackRecorder()));
        assertArrayEquals("1234".getBytes(),
                shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(reader.address)).getPin());
    }

    @Test
    public void breakOpenProcessEndsAConnectingOpen() throws Exception {
        // blockConnect makes the connect on this socket hang, so the open started below cannot
        // finish by itself.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(reader.address)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))
                .blockConnect();
        CompletableFuture<Integer> open = CompletableFuture.supplyAsync(() -> manager.openDevice(reader.address));
        // Gives the background open time to start before it is broken.
        Thread.sleep(300);
        manager.breakOpenProcess();
        // An open ended by breakOpenProcess returns -3; the 5 s bound keeps a hang from stalling
        // the test.
        assertEquals(-3, (int) open.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void unansweredExchangeTimesOutBlocksASecondAndCancels() throws Exception {
        // The reader still records what it reads but sends nothing back, so an exchange can only
        // time out or be cancelled.
        reader.answering = false;
        CallbackRecorder callback = new CallbackRecorder();
        assertEquals(0, manager.openDevice(reader.address, callback, CommunicationManagerBase.ExchangeMode.MODE_MASTERSLAVE));
        // 0, then "sent", then the timeout callback once 300 ms pass with no reply.
        assertEquals(0, manager.exchangeData(bytes(1), 300));
        assertEquals("sent", callback.next());
        assertEquals("timeout", callback.next());

        assertEquals(0, manager.exchangeData(bytes(2), 5000));
        // 0 for the first unanswered exchange; -1 for a second one while the first still waits.
        // The refused one gives no callback. cancelExchange then ends the first with error 12,
        // after its "sent".
        assertEquals(-1, manager.exchangeData(bytes(3), 5000));
        assertEquals(0, manager.cancelExchange());
        assertEquals("sent", callback.next());
        assertEquals("error 12", callback.next());
    }

    @Test
    public void downLoadWritesWhatTheReaderSends() throws Exception {
        // downLoad works on an open device, opened here without an exchange callback.
        assertEquals(0, manager.openDevice(reader.address));
        File file = File.createTempFile("download", ".bin");
        LinkedBlockingQueue<String> result = new LinkedBlockingQueue<>();
        // The target is a path; completion or an error code arrives on the callback. The queue
        // lets the test wait up to 5 s for the result.
        manager.downLoad(file.getPath(), new DownloadCallback() {
            @Override
            public void onDownloadComplete(String path) {
                result.add("complete " + path);
            }

            @Override
            public void onDownloadError(int errorCode, String errorMessage) {
                result.add("error " + errorCode);
            }
        });
        // sendFile closes the reader's stream after the content, so the manager reaches the end of
        // its input. The file must then hold exactly that content.
        reader.sendFile("file content".getBytes());
        assertEquals("complete " + file.getPath(), result.poll(5, TimeUnit.SECONDS));
        assertArrayEquals("file content".getBytes(), Files.readAllBytes(file.toPath()));
    }
}

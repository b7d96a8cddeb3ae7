/*
 * Holds the far end of the RFCOMM socket for its address. A daemon thread records every chunk the
 * phone writes and, while answering is on, writes that chunk back reversed, so a reply mirrors
 * each read, not each request. sendFile closes the stream to the phone after the content.
 */
package com.landicorp.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Bluetooth card reader, a device: not the real reader, only enough of one to let
 * the library run under Robolectric. It holds the far end of the one RFCOMM socket that
 * ShadowBluetoothDevice hands out: it keeps what the phone writes and, while answering, sends
 * each request back reversed. It can announce itself to a search and send a file.
 */
public class BluetoothReader {
    public final String address;
    public final String name;
    /** Switched off, the reader still listens but answers nothing. */
    public volatile boolean answering = true;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private OutputStream toPhone;

    public BluetoothReader(String address, String name) {
        this.address = address;
        this.name = name;
    }

    /**
     * Takes the reader's end of the socket and starts listening.
     */
    public BluetoothReader start() throws IOException {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        toPhone = socket.getInputStreamFeeder();
        InputStream fromPhone = socket.getOutputStreamSink();
        Thread listener = new Thread(() -> listen(fromPhone), "BluetoothReader");
        listener.setDaemon(true);
        listener.start();
        return this;
    }

    private void listen(InputStream fromPhone) {
        byte[] buffer = new byte[1024];
        try {
            int count;
            while ((count = fromPhone.read(buffer)) >= 0) {
                synchronized (received) {
                    received.write(buffer, 0, count);
                }
                if (answering) {
                    byte[] answer = new byte[count];
                    for (int i = 0; i < count; i++) {
                        answer[i] = buffer[count - 1 - i];
                    }
                    toPhone.write(answer);
                    toPhone.flush();
                }
            }
        } catch (IOException e) {
            // The phone is gone: the reader stops listening.
        }
    }

    /** What the phone has written so far. */
    public byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    /**
     * Sends content and ends the reader's stream.
     */
    public void sendFile(byte[] content) throws IOException {
        toPhone.write(content);
        toPhone.close();
    }

    /**
     * Broadcasts the reader as found by discovery.
     */
    public void announce(Context context) {
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        found.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        found.putExtra(BluetoothDevice.EXTRA_NAME, name);
        context.sendBroadcast(found);
    }
}

/*
 * Runs the audio-jack manager end to end under Robolectric and prints every callback. It plugs in
 * AudioJackReader, opens the device with a callback, sends two requests and closes. A semaphore
 * paces the loop. Only the callbacks that end an exchange (data, error, timeout) release it. Sent
 * and message events come before the data and leave it alone.
 */
package com.landicorp.example;

import android.content.Context;

import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.ExchangeCallback;
import com.landicorp.stubs.AudioJackReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The example: the audio-jack reader stand-in plugged in, two exchanges, each callback printed.
 * Run it with: mvn -B test -Dtest=AudioJackExample
 */
@RunWith(RobolectricTestRunner.class)
public class AudioJackExample {
    @Test
    public void run() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // 16 and 4000 are the reader's samples per bit and the smallest amplitude it hears.
        // Plugging in also turns the wired headset on, which the open needs; without it,
        // AudioJackManagerTest gets -4.
        AudioJackReader.plugIn(context, 16, 4000);
        CommunicationManagerBase manager = CommunicationManagerBase.getInstance(
                CommunicationManagerBase.DeviceType.AUDIOJACK, context);
        // It starts with no permits, so each tryAcquire blocks until a callback ends the current
        // exchange.
        Semaphore answered = new Semaphore(0);
        ExchangeCallback callback = new ExchangeCallback() {
            @Override
            public void onSendSuccess() {
                System.out.println("onSendSuccess");
            }

            @Override
            public void onDataReceived(byte[] data) {
                System.out.println("onDataReceived " + Arrays.toString(data));
                answered.release();
            }

            @Override
            public void onMessageReceived(byte[] data) {
                System.out.println("onMessageReceived " + Arrays.toString(data));
            }

            @Override
            public void onExchangeError(int errorCode, String errorMessage) {
                System.out.println("onExchangeError " + errorCode + " " + errorMessage);
                answered.release();
            }

            @Override
            public void onExchangeTimeout() {
                System.out.println("onExchangeTimeout");
                answered.release();
            }
        };
        System.out.println("openDevice: " + manager.openDevice("audio jack", callback));
        // Byte[] rather than byte[], because Arrays.asList then gives the List<Byte> that
        // exchangeData takes; a byte[] would give a List<byte[]>.
        for (Byte[] request : new Byte[][] {{1, 2, 3}, {0x10, 0x20}}) {
            System.out.println("exchangeData " + Arrays.toString(request) + ": "
                    + manager.exchangeData(Arrays.asList(request), 5000));
            // Waits 6 s, one more than the 5000 exchange timeout; the result is ignored, so the
            // loop moves on even if nothing ended the exchange.
            answered.tryAcquire(6, TimeUnit.SECONDS);
        }
        manager.closeDevice();
        System.out.println("closed");
    }
}

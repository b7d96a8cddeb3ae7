/*
 * Checks four things. getInstance gives AudioJackManager and BluetoothCommManager for the two
 * types. A later call without a context returns the same audio-jack instance. The library version
 * string is fixed. The log writer appends each line to the named file in the temp directory, with
 * a date and time in front.
 */
package com.landicorp.robert.comm.api;

import com.landicorp.liu.comm.api.BluetoothCommManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommunicationManagerBaseTest {
    @Test
    public void givesTheManagersTheVersionAndTheLog() throws Exception {
        CommunicationManagerBase audioJack = CommunicationManagerBase.getInstance(
                CommunicationManagerBase.DeviceType.AUDIOJACK, RuntimeEnvironment.getApplication());
        assertTrue(audioJack instanceof AudioJackManager);
        assertSame(audioJack, CommunicationManagerBase.getInstance(CommunicationManagerBase.DeviceType.AUDIOJACK));
        CommunicationManagerBase bluetooth = CommunicationManagerBase.getInstance(
                CommunicationManagerBase.DeviceType.BLUETOOTH, RuntimeEnvironment.getApplication());
        assertTrue(bluetooth instanceof BluetoothCommManager);
        assertEquals("V2.2.17.0627", CommunicationManagerBase.getLibVersion());

        File log = new File(System.getProperty("java.io.tmpdir"), "CommunicationManagerBaseTest.txt");
        // Deleted first, so the file holds only the two lines written here, in order.
        log.delete();
        CommunicationManagerBase.getLogCtrl().write(log.getName(), "first line");
        CommunicationManagerBase.getLogCtrl().write(log.getName(), "second line");
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        // The first line's prefix must be four digits, two and two separated by dashes, then a
        // time of digits, colons and dots. The second line only needs two space-separated fields
        // before its text.
        assertTrue(text, text.matches("(?s)\\d{4}-\\d\\d-\\d\\d [0-9:.]+ first line\n\\S+ \\S+ second line\n"));
    }
}

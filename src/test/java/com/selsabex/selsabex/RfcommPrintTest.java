package com.selsabex.selsabex;

import static com.selsabex.selsabex.PrintTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Port 3 in printer settings: the job goes through the rfcomm stand-in to loopback (base port + 3). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RfcommPrintTest {

    @Test
    public void brotherCpclJobReachesTheListenerOnChannel3() throws Exception {
        resetSettings();
        pairPrinter("RJ-2030");
        setPref(R.string.pref_printer_type_key, "9");
        setPref(R.string.pref_printer_key, PRINTER_MAC);
        setPref(R.string.pref_printer_port_key, "3");

        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        try (final ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("rfcomm.base.port", String.valueOf(printer.getLocalPort() - 3));
            Thread listener = new Thread(() -> {
                try (Socket s = printer.accept(); InputStream in = s.getInputStream()) {
                    in.transferTo(received);
                } catch (Exception e) {
                    received.reset();
                }
            });
            listener.start();

            PrintActivity activity = openPrintScreen(stencil(0, "2"));
            print(activity);
            printManager(activity).disconnect();
            listener.join(10000);
        }

        byte[] job = received.toByteArray();
        // CPCL mode switch, then the label header with both copies, the PCX image and PRINT.
        assertArrayEquals(new byte[] {0x1B, 0x69, 0x58, 0x69, 0x32, 0x01, 0x00, 0x04}, Arrays.copyOf(job, 8));
        String text = new String(job, StandardCharsets.ISO_8859_1);
        assertTrue(text.substring(8).matches("(?s)! 0 203 203 \\d+ 2\r\n.*PCX 0 0 \\x0A\\x02.*FORM\r\nPRINT\r\n"));
        assertEquals(2, loggedCopies("1HGCM82633A004352"));
    }
}

/*
 * Runs print jobs against a loopback ServerSocket that takes the printer's place, and checks the
 * bytes received along with the toasts and sounds the app raises. setUp drops cached singletons,
 * pairs a printer, selects port 3, turns beeps and prompts on and starts the home screen. Each
 * test then sets the system property rfcomm.base.port to the socket's port minus 3, so base plus
 * channel 3 lands on that socket. The success test reads everything written until the app
 * disconnects. The failure test closes its socket before printing, so nothing listens there.
 */
package com.selsabex.selsabex;

import static com.selsabex.selsabex.PrintTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.selsabex.selsabex.printing.PrintManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Port 3 in printer settings: the job goes through the rfcomm stand-in to loopback (base port + 3).
 * The home screen is started first, as it sets up notifications; beeps and prompts are on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RfcommPrintTest {

    @Before
    public void setUp() throws Exception {
        // Runs first so that the settings written below are read by new Settings and NotifyManager
        // instances, not by ones kept from an earlier test.
        SettingsTest.freshStart();
        resetSettings();
        pairPrinter("RJ-2030");
        setPref(R.string.pref_printer_type_key, "9");
        setPref(R.string.pref_printer_key, PRINTER_MAC);
        // Channel 3 is what gets added to rfcomm.base.port in the tests below.
        setPref(R.string.pref_printer_port_key, "3");
        // commit() writes synchronously, so both flags are stored before MainActivity starts and
        // reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_enable_beep_notification_key), true)
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_enable_prompt_notification_key), true)
                .commit();
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void brotherCpclJobReachesTheListenerOnChannel3() throws Exception {

        // Filled by the listener thread and read only after join.
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Port 0 asks for any free port. Binding to loopback with a backlog of 1 accepts just this
        // local connection.
        try (final ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Must be set before printing. Example: if the socket got port 50003, the base becomes
            // 50000, and 50000 + 3 leads back to 50003.
            System.setProperty("rfcomm.base.port", String.valueOf(printer.getLocalPort() - 3));
            Thread listener = new Thread(() -> {
                // accept blocks until the app connects. transferTo then copies until the app
                // closes its side.
                try (Socket s = printer.accept(); InputStream in = s.getInputStream()) {
                    in.transferTo(received);
                } catch (Exception e) {
                    // On any failure the buffer is emptied, so the byte checks below fail instead
                    // of passing on a partial job.
                    received.reset();
                }
            });
            listener.start();

            PrintActivity activity = openPrintScreen(stencil(0, "2"));
            print(activity);
            // Closing the link ends the listener's stream, letting transferTo return.
            printManager(activity).disconnect();
            // Waits at most 10 seconds, then checks whatever bytes have arrived.
            listener.join(10000);
        }

        byte[] job = received.toByteArray();
        // CPCL mode switch, then the label header with both copies, the PCX image and PRINT.
        assertArrayEquals(new byte[] {0x1B, 0x69, 0x58, 0x69, 0x32, 0x01, 0x00, 0x04}, Arrays.copyOf(job, 8));
        // ISO-8859-1 maps each byte to exactly one char, so substring(8) skips the same eight
        // bytes checked above, even with binary image data present.
        String text = new String(job, StandardCharsets.ISO_8859_1);
        // (?s) lets .* cross the CR LF pairs and binary bytes between the header and the trailer.
        assertTrue(text.substring(8).matches("(?s)! 0 203 203 \\d+ 2\r\n.*PCX 0 0 \\x0A\\x02.*FORM\r\nPRINT\r\n"));
        // The stored count for this value matches the 2 copies in the header.
        assertEquals(2, loggedCopies("1HGCM82633A004352"));

        // The printer link is announced: connecting, connected, sending, and disconnected once.
        shadowOf(Looper.getMainLooper()).idle();
        for (int msg : new int[] {R.string.msg_connecting_to_printer, R.string.msg_connected_to_printer,
                R.string.msg_sending, R.string.msg_disconnected_from_printer})
            assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(msg)));
        // Exactly four toasts means each step, including disconnect, was announced once and
        // nothing else was shown.
        assertEquals(4, ShadowToast.shownToastCount());
        assertTrue(SettingsTest.sound(R.raw.connect).isPlaying());
        assertTrue(SettingsTest.sound(R.raw.disconnect).isPlaying());
    }

    @Test
    public void refusedLinkIsReportedAndNotLogged() throws Exception {
        // The port is taken and released when this block closes, so the base port leads to a port
        // with no listener.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("rfcomm.base.port", String.valueOf(closed.getLocalPort() - 3));
        }

        PrintActivity activity = openPrintScreen(stencil(0, "2"));
        print(activity);
        shadowOf(Looper.getMainLooper()).idle();

        // The failed connection leaves the manager in the error state.
        assertEquals(PrintManager.STATUS_ERROR, printManager(activity).getStatus());
        TextView shown = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        // The toast has a custom view, so its text is read from R.id.text and must equal the
        // manager's last error.
        assertEquals(printManager(activity).getLastError(), shown.getText().toString());
        assertTrue(shown.getText().length() > 0);
        assertTrue(SettingsTest.sound(R.raw.error).isPlaying());
        assertEquals(-1, loggedCopies("1HGCM82633A004352")); // no row
        // After the failure the print screen closes itself.
        assertTrue(activity.isFinishing());
    }
}

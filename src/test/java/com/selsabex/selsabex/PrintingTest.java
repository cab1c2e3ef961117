/*
 * Runs whole print jobs from PrintActivity under Robolectric with native graphics, so the stencil
 * is really drawn. A Bluetooth job is captured from a shadow socket's output stream. A job for
 * printer type 8 over the network is written as a file into the temporary folder named by the
 * brother.sdk.output property. Each test checks the bytes sent, the print-log row, and what the
 * screen does after printing: finish, start a countdown, or ask for registration.
 */
package com.selsabex.selsabex;

import static com.selsabex.selsabex.PrintTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.widget.TextView;

import com.selsabex.selsabex.layout.Layout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintingTest {

    /**
     * A new folder for each test; its root receives the job files, so counting files counts jobs.
     */
    @Rule
    public TemporaryFolder mJobs = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        resetSettings();
    }

    @Test
    public void zebraJobGoesToThePairedBluetoothPrinterAndIsLogged() throws Exception {
        setPref(R.string.pref_printer_type_key, "0");
        setPref(R.string.pref_printer_key, PRINTER_MAC);
        // A feed pads the image with blank rows.
        setPref(R.string.pref_feed_before_key, "0.25");
        // The socket is made on the paired device, and its shadow's output stream is replaced
        // below so written bytes collect in sent.
        BluetoothSocket socket = pairPrinter("Zebra").createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Only the write methods are overridden, so the pipe is never connected and every byte
        // goes into the ByteArrayOutputStream.
        shadowOf(socket).setOutputStream(new PipedOutputStream() {
            @Override public void write(int b) { sent.write(b); }
            @Override public void write(byte[] b, int off, int len) { sent.write(b, off, len); }
        });

        PrintActivity activity = openPrintScreen(stencil(0, "2"));
        print(activity);

        // One CPCL job for both copies: header, the image rows as CG bytes, PRINT.
        String job = new String(sent.toByteArray(), StandardCharsets.ISO_8859_1);
        // The captured number must reappear as the image height in the CG match, and the header's
        // last field must be 2, the stencil's copies.
        Matcher header = Pattern.compile("^! 0 203 203 (\\d+) 2\r\n").matcher(job);
        assertTrue(header.find());
        // CG is followed by bytes per row, the row count (which must equal the header's number)
        // and position 0 0.
        Matcher image = Pattern.compile("CG (\\d+) " + header.group(1) + " 0 0 ").matcher(job);
        assertTrue(image.find());
        // The image data lies between the CG prefix and the closing PRINT line.
        String dots = job.substring(image.end(), job.length() - "\r\nPRINT\r\n".length());
        // Worked check: with 48 bytes per row and 300 rows, the data must be exactly 14400 bytes
        // long.
        assertEquals(Integer.parseInt(image.group(1)) * Integer.parseInt(header.group(1)), dots.length());
        // At least one non-zero byte shows that drawn text reached the image.
        assertTrue("no black dots", dots.chars().anyMatch(c -> c != 0));
        assertTrue(job.endsWith("\r\nPRINT\r\n"));

        // One log row exists for the stencil's first line with copies 2, and the screen finishes
        // after printing.
        assertEquals(2, loggedCopies("1HGCM82633A004352"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void brotherSdkPrinterGetsTheStencilThroughTheStandIn() throws Exception {
        setBrotherWifiPrinter();

        PrintActivity activity = openPrintScreen(stencil(0, "3"));
        print(activity);

        File[] jobs = mJobs.getRoot().listFiles();
        assertEquals(1, jobs.length);
        byte[] bytes = Files.readAllBytes(jobs[0].toPath());
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        // The file opens with a P4 portable-bitmap header, followed by comment lines carrying the
        // model, port, address and the stencil's 3 copies.
        assertTrue(text, text.startsWith("P4\n# model RJ_2150\n# port NET\n# address 00:80:77:31:01:07\n# copies 3\n"));
        assertTrue(text.contains("rj2150_58mm.bin\n"));
        // The first line holding two numbers gives width and height; P4 packs each row into (width
        // + 7) / 8 bytes.
        Matcher size = Pattern.compile("\n(\\d+) (\\d+)\n").matcher(text);
        assertTrue(size.find());
        // Worked example: width 100 gives 13 bytes per row, and with height 200 the data is 2600
        // bytes, which must end the file exactly.
        int rows = (Integer.parseInt(size.group(1)) + 7) / 8 * Integer.parseInt(size.group(2));
        assertEquals(size.end() + rows, bytes.length);
        assertTrue(text.substring(size.end()).chars().anyMatch(c -> c != 0));

        assertEquals(3, loggedCopies("1HGCM82633A004352"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void uncheckedMirrorBoxPrintsLikeTheMirrorSettingOff() throws Exception {
        setBrotherWifiPrinter();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // First job with the mirror preference off; its file is read and deleted so the second
        // job's file is the only one left.
        prefs.edit().putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_mirror_key), false).commit();
        print(openPrintScreen(stencil(0, "1")));
        File plain = mJobs.getRoot().listFiles()[0];
        byte[] unmirrored = Files.readAllBytes(plain.toPath());
        plain.delete();

        prefs.edit().putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_mirror_key), true).commit();
        PrintActivity activity = openPrintScreen(stencil(0, "1"));
        // With mirroring on, the mirror box is clicked and its dialog answered with the negative
        // button; the resulting job must match the unmirrored one byte for byte.
        activity.findViewById(R.id.mirror).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        print(activity);

        assertArrayEquals(unmirrored, Files.readAllBytes(mJobs.getRoot().listFiles()[0].toPath()));
    }

    @Test
    public void timerAfterPrintingCountsDownAndCloses() throws Exception {
        setBrotherWifiPrinter();
        // The timer flag makes printing start CountDownActivity.
        PrintActivity activity = openPrintScreen(stencil(Layout.FLAG_TIMER_AFTER_PRINTING, "1"));
        print(activity);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CountDownActivity.class.getName(), next.getComponent().getClassName());
        CountDownActivity countdown = Robolectric.buildActivity(CountDownActivity.class, next).setup().get();
        TextView seconds = countdown.findViewById(R.id.seconds);
        // The countdown starts at 5 and drops by one per idled second; after four more seconds it
        // shows 0 and the activity finishes.
        assertEquals("5", seconds.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("4", seconds.getText().toString());
        for (int i = 0; i < 4; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("0", seconds.getText().toString());
        assertTrue(countdown.isFinishing());
    }

    @Test
    public void unregisteredDeviceIsAskedToRegister() throws Exception {
        setBrotherWifiPrinter();
        // With this id set, pressing Print raises the registration dialog instead of printing.
        Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Secure.ANDROID_ID, "9774d56d682e549c");
        PrintActivity activity = openPrintScreen(stencil(0, "1"));

        // Unlike the print helper, this goes through the real button and its registration check.
        activity.findViewById(R.id.print).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.msg_disable_on_unregistered), shadowOf(dialog).getMessage());
        // The negative button opens AboutActivity, and no job file is written.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AboutActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertArrayEquals(new File[0], mJobs.getRoot().listFiles());
    }

    /**
     * Network "1", type "8", and a printer value of name plus address in brackets; the output
     * property points job files at this test's temporary folder.
     */
    private void setBrotherWifiPrinter() {
        setPref(R.string.pref_printer_network_key, "1");
        setPref(R.string.pref_printer_type_key, "8");
        setPref(R.string.pref_printer_key, "RJ-2150 (00:80:77:31:01:07)");
        System.setProperty("brother.sdk.output", mJobs.getRoot().getPath());
    }
}

/*
 * Tests the report screen, ReportDialogActivity, and provides the print-log helpers that
 * LogListTest also uses. Each test starts from SettingsTest.freshStart and a GreenMail SMTP server
 * on loopback port 587. It writes log rows with printLog, then drives the screen through send,
 * which picks the layout and method and waits for the screen to finish. E-mail results are read
 * from GreenMail's received messages, file results from the single file in the SelsaBex folder on
 * external storage, and outcomes from the latest toast.
 */
package com.selsabex.selsabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.selsabex.selsabex.log.PrintLog;
import com.selsabex.selsabex.notifications.NotifyManager;
import com.selsabex.selsabex.provider.DatabaseProvider;
import com.selsabex.selsabex.report.Report;
import com.selsabex.selsabex.stencil.Stencil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Date;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

@RunWith(RobolectricTestRunner.class)
public class ReportTest
{
	/**
	 * Started before and stopped after every test; one test also stops it early so port 587 can be
	 * bound by a silent socket.
	 */
	private GreenMail mSmtp;

	@Before
	public void setUp() throws Exception
	{
		SettingsTest.freshStart();
		// The SMTP server EmailSender names, played on loopback (host name from the hosts file).
		mSmtp = new GreenMail(new ServerSetup(587, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		mSmtp.start();
	}

	@After
	public void tearDown()
	{
		mSmtp.stop();
	}

	/**
	 * Only id, name and the two lines vary; the stencil's own copies stay "1", because printLog
	 * takes the logged count separately.
	 */
	static Stencil stencil(int id, String name, String line1, String line2)
	{
		return new Stencil(id, 0, name, "", "5", "", "100", line1, "sans", "1", "20",
				line2, "sans", "0", "20", "1", new Date(), "");
	}

	/** Logs a print the way printing does. */
	static void printLog(Stencil stencil, int copies, Date printed)
	{
		// Writes one log row through the same call printing uses; printed becomes the log's date,
		// and the daily report only counts rows from today.
		PrintLog.insertLog(RuntimeEnvironment.getApplication(), stencil, copies, printed);
	}

	private static void setPref(int keyId, String value)
	{
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(RuntimeEnvironment.getApplication().getString(keyId), value).commit();
	}

	/** Opens the report dialog, picks layout and method, presses Send and waits for it to close. */
	static ReportDialogActivity send(Intent intent, int layoutPosition, int method) throws Exception
	{
		ReportDialogActivity activity = Robolectric.buildActivity(ReportDialogActivity.class, intent).setup().get();
		((Spinner)activity.findViewById(R.id.report_layout)).setSelection(layoutPosition);
		((Spinner)activity.findViewById(R.id.report_method)).setSelection(method);
		// The screen closes only once sending ends, so the loop polls isFinishing every 50 ms, up
		// to 200 times (about 10 s).
		activity.findViewById(R.id.send).performClick();
		for (int i = 0; i < 200 && !activity.isFinishing(); i++)
			Thread.sleep(50);
		assertTrue(activity.isFinishing());
		// Idling afterwards runs posted work, such as the result toast, before the caller reads
		// it.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static Intent intent()
	{
		return new Intent(RuntimeEnvironment.getApplication(), ReportDialogActivity.class);
	}

	private static String toastText()
	{
		// These toasts carry their own view, so the text is read from its R.id.text view.
		return ((TextView)ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	static String latestReportFile() throws Exception
	{
		// Exactly one file must exist, so a test that writes two reports or none fails here; a
		// missing folder makes listFiles return null.
		File[] files = new File(Environment.getExternalStorageDirectory(), "SelsaBex").listFiles();
		assertEquals(1, files.length);
		return new String(Files.readAllBytes(files[0].toPath()));
	}

	@Test
	public void dailyLayoutReportIsMailedWithBothRowsAndCsv() throws Exception
	{
		setPref(R.string.pref_email_key, "office@dealer.example");
		Date now = new Date();
		printLog(stencil(1, "Door", "1HGCM82633A004352", "A"), 2, now);
		printLog(stencil(1, "Door", "1HGCM82633A004353", "B"), 3, now);
		printLog(stencil(2, "Hood", "JH4KA7650MC012345", "C"), 1, now);

		// Layout list: "All layouts", Door, Hood.
		send(intent(), 1, Report.EMAIL);

		assertTrue(mSmtp.waitForIncomingEmail(5000, 1));
		MimeMessage mail = mSmtp.getReceivedMessages()[0];
		assertEquals("office@dealer.example", mail.getAllRecipients()[0].toString());
		// Parsed straight from the MIME source (the app's javax.mail handlers are on the mailcap).
		MimeMultipart parts = new MimeMultipart(mail.getDataHandler().getDataSource());
		String body = GreenMailUtil.getBody(parts.getBodyPart(0));
		assertTrue(body, body.contains("Daily report"));
		// Position 1 is the Door layout, so both Door rows appear and the Hood row does not.
		assertTrue(body, body.contains("1HGCM82633A004352") && body.contains("1HGCM82633A004353"));
		assertFalse(body, body.contains("JH4KA7650MC012345"));
		BodyPart csv = parts.getBodyPart(1);
		assertTrue(csv.getFileName(), csv.getFileName().endsWith(".csv"));
		String attachment = GreenMailUtil.getBody(csv);
		// The CSV rows carry the layout name followed by the copies, 2 and 3.
		assertTrue(attachment, attachment.contains("Door,2,") && attachment.contains("Door,3,"));
		assertEquals("Message sent successfully", toastText());
	}

	@Test
	public void fileMethodWritesCsvToAppFolder() throws Exception
	{
		printLog(stencil(1, "Door", "1HGCM82633A004352", "A"), 2, new Date());

		send(intent(), 0, Report.SDCARD);

		String file = latestReportFile();
		assertTrue(file, file.contains("Door,2,") && file.contains("1HGCM82633A004352"));
		// The file method sends no mail.
		assertEquals(0, mSmtp.getReceivedMessages().length);
	}

	@Test
	public void noPrintsOnTheDayAndNoEmailAreReported() throws Exception
	{
		NotifyManager.initialize(Robolectric.buildActivity(ReportDialogActivity.class, intent()).setup().get());
		// Printed yesterday only: today's report has no records.
		printLog(stencil(1, "Door", "1HGCM82633A004352", "A"), 2, new Date(System.currentTimeMillis() - 86400000L));
		// The only log is dated 86400000 ms, one day, before now, so today's report has no rows
		// and the toast says so.
		ReportDialogActivity activity = send(intent(), 0, Report.EMAIL);
		assertEquals(activity.getString(R.string.msg_no_records), toastText());

		// A print today, but no e-mail address set: EmailSender's own message.
		printLog(stencil(1, "Door", "1HGCM82633A004353", "B"), 1, new Date());
		// Today now has a row, but freshStart left no e-mail address, so the failure message comes
		// from the sender.
		send(intent(), 0, Report.EMAIL);
		assertTrue(toastText(), toastText().startsWith("Cannot send message without recipient"));
		assertEquals(0, mSmtp.getReceivedMessages().length);
	}

	@Test
	public void requestedTypeIsKeptAndAReportSentAcrossRotationClosesTheNewScreen() throws Exception
	{
		ReportDialogActivity monthly = Robolectric.buildActivity(ReportDialogActivity.class,
				intent().putExtra(ReportDialogActivity.EXTRA_REPORT_TYPE, ReportDialogActivity.TYPE_MONTHLY)).setup().get();
		// EXTRA_REPORT_TYPE set to monthly shows the monthly section and hides the daily one.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(monthly.findViewById(R.id.section_report_monthly).isShown());
		assertFalse(monthly.findViewById(R.id.section_report_daily).isShown());

		// A mail host that accepts and stays silent holds the report in sending.
		mSmtp.stop();
		setPref(R.string.pref_email_key, "office@dealer.example");
		printLog(stencil(1, "Door", "1HGCM82633A004352", "A"), 2, new Date());
		// A plain ServerSocket with a backlog of 1 takes the freed port, accepts the connection
		// and never answers, which keeps the send in progress.
		try (ServerSocket host = new ServerSocket(587, 1, InetAddress.getByName("127.0.0.1")))
		{
			ActivityController<ReportDialogActivity> controller = Robolectric.buildActivity(ReportDialogActivity.class, intent()).setup();
			((Spinner)controller.get().findViewById(R.id.report_method)).setSelection(Report.EMAIL);
			controller.get().findViewById(R.id.send).performClick();
			// accept returns only once the app has connected, so the rotation below happens
			// mid-send.
			Socket link = host.accept();

			// recreate destroys and rebuilds the activity; the new instance must show the progress
			// section, and once the socket is closed it must finish.
			ReportDialogActivity rotated = controller.recreate().get();
			assertTrue(rotated.findViewById(R.id.section_progress).isShown());
			link.close();
			for (int i = 0; i < 200 && !rotated.isFinishing(); i++)
				Thread.sleep(50);
			assertTrue(rotated.isFinishing());
		}
	}

	@Test
	public void stencilReportListsLogsOfThatStencil() throws Exception
	{
		// Stored stencil 1; log 1 comes from another stencil, log 2 from stencil 1.
		Stencil door = stencil(0, "Door", "1HGCM82633A004352", "A");
		// The stencil row is stored with only name, line1 and last_access; the returned uri is
		// handed to the screen with MODE_STENCIL.
		ContentValues cv = new ContentValues();
		cv.put("name", door.getName());
		cv.put("line1", door.getLine1());
		cv.put("last_access", Stencil.dateToString(new Date()));
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
				.insert(DatabaseProvider.StencilColumns.CONTENT_URI, cv);
		printLog(stencil(7, "Hood", "JH4KA7650MC012345", "C"), 1, new Date());
		// The Hood log uses stencil id 7 and this Door log id 1, so only this one, with 4 copies,
		// must be in the report.
		printLog(stencil(1, "Door", "1HGCM82633A004352", "A"), 4, new Date());

		Intent intent = intent().putExtra(ReportDialogActivity.EXTRA_REPORT_MODE, ReportDialogActivity.MODE_STENCIL)
				.putExtra(ReportDialogActivity.EXTRA_URI, uri.toString());
		send(intent, 0, Report.SDCARD);

		String file = latestReportFile();
		assertTrue(file, file.contains("1,Door,4,"));
		assertFalse(file, file.contains("JH4KA7650MC012345"));
	}
}

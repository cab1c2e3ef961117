/*
 * Drives the stencil and layout editors through their widgets and checks what reaches the content
 * provider, App's preview stencil, the home artboard and the image picker. idle and count are also
 * used by StencilListTest. pick turns a value into a spinner position through the given values
 * array, then idles so selection callbacks run. pickImage feeds a file back through the document
 * picker result, then polls while idling until a condition holds, because the editor takes the
 * image later than the result call. setUp clears only the Settings singleton.
 */
package com.selsabex.selsabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import com.selsabex.selsabex.layout.Layout;
import com.selsabex.selsabex.provider.DatabaseProvider;
import com.selsabex.selsabex.stencil.Stencil;
import com.selsabex.selsabex.utils.ArrayUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Jobs 1 and 2: a new stencil from the home screen, saved and previewed; saved as a layout.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StencilEditorTest
{
	@Before
	public void setUp() throws Exception
	{
		// Clears the cached Settings instance so each test reads preferences anew.
		java.lang.reflect.Field f = Settings.class.getDeclaredField("sInstance");
		f.setAccessible(true);
		f.set(null, null);
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void type(Activity a, int id, String text)
	{
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Picks the spinner entry whose value (from the values array) is value, as a user would. */
	static void pick(Activity a, int id, String[] values, String value)
	{
		((Spinner) a.findViewById(id)).setSelection(ArrayUtils.indexOf(values, value, -1));
		// Spinner selection callbacks are posted to the main looper, so later steps would
		// otherwise see the old selection.
		idle();
	}

	static int count(Uri uri)
	{
		// A null projection and selection return every row. The cursor is closed before the count
		// is returned.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void newStencilFromHomeIsSavedAndShownOnArtboard()
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With an empty stencil table, the print button opens the editor for a result, as the
		// check below confirms.
		main.findViewById(R.id.print).performClick();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(StencilViewActivity.class.getName(), started.intent.getComponent().getClassName());

		StencilViewActivity editor = Robolectric.buildActivity(StencilViewActivity.class, started.intent).setup().get();
		// Lets work posted while the editor starts finish before fields are typed.
		idle();
		type(editor, R.id.name, "Truck");
		type(editor, R.id.line1, "ABC 123");
		type(editor, R.id.line2, "FLEET");
		pick(editor, R.id.font1, ResourceHelper.getFontTypeValues(editor), "/fonts/Arial");
		pick(editor, R.id.font1_style, ResourceHelper.getFontStyleValues(editor, "/fonts/Arial"), "1");
		pick(editor, R.id.font1_size, ResourceHelper.getFontSizeValues(editor), "40");
		pick(editor, R.id.default_copies, ResourceHelper.getCopyValues(editor), "2");
		editor.findViewById(R.id.save).performClick();

		assertTrue(editor.isFinishing());
		// Exactly one stencil row, so one save stored one row.
		assertEquals(1, count(DatabaseProvider.StencilColumns.CONTENT_URI));
		Stencil saved = Stencil.fromUri(main, DatabaseProvider.StencilColumns.CONTENT_URI);
		assertEquals("Truck", saved.getName());
		assertEquals("ABC 123", saved.getLine1());
		assertEquals("FLEET", saved.getLine2());
		assertEquals("/fonts/Arial", saved.getFont1Name());
		assertEquals("1", saved.getFont1Style());
		assertEquals("40", saved.getFont1Size());
		// Format was never picked, so 5 is the value the editor starts with.
		assertEquals("5", saved.getFormat());
		assertEquals("2", saved.getDefaultCopies());
		// Saving also makes the new stencil App's preview.
		assertEquals("ABC 123", App.current().getPreviewStencil().getLine1());

		// Passes the editor's result back as the home screen's activity result, which is what
		// enables and redraws the artboard.
		shadowOf(main).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		ImageButton artboard = (ImageButton) main.findViewById(R.id.artboard);
		assertTrue(artboard.isEnabled());
		Bitmap bitmap = ((BitmapDrawable) artboard.getDrawable()).getBitmap();
		// 4 x 2 inch stencil at 203 dpi, with the text drawn in the middle band
		assertEquals(812, bitmap.getWidth());
		// A pixel counts as dark when its red or green channel is below 128. Both loops stop one
		// short of the far edge.
		int dark = 0;
		for (int x = 0; x < bitmap.getWidth() - 1; x++)
			for (int y = 0; y < bitmap.getHeight() - 1; y++)
				if (Color.red(bitmap.getPixel(x, y)) < 128 || Color.green(bitmap.getPixel(x, y)) < 128)
					dark++;
		// More than 500 such pixels shows that text was drawn, not just an empty background.
		assertTrue("text pixels: " + dark, dark > 500);
	}

	@Test
	public void emptyOrStarNameIsRefusedAndNothingSaved()
	{
		StencilViewActivity editor = Robolectric.buildActivity(StencilViewActivity.class).setup().get();
		idle();
		type(editor, R.id.line1, "ABC");
		// The name is still empty, so save is refused with the invalid name toast.
		editor.findViewById(R.id.save).performClick();
		assertEquals(editor.getString(R.string.msg_invalid_layout_name), ShadowToast.getTextOfLatestToast());

		((CheckBox) editor.findViewById(R.id.save_as_layout)).setChecked(true);
		// Saving as a layout also refuses the name "*".
		type(editor, R.id.name, "*");
		editor.findViewById(R.id.save).performClick();

		assertFalse(editor.isFinishing());
		// Two toasts, one for each refused save.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(0, count(DatabaseProvider.StencilColumns.CONTENT_URI));
		assertEquals(0, count(DatabaseProvider.LayoutColumns.CONTENT_URI));
	}

	@Test
	public void saveAsLayoutStoresLayoutOnly()
	{
		StencilViewActivity editor = Robolectric.buildActivity(StencilViewActivity.class).setup().get();
		idle();
		((CheckBox) editor.findViewById(R.id.save_as_layout)).setChecked(true);
		// Ticking save-as-layout switches the button to the save caption.
		assertEquals(editor.getString(R.string.caption_save), ((Button) editor.findViewById(R.id.save)).getText().toString());
		type(editor, R.id.name, "Fleet");
		type(editor, R.id.details, "Vans");
		type(editor, R.id.line1, "VAN 001");
		pick(editor, R.id.format, ResourceHelper.getFormatValues(editor), "0");
		((CheckBox) editor.findViewById(R.id.bottom_justify)).setChecked(true);
		editor.findViewById(R.id.save).performClick();

		assertTrue(editor.isFinishing());
		// Only the layouts table gains a row.
		assertEquals(0, count(DatabaseProvider.StencilColumns.CONTENT_URI));
		assertEquals(1, count(DatabaseProvider.LayoutColumns.CONTENT_URI));
		Layout saved = Layout.fromUri(editor, DatabaseProvider.LayoutColumns.CONTENT_URI);
		assertEquals("Fleet", saved.getName());
		assertEquals("VAN 001", saved.getLine1());
		assertEquals("0", saved.getFormat());
		// The flags hold exactly the bottom-justify bit set by the checkbox.
		assertEquals(Layout.FLAG_BOTTOM_JUSTIFY, saved.getFlags());
	}

	@Test
	public void imagePickerListsImagesOfFolderAndReturnsChosenPath() throws Exception
	{
		// Both files are empty, so a list of one entry shows the picker chooses by file name, not
		// by content.
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pics");
		dir.mkdirs();
		new FileOutputStream(new File(dir, "notes.txt")).close();
		File logo = new File(dir, "logo.png");
		new FileOutputStream(logo).close();

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageFileDialogActivity.class);
		intent.putExtra("START_PATH", dir.getPath());
		ImageFileDialogActivity picker = Robolectric.buildActivity(ImageFileDialogActivity.class, intent).setup().get();
		ListView list = picker.getListView();
		assertEquals(1, list.getCount());

		// Tapping the first entry returns its full path under RESULT_PATH with RESULT_OK.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(logo.getPath(), shadowOf(picker).getResultIntent().getStringExtra("RESULT_PATH"));
	}

	/** Picks a file through the document picker and waits until the editor has taken it. */
	private static void pickImage(Activity a, File file, java.util.function.BooleanSupplier taken) throws Exception
	{
		// The image button starts the document chooser for a result, which is answered here with a
		// file Uri.
		a.findViewById(R.id.image).performClick();
		ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// Up to 200 rounds of a 10 ms sleep and an idle give the editor about 2 seconds to take
		// the image.
		for (int i = 0; i < 200 && !taken.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			idle();
		}
		assertTrue(taken.getAsBoolean());
	}

	@Test
	public void undecodableImageAfterAnImageLeavesTheEditorDrawable() throws Exception
	{
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "logo.png");
		try (FileOutputStream out = new FileOutputStream(png))
		{
			// A real 8 × 8 PNG. The second file has a .png name but text content, so decoding it
			// fails.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		File notAnImage = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.png");
		java.nio.file.Files.write(notAnImage.toPath(), "not an image".getBytes());

		// Both editors run the same sequence.
		for (Class<? extends Activity> editor : java.util.Arrays.asList(StencilViewActivity.class, LayoutViewActivity.class))
		{
			Activity a = Robolectric.buildActivity(editor).setup().get();
			((Spinner) a.findViewById(R.id.format)).setSelection(0);
			// Selecting format 0 and advancing the clock one second lets the format's sample image
			// show before any picture is picked.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
			ImageButton image = a.findViewById(R.id.image);
			// The 8 x 8 picture, not the format's sample.
			pickImage(a, png, () -> image.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 8);
			// Resets the toast count so the next wait sees only the toast for the undecodable
			// file.
			ShadowToast.reset();
			pickImage(a, notAnImage, () -> ShadowToast.shownToastCount() == 1);
			assertEquals(a.getString(R.string.msg_cant_load_stencil), ShadowToast.getTextOfLatestToast());

			// The button must not keep the released bitmap.
			assertFalse(image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().isRecycled());
		}
	}
}

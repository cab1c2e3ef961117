/*
 * Starts the home screen under Robolectric the way a launch would, then dumps what it shows. It
 * prints the title, the visible texts, the option menu titles and any showing dialog's texts to
 * standard output, then draws the decor view into a PNG at target/home.png. It makes no
 * assertions, so it only fails if startup, drawing or writing the file throws.
 */
package com.selsabex.selsabex;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;

/**
 * The app's start: plays the host's part (Robolectric creates App and the launcher activity from
 * the manifest), prints the texts the home screen shows and writes a screenshot to target/home.png.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		// The host can play the raw sounds.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));

		// setup() runs through resume and makes the window visible. The root view needs a nonzero
		// size, because createBitmap throws on zero width or height.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View root = activity.getWindow().getDecorView();

		System.out.println("== " + activity.getTitle());
		printTexts(root);
		// The menu is built by calling onCreateOptionsMenu directly on a RoboMenu, not through the
		// activity's action bar.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			System.out.println("menu: " + menu.getItem(i).getTitle());
		// Null when no dialog was ever created. A dialog already dismissed is skipped.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
		{
			System.out.println("== dialog");
			printTexts(dialog.getWindow().getDecorView());
		}

		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must exist or
		// FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/home.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/home.png");
	}

	private static void printTexts(View view)
	{
		// A view that is not visible is skipped along with all of its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// A TextView with empty text falls through to its content description, so an empty field
		// can still print a label.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("text: " + ((TextView) view).getText());
		else if (view.getContentDescription() != null)
			System.out.println("view: " + view.getContentDescription());
		// Walks children depth first in index order.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}

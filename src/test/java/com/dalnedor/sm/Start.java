package com.dalnedor.sm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start of the game in its host here, Robolectric (not a test): launches the manifest's
 * launcher activity through create, start and resume, and saves a PNG of its screen.
 * Run by the README's start command: mvn test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * Relative to the working directory; main's first argument replaces it.
	 */
	static String png = "target/start.png";

	public static void main(String[] args) {
		if (args.length > 0) {
			png = args[0];
		}
		// Goes through JUnit so the Robolectric runner sets up Android; exits 0 only if the test
		// passed.
		System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Null if the manifest has no launcher activity; the next line then throws.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();
		View screen = activity.getWindow().getDecorView();
		// Throws for zero width or height, so the screen must already be laid out.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("started " + main.getName() + ", screen saved to " + png);
	}
}

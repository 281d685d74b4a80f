package me.dalvorix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import standin.AppServer;

/**
 * The app's start on this host (run it with the README's start command, not with the tests): the
 * replacement server serves a folder of sample videos and pictures, the launcher activity starts
 * through the launcher intent as Android would start it, and its window is written to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		TestHost.reset();
		File folder = new File("target/start-folder");
		folder.mkdirs();
		for (String name : new String[] { "Sample beach", "Sample city" }) {
			Files.copy(new File("src/main/res/raw/default_video.mp4").toPath(), new File(folder, name + ".mp4").toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
		TestHost.picture(folder, "Sample beach.png", new Color(0x0277BD));
		TestHost.picture(folder, "Sample city.png", new Color(0xF4511E));
		// Native graphics start on this thread before the app decodes pictures in the background.
		BitmapFactory.decodeFile(new File(folder, "Sample beach.png").getPath());
		AppServer server = TestHost.serve(folder);
		try {
			Context context = RuntimeEnvironment.getApplication();
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			ResolveInfo info = context.getPackageManager().resolveActivity(launch, 0);
			Activity activity = Robolectric.buildActivity(
					Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
			TestHost.settle(3000);

			View window = activity.getWindow().getDecorView();
			Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(picture));
			try (OutputStream out = new FileOutputStream("target/start.png")) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Started " + info.activityInfo.name + "; its window is in target/start.png");
		} finally {
			server.stop();
		}
	}
}

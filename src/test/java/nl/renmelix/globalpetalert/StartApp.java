package nl.renmelix.globalpetalert;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (README): launches the app from its launcher activity, as a phone would,
 * follows the screens it opens and prints each screen's title and texts. Not part of the tests.
 */
public class StartApp extends AppTestBase {
	@Test
	public void start() throws Exception {
		Activity screen = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		while (screen != null) {
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
			System.out.print(texts(screen.getWindow().getDecorView()));
			Intent started = null;
			for (int i = 0; i < 100 && started == null; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
				started = shadowOf(screen).getNextStartedActivity();
			}
			screen = started == null ? null : (Activity) Robolectric.buildActivity(
					Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
		}
	}
}

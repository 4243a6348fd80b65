/*
 * Base of the app tests. Before each test it makes sure the two stub servers answer on their
 * ports, starting each one as a separate java process on first use; it then grants permissions and
 * stores the phone's location. The static helpers drive screens as a user would: they find and tap
 * views by label, type into fields, wait while running the main looper, follow started activities
 * and pass results back. The servers outlive single tests, so tests use unique emails and keep
 * their data apart.
 */
package nl.renmelix.globalpetalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import nl.renmelix.globalpetalert.util.GlobalPetAlertUtils;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app as a phone would: the server replacement (and Twitter's) from stubs/ running on
 * this machine, the screens started from the launcher and followed as they start each other.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final File SERVER_LOG = new File("target/pet-server.log");
	static final File TWITTER_LOG = new File("target/twitter-server.log");

	protected Application app;

	@Before
	public void setUpDevice() throws Exception {
		startServer(8765, "stubs/server/PetAlertServer.java", SERVER_LOG);
		startServer(80, "stubs/twitter/TwitterServer.java", TWITTER_LOG);
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// The phone stands in Amsterdam.
		GlobalPetAlertUtils.setLocationToSettings(app, GlobalPetAlertUtils.getPoint(52.37, 4.89));
	}

	static void startServer(int port, String source, File log) throws Exception {
		// A server left running by an earlier test is reused, so each server starts once per run
		// and keeps its data between tests.
		if (answers(port)) {
			return;
		}
		log.getParentFile().mkdirs();
		// java, given a source file, compiles and runs it in one step; output and errors are
		// appended to the log that tests read.
		final Process p = new ProcessBuilder("java", source, Integer.toString(port)).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
		// The process is only stopped when this JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		// Waits up to 300 * 50 ms = 15 s for the port to answer, and returns either way.
		for (int i = 0; i < 300 && !answers(port); i++) {
			Thread.sleep(50);
		}
	}

	static boolean answers(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Runs the step with every connection of this phone dropped at once, through a proxy that closes them. */
	static void withConnectionsDropped(Callable<?> step) throws Exception {
		ProxySelector direct = ProxySelector.getDefault();
		try (ServerSocket dropping = new ServerSocket(0)) {
			new Thread(() -> {
				try {
					// The accept loop ends when the try block closes the server socket and accept
					// throws.
					while (true)
						dropping.accept().close();
				} catch (IOException e) {
				}
			}).start();
			// Every connection that asks the default ProxySelector goes to the dropping socket;
			// the finally block puts the direct selector back even when the step throws.
			ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", dropping.getLocalPort())));
			step.call();
		} finally {
			ProxySelector.setDefault(direct);
		}
	}

	static String log(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/** Lets the main looper and the app's threads run until the condition holds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms for up to 15 s, idling the main looper first so that posted results
		// are handled before the condition is read.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
		}
		fail("timed out");
	}

	/** The screen that the given one starts next, created and shown as the system would. */
	static <T extends Activity> T next(final Activity from, Class<T> expected) throws Exception {
		final Intent[] started = new Intent[1];
		// getNextStartedActivity takes the intent off the queue, so it is read once and kept in
		// the array the lambda can write.
		waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(expected.getName(), started[0].getComponent().getClassName());
		// setup creates, starts and resumes the screen with the started intent.
		return Robolectric.buildActivity(expected, started[0]).setup().get();
	}

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Returns a finished screen's result to the screen that started it. */
	static void returnResult(Activity callee, Activity caller) {
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}

	/**
	 * Collects only shown text views, depth first and one per line, so a test can match a whole
	 * label by its trailing newline.
	 */
	static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		if (view instanceof TextView && view.isShown()) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	/** Taps the shown view labelled with the given string, as a user taps a button. */
	static void tap(Activity screen, int label) {
		View view = find(screen.getWindow().getDecorView(), screen.getString(label));
		assertNotNull(view);
		view.performClick();
	}

	static View find(View view, String text) {
		// Buttons are TextViews, so this also finds buttons by label; the first match, depth
		// first, wins.
		if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static String uniqueEmail(String name) {
		// nanoTime keeps emails apart across tests and across runs on a server that keeps its
		// accounts.
		return name + System.nanoTime() + "@example.com";
	}

	/** Registers an account through the app's server client and stores it as the profile. */
	JSONObject signedIn(String nickname, String password) throws Exception {
		String email = uniqueEmail(nickname);
		JSONObject result = GlobalPetAlertUtils.register(app, nickname, GlobalPetAlertUtils.hmacSHA256(password),
				"Damrak 1", "Amsterdam", "Netherlands", email, true, 10000);
		assertNotNull(result);
		assertEquals("ok", result.get("status"));
		// The server's answer becomes the stored profile, with the plain password and the settings
		// added.
		result.put("password", password);
		result.put("push_radius", 10000);
		result.put("receives_newsletter", true);
		GlobalPetAlertUtils.setUserProfileData(result, app);
		// True keeps the splash screen from dropping the password; the hash-fix test sets it to
		// false to see that happen.
		GlobalPetAlertUtils.setPasswordHashBugStatus(true, app);
		// Returns the profile as read back from storage, not the server's object.
		return GlobalPetAlertUtils.getUserProfileData(app);
	}

	static Location location(double lat, double lng) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lng);
		return l;
	}
}

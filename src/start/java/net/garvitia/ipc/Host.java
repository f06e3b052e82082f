/*
 * The host side of the app under Robolectric (not part of the app), used by the start and the
 * tests: it readies Robolectric to run the app as a device does, and brings up the stand-ins on
 * this machine: two cameras (standin.CameraDevice) that answer the search, and the SMTP server
 * (GreenMail on port 25).
 */
package net.garvitia.ipc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.misc1.objc.NSNotificationCenter;

import java.net.DatagramSocket;
import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.CameraDevice;

/**
 * Static holder of the machine-side setup shared by Start and AppTestBase. setUp and tearDown must
 * be called in pairs, because each setUp creates new cameras, a new search responder and a new
 * mail server.
 */
public final class Host {
	/**
	 * Index 0 and 1 become cam1 and cam2 in AppTestBase.
	 */
	public static CameraDevice[] cameras;
	public static GreenMail mail;
	/**
	 * Kept only so tearDown can close it.
	 */
	private static DatagramSocket search;

	public static void setUp() throws Exception {
		// LocalActivityManager fails to launch activities unless this flag is off.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl();
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		// Replacing the static FEATURE_FLAGS field makes every Flags lookup in this run answer
		// from the fake.
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		// Each run starts with no observers left from an earlier one.
		ReflectionHelpers.setStaticField(NSNotificationCenter.class, "center", new NSNotificationCenter());
		// getParent() answers what a device answers: the activity that embeds this one.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityPreCreated(Activity a, Bundle b) {
				// mParent is private in Activity and is read through reflection. It is set for
				// activities that a LocalActivityManager embeds and stays null for top-level ones,
				// which keep the shadow's own parent.
				Activity parent = ReflectionHelpers.getField(a, "mParent");
				if (parent != null) {
					shadowOf(a).setParent(parent);
				}
			}
			// Only the pre-create hook does work; the interface requires the remaining methods.
			public void onActivityCreated(Activity a, Bundle b) {}
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) {}
		});
		// Each device gets its own loopback host and port, and both take the user and password
		// that tests pass to save for a working connection.
		cameras = new CameraDevice[] { new CameraDevice("CAM1", "127.0.0.2", 8081, "admin", "secret"),
				new CameraDevice("CAM2", "127.0.0.3", 8082, "admin", "secret") };
		// The devices answer searches on port 10000; CameraSearchTest points the search at 10001
		// to get no answer.
		search = CameraDevice.answerSearch(10000, cameras);
		mail = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		EmailHandler account = new EmailHandler();
		// Registers the account EmailHandler logs in with, using account.user as both mail address
		// and login, so a report sent from BugFeedback is accepted and lands in mail.
		mail.setUser(account.user, account.user, account.passwrods);
	}

	/**
	 * Releases everything setUp started, so no camera, socket or mail server is left over for the
	 * next setUp.
	 */
	public static void tearDown() {
		for (CameraDevice c : cameras) {
			c.stop();
		}
		search.close();
		mail.stop();
	}

	/** Runs the main looper for ms milliseconds while the other threads work. */
	public static void run(long ms) throws InterruptedException {
		// The loop counts wall time, so run(300) makes about thirty passes or fewer, depending on
		// how long each pass takes.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			// Each pass runs the main-looper tasks due within the next 10 ms of looper time, such
			// as runOnUiThread posts, then sleeps so that background threads get real time to
			// produce more.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}
}

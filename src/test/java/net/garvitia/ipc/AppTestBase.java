/*
 * Base class for user-level tests. setUp gives each test fresh devices and the application, start
 * builds MainActivity, and the helpers reach embedded activities through their
 * LocalActivityManagers. Work done on other threads becomes visible only after the main looper
 * runs, so tests wait with until instead of asserting right after a click.
 */
package net.garvitia.ipc;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.ActivityGroup;
import android.view.View;
import android.widget.TextView;

import com.garvitia.ipca.IpCamera;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.CameraDevice;

/** Runs the app from MainActivity against the stand-ins, as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Same object that the app's screens get from getApplicationContext(), so tests can seed and
	 * read its camera lists directly.
	 */
	CameraApp app;
	MainActivity main;
	/**
	 * Kept so that tests can drive MainActivity's lifecycle, as CameraSearchTest does with pause
	 * and stop.
	 */
	ActivityController<MainActivity> controller;
	CameraDevice cam1, cam2;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		cam1 = Host.cameras[0];
		cam2 = Host.cameras[1];
		app = (CameraApp) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		Host.tearDown();
	}

	Activity start() {
		// setup() takes the activity through create, start and resume, after which MainActivity
		// shows the list tab.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		return tab();
	}

	/** A saved camera for device d, with the given password. */
	IpCamera save(CameraDevice d, String pwd) {
		// Only adds to camera_list and writes no config file; tests call it before start().
		IpCamera camera = new IpCamera(d.id, d.ip, d.ip, String.valueOf(d.port), d.user, pwd, 1000);
		camera.setName(d.id);
		app.AddCamera(camera);
		return camera;
	}

	static void until(BooleanSupplier condition) throws InterruptedException {
		// Checks first and then runs the looper for 50 ms, up to 200 times, so a condition gets
		// about 10 s before the test fails; a condition already true returns at once.
		for (int i = 0; i < 200; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			Host.run(50);
		}
		fail("timed out");
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T child(ActivityGroup group, Class<T> cls) {
		// cls.toString() is the id under which MainActivity and CameraGroups start their children;
		// the result is null when that class was never started there.
		return (T) group.getLocalActivityManager().getActivity(cls.toString());
	}

	/** The screen that the camera tab shows now, if it is of class cls. */
	<T extends Activity> T cameraScreen(Class<T> cls) {
		CameraGroups group = child(main, CameraGroups.class);
		Activity a = group.getLocalActivityManager().getCurrentActivity();
		// Null while another screen is shown, so tests can wait for a switch or compare screens.
		return cls.isInstance(a) ? cls.cast(a) : null;
	}

	Activity tab() {
		// The activity of the tab that MainActivity last selected.
		return main.getLocalActivityManager().getCurrentActivity();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(Activity a, int id) {
		View v = a.findViewById(id);
		// The listener runs at once on this thread; anything it hands to other threads needs until
		// or Host.run before its effect shows.
		v.performClick();
	}
}

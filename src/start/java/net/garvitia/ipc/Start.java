/*
 * The app's start under Robolectric (mvn test -Dtest=Start): brings up the stand-ins, saves the
 * two stand-in cameras as the user would, launches MainActivity, runs it for a few seconds and
 * prints the texts on screen.
 */
package net.garvitia.ipc;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvitia.ipca.IpCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CameraDevice;

/**
 * Runs as a JUnit test only so that Robolectric builds the application and its resources; nothing
 * is asserted.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Host.setUp();
		CameraApp app = (CameraApp) RuntimeEnvironment.getApplication();
		// Cameras are added before MainActivity is built, the way a saved config would already be
		// present at start.
		for (CameraDevice d : Host.cameras) {
			IpCamera camera = new IpCamera(d.id, d.ip, d.ip, String.valueOf(d.port), d.user, d.pwd, 1000);
			camera.setName(d.id);
			app.AddCamera(camera);
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Gives background threads three seconds of wall time, and the main looper their posted
		// work, before the screen is read.
		Host.run(3000);
		print(main.getWindow().getDecorView());
		Host.tearDown();
	}

	private static void print(View v) {
		// isShown is false under any GONE ancestor, so texts of hidden tabs are left out; the walk
		// is depth first.
		if (v instanceof TextView && v.isShown()) {
			System.out.println("[" + ((TextView) v).getText() + "]");
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			print(((ViewGroup) v).getChildAt(i));
		}
	}
}

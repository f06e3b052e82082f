/*
 * Tests of the camera tab's search and connection screens, driven from MainActivity. The search
 * finds Host's two devices, and a found or manually typed camera opens CameraProperty. OK leads to
 * CameraVideo, and Save leads through CameraUserProperty into CameraApp's saved list and config
 * file. Tests wait on visible results such as the progress dialog, list rows and toasts, since
 * searches and connections finish on other threads.
 */
package net.garvitia.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.garvitia.ipca.IpCamera;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CameraSearchTest extends AppTestBase {
	/**
	 * Opening the camera tab starts a search at once, so its progress dialog must already show;
	 * the helper returns after the dialog closes, when the list is final.
	 */
	private CameraSearch openSearch() throws Exception {
		start();
		click(main, R.id.tabCamera);
		CameraSearch search = cameraScreen(CameraSearch.class);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		until(() -> !progress.isShowing());
		return search;
	}

	private static Set<String> found(CameraSearch search) {
		ListView list = (ListView) search.findViewById(R.id.cameraListView);
		Set<String> ips = new HashSet<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// Each row is a map whose cur_ip entry holds the device address; the set drops order,
			// so tests do not depend on which device answered first.
			ips.add((String) ((Map<?, ?>) list.getItemAtPosition(i)).get("cur_ip"));
		}
		return ips;
	}

	@Test
	public void searchListsEachCameraAndIgnoresButtonsWhileRunning() throws Exception {
		start();
		click(main, R.id.tabCamera);
		CameraSearch search = cameraScreen(CameraSearch.class);
		// Return, Manual and Refresh are clicked while the search runs; the unchanged screen and
		// selected tab below show each click was ignored.
		click(search, R.id.btnReturn);
		click(search, R.id.btnManual);
		click(search, R.id.btnRefresh);
		assertTrue(cameraScreen(CameraSearch.class) == search);
		assertEquals(R.id.tabCamera, MainActivity.radioGroup.getCheckedRadioButtonId());
		until(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(new HashSet<String>(java.util.Arrays.asList("127.0.0.2", "127.0.0.3")), found(search));

		click(search, R.id.btnRefresh);
		// Refresh clears the list at once, before any device answers again.
		assertTrue(found(search).isEmpty());
		ListView list = (ListView) search.findViewById(R.id.cameraListView);
		until(() -> list.getAdapter().getCount() > 0);
		// Once rows arrive, the ListView's count must match its adapter's, which holds only if the
		// view was told of the change.
		assertEquals(list.getAdapter().getCount(), list.getCount());
		until(() -> found(search).size() == 2 && !ShadowDialog.getLatestDialog().isShowing());
		// Return posts "return", which both puts a new search screen in the camera tab and selects
		// the list tab.
		click(search, R.id.btnReturn);
		assertTrue(tab() instanceof VideoList);
		click(main, R.id.tabCamera);
		until(() -> !ShadowDialog.getLatestDialog().isShowing() && found(cameraScreen(CameraSearch.class)).size() == 2);
		// The earlier list's adapter also ends with exactly two entries after the later search.
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void emptySearchToastsTryAgainAndFailedSearchSockError() throws Exception {
		try {
			// Sends the search to port 10001, where nothing answers because Host's devices listen
			// on 10000, so the search ends empty and toasts try_again.
			System.setProperty("ipca.search.port", "10001");
			CameraSearch search = openSearch();
			assertEquals(app.getString(R.string.try_again), ShadowToast.getTextOfLatestToast());
			// A host under the reserved .invalid domain cannot be resolved, so the next search
			// fails and toasts sock_error instead.
			System.setProperty("ipca.search.host", "search.invalid");
			click(search, R.id.btnRefresh);
			until(() -> app.getString(R.string.sock_error).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Cleared in finally so the properties cannot reach later tests even when an assert
			// fails.
			System.clearProperty("ipca.search.port");
			System.clearProperty("ipca.search.host");
		}
	}

	private CameraVideo confirm(String host, String port, String password) {
		// Fills the form with admin as the user, clicks OK, and returns the video screen that OK
		// switched to, or null if no switch happened.
		CameraProperty property = cameraScreen(CameraProperty.class);
		((EditText) property.findViewById(R.id.host)).setText(host);
		((EditText) property.findViewById(R.id.port)).setText(port);
		((EditText) property.findViewById(R.id.user)).setText("admin");
		((EditText) property.findViewById(R.id.password)).setText(password);
		click(property, R.id.btnOk);
		return cameraScreen(CameraVideo.class);
	}

	@Test
	public void foundCameraConnectsWithItsPasswordOnly() throws Exception {
		CameraSearch search = openSearch();
		ListView list = (ListView) search.findViewById(R.id.cameraListView);
		// The device at the first address may be row 0 or 1 depending on answer order, so its row
		// is looked up first.
		int i = "127.0.0.2".equals(((Map<?, ?>) list.getItemAtPosition(0)).get("cur_ip")) ? 0 : 1;
		list.performItemClick(null, i, i);
		CameraProperty property = cameraScreen(CameraProperty.class);
		assertEquals("127.0.0.2", text(property, R.id.host));
		assertEquals("8081", text(property, R.id.port));
		CameraVideo video = confirm("127.0.0.2", "8081", "bad");
		// A wrong password still opens the video screen, whose camera status then shows
		// ACCOUNT_ERROR.
		until(() -> text(video, R.id.cameraStatus).equals("ACCOUNT_ERROR"));

		click(video, R.id.btnReturn);
		assertTrue(tab() instanceof VideoList);
		click(main, R.id.tabCamera);
		until(() -> !ShadowDialog.getLatestDialog().isShowing() && found(cameraScreen(CameraSearch.class)).size() == 2);
		list = (ListView) cameraScreen(CameraSearch.class).findViewById(R.id.cameraListView);
		list.performItemClick(null, i, i);
		CameraVideo connected = confirm("127.0.0.2", "8081", "secret");
		until(() -> text(connected, R.id.cameraStatus).equals("CONNECTED"));
		// Save shows only once the camera is connected, and the camera stays in camera_temp_list
		// until it is saved.
		assertEquals(View.VISIBLE, connected.findViewById(R.id.btnSave).getVisibility());
		assertTrue(app.camera_temp_list.contains(CameraVideo.camera));
		click(connected, R.id.btnSave);
		controller.pause().stop();
		// After Save, pausing and stopping MainActivity leaves the camera out of camera_temp_list.
		assertFalse(app.camera_temp_list.contains(CameraVideo.camera));
	}

	@Test
	public void manualCameraIsSavedWithAValidBufferTime() throws Exception {
		click(openSearch(), R.id.btnManual);
		// Manual opens the form without a camera, so the host field is empty.
		assertEquals("", text(cameraScreen(CameraProperty.class), R.id.host));
		CameraVideo video = confirm("127.0.0.3", "8082", "secret");
		until(() -> text(video, R.id.cameraStatus).equals("CONNECTED"));
		IpCamera camera = CameraVideo.camera;
		click(video, R.id.btnSave);
		CameraUserProperty user = cameraScreen(CameraUserProperty.class);
		// The user property screen offers the host as the default name.
		assertEquals("127.0.0.3", text(user, R.id.name));
		click(user, R.id.btnReturn);
		// Returning from the user property screen keeps the same camera on the video screen, so
		// Save can be pressed again.
		assertTrue(CameraVideo.camera == camera);
		click(cameraScreen(CameraVideo.class), R.id.btnSave);
		user = cameraScreen(CameraUserProperty.class);
		((EditText) user.findViewById(R.id.name)).setText("Door");
		// Text, a value above 10000 and a negative value are each rejected with a toast and leave
		// camera_list empty; 10000 is accepted below, so the upper bound is inclusive.
		for (String bad : new String[] { "abc", "10001", "-1" }) {
			((EditText) user.findViewById(R.id.audioBufferTime)).setText(bad);
			click(user, R.id.btnSave);
			assertEquals("Invalid Buffer Time Setting", ShadowToast.getTextOfLatestToast());
			assertTrue(app.camera_list.isEmpty());
		}
		((EditText) user.findViewById(R.id.audioBufferTime)).setText("10000");
		click(user, R.id.btnSave);
		assertEquals(1, app.camera_list.size());
		assertTrue(app.camera_list.contains(camera) && app.camera_temp_list.isEmpty());
		String config = new String(Files.readAllBytes(new File(app.getFilesDir(), CameraApp.CONFIG_FILE).toPath()));
		// SaveConfig has rewritten the file with the typed name and buffer time as attributes.
		assertTrue(config.contains("name=\"Door\"") && config.contains("audio_play_time=\"10000\""));
		GridView grid = (GridView) tab().findViewById(R.id.gridView);
		// After the save the current tab is the camera list, whose grid shows the new name.
		until(() -> grid.getChildCount() == 1);
		assertEquals("Door", ((android.widget.TextView) grid.getChildAt(0).findViewById(R.id.tv)).getText().toString());
	}
}

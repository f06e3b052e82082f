/*
 * Tests the camera list tab: saving and reloading the config, paging the grid four cameras at a
 * time by swipe, and taps on cells. It also covers camera notices that arrive before the cell they
 * belong to exists. Waits use until(), since status and frames come in from other threads.
 */
package net.garvitia.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvitia.ipca.IpCamera;
import com.misc1.objc.NSData;
import com.misc1.objc.NSDictionary;
import com.misc1.objc.NSNotificationCenter;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class VideoListTest extends AppTestBase {
	/**
	 * A second CameraApp on the same base context reads the file app just wrote, much as a restart
	 * would, while leaving app's own list untouched. attachBaseContext is protected on
	 * ContextWrapper, hence the reflective call.
	 */
	private CameraApp nextStart() {
		CameraApp next = new CameraApp();
		ReflectionHelpers.callInstanceMethod(ContextWrapper.class, next, "attachBaseContext",
				ClassParameter.from(Context.class, app.getBaseContext()));
		next.onCreate();
		return next;
	}

	@Test
	public void configRoundTripKeepsEveryField() {
		IpCamera c = save(cam1, "secret");
		// Values that differ from the defaults, so the round trip shows they were written and read
		// back, not defaulted.
		c.host_type = 1;
		c.setAudio_buffer_time("250");
		app.SaveConfig();
		IpCamera r = nextStart().camera_list.get(0);
		// Expected values follow the getter order: identity, name, host, port, user, password,
		// buffer time.
		assertEquals(Arrays.asList("CAM1", "CAM1", "127.0.0.2", "8081", "admin", "secret", "250"), Arrays.asList(r.getIdentity(),
				r.getName(), r.getHost(), r.getPort(), r.getUser(), r.getPwd(), r.getAudio_buffer_time()));
		assertEquals(1, r.host_type);
	}

	/**
	 * The first camera is complete, yet the list comes back empty. One camera without host_type
	 * therefore discards the whole read, not just that entry.
	 */
	@Test
	public void cameraWithoutHostTypeStopsTheConfigRead() throws Exception {
		// Mode 0 is Context.MODE_PRIVATE, which replaces the config file.
		try (FileOutputStream out = app.openFileOutput(CameraApp.CONFIG_FILE, 0)) {
			out.write("<cameras><camera id='1' host='h' host_type='0'/><camera id='2' host='h'/></cameras>".getBytes());
		}
		assertTrue(nextStart().camera_list.isEmpty());
	}

	private static String cell(GridView grid, int i, int id) {
		return ((TextView) grid.getChildAt(i).findViewById(id)).getText().toString();
	}

	/**
	 * A quick horizontal swipe at y = 100 over 20 ms, with a move at the midpoint. fling(grid,
	 * 300, 100) passes x = 300, 200, 100 and goes to the next page; from < to goes back.
	 */
	private static void fling(GridView grid, float from, float to) {
		long t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, 100, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, 100, 0));
	}

	/**
	 * layout_scr_bottom holds one dot image per page. The resource the dot was built from tells
	 * online from offline.
	 */
	private static int indicator(VideoList list, int page) {
		ImageView iv = (ImageView) ((ViewGroup) list.findViewById(R.id.layout_scr_bottom)).getChildAt(page);
		return shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void fiveCamerasMakeTwoLivePages() throws Exception {
		// Five cameras, alternating between cam1 and cam2, all with the right password. At four
		// per page, page 0 holds N0 to N3 and page 1 holds N4 alone.
		for (int i = 0; i < 5; i++) {
			save(i % 2 == 0 ? cam1 : cam2, "secret").setName("N" + i);
		}
		VideoList list = (VideoList) start();
		GridView grid = (GridView) list.findViewById(R.id.gridView);
		// Waits until the fourth cell is playing and already shows a decoded frame, not just a
		// status.
		until(() -> grid.getChildCount() == 4 && cell(grid, 3, R.id.video_status).equals("PLAYING")
				&& ((ImageView) grid.getChildAt(3).findViewById(R.id.iv)).getDrawable() instanceof BitmapDrawable);
		assertEquals("N3", cell(grid, 3, R.id.tv));
		assertEquals("CONNECTED", cell(grid, 3, R.id.camera_status));
		assertEquals(320, ((BitmapDrawable) ((ImageView) grid.getChildAt(3).findViewById(R.id.iv)).getDrawable()).getBitmap().getWidth());
		// On page 0 only its own dot is online, and only Next is enabled.
		assertEquals(R.drawable.online, indicator(list, 0));
		assertEquals(R.drawable.offline, indicator(list, 1));
		assertTrue(list.findViewById(R.id.btnNextPage).isEnabled());
		assertFalse(list.findViewById(R.id.btnPrePage).isEnabled());

		fling(grid, 300, 100);
		until(() -> grid.getChildCount() == 1 && cell(grid, 0, R.id.camera_status).equals("CONNECTED"));
		assertEquals("N4", cell(grid, 0, R.id.tv));
		assertEquals(R.drawable.online, indicator(list, 1));
		assertFalse(list.findViewById(R.id.btnNextPage).isEnabled());
		assertTrue(list.findViewById(R.id.btnPrePage).isEnabled());
		// A further left swipe on the last page changes nothing but the toast.
		fling(grid, 300, 100);
		assertEquals("this is the last page", ShadowToast.getTextOfLatestToast());

		// Back on page 0 all four cells return, and a right swipe there only gives the first-page
		// toast.
		fling(grid, 100, 300);
		until(() -> grid.getChildCount() == 4);
		fling(grid, 100, 300);
		assertEquals("this is the first page", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapOpensAConnectedCameraOnly() throws Exception {
		// With the wrong password this camera is expected to end in ACCOUNT_ERROR, so tapping it
		// must leave the list tab open.
		save(cam1, "wrong");
		IpCamera good = save(cam2, "secret");
		GridView grid = (GridView) start().findViewById(R.id.gridView);
		until(() -> grid.getChildCount() == 2 && cell(grid, 0, R.id.camera_status).equals("ACCOUNT_ERROR")
				&& cell(grid, 1, R.id.camera_status).equals("CONNECTED"));
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertTrue(tab() instanceof VideoList);

		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertEquals(R.id.tabCamera, MainActivity.radioGroup.getCheckedRadioButtonId());
		CameraVideo video = cameraScreen(CameraVideo.class);
		// == checks that the video screen got the very object tapped, not an equal copy.
		assertTrue(CameraVideo.camera == good);
		until(() -> ((ImageView) video.findViewById(R.id.imageView1)).getDrawable() instanceof BitmapDrawable);
		assertEquals("CONNECTED", text(video, R.id.cameraStatus));
	}

	@Test
	public void noticeBeforeItsCellIsMadeWaitsForTheCell() throws Exception {
		save(cam1, "secret");
		GridView grid = (GridView) start().findViewById(R.id.gridView);
		until(() -> grid.getChildCount() == 1);
		IpCamera added = save(cam2, "secret");
		click(main, R.id.tabCamera);
		click(main, R.id.tabList);
		// The notices are posted straight from the test, with status VERIFYING and an empty frame,
		// before the grid has a second cell.
		NSDictionary info = new NSDictionary();
		info.put("status", "VERIFYING");
		info.put("data", new NSData(new byte[0]));
		NSNotificationCenter.defaultCenter().postNotification("IPCamera_CameraStatusChanged_Notification", added, info);
		NSNotificationCenter.defaultCenter().postNotification("IPCamera_Image_Notification", added, info);
		// An early notice must neither fail nor leave the cell stuck: it still has to reach
		// CONNECTED.
		until(() -> grid.getChildCount() == 2 && cell(grid, 1, R.id.camera_status).equals("CONNECTED"));
	}
}

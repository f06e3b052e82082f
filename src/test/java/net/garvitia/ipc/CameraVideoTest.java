/*
 * Tests of the live video screen, reached by tapping saved camera CAM1 in the list. open saves the
 * camera with its working password, waits until the list shows it connected, taps it and waits for
 * a first decoded frame. It then points the screen's FILE_PATH at a new temporary folder, so
 * recordings and snapshots can be read back. Each test drives a control and waits until cam1's
 * fields, the status texts or the files show the effect, since commands and media run on other
 * threads.
 */
package net.garvitia.ipc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class CameraVideoTest extends AppTestBase {
	private CameraVideo video;
	/**
	 * Fresh for each test, so files from one test never show up in another.
	 */
	private File folder;

	/** Opens saved camera CAM1 from the list, as a user taps it. */
	private CameraVideo open() throws Exception {
		save(cam1, "secret");
		GridView grid = (GridView) start().findViewById(R.id.gridView);
		until(() -> grid.getChildCount() == 1
				&& ((TextView) grid.getChildAt(0).findViewById(R.id.camera_status)).getText().toString().equals("CONNECTED"));
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		video = cameraScreen(CameraVideo.class);
		until(() -> width() > 0);
		folder = Files.createTempDirectory("dcim").toFile();
		video.FILE_PATH = folder.getPath();
		return video;
	}

	private int width() {
		ImageView image = (ImageView) video.findViewById(R.id.imageView1);
		// Zero until the image view holds a decoded frame, then that frame's width, which tells
		// which resolution the camera streams.
		return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : 0;
	}

	private void touch(int id, int action) {
		// A one-pointer event at (1, 1) with the given action, like a finger down or up on the
		// control.
		video.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
	}

	private boolean checked(int id) {
		return ((Checkable) video.findViewById(id)).isChecked();
	}

	@Test
	public void liveVideoShowsTheCameraState() throws Exception {
		open();
		assertEquals("CONNECTED", text(video, R.id.cameraStatus));
		until(() -> text(video, R.id.videoStatus).equals("PLAYING"));
		// With radioTwo checked at start, the frames are 320 pixels wide.
		assertEquals(320, width());
		assertTrue(checked(R.id.radioTwo));
		KeyguardLock lock = ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("t");
		// The keyguard is disabled while video shows and enabled again once Return leaves the
		// screen.
		assertFalse(shadowOf(lock).isEnabled());
		click(video, R.id.btnReturn);
		assertTrue(shadowOf(lock).isEnabled());
	}

	@Test
	public void arrowsMoveAndStopAndPresetsKeepPlaces() throws Exception {
		open();
		// Each row holds an arrow, then the pan and tilt expected after it is released: left gives
		// pan -1, up adds tilt 1, right brings pan back to 0 and down brings tilt back to 0.
		int[][] arrows = { { R.id.iv_left, -1, 0 }, { R.id.iv_up, -1, 1 }, { R.id.iv_right, 0, 1 }, { R.id.iv_down, 0, 0 } };
		String[] moves = { "left", "up", "right", "down" };
		for (int i = 0; i < 4; i++) {
			// Holding an arrow keeps the camera moving that way; releasing it sends a stop, seen
			// as none.
			touch(arrows[i][0], MotionEvent.ACTION_DOWN);
			String move = moves[i];
			until(() -> cam1.moving.equals(move));
			touch(arrows[i][0], MotionEvent.ACTION_UP);
			until(() -> cam1.moving.equals("none"));
			assertArrayEquals(new int[] { arrows[i][1], arrows[i][2] }, new int[] { cam1.pan, cam1.tilt });
			// After the up arrow, at pan -1 and tilt 1, list item 4 is stored as a preset, which
			// the device keeps in slot 5.
			if (i == 1) {
				click(video, R.id.iv_reset_set);
				AlertDialog set = ShadowAlertDialog.getLatestAlertDialog();
				shadowOf(set).clickOnItem(4);
				set.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				until(() -> cam1.presets[5] != null);
			}
		}
		// Back at pan 0 and tilt 0, going to item 4 must bring the camera to pan -1 and tilt 1
		// again.
		click(video, R.id.iv_reset_go);
		AlertDialog go = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(go).clickOnItem(4);
		go.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> cam1.pan == -1 && cam1.tilt == 1);

		// Each patrol button toggles: the first pair of clicks starts both patrols, the second
		// pair stops them.
		click(video, R.id.btnVerPatrol);
		click(video, R.id.btnLevPatrol);
		until(() -> cam1.tiltPatrol && cam1.panPatrol);
		click(video, R.id.btnVerPatrol);
		click(video, R.id.btnLevPatrol);
		until(() -> !cam1.tiltPatrol && !cam1.panPatrol);
	}

	@Test
	public void mirrorFlipAndResolutionSetTheCamera() throws Exception {
		open();
		int[] ids = { R.id.btnMirror, R.id.btnFlip, R.id.btnMirror, R.id.btnFlip };
		// Mirror toggles the value 2 and flip the value 1, so from 0 the four clicks give 2, 3, 1
		// and back to 0.
		int[] flips = { 2, 3, 1, 0 };
		for (int i = 0; i < 4; i++) {
			click(video, ids[i]);
			int flip = flips[i];
			until(() -> cam1.flip == flip);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Recording is started so that the resolution change below can be seen to stop it.
		click(video, R.id.btnRecord);
		int reinits = cam1.reinits;
		// Changing resolution stops recording at once; the device then gets resolution 2, one more
		// reinit and 160-pixel frames.
		click(video, R.id.radioThree);
		assertFalse(checked(R.id.btnRecord));
		assertEquals("STOPPED", text(video, R.id.recordStatus));
		until(() -> cam1.resolution == 2 && cam1.reinits == reinits + 1 && width() == 160);
		// radioOne gives resolution 32, another reinit and 640-pixel frames.
		click(video, R.id.radioOne);
		until(() -> cam1.resolution == 32 && cam1.reinits == reinits + 2 && width() == 640);
	}

	@Test
	public void listenPlaysTheCameraSoundUntilOff() throws Exception {
		AtomicLong played = new AtomicLong();
		// Counts every byte written to an AudioTrack, which is how the test sees sound being
		// played.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
		open();
		click(video, R.id.btnAudio);
		until(() -> text(video, R.id.audioStatus).equals("PLAYING") && played.get() > 1280);
		click(video, R.id.btnAudio);
		until(() -> text(video, R.id.audioStatus).equals("STOPPED"));
		long total = played.get();
		// After STOPPED, 300 ms with no new bytes shows that playback itself ended, not only the
		// status text.
		Host.run(300);
		assertEquals(total, played.get());
	}

	@Test
	public void talkSendsTheMicrophoneUntilOff() throws Exception {
		AtomicLong reads = new AtomicLong();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Each read sleeps 40 ms and returns a full buffer, pacing the reads and counting
			// them.
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				reads.incrementAndGet();
				try {
					Thread.sleep(40);
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
		open();
		click(video, R.id.btnTalk);
		// The device counts talk bytes it receives; more than 640 shows microphone data reaching
		// it.
		until(() -> text(video, R.id.speakStatus).equals("PLAYING") && cam1.talkBytes > 640);
		click(video, R.id.btnTalk);
		Host.run(300);
		assertEquals("STOPPED", text(video, R.id.speakStatus));
		long total = cam1.talkBytes;
		Host.run(300);
		assertEquals(total, cam1.talkBytes);
		click(video, R.id.btnTalk);
		until(() -> text(video, R.id.speakStatus).equals("PLAYING"));
		// Leaving the screen while talking must end the microphone reads too: the read count stays
		// the same over a further 300 ms.
		click(video, R.id.btnReturn);
		Host.run(300);
		total = reads.get();
		Host.run(300);
		assertEquals(total, reads.get());
	}

	@Test
	public void recordWritesAnMjpegAvi() throws Exception {
		open();
		// Without mounted external storage, Record only toasts and records nothing.
		click(video, R.id.btnRecord);
		assertEquals("Please insert SD card for storage", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(video, R.id.btnRecord);
		Host.run(1000);
		assertEquals("PLAYING", text(video, R.id.recordStatus));
		click(video, R.id.btnRecord);
		assertEquals("STOPPED", text(video, R.id.recordStatus));
		File[] files = folder.listFiles();
		assertEquals(1, files.length);
		// AVI fields are little-endian, so the buffer reads ints in that order.
		ByteBuffer avi = ByteBuffer.wrap(Files.readAllBytes(files[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(avi.array(), 0, 4));
		// Offsets follow a single-stream AVI header: the AVI form type at 8, the stream's MJPG
		// handler at 112, the total frame count at 48 and the width at 64.
		assertEquals("AVI MJPG", new String(avi.array(), 8, 4) + new String(avi.array(), 112, 4));
		// The RIFF size at 4 excludes the first eight bytes; for example, a 10008-byte file stores
		// 10000.
		assertEquals(avi.capacity() - 8, avi.getInt(4));
		assertEquals(320, avi.getInt(64));
		int frames = avi.getInt(48);
		assertTrue(frames > 3);
		// The first movi chunk at 224 is a compressed video frame whose data at 232 starts with
		// the JPEG marker FF D8, read little-endian as 0xd8ff.
		assertEquals("00dc", new String(avi.array(), 224, 4));
		assertEquals(0xd8ff, avi.getShort(232) & 0xffff);
		// The movi list size at 216 counts from its type at 220, so 220 plus that size is where
		// idx1 starts; idx1 holds 16 bytes per frame.
		int idx1 = 220 + avi.getInt(216);
		assertEquals("idx1", new String(avi.array(), idx1, 4));
		assertEquals(frames * 16, avi.getInt(idx1 + 4));
	}

	@Test
	public void snapshotSavesTheNextFrame() throws Exception {
		open();
		click(video, R.id.btnSnapshot);
		assertEquals("Please insert SD card for storage", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(video, R.id.btnSnapshot);
		// The snapshot is written from the next frame on another thread, so the test waits for the
		// success toast.
		until(() -> "Save success".equals(ShadowToast.getTextOfLatestToast()));
		File[] files = folder.listFiles();
		assertTrue(files.length == 1 && files[0].getName().endsWith(".jpg"));
		byte[] jpeg = Files.readAllBytes(files[0].toPath());
		// Second byte of the JPEG start marker.
		assertEquals(0xd8, jpeg[1] & 0xff);
	}

	@Test
	public void alarmButtonsSendTheirCommands() throws Exception {
		open();
		int[] ids = { R.id.atHomeDeploy, R.id.offHomeDeploy, R.id.rmDeploy, R.id.urgentAlarm };
		// Each alarm button sets the device's alarm mode to the value at the same index.
		int[] modes = { 3, 4, 5, 0 };
		for (int i = 0; i < 4; i++) {
			click(video, ids[i]);
			int mode = modes[i];
			until(() -> cam1.alarm == mode);
		}
	}

	private void rotate(int orientation) {
		Configuration c = new Configuration(video.getResources().getConfiguration());
		c.orientation = orientation;
		// Calls onConfigurationChanged directly with a copy of the configuration whose only change
		// is the orientation, instead of rotating a device.
		video.onConfigurationChanged(c);
	}

	@Test
	public void landscapeIsFullScreenAndTheLockKeepsIt() throws Exception {
		open();
		int[] bars = { R.id.titleLayout, R.id.scrollLayout };
		rotate(Configuration.ORIENTATION_LANDSCAPE);
		// In landscape the title and scroll bars and MainActivity's tab bar are gone, leaving the
		// video full screen.
		for (int id : bars) {
			assertEquals(View.GONE, video.findViewById(id).getVisibility());
		}
		assertEquals(View.GONE, MainActivity.radioGroup.getVisibility());
		rotate(Configuration.ORIENTATION_PORTRAIT);
		assertEquals(View.VISIBLE, video.findViewById(R.id.titleLayout).getVisibility());
		assertEquals(View.VISIBLE, MainActivity.radioGroup.getVisibility());

		// A down and an up on the lock toast lock_fullscreen; while locked, going back to portrait
		// keeps the bars and the tab bar hidden.
		touch(R.id.iv_lock, MotionEvent.ACTION_DOWN);
		touch(R.id.iv_lock, MotionEvent.ACTION_UP);
		assertEquals(video.getString(R.string.lock_fullscreen), ShadowToast.getTextOfLatestToast());
		rotate(Configuration.ORIENTATION_LANDSCAPE);
		rotate(Configuration.ORIENTATION_PORTRAIT);
		assertEquals(View.GONE, video.findViewById(R.id.scrollLayout).getVisibility());
		assertEquals(View.GONE, MainActivity.radioGroup.getVisibility());

		// Return still leaves the locked video screen for the list tab.
		click(video, R.id.btnReturn);
		assertTrue(tab() instanceof VideoList);
		assertNotNull(tab());
	}
}

/*
 * Shows the app's cameras as a paged grid of rows*columns cells, each with a name, a camera
 * status, a video status and a live image. onResume builds the current page: it fills cells from
 * the application's camera_list, registers three notification handlers per shown camera, updates
 * the page dots and buttons, and then starts or resumes each camera. The handlers find a camera's
 * grid view through getCameraView and update its children on the UI thread. Paging by fling or
 * button changes curPage and then calls onPause before onResume, so observers are removed before
 * the new page re-registers them.
 */
package net.garvitia.ipc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.misc1.objc.NSData;
import com.misc1.objc.NSNotification;
import com.misc1.objc.NSNotificationCenter;
import com.misc1.objc.NSSelector;
import com.garvitia.ipca.IpCamera;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VideoList extends Activity implements View.OnTouchListener,GestureDetector.OnGestureListener{
	/**
	 * Zero-based index of the page on screen; the first camera shown is curPage*rows*columns in
	 * camera_list.
	 */
	private int curPage = 0; 
	private int rows = 2;
	private int columns = 2;
	private LinearLayout layoutBottom; 
	private ImageView imgCur;
	/**
	 * Set in onResume from camera_list's size; setCurPage draws one dot per page.
	 */
	private int PageCount ;

	/**
	 * Finds the camera's map in cells and returns the grid child at the same index, so it depends
	 * on grid children lining up with cells; it returns null when the camera is not on the current
	 * page.
	 */
	public View getCameraView(IpCamera camera) {
		GridView gv = (GridView) findViewById(R.id.gridView);
		Iterator<Map<String, Object>> iter = cells.iterator();
		while (iter.hasNext()) {
			Map<String, Object> map = iter.next();
			IpCamera temp = (IpCamera) (map.get("object"));
			if (temp.equals(camera))
				return gv.getChildAt(cells.indexOf(map));
		}
		return null;
	}

	/**
	 * When video stops on a camera that is still started, play_video is called again.
	 */
	public void OnVideoStatusChanged(NSNotification note) {
		final IpCamera camera = (IpCamera) note.object();
		final String status = note.userInfo().get("status").toString();
		View vv = getCameraView(camera);
		if(vv != null)
		{
			// Child 1 gets camera status and child 2 video status; the indices must follow the
			// children of gridview_item.
			final TextView lv = (TextView) ((ViewGroup) vv).getChildAt(2);

			// View.post runs setText on the UI thread, whatever thread delivered the notification.
			lv.post(new Runnable() {

				@Override
				public void run() {
					lv.setText(status);
				}
			});
			if (status.equals("STOPPED") && camera.started)
				camera.play_video();
		}
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		System.out.println("VideoList的onPause方法");
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		nc.removeObserver(this);
	}

	/**
	 * play_video runs on CONNECTED even when the camera has no view on this page.
	 */
	public void OnCameraStatusChanged(NSNotification note) {
		final IpCamera camera = (IpCamera) note.object();
		final String status = note.userInfo().get("status").toString();
		View vv = getCameraView(camera);
		if (vv != null) {
			final TextView lv = (TextView) ((ViewGroup) vv).getChildAt(1);
			lv.post(new Runnable() {

				@Override
				public void run() {
					lv.setText(status);
				}
			});
		}
		if (status.equals("CONNECTED"))
			camera.play_video();
	}

	/**
	 * One map per camera on the current page, feeding the SimpleAdapter; the "object" key is bound
	 * to no view and keeps the IpCamera for lookups.
	 */
	private List<Map<String, Object>> cells = new ArrayList<Map<String, Object>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_list);
		layoutBottom = (LinearLayout) findViewById(R.id.layout_scr_bottom);
		GridView gv = (GridView) findViewById(R.id.gridView);
		curPage = 0;
		mGestureDetector = new GestureDetector(this);
		gv.setOnTouchListener(this);
		gv.setLongClickable(true);

		SimpleAdapter adapter = new SimpleAdapter(this, cells,
				R.layout.gridview_item, new String[] { "title",
						"camera_status", "video_status", "image" }, new int[] {
						R.id.tv, R.id.camera_status, R.id.video_status, R.id.iv });
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Only a camera that is CONNECTED or VERIFYING opens the camera tab and gets the
				// "show video" notification; other taps do nothing.
				IpCamera camera = (IpCamera) cells.get(position).get("object");
				if (camera.camera_status.toString().equals("CONNECTED")
						|| camera.camera_status.toString().equals("VERIFYING")) {
					MainActivity.switchToCameraTab();
					NSNotificationCenter.defaultCenter().postNotification(
							"show video", camera, null);
				}
			}
		});
		
		Button btn = (Button)findViewById(R.id.btnPrePage);
		// Both buttons start hidden, so paging runs through flings; onResume still sets their
		// enabled state.
		btn.setVisibility(View.GONE);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (curPage > 0) {
					curPage--;
					onPause();
					onResume();
				} else
					Toast.makeText(VideoList.this, "this is the first page", Toast.LENGTH_SHORT).show();
			}
		});
		
		btn = (Button)findViewById(R.id.btnNextPage);
		btn.setVisibility(View.GONE);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CameraApp app = (CameraApp) getApplicationContext();
				// With 4 cells per page and 5 cameras, page 0 can advance (4 < 5) but page 1
				// cannot (8 < 5 is false).
				if ((curPage+1)*rows*columns < app.camera_list.size()) {
					curPage++;
					onPause();
					onResume();
				} else
					Toast.makeText(VideoList.this, "this is the last page", Toast.LENGTH_SHORT).show();
				
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		cells.clear();
		CameraApp app = (CameraApp) getApplicationContext();
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		// Rounds up: 5 cameras give 5/4+1 = 2 pages, 8 give 2, and 0 give 0, leaving setCurPage
		// with no dots.
		PageCount = app.camera_list.size() % (rows*columns) == 0?app.camera_list.size()/(rows*columns):app.camera_list.size()/(rows*columns) + 1;
		if(PageCount == 1)
			layoutBottom.setVisibility(View.GONE);
		int no_in_list = curPage * rows*columns;
		int no_in_page = 0;
		setCurPage(curPage);
		// Stops at a full page or at the list's end; on page 1 with 5 cameras only index 4 is
		// added.
		for (no_in_page = 0; no_in_page < rows*columns && no_in_list + no_in_page < app.camera_list.size(); no_in_page++) {
				IpCamera camera = app.camera_list.get(no_in_list + no_in_page);
				Map<String, Object> cell = new HashMap<String, Object>();
				cell.put("title", camera.getName());
				cell.put("camera_status", camera.camera_status.toString());
				cell.put("video_status", camera.video_status.toString());
				// The gallery thumbnail shows until OnImageChanged sets a decoded frame.
				cell.put("image", android.R.drawable.gallery_thumb);
				cell.put("object", camera);
				cells.add(cell);
				nc.addObserver(this, new NSSelector("OnImageChanged"),
						"IPCamera_Image_Notification", camera);
				nc.addObserver(this, new NSSelector("OnCameraStatusChanged"),
						"IPCamera_CameraStatusChanged_Notification",
						camera);
				nc.addObserver(this, new NSSelector("OnVideoStatusChanged"),
						"IPCamera_VideoStatusChanged_Notification",
						camera);
			}
		Button btn = (Button) findViewById(R.id.btnNextPage);
		// no_in_list + no_in_page is one past the last camera shown, so Next is disabled when
		// nothing follows.
		if (no_in_list + no_in_page >= app.camera_list.size()) {
			btn.setEnabled(false);
		} else {
			btn.setEnabled(true);
		}
		btn = (Button) findViewById(R.id.btnPrePage);
		if (curPage == 0) {
			btn.setEnabled(false);
		} else {
			btn.setEnabled(true);
		}
		GridView gv = (GridView) findViewById(R.id.gridView);
		((BaseAdapter) gv.getAdapter()).notifyDataSetChanged();

		// Cameras start once the grid has made its cells, so that their notifications find them.
		gv.post(new Runnable() { public void run() {
		Iterator<Map<String, Object>> iter = cells.iterator();
		while (iter.hasNext()) {
			Map<String, Object> map = iter.next();
			IpCamera camera = (IpCamera) (map.get("object"));
			// A camera is started once; later visits call play_video instead.
			if (!camera.started)
				camera.start();
			else
				camera.play_video();
		}
		}});
	}

	/**
	 * Decodes the frame bytes from userInfo "data" and shows them in the cell's child 3;
	 * decodeByteArray returns null for undecodable bytes, which clears the image.
	 */
	public void OnImageChanged(NSNotification note) {
		final IpCamera camera = (IpCamera) note.object();
		NSData data = (NSData) note.userInfo().get("data");
		Bitmap bitmap = null;
		try
		{
			bitmap = BitmapFactory.decodeByteArray(data.bytes(), 0, data.length());
		}
		catch(OutOfMemoryError e)
		{
			// re-register the image observer and let memory be reclaimed before the next frame
			NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
			nc.removeObserver(this,  "IPCamera_Image_Notification", camera);
			nc.addObserver(this, new NSSelector("OnImageChanged"),
					"IPCamera_Image_Notification", camera);
			System.gc();
			return;
		}
		
		// A final copy is needed so the Runnable below can capture the bitmap.
		final Bitmap bitmap2 = bitmap;
		View vv = getCameraView(camera);
		if (vv == null) return;
		final ImageView lv = (ImageView) ((ViewGroup) vv).getChildAt(3);
		lv.post(new Runnable() {

			@Override
			public void run() {
				lv.setImageBitmap(bitmap2);
			}
		});
	}

	GestureDetector mGestureDetector;// 定义一个手势探测器 
	/**
	 * Fling thresholds: a horizontal travel over 50 pixels, and any nonzero horizontal speed since
	 * the minimum is 0.
	 */
	public static class SnsConstant {
		/** 用户滑动的最小距离 **/
		private final static int FLING_MIN_DISTANCE = 50;
		/** 用户滑动的最小速度 **/
		private final static int FLING_MIN_VELOCITY = 0;

		/** 返回用户滑动的最小距离 */
		public static int getFlingMinDistance() {
			return FLING_MIN_DISTANCE;
		}

		/** 返回用户滑动的最小速度 */
		public static int getFlingMinVelocity() {
			return FLING_MIN_VELOCITY;
		}

	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2,
			final float velocityX, float velocityY) {

		// A right-to-left swipe (e1 right of e2) goes to the next page; the branch below handles
		// left-to-right for the previous page.
		if (e1.getX() - e2.getX() > SnsConstant.getFlingMinDistance()
				&& Math.abs(velocityX) > SnsConstant.getFlingMinVelocity()) {

			CameraApp app = (CameraApp)this.getApplicationContext();
			if((curPage+1) * rows * columns < app.camera_list.size())
			{
				curPage++;
				onPause();
				onResume();
			}
			else
				Toast.makeText(VideoList.this, "this is the last page", Toast.LENGTH_SHORT).show();
		} else if (e2.getX() - e1.getX() > SnsConstant.getFlingMinDistance()
				&& Math.abs(velocityX) > SnsConstant.getFlingMinVelocity()) {

			if(curPage > 0)
			{
				curPage--;
				onPause();
				onResume();
			}
			else
				Toast.makeText(VideoList.this, "this is the first page", Toast.LENGTH_SHORT).show();
		}
		// Returning false leaves the fling unconsumed even when the page changed.
		return false;
	}
	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}
	@Override
	public void onLongPress(MotionEvent arg0) {
	}
	
	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}
	
	@Override
	public void onShowPress(MotionEvent arg0) {
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}
	
	@Override  
	public boolean onTouch(View v, MotionEvent event) {
		// Grid touches are forwarded to the gesture detector so flings reach onFling.
		return this.mGestureDetector.onTouchEvent(event);
	}
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key is reported as unhandled and is not passed to Activity's own handling.
		return false;
	}
	
	/**
	 * Rebuilds the dots: each page gets an ImageView whose id is its index, and only the one equal
	 * to page shows the online drawable.
	 */
	public void setCurPage(int page) {
		layoutBottom.removeAllViews();
		for (int i = 0; i < PageCount; i++) {
			imgCur = new ImageView(this);
			imgCur.setImageResource(R.drawable.offline);
			imgCur.setPadding(8, 5, 8, 5);
			imgCur.setId(i);
			if (imgCur.getId() == page) {
				imgCur.setImageResource(R.drawable.online);
			}
			layoutBottom.addView(imgCur);
		}
	}
}

/*
 * ActivityGroup for the camera tab that embeds one child activity at a time in the cameraGroups
 * container. Screens never start each other directly. They post a named notification with the
 * camera as its object, and the registered selector calls switchToNewView, which clears the
 * container and adds the new screen's window. MainActivity also observes "return" and "show list",
 * so one post both resets this tab to the search screen and selects the list tab.
 */
package net.garvitia.ipc;

import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;

import com.misc1.objc.NSNotification;
import com.misc1.objc.NSNotificationCenter;
import com.misc1.objc.NSSelector;

import java.io.Serializable;

/**
 * The camera tab: search, property, video and user property screens, switched by notifications.
 * Each screen is recreated with the posted camera as its "camera" extra.
 */
public class CameraGroups extends ActivityGroup {
	private ViewGroup container;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_groups);
		container = (ViewGroup) findViewById(R.id.cameraGroups);
		container.setBackgroundColor(Color.WHITE);
		// The search screen is shown before the observers are registered, so opening the tab
		// always starts on it.
		showSearchView(null);

		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		nc.addObserver(this, new NSSelector("showSearchView"), "return", null);
		nc.addObserver(this, new NSSelector("showSearchView"), "show list", null);
		nc.addObserver(this, new NSSelector("showPropertyView"), "show property", null);
		nc.addObserver(this, new NSSelector("showVideoView"), "show video", null);
		nc.addObserver(this, new NSSelector("showUserInfoView"), "show user info", null);
	}

	public void showSearchView(NSNotification note) {
		switchToNewView(CameraSearch.class, null);
	}

	/**
	 * note.object() must be a Serializable camera or null, because switchToNewView casts it to put
	 * it in the intent.
	 */
	public void showPropertyView(NSNotification note) {
		switchToNewView(CameraProperty.class, note.object());
	}

	public void showVideoView(NSNotification note) {
		switchToNewView(CameraVideo.class, note.object());
	}

	public void showUserInfoView(NSNotification note) {
		switchToNewView(CameraUserProperty.class, note.object());
	}

	private void switchToNewView(Class<?> cls, Object camera) {
		// Clearing first keeps exactly one screen's decor view in the container.
		container.removeAllViews();
		Intent intent = new Intent(this, cls).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("camera", (Serializable) camera);
		// The id cls.toString() gives each screen class a single slot in the LocalActivityManager;
		// AppTestBase.child looks children up by the same key.
		container.addView(getLocalActivityManager().startActivity(cls.toString(), intent).getDecorView());
	}
}

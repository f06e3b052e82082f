/*
 * Root ActivityGroup that embeds one activity per tab in the container. A check in radioGroup
 * calls showTab, which starts or reuses the tab's activity, hides every child view and shows the
 * chosen one. The "show list" and "return" notifications check the list tab, so screens deep in
 * the camera tab can send the user back to the camera list.
 */
package net.garvitia.ipc;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.misc1.objc.NSNotification;
import com.misc1.objc.NSNotificationCenter;
import com.misc1.objc.NSSelector;

/**
 * The app's start: a tab bar (camera list, camera, instructions) over a container that shows the
 * chosen tab's activity.
 */
public class MainActivity extends ActivityGroup {
	/**
	 * Static so that switchToCameraTab and other classes can change the tab without a MainActivity
	 * reference; it holds the group of the most recently created MainActivity.
	 */
	public static RadioGroup radioGroup;
	private ViewGroup container;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		container = (ViewGroup) findViewById(R.id.container);
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				showTab(checkedId);
			}
		});
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		nc.addObserver(this, new NSSelector("showList"), "show list", null);
		nc.addObserver(this, new NSSelector("showList"), "return", null);
		// The listener is set first, so this initial check already runs showTab and puts the
		// camera list on screen.
		radioGroup.check(R.id.tabList);
	}

	public static void switchToCameraTab() {
		radioGroup.check(R.id.tabCamera);
	}

	public void showList(NSNotification note) {
		radioGroup.check(R.id.tabList);
	}

	private void showTab(int checkedId) {
		// Any id other than the camera or instruction tab falls back to VideoList.
		Class<?> cls = checkedId == R.id.tabCamera ? CameraGroups.class
				: checkedId == R.id.tabInstruction ? InstrucationGroups.class : VideoList.class;
		// The class string is the activity id, so choosing a tab again returns the activity
		// already started under it rather than a second copy.
		View tab = getLocalActivityManager().startActivity(cls.toString(), new Intent(this, cls)).getDecorView();
		// Tabs stay attached while hidden, so that their lists still hear of changes to their data.
		for (int i = 0; i < container.getChildCount(); i++) {
			container.getChildAt(i).setVisibility(View.GONE);
		}
		tab.setVisibility(View.VISIBLE);
		// A tab's view is added only the first time; after that it is already in the container and
		// only its visibility changes.
		if (tab.getParent() == null) {
			container.addView(tab);
		}
	}
}

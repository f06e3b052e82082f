/*
 * Checks a restart from the saved config. Two cameras are written to the file, the in-memory list
 * is cleared and onCreate runs again, so the grid's cells can only come from the file.
 */
package net.garvitia.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;

public class StartTest extends AppTestBase {
	@Test
	public void startShowsTabBarAndSavedCamerasFromConfig() throws Exception {
		save(cam1, "secret");
		save(cam2, "secret");
		app.SaveConfig();
		app.camera_list.clear();
		app.onCreate();
		start();
		assertEquals(View.VISIBLE, MainActivity.radioGroup.getVisibility());
		assertEquals(R.id.tabList, MainActivity.radioGroup.getCheckedRadioButtonId());
		assertTrue(tab() instanceof VideoList);
		GridView grid = (GridView) tab().findViewById(R.id.gridView);
		// The second cell must reach CONNECTED, after its camera's status check, before its name
		// is read.
		until(() -> grid.getChildCount() == 2
				&& "CONNECTED".equals(((TextView) grid.getChildAt(1).findViewById(R.id.camera_status)).getText().toString()));
		assertEquals("CAM2", ((TextView) grid.getChildAt(1).findViewById(R.id.tv)).getText().toString());
	}
}

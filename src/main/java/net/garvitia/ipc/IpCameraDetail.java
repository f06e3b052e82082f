/*
 * Information screen whose only control is Return. Like BugFeedback's Return, it posts
 * ACTION_SHOW_INSTRUCTION, so both screens go back the same way.
 */
package net.garvitia.ipc;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.misc1.objc.NSNotificationCenter;

/** What an IP camera is and how to connect one; Return goes back to the instructions. */
public class IpCameraDetail extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ipcamera_detail);
		findViewById(R.id.btnReturn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				NSNotificationCenter.defaultCenter().postNotification(InstrucationGroups.ACTION_SHOW_INSTRUCTION, null, null);
			}
		});
	}
}

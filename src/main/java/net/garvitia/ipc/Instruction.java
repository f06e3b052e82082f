/*
 * First screen of the instructions tab. Each button posts a notification named by an
 * InstrucationGroups action constant, with no object, and leaves the screen change to whatever
 * observes it.
 */
package net.garvitia.ipc;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.misc1.objc.NSNotificationCenter;

/** The instructions, with buttons to the IP camera detail and the bug feedback screens. */
public class Instruction extends Activity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.instruction);
		findViewById(R.id.btnDetail).setOnClickListener(this);
		findViewById(R.id.btnFeedback).setOnClickListener(this);
	}

	public void onClick(View v) {
		// Any view other than btnDetail posts ACTION_SHOW_BUG_FREADBACK.
		NSNotificationCenter.defaultCenter().postNotification(v.getId() == R.id.btnDetail
				? InstrucationGroups.ACTION_SHOW_IPCAMERA_DETAIL : InstrucationGroups.ACTION_SHOW_BUG_FREADBACK, null, null);
	}
}

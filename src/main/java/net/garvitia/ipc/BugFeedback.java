/*
 * Screen in the instructions tab for sending a bug report. Send wraps the typed text in an Email
 * with empty cc and bcc and passes it to EmailHandler on a new thread. The result comes back
 * through runOnUiThread, because a Toast must be made on the UI thread. Return sends nothing and
 * posts ACTION_SHOW_INSTRUCTION instead.
 */
package net.garvitia.ipc;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.misc1.objc.NSNotificationCenter;

/** Mails the typed report to the feedback address and shows EmailHandler's answer. */
public class BugFeedback extends Activity implements View.OnClickListener {
	private EditText content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bug_feedback);
		content = (EditText) findViewById(R.id.content);
		findViewById(R.id.btnSend).setOnClickListener(this);
		findViewById(R.id.btnReturn).setOnClickListener(this);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btnReturn) {
			NSNotificationCenter.defaultCenter().postNotification(InstrucationGroups.ACTION_SHOW_INSTRUCTION, null, null);
			return;
		}
		// Any click other than Return counts as Send; the text is read here on the UI thread,
		// before the worker thread starts.
		final Email email = new Email(getString(R.string.feedback_address), "", "", getString(R.string.feedback_subject),
				content.getText().toString());
		new Thread() {
			public void run() {
				final EmailHandler.EMAILHANDLER_ERROR result = new EmailHandler().send(email);
				runOnUiThread(new Runnable() {
					public void run() {
						// Only ok shows the feedback_sent string; any other result is shown
						// through its toString(), so the user sees which error came back.
						Toast.makeText(BugFeedback.this, result == EmailHandler.EMAILHANDLER_ERROR.ok
								? getString(R.string.feedback_sent) : result.toString(), Toast.LENGTH_LONG).show();
					}
				});
			}
		}.start();
	}
}

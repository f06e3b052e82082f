/*
 * ProgressDialog whose message is set from the waiting string at construction; callers still show
 * and dismiss it.
 */
package net.garvitia.ipc;

import android.app.ProgressDialog;
import android.content.Context;

/** The waiting dialog shown while a search runs. */
public class DialogToast extends ProgressDialog {
	public DialogToast(Context context) {
		super(context);
		setMessage(context.getString(R.string.waiting));
	}
}

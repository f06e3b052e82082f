/*
 * Keeps one Toast per instance so that show first cancels the previous one; a message shown right
 * after another replaces it instead of waiting behind it.
 */
package net.garvitia.ipc;

import android.content.Context;
import android.widget.Toast;

/** One toast at a time: a new one replaces the last. */
public class CameraToast {
	private final Context context;
	private Toast toast;

	public CameraToast(Context context) {
		this.context = context;
	}

	public void show(int resId, int duration) {
		hide();
		toast = Toast.makeText(context, resId, duration);
		toast.show();
	}

	public void hide() {
		if (toast != null) {
			toast.cancel();
		}
	}
}

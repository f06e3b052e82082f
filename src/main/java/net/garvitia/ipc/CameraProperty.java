/*
 * Edit form for one camera's connection values. OK copies the four fields into the IpCamera,
 * creating one when the screen came without a camera. It then adds the camera to CameraApp's
 * camera_temp_list unless an equal one is there, and posts "show video" so CameraGroups opens the
 * video screen for it.
 */
package net.garvitia.ipc;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.misc1.objc.NSNotificationCenter;
import com.garvitia.ipca.IpCamera;

/**
 * Host, port, user and password of the camera in the "camera" extra (a found one), or of a new one
 * (Manual). OK keeps it as a temporary camera and shows its video.
 */
public class CameraProperty extends Activity implements View.OnClickListener {
	private EditText host, port, user, password;
	private IpCamera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_property);
		host = (EditText) findViewById(R.id.host);
		port = (EditText) findViewById(R.id.port);
		user = (EditText) findViewById(R.id.user);
		password = (EditText) findViewById(R.id.password);
		findViewById(R.id.btnOk).setOnClickListener(this);
		findViewById(R.id.btnReturn).setOnClickListener(this);
		camera = (IpCamera) getIntent().getSerializableExtra("camera");
		// Without a camera extra the fields keep the layout's own text, which the Manual path
		// shows as an empty host.
		if (camera != null) {
			host.setText(camera.getHost());
			port.setText(camera.getPort());
			user.setText(camera.getUser());
			password.setText(camera.getPwd());
		}
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btnReturn) {
			NSNotificationCenter.defaultCenter().postNotification("return", null, null);
			return;
		}
		if (camera == null) {
			// A new camera starts from empty strings and 1000; the typed values below then
			// overwrite host, port, user and password.
			camera = new IpCamera("", "", "", "", "", "", 1000);
		}
		camera.setHost(host.getText().toString());
		camera.setPort(port.getText().toString());
		camera.setUser(user.getText().toString());
		camera.setPwd(password.getText().toString());
		CameraApp app = (CameraApp) getApplicationContext();
		// contains uses IpCamera's equals, so a second OK on the same camera adds no duplicate.
		if (!app.camera_temp_list.contains(camera)) {
			app.camera_temp_list.add(camera);
		}
		NSNotificationCenter.defaultCenter().postNotification("show video", camera, null);
	}
}

/*
 * Edits the display name and the audio buffer time of one camera passed in the intent extra
 * "camera". onResume fills the two fields, showing the host when the camera has no name. Save
 * checks the buffer time, replaces the camera in CameraApp, saves the config and posts "show
 * list". Return posts "show video" with the camera unchanged. onStop removes the camera from
 * CameraApp's temporary entries and drops the reference.
 */
package net.garvitia.ipc;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.misc1.objc.NSNotificationCenter;
import com.garvitia.ipca.IpCamera;

public class CameraUserProperty extends Activity implements View.OnClickListener
{
	static final String PROPERTY_NAME = "name";
	static final String PROPERTY_AUDIO_TIME = "bufTime";
	
	private EditText name;
	private EditText bufferTime;
	private Button returnBtn;
	private Button saveBtn;
	
	IpCamera camera = null;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_user_property);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  
        addWidget();
    }
    

    protected void onResume() {
    	super.onResume();
    	
    	Bundle bundle = getIntent().getExtras();
    	camera = (IpCamera) bundle.getSerializable("camera");
		bundle.clear();
		
	    System.out.println("CameraUserProperty*****Oncreate"+(camera!=null ? camera.getHost() : null));
		System.out.println("camera发送接收*****"+camera);
		// A null camera leaves both fields as they were.
		if (camera!=null) {
			bufferTime.setText(String.valueOf(camera.getAudio_buffer_time()));
			name.setText(camera.getName());
			// A null or empty name falls back to the host, so an unnamed camera shows its host
			// string.
			if (camera.getName()==null || camera.getName().equals("")) {
				name.setText(camera.getHost());
			}else {
				name.setText(camera.getName());
			}
		}
	}
    
	protected void onPause() {
		super.onPause();
	}
	
	private void addWidget() {    
	    name = (EditText) findViewById(R.id.name);
		bufferTime = (EditText) findViewById(R.id.audioBufferTime);
		
		returnBtn = (Button) findViewById(R.id.btnReturn);
        returnBtn.setOnClickListener(this);
        
        saveBtn = (Button) findViewById(R.id.btnSave);
        saveBtn.setOnClickListener(this);
	}

	public void onClick(View v) {
    	switch (v.getId()) {
		case R.id.btnReturn:
			NSNotificationCenter.defaultCenter().postNotification("show video", camera, null);
			break;

		case R.id.btnSave:
			saveCameraInfo();
			break;
		default:
			break;
		}
	}
	
	private void saveCameraInfo(){
		String nameValue = name.getText().toString();
		String bufferTimeValue = bufferTime.getText().toString();
		int bufferTime;
		try {
			bufferTime=Integer.parseInt(bufferTimeValue);
		} catch (NumberFormatException e) {
			// Unparsable text becomes -1 so that it fails the same range check as out-of-range
			// values. For example, "abc" and "20000" both give the toast, while "250" is accepted.
			bufferTime=-1;
		}
		if (bufferTime>10000||bufferTime<0) {
			Toast.makeText(this, "Invalid Buffer Time Setting", Toast.LENGTH_SHORT).show();
		}else {
			camera.setName(nameValue);
			// The text is stored as typed, not as the parsed int.
			camera.setAudio_buffer_time(bufferTimeValue);
			
			//保存camera并更新应用配置
			CameraApp app = (CameraApp)getApplicationContext();
			// The temporary entry is removed and the camera is added before SaveConfig runs, so
			// the written config includes the edited camera.
			app.DeleteTempCamera(camera);
			app.AddCamera(camera);
			app.SaveConfig();
			
			//通知发送camera更新属性到列表页
	    	NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
			nc.postNotification("show list", camera, null);
		}
	}

    @Override
    protected void onStop()
    {
    	super.onStop();
    	CameraApp app = (CameraApp)getApplicationContext();
    	if (camera!=null) {
			// The check is needed because onStop can follow a resume that found no camera.
			app.DeleteTempCamera(camera);
		}
    	camera = null;
    }
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false skips the base Activity key handling, Back included.
		return false;
	}
}

/*
 * Drives a live view of one IpCamera. It shows decoded frames and sends pan/tilt and preset
 * commands. It toggles listening, two-way talk, recording, mirror/flip and resolution, and sends
 * fixed control commands over HTTP. Camera events arrive as NSNotificationCenter callbacks,
 * registered in onResume and removed in onPause; each handler reads a "status" string from
 * userInfo and posts it to a TextView. Incoming audio is played on a private looper thread fed
 * through mChildHandler, while microphone capture runs on a second thread governed by the volatile
 * iscapturing flag. A snapshot only raises snapShotFlag, and the next frame shown on the UI thread
 * is saved as a JPEG.
 */
package net.garvitia.ipc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.misc1.objc.NSData;
import com.misc1.objc.NSNotification;
import com.misc1.objc.NSNotificationCenter;
import com.misc1.objc.NSSelector;
import com.garvitia.ipca.IpCamera;
import com.garvitia.ipca.IpCamera.PTZ_COMMAND;
import com.garvitia.ipca.NetUtils;
import com.garvitia.ipca.SimpleAudioTrack;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Runs embedded in a parent activity: its dialogs and dialogProgress are built on getParent(), and
 * onConfigurationChanged also hides MainActivity.radioGroup, so layout changes here reach outside
 * this activity.
 */
public class CameraVideo extends Activity  {
	/**
	 * Set in onCreate from the intent's "camera" extra and read by every handler and thread below;
	 * being static, the last created instance decides which camera all of them use.
	 */
	public static IpCamera camera;

	/**
	 * Microphone capture thread started by beginCapture; stopCapturing drops the reference without
	 * joining, and the thread ends on its own once iscapturing turns false.
	 */
	Thread arthread = null;
	private DialogToast dialogProgress;
	/**
	 * Audio playback thread started by startAudioPlay; its Handler is published in mChildHandler
	 * once its looper is prepared.
	 */
	Thread apthread = null;
	/**
	 * Bound to radioOne, radioTwo and radioThree; the numbers match the resolution codes 32, 8 and
	 * 2 they select.
	 */
	RadioButton radio32;
	RadioButton radio8;
	RadioButton radio2;
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog.
	 */
	private static final int DIALOG_RESET_GO_ID = 0;
	private static final int DIALOG_RESET_SET_ID = 1;
	/**
	 * Orientation codes for set_flip; the two toggles combine them, so mirror (0x02) plus flip
	 * (0x01) gives 0x03.
	 */
	private static final byte VIDEO_ACTIVE_NORMAL 								= (byte) 0x00;
	private static final byte VIDEO_ACTIVE_FLIP_VERTICAL 						= (byte) 0x01;
	private static final byte VIDEO_ACTIVE_HORIZONTAL_MIRRORING 				= (byte) 0x02;
	private static final byte VIDEO_ACTIVE_FLIP_VERTICAL_HORIZONTAL_MIRRORING 	= (byte) 0x03;
	
	/**
	 * Codes returned by get_resolution and passed to set_resolution; any other code leaves the
	 * recording size at 0x0 and no radio button checked.
	 */
	private static final byte VIDEO_ACTIVE_RESOLUTION_160_120 = (byte) 2;
	private static final byte VIDEO_ACTIVE_RESOLUTION_320_240 = (byte) 8;
	private static final byte VIDEO_ACTIVE_RESOLUTION_640_480 = (byte) 32;
	Thread video_thread = null;
	/**
	 * Volatile because the UI thread clears it while the capture thread polls it in its read loop.
	 */
	volatile boolean iscapturing = false;
	Bitmap bitmap;
	/**
	 * Folder for snapshots and recordings; checkFilePath creates it and its parent on demand.
	 */
	public String FILE_PATH = "/mnt/sdcard/DCIM/camera";
	/**
	 * Raised by the snapshot button and cleared by the first frame OnImageChanged displays
	 * afterwards.
	 */
	private boolean snapShotFlag = false;
	/**
	 * Text of the chosen entry of R.array.reset_array, later parsed as the preset number; it is
	 * shared by both dialogs and keeps its last value between them, with "1" if nothing was ever
	 * picked.
	 */
	private String selectedReset = "1";
	private ImageView image,ivReset_go,ivReset_set;
	Display display;
	private ViewGroup.LayoutParams layoutParams;
	private boolean getImageInfoFlag = true;
	/**
	 * Toggled by the lock button; when true, onConfigurationChanged keeps portrait fullscreen as
	 * well.
	 */
	private boolean screenFlag = false;
	CameraToast toast;
	/**
	 * Handler of the playback looper; null when no playback thread is ready, and then OnAudio and
	 * stopAudioPlay send nothing.
	 */
	private Handler mChildHandler;
	/**
	 * Disabled in onCreate and onResume, re-enabled in onPause, so the keyguard stays off only
	 * while this activity is in the foreground.
	 */
	private KeyguardLock mKeyguardLock;

	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_RESET_GO_ID:
			// Built on the parent activity's context because this activity runs inside it.
			AlertDialog.Builder goResetDialog = new AlertDialog.Builder(getParent());
			goResetDialog.setTitle(R.string.goreset);
			goResetDialog.setIcon(R.drawable.r_go);
			goResetDialog.setSingleChoiceItems(R.array.reset_array, 1, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					selectedReset = getResources().getStringArray(R.array.reset_array)[which];
				}
			});
			goResetDialog.setPositiveButton(R.string.reset_ok, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					setPTZResetCmd(0, Integer.parseInt(selectedReset));
					ivReset_go.setImageResource(R.drawable.rggg);
				}
			});
			dialog = goResetDialog.create();
			break;
		case DIALOG_RESET_SET_ID:
			AlertDialog.Builder setResetDialog = new AlertDialog.Builder(getParent());
			setResetDialog.setTitle(R.string.setreset);
			setResetDialog.setIcon(R.drawable.r_set);
			setResetDialog.setSingleChoiceItems(R.array.reset_array, 1, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					selectedReset = getResources().getStringArray(R.array.reset_array)[which];
					Log.e("select type", selectedReset);
				}
			});
			setResetDialog.setPositiveButton(R.string.reset_ok, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					setPTZResetCmd(1, Integer.parseInt(selectedReset));
					ivReset_set.setImageResource(R.drawable.rsss);
				}
			});
			dialog = setResetDialog.create();
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_video);
		System.out.println("CameraVideo的onCreate方法");
		
		//获取锁屏管理对象
		KeyguardManager mKeyguardManager = (KeyguardManager)getSystemService( 
		                     KEYGUARD_SERVICE );
		// Keyguard is disabled at creation and again in every onResume, because onPause re-enables
		// it.
		mKeyguardLock = mKeyguardManager.newKeyguardLock(""); 
		//停用系统锁屏
		mKeyguardLock.disableKeyguard();
		Bundle bunde = getIntent().getExtras();
		// Fails with a NullPointerException if the intent carries no extras.
		camera = (IpCamera) bunde.getSerializable("camera");
		CameraApp app = (CameraApp)getApplicationContext();
		dialogProgress = new DialogToast(getParent());
		dialogProgress.setCanceledOnTouchOutside(false);
		radio32 = (RadioButton)findViewById(R.id.radioOne);
		radio8 = (RadioButton)findViewById(R.id.radioTwo);
		radio2 = (RadioButton)findViewById(R.id.radioThree);

		display = getWindowManager().getDefaultDisplay();
		// In portrait the image spans the full width and half the height; layoutParams is kept so
		// onConfigurationChanged can restore this size after fullscreen.
		layoutParams = new FrameLayout.LayoutParams(display.getWidth(), display.getHeight()/2);
		image = (ImageView) findViewById(R.id.imageView1);
		image.setLayoutParams(layoutParams);
		image.setScaleType(ScaleType.FIT_XY);
		
		
		final ImageView ivLeft = (ImageView) findViewById(R.id.iv_left);
		// Each arrow sends a move command on press and the matching stop on release; returning
		// true keeps the gesture with this view so ACTION_UP is delivered and the stop is sent.
		ivLeft.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ivLeft.setImageResource(R.drawable.glll_sel);
					camera.ptz_control(PTZ_COMMAND.P_LEFT);
					break;
				case MotionEvent.ACTION_UP:
					ivLeft.setImageResource(R.drawable.glll);
					camera.ptz_control(PTZ_COMMAND.PT_LEFT_STOP);
					break;
				}
				return true;
			}
		});
		
		final ImageView ivlock = (ImageView) findViewById(R.id.iv_lock);
		// Only flips screenFlag and shows a toast; the layout changes at the next orientation
		// change.
		ivlock.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ivlock.setImageResource(R.drawable.lock_sel);
					if (screenFlag) {
						screenFlag = false;
						Toast.makeText(CameraVideo.this, R.string.unlock_fullscreen, Toast.LENGTH_SHORT).show();
					}else {
						screenFlag = true;
						Toast.makeText(CameraVideo.this, R.string.lock_fullscreen, Toast.LENGTH_SHORT).show();
					}
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					ivlock.setImageResource(R.drawable.lock);
				}
				return true;
			}
		});
		
		
		
		final ImageView ivRight = (ImageView) findViewById(R.id.iv_right);
		ivRight.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ivRight.setImageResource(R.drawable.grrr_sel);
					camera.ptz_control(PTZ_COMMAND.P_RIGHT);
					break;
				case MotionEvent.ACTION_UP:
					ivRight.setImageResource(R.drawable.grrr);
					camera.ptz_control(PTZ_COMMAND.PT_RIGHT_STOP);
					break;
				}
				return true;
			}
		});
		
		
		
		final ImageView ivDown = (ImageView) findViewById(R.id.iv_down);
		ivDown.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ivDown.setImageResource(R.drawable.gddd_sel);
					camera.ptz_control(PTZ_COMMAND.T_DOWN);
					break;
				case MotionEvent.ACTION_UP:
					ivDown.setImageResource(R.drawable.gddd);
					camera.ptz_control(PTZ_COMMAND.PT_DOWN_STOP);
					break;
				}
				return true;
			}
		});
		
		
		
		final ImageView ivUp = (ImageView) findViewById(R.id.iv_up);
		ivUp.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ivUp.setImageResource(R.drawable.guuu_sel);
					camera.ptz_control(PTZ_COMMAND.T_UP);
					break;
				case MotionEvent.ACTION_UP:
					ivUp.setImageResource(R.drawable.guuu);
					camera.ptz_control(PTZ_COMMAND.PT_UP_STOP);
					break;
				}
				return true;
			}
		});
		
		
		
		ivReset_set = (ImageView) findViewById(R.id.iv_reset_set);
		// The set-preset and go-preset icons show a pressed image and open their dialog; the
		// command itself is sent from the dialog's OK button.
		ivReset_set.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				ivReset_set.setImageResource(R.drawable.rsss_sel);
				showDialog(DIALOG_RESET_SET_ID);
			}
		});
		
		
		ivReset_go = (ImageView) findViewById(R.id.iv_reset_go);
		ivReset_go.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				ivReset_go.setImageResource(R.drawable.rggg_sel);
				showDialog(DIALOG_RESET_GO_ID);
			}
		});
		
		
		Button back = (Button)findViewById(R.id.btnReturn);
		back.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// Back only posts a "return" notification with no object; any response depends on
				// its observers.
				NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
				nc.postNotification("return", null, null);
			}
		});
		
		Button save = (Button)findViewById(R.id.btnSave);
		// Save is shown only for a camera in app.camera_temp_list, and its listener is attached
		// only in that case; it posts "show user info" with the camera as object.
		if (!app.camera_temp_list.contains(camera)) {
			save.setVisibility(View.INVISIBLE);
		}else {
			save.setVisibility(View.VISIBLE);
		save.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
				nc.postNotification("show user info", camera, null);
			}
		});
		}
		
		ToggleButton audio = (ToggleButton)findViewById(R.id.btnAudio);
		// The toggle's new checked state picks play or stop; local playback starts later, when
		// OnAudioStatusChanged sees PLAYING.
		audio.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				ToggleButton tbtn = (ToggleButton)findViewById(R.id.btnAudio);
				if (tbtn.isChecked()) {
					camera.play_audio();
				}
				else {
					camera.stop_audio();
				}
			}
		});
		
		ToggleButton talk = (ToggleButton)findViewById(R.id.btnTalk);
		// Capture starts or stops when talkStatusChanged receives PLAYING or STOPPED, not directly
		// here.
		talk.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				ToggleButton tbtn = (ToggleButton)findViewById(R.id.btnTalk);
				if (tbtn.isChecked()) {
					camera.start_talk();
				}
				else {
					camera.stop_talk();			
				}
			}
		});
		
		
		final ToggleButton record = (ToggleButton)findViewById(R.id.btnRecord);
		final TextView rtv = (TextView)findViewById( R.id.recordStatus );
		record.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				ToggleButton tbtn = (ToggleButton)findViewById(R.id.btnRecord);
				// On check the status text changes first, then the current resolution code is
				// mapped to the frame size handed to start_record; for example code 8 records at
				// 320x240.
				if (tbtn.isChecked()) {
					rtv.post(new Runnable() {
						
						public void run() {
							rtv.setText(RECORD_STATUS.PLAYING.toString());
						}
					});
					 //录像
					int record_width = 0;
					int record_height = 0;
					Log.e("record camera.get_resolution", String.valueOf(camera.get_resolution()));	
					switch (camera.get_resolution()) {
						case VIDEO_ACTIVE_RESOLUTION_160_120:
							record_width = 160;
							record_height = 120;
							break;
						case VIDEO_ACTIVE_RESOLUTION_320_240:
							record_width = 320;
							record_height = 240;
							break;
						case VIDEO_ACTIVE_RESOLUTION_640_480:
							record_width = 640;
							record_height = 480;
							break;
					}
					Time t = new Time();
					t.setToNow();
					checkFilePath();
					// Time.month counts from 0, hence the +1; the name has second resolution.
					String filename = String.format("/record%04d%02d%02d%02d%02d%02d.avi",t.year,t.month+1,t.monthDay,t.hour,t.minute,t.second);
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						camera.start_record(FILE_PATH+filename,record_width,record_height);
					}else {
						tbtn.setChecked(false);
						rtv.post(new Runnable() {
							
							public void run() {
								rtv.setText(RECORD_STATUS.STOPPED.toString());
							}
						});
						Toast.makeText(CameraVideo.this, "Please insert SD card for storage", Toast.LENGTH_SHORT).show();
					}
				}
				else {
					camera.stop_record();
					rtv.setText(RECORD_STATUS.STOPPED.toString());
				}
			}
		});
		
		
		
		final ToggleButton verPatrol = (ToggleButton)findViewById(R.id.btnVerPatrol);
		// Patrol toggles send the start command when checked and the stop command when unchecked.
		verPatrol.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				if(verPatrol.isChecked()){
					camera.ptz_control(PTZ_COMMAND.T_PATROL);
				}
				else {
					camera.ptz_control(PTZ_COMMAND.T_PATROL_STOP);
				}
			}
		});
		
		final ToggleButton levPatrol = (ToggleButton)findViewById(R.id.btnLevPatrol);
		levPatrol.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				if(levPatrol.isChecked()){
					camera.ptz_control(PTZ_COMMAND.P_PATROL);
				}
				else {
					camera.ptz_control(PTZ_COMMAND.P_PATROL_STOP);
				}				
			}
		});
		
		final ToggleButton mirror = (ToggleButton)findViewById(R.id.btnMirror);
		final ToggleButton flip = (ToggleButton)findViewById(R.id.btnFlip);
		// Both handlers derive the code from the pair of toggle states, so either click gives the
		// same result; for example mirror on with flip off sends 0x02.
		mirror.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				if(mirror.isChecked()&&flip.isChecked()){
					camera.set_flip(VIDEO_ACTIVE_FLIP_VERTICAL_HORIZONTAL_MIRRORING);   			
				}
				else if(mirror.isChecked()){
					camera.set_flip(VIDEO_ACTIVE_HORIZONTAL_MIRRORING);   				
				}
				else if(flip.isChecked()){
					camera.set_flip(VIDEO_ACTIVE_FLIP_VERTICAL);   			
				}
				else {
					camera.set_flip(VIDEO_ACTIVE_NORMAL);   				
				}
			}
		});
		
		flip.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				if(mirror.isChecked()&&flip.isChecked()){
					camera.set_flip(VIDEO_ACTIVE_FLIP_VERTICAL_HORIZONTAL_MIRRORING);   			
				}
				else if(flip.isChecked()){
					camera.set_flip(VIDEO_ACTIVE_FLIP_VERTICAL);   				
				}
				else if(mirror.isChecked()){
					camera.set_flip(VIDEO_ACTIVE_HORIZONTAL_MIRRORING);
				}
				else {
					camera.set_flip(VIDEO_ACTIVE_NORMAL);   				
				}
			}
		});
		
		
		//快照
		ImageButton sanpShot = (ImageButton) findViewById(R.id.btnSnapshot);
		// Only arms snapShotFlag; the picture is saved from the next frame, so several presses
		// before a frame arrives still save one image.
		sanpShot.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					if (!snapShotFlag) {
						snapShotFlag = true;
					}
				}else {
					Toast.makeText(CameraVideo.this, "Please insert SD card for storage", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		RadioGroup radioGroup = (RadioGroup)findViewById(R.id.radioGroup);
		// Runs for user taps and also when onResume or cameraStatusChanged checks a different
		// radio button; either way recording stops before the resolution is changed.
		radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				//设置分辨率前先停止录像
				camera.stop_record();
				((ToggleButton)findViewById(R.id.btnRecord)).setChecked(false);
				rtv.setText(RECORD_STATUS.STOPPED.toString());
				switch (checkedId) {
				case R.id.radioThree:
					camera.set_resolution(VIDEO_ACTIVE_RESOLUTION_160_120);
					break;
				case R.id.radioTwo:
					camera.set_resolution(VIDEO_ACTIVE_RESOLUTION_320_240);
					break;
				case R.id.radioOne:
					camera.set_resolution(VIDEO_ACTIVE_RESOLUTION_640_480);
					break;
				}
				//重新初始化摄像头并保存参数
				new Thread() {
					public void run() {
						NetUtils.getHtml("http://"+camera.host+":"+camera.port+"/set_params.cgi?reinit_camera=1&save=1&user="+camera.user+"&pwd="+camera.pwd);
					};
				}.start();
			}
		});
		
		// The four buttons send fixed command values through deployAction.
		Button deploy = (Button)findViewById(R.id.atHomeDeploy);
		deploy.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				deployAction("3");
			}
		});
		
		Button deploy1 = (Button)findViewById(R.id.offHomeDeploy);
		deploy1.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				deployAction("4");
			}
		});
		
		
		Button deploy2 = (Button)findViewById(R.id.rmDeploy);
		deploy2.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				deployAction("5");
			}
		});
		
		Button deploy3 = (Button)findViewById(R.id.urgentAlarm);
		deploy3.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				deployAction("0");
			}
		});
		
	}
	
	
	
	
	/**
	 * Sends one GET to temp_ip and temp_port, not host and port, on a new thread. The value goes
	 * in as "command" with the camera's credentials. The URL is logged with the password masked,
	 * the reply is only logged, and the user gets no feedback.
	 */
	private void deployAction(final String value){
		System.out.println("deployAction   ==="+value);
		new Thread(){
			public void run() {
				String url = "http://"+camera.temp_ip+":"+camera.temp_port+"/karassn_control.cgi?command="+value+"&user="+camera.getUser()+"&pwd="+camera.getPwd();
				System.out.println("url==="+url.replace("&pwd="+camera.getPwd(), "&pwd=***"));
				String result=NetUtils.getHtml(url);				
				System.out.println("result==="+result);
			};
		}.start();
		
	}
	
	
	/**
	 * Creates DCIM and then FILE_PATH one level at a time with mkdir; the results are ignored, so
	 * a failure shows up later when the file is opened.
	 */
	private void checkFilePath(){
		File file = new File("/mnt/sdcard/DCIM");
		if(!file.exists()){
			file.mkdir();
		}
		
		File file1 = new File(FILE_PATH);
		if(!file1.exists()){
			file1.mkdir();
		}
	}
	
	//保存图片,返回是否成功
	private boolean savePicture(Bitmap bitmap){
		boolean flag = false;
		if (bitmap != null) {
			FileOutputStream fos = null;
			try {
				checkFilePath();
				Time t = new Time();
				t.setToNow();
				String filepath = FILE_PATH+String.format("/%04d%02d%02d%02d%02d%02d.jpg",t.year,t.month+1,t.monthDay,t.hour,t.minute,t.second);
				File file = new File(filepath);
				file.createNewFile();
				fos = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
				flag = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return flag;
	}
	
	/**
	 * resetType 0 moves to a preset and any other value stores the current position. resetNode 1
	 * to 6 picks the preset, and other numbers send nothing; for example set with "3" sends
	 * PT_SET_RESET3.
	 */
	private void setPTZResetCmd(int resetType,int resetNode){
		if (resetType == 0) {
			//Reset点转到预置位置命令
			switch (resetNode) {
			case 1:
				camera.ptz_control(PTZ_COMMAND.PT_GO_RESET1);
				break;
			case 2:
				camera.ptz_control(PTZ_COMMAND.PT_GO_RESET2);
				break;
			case 3:
				camera.ptz_control(PTZ_COMMAND.PT_GO_RESET3);
				break;
			case 4:
				camera.ptz_control(PTZ_COMMAND.PT_GO_RESET4);
				break;
			case 5:
				camera.ptz_control(PTZ_COMMAND.PT_GO_RESET5);
				break;
			case 6:
				camera.ptz_control(PTZ_COMMAND.PT_GO_RESET6);
				break;
			}
		}
		else {
			//保存当前位置到对应的预置命令
			switch (resetNode) {
			case 1:
				camera.ptz_control(PTZ_COMMAND.PT_SET_RESET1);
				break;
			case 2:
				camera.ptz_control(PTZ_COMMAND.PT_SET_RESET2);
				break;
			case 3:
				camera.ptz_control(PTZ_COMMAND.PT_SET_RESET3);
				break;
			case 4:
				camera.ptz_control(PTZ_COMMAND.PT_SET_RESET4);
				break;
			case 5:
				camera.ptz_control(PTZ_COMMAND.PT_SET_RESET5);
				break;
			case 6:
				camera.ptz_control(PTZ_COMMAND.PT_SET_RESET6);
				break;
			}
		}			
	}
	
	/**
	 * Paired with removeObserver(this) in onPause. The audio-status observer passes a null object,
	 * so it hears every camera, while the others listen to this camera only; the audio-data
	 * observer is added separately by startAudioPlay.
	 */
	private void addObserver(){
		 NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
	 	nc.addObserver(this, new NSSelector("cameraStatusChanged"), "IPCamera_CameraStatusChanged_Notification", camera);//监听当摄像头的连接状态改变时出发
		nc.addObserver(this, new NSSelector("videoStatusChanged"), "IPCamera_VideoStatusChanged_Notification", camera);
		nc.addObserver(this, new NSSelector("OnAudioStatusChanged"), "IPCamera_AudioStatusChanged_Notification", null);
		nc.addObserver(this, new NSSelector("talkStatusChanged"), "IPCamera_TalkStatusChanged_Notification", camera);
		nc.addObserver(this, new NSSelector("OnImageChanged"), "IPCamera_Image_Notification", camera);//获取当前的图片
	}
	/**
	 * Runs on the poster's thread: decoding happens there and display on the UI thread. A frame
	 * that runs out of memory while decoding is dropped. The shared bitmap field may already hold
	 * a newer frame when the runnable runs, and that newer frame is what gets shown and saved.
	 */
	public void OnImageChanged(com.misc1.objc.NSNotification note) {
		IpCamera cam = (IpCamera) note.object();
		if(!cam.equals(camera)) return;
		NSData data = (NSData) note.userInfo().get("data");
		try{
		bitmap = BitmapFactory.decodeByteArray(data.bytes(), 0, data.length());
		}catch(OutOfMemoryError e){
			return;}
		this.runOnUiThread(new Runnable() {
			public void run() {
				image.setImageBitmap(bitmap);
				// Checking and clearing the flag on the UI thread, where the button raises it,
				// means each press saves at most one frame.
				if (snapShotFlag) {
					System.out.println("paizhao");
					snapShotFlag = false;
					boolean result = savePicture(bitmap);
					if (result) {
						Toast.makeText(CameraVideo.this, "Save success", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}
	
	/**
	 * Video is stopped before the observers are added, so its STOPPED notice does not reach
	 * videoStatusChanged and restart playback. The camera is started on a background thread if
	 * needed. If it is already CONNECTED, the radio button is synced and video plays now;
	 * otherwise cameraStatusChanged does this when CONNECTED arrives.
	 */
	protected void onResume() {
		super.onResume();
		camera.stop_video();
		mKeyguardLock.disableKeyguard();
		addObserver();
		System.out.println("CameraVideo的onResume方法");
		// Sensor orientation lets rotation reach onConfigurationChanged, which swaps between the
		// split and fullscreen layouts.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        TextView tv = (TextView)findViewById( R.id.cameraStatus );  //摄像头连接状态
        String status = camera.camera_status.toString();

        tv.setText(status);
			if(!camera.started){
			 new Thread(new Runnable() {
				public void run() {
					camera.start();
				}
			}).start();
		}
        status = camera.camera_status.toString();
		System.err.println("CameraVideo的onResume方法"+status);
		if (status.equals("CONNECTED")) { //当摄像头连上以后就可以播放视频了
			switch (camera.get_resolution()) {
			case VIDEO_ACTIVE_RESOLUTION_160_120:
				// Checked through post because this code can run off the UI thread; a change of
				// checked button also fires the resolution listener.
				radio2.post(new Runnable() {
					
					public void run() {
						radio2.setChecked(true);
					}
				});
				
				break;
			case VIDEO_ACTIVE_RESOLUTION_320_240:
				radio8.post(new Runnable() {
					
					public void run() {
						radio8.setChecked(true);						
					}
				});
				break;
			case VIDEO_ACTIVE_RESOLUTION_640_480:
				radio32.post(new Runnable() {
					
					public void run() {
						radio32.setChecked(true);
					}
				});
				break;
			}
			camera.play_video();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		nc.removeObserver(this);
		camera.stop_video();
		camera.stop_audio();
		camera.stop_talk();
		camera.stop_record();
		stopCapturing();
		stopAudioPlay();
		mKeyguardLock.reenableKeyguard();
	}
	
	/**
	 * Called on the poster's thread; mirrors the CONNECTED branch of onResume, selecting the radio
	 * button for the current resolution and starting video.
	 */
	public void cameraStatusChanged(com.misc1.objc.NSNotification note) {
		TextView tv = (TextView)findViewById( R.id.cameraStatus );
		final String status = note.userInfo().get("status").toString();
		tv.post(new Runnable() {
			public void run() {
				tv.setText(status);
			}
		});
		
		if (status.equals("CONNECTED")) {
			switch (camera.get_resolution()) {
			case VIDEO_ACTIVE_RESOLUTION_160_120:
				radio2.post(new Runnable() {
					
					public void run() {
						radio2.setChecked(true);
					}
				});
				
				break;
			case VIDEO_ACTIVE_RESOLUTION_320_240:
				radio8.post(new Runnable() {
					
					public void run() {
						radio8.setChecked(true);						
					}
				});
				break;
			case VIDEO_ACTIVE_RESOLUTION_640_480:
				radio32.post(new Runnable() {
					
					public void run() {
						radio32.setChecked(true);
					}
				});
				break;
			}
			camera.play_video();
		}
	}
	
	
	/**
	 * On STOPPED it ends local audio playback and, while the camera is still started, requests
	 * video again, so a stopped stream is restarted as long as this observer is registered.
	 */
	public void videoStatusChanged(com.misc1.objc.NSNotification note) {
		final String videoStatus = note.userInfo().get("status").toString();
		final TextView tv = (TextView)findViewById( R.id.videoStatus );
	
		tv.post(new Runnable() {
			public void run() {
				tv.setText(videoStatus);
			}
		});
		Log.e("videoStatusChanged videoStatus", "videoStatus: "+videoStatus);
		if (videoStatus.equals("STOPPED")) {
			stopAudioPlay();
			if (camera.started) {
				camera.play_video();
				Log.e("videoStatusChanged videoStatus 0000", "videoStatus: "+videoStatus);
			}
		}
		
	}
	
	/**
	 * Checks exactly the radio button for the current resolution code and leaves all three
	 * untouched for unknown codes; it calls setChecked directly, so it must run on the UI thread.
	 */
	private void sel_resolu(){
		RadioButton rg3ra1 = (RadioButton) findViewById(R.id.radioOne);
		RadioButton rg3ra2 = (RadioButton) findViewById(R.id.radioTwo);
		RadioButton rg3ra3 = (RadioButton) findViewById(R.id.radioThree);
		switch (camera.get_resolution()) {
		case VIDEO_ACTIVE_RESOLUTION_160_120:
			rg3ra1.setChecked(false);
			rg3ra2.setChecked(false);
			rg3ra3.setChecked(true);
			break;
		case VIDEO_ACTIVE_RESOLUTION_320_240:
			rg3ra1.setChecked(false);
			rg3ra2.setChecked(true);
			rg3ra3.setChecked(false);
			break;
		case VIDEO_ACTIVE_RESOLUTION_640_480:
			rg3ra1.setChecked(true);
			rg3ra2.setChecked(false);
			rg3ra3.setChecked(false);
			break;
		default:
			break;
		}
	}

	/**
	 * Unsubscribes from audio data first so no further notes are queued, then sends a message with
	 * a null obj, which the playback handler treats as the signal to quit its looper.
	 */
	protected void stopAudioPlay(){
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
	    nc.removeObserver(this, "IPCamera_Audio_Notification", camera);
	    
	    if (mChildHandler != null) {
			Message msg = mChildHandler.obtainMessage();
			msg.obj = null;
			mChildHandler.sendMessage(msg);		
		}
	    apthread = null;
	}

	/**
	 * Hands each audio note to the playback thread; notes arriving before the handler exists, or
	 * after it quits, are dropped.
	 */
	public void OnAudio(com.misc1.objc.NSNotification note){
		
		 if (mChildHandler != null) {
			Message msg = mChildHandler.obtainMessage();
			msg.obj = note;
			mChildHandler.sendMessage(msg);
		 }
	}
	
	/**
	 * The local camera shadows the field and may be any camera, because this observer was
	 * registered without an object filter.
	 */
	public void OnAudioStatusChanged(com.misc1.objc.NSNotification note){
		IpCamera camera = (IpCamera)note.object();
		 Log.e("AUDIO STATUS",camera.getHost()+":"+note.userInfo().get("status").toString());
		
		final String status = note.userInfo().get("status").toString();
		final TextView tv = (TextView)findViewById( R.id.audioStatus );
		tv.post(new Runnable() {
			public void run() {
				tv.setText(status);
			}
		});
		if(status.equals("PLAYING")){
			startAudioPlay();
		}
		else if(status.equals("STOPPED")){
			stopAudioPlay();
		}
	}
	
	
	/**
	 * The playback thread builds and initialises its SimpleAudioTrack before creating the handler;
	 * if that throws, the thread ends with mChildHandler still null. The data observer is added
	 * right after start, so notes that arrive before the handler exists are dropped.
	 */
	protected void startAudioPlay(){
		
		apthread = new Thread(new Runnable() {
			public void run() {
				SimpleAudioTrack audioTrack ;
				try{
					 audioTrack = new SimpleAudioTrack(8000 ,2 ,2);
					 audioTrack.init();
					 Log.e("AudioTrack", "Ready");
				}catch (Throwable e)
				{
					Log.e("AudioTrack", "Playback Failed");
					return;
				}
			
				// Looper.prepare must come before new Handler() so the handler binds to this
				// thread and handleMessage runs here.
				Looper.prepare();
				mChildHandler = new Handler() {
					public void handleMessage(Message msg) { //处理消息
						NSNotification note = (NSNotification) msg.obj;
						// A null note comes only from stopAudioPlay; clearing mChildHandler makes
						// later sends no-ops before the loop quits.
						if (note == null ) {
							mChildHandler = null;
							Log.e("AudioTrack","Playback Quit");
							Looper.myLooper().quit();//结束消息循环
						}
						else {
						int play_time =  (Integer)note.userInfo().get("tick");
						int frame_time = (Integer)note.userInfo().get("t");
						int now_time = camera.times(null);
						// Frames more than 10 ticks behind the camera clock are skipped: tick 990
						// with now 1005 gives -15 and is dropped, while tick 996 gives -9 and is
						// played.
						if (play_time - now_time >= -10) {//音频落后过多时丢弃该帧
							NSData audioData = (NSData)note.userInfo().get("data");
								audioTrack.playAudioTrack(audioData.bytes(), 0, audioData.length());
						}
					}
					}
				};
				Looper.loop();
			}
		});
		apthread.start();
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		nc.addObserver(CameraVideo.this, new NSSelector("OnAudio"), "IPCamera_Audio_Notification", camera);
		
		
		
	}
	
	/**
	 * Starts microphone capture on PLAYING and stops it on STOPPED, then shows the status.
	 */
	public void talkStatusChanged(com.misc1.objc.NSNotification note) {
		final String speakStatus = note.userInfo().get("status").toString();
		final TextView tv = (TextView)findViewById( R.id.speakStatus );
		 if(speakStatus.equals("PLAYING")){
		     beginCapture();
		  }
		 else if(speakStatus.equals("STOPPED")){
		        	stopCapturing();
		 }
		
		tv.post(new Runnable() {
				public void run() {
					tv.setText(speakStatus);
				}
			});
	}
	/**
	 * The iscapturing guard keeps a repeated PLAYING from starting a second recorder.
	 */
	protected void beginCapture(){
		if(!iscapturing){
			iscapturing = true;
			arthread = new Thread(){
				public void run(){
					AudioRecord audioRecord = null;
					try {
						int frequency = 8000;
						int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
						int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
						int bufferSize = AudioRecord.getMinBufferSize(frequency,
								channelConfiguration, audioEncoding);
						// Doubling the minimum buffer leaves the recorder room between the
						// 640-byte reads.
						bufferSize *= 2; // twice the minimum size
						audioRecord = new AudioRecord(
								MediaRecorder.AudioSource.MIC, frequency,
								channelConfiguration, audioEncoding, bufferSize);
						// At 8000 Hz, 16-bit mono means 16000 bytes per second, so each 640-byte
						// chunk holds 320 samples, or 40 ms of sound.
						byte[] buffer = new byte[640];
						audioRecord.startRecording();
					    Log.e("AudioTrack", "Begin Recording");
						while (iscapturing) {
							// The count returned by read, not the buffer size, is passed to talk
							// as the length.
							int bufferReadResult = audioRecord.read(buffer, 0, 640);
							camera.talk(buffer, bufferReadResult);
						}
						// Reached once stopCapturing clears the flag; the finally block releases
						// the recorder even when recording failed.
						audioRecord.stop();
						Log.e("AudioTrack", "Stop Recording");
					} catch (Throwable t) {
						Log.e("AudioRecord", "Recording Failed");
					} finally {
						if (audioRecord != null) audioRecord.release();
					}
				}
			};
			arthread.start();
		}
		
	}
	/**
	 * Does not wait: the capture thread finishes its current read before it sees the flag.
	 */
	protected void stopCapturing(){
		iscapturing = false;
		arthread = null;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("CameraVideo的onDestroy方法");
	}
	
	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		Log.e("横竖屏切换之横屏", "in onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
		LinearLayout titleLayout = (LinearLayout)findViewById(R.id.titleLayout);
		ScrollView scrollLayout = (ScrollView) findViewById(R.id.scrollLayout);
		LinearLayout lockLayout = (LinearLayout)findViewById(R.id.lockLayout);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			titleLayout.setVisibility(View.GONE);
			scrollLayout.setVisibility(View.GONE);
			lockLayout.setVisibility(View.GONE);
			MainActivity.radioGroup.setVisibility(View.GONE);
			image.setLayoutParams(new FrameLayout.LayoutParams(display.getWidth(), display.getHeight()));
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){ 
			System.out.println("横竖屏切换之竖屏");
			if (!screenFlag) {
				titleLayout.setVisibility(View.VISIBLE);
				scrollLayout.setVisibility(View.VISIBLE);
				lockLayout.setVisibility(View.GONE);
				MainActivity.radioGroup.setVisibility(View.VISIBLE);
				image.setLayoutParams(layoutParams);
				this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}else {
				//锁定全屏时竖屏也保持全屏
				titleLayout.setVisibility(View.GONE);
				scrollLayout.setVisibility(View.GONE);
				lockLayout.setVisibility(View.GONE);
				MainActivity.radioGroup.setVisibility(View.GONE);
				image.setLayoutParams(new FrameLayout.LayoutParams(display.getWidth(), display.getHeight()));
				this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
	}
	
	/**
	 * Returns false without calling super, so this activity handles no key itself, Back included,
	 * and leaves every key event to other handlers.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
}

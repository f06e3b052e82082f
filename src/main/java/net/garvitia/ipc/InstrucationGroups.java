/*
 * Hosts one child activity at a time inside the container view and switches between the
 * Instruction, IpCameraDetail and BugFeedback screens when the matching notification arrives. Each
 * switch starts the target through the LocalActivityManager under an id taken from its class, then
 * puts that child's decor view into the container. Unless returning is set, the class of the child
 * being replaced is pushed onto activityStack.
 */
package net.garvitia.ipc;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;

import com.misc1.objc.NSNotification;
import com.misc1.objc.NSNotificationCenter;
import com.misc1.objc.NSSelector;

import java.util.Stack;

/**
 * instrucation设计主界面
 */
public class InstrucationGroups extends ActivityGroup {
	public static final String ACTION_SHOW_INSTRUCTION = "show instruction";
	public static final String ACTION_SHOW_IPCAMERA_DETAIL = "show ipcamera detail";
	private ViewGroup container;
	private String curActivity;
//Activity堆栈
	private Stack<Class<?>> activityStack = new Stack<Class<?>>();
	/**
	 * While true, switchToNewView neither pushes onto activityStack nor requests a cleared top.
	 */
	private boolean returning = false;

	public static final String ACTION_SHOW_BUG_FREADBACK = "show bug freadback";
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.instucation_groups);

		container = (ViewGroup) findViewById(R.id.instrucationGroups);
		container.setBackgroundColor(Color.WHITE);
//当前activity
		curActivity = null;
		// Shows Instruction first. The observers are registered after this call, so it does not
		// come from a notification.
		showInstrucationView(null);
		
		//消息通知中心
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		nc.addObserver(this, new NSSelector("ipCameraDetailView"), ACTION_SHOW_IPCAMERA_DETAIL, null);
		nc.addObserver(this, new NSSelector("bugFreadbackView"), ACTION_SHOW_BUG_FREADBACK, null);
		nc.addObserver(this, new NSSelector("showInstrucationView"), ACTION_SHOW_INSTRUCTION, null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// removeObserver stops notifications from reaching the destroyed group.
		NSNotificationCenter.defaultCenter().removeObserver(this);
	}


	public void showInstrucationView(NSNotification note) {
		//移除所以子View
		container.removeAllViews();
		//将当前Activity切换为Instruction
		switchToNewView(Instruction.class, null);
	}
	
	public void ipCameraDetailView(NSNotification note){
		Log.e("ipCameraDetailView", "ipCameraDetailView");
		switchToNewView(IpCameraDetail.class, null);
	}
	
	public void bugFreadbackView(NSNotification note){
		Log.e("bugFreadbackView", "bugFreadbackView");
		switchToNewView(BugFeedback.class, null);
	}
	protected void switchToNewView(Class<?> cls, Bundle bundle){
		boolean cleartop=false;
		//如果不是返回，跳转到Ipcameradetail或者BugFeedback清空Activity堆栈
		//即返回不清空堆栈
		if (!returning&&(cls.equals(BugFeedback.class)||cls.equals(IpCameraDetail.class))) {
			cleartop=true;
		}
		switchToNewView(cls, bundle, cleartop);
		
	}
	protected void switchToNewView(Class<?> cls, Bundle bundle, boolean cleartop) {
		//移除所以子View
		container.removeAllViews();
		//切换当前Activity
		curActivity = cls.toString();

		// This is read before startActivity, so it returns the child being replaced, not the new
		// one.
		Activity activity = getCurrentActivity();
		if (activity != null && !returning) {
			activityStack.push(activity.getClass());
			Log.e("stack", "push "+activity.toString());
		}
		//创建Activity，并且指定切换到cls。
		Intent intent = new Intent(this, cls);
		if (cleartop) {
			// With this flag, LocalActivityManager starts a fresh child rather than reusing the
			// one already under this id.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		if (bundle != null)
		{
			intent.putExtras(bundle);
		}
		//返回Window对象，调用Window.getDecorView() 返回Window表示的view hierarchy的最顶层view对象。
		Window window = getLocalActivityManager().startActivity(curActivity,intent);
		//将新Activity加入到Activity容器视图
		container.addView(window.getDecorView());
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returning false skips the base key handling for the group, Back included.
		return false;
	}
}

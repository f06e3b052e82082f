/*
 * Lists IP cameras found by a LAN search and hands a chosen one on through NSNotificationCenter.
 * Each onResume calls search, which clears the list, takes a Wi-Fi multicast lock and starts
 * IpCamera.search. While the search runs, a progress dialog blocks the buttons and the back button
 * is unclickable. Found devices arrive as "camera.found" notifications and are appended to
 * searchedList on the UI thread. The "IPCamera_Search_Ended_Notification" notification releases
 * the lock, dismisses the dialog and reports an empty result. Selecting a row posts "show
 * property" with a camera built from that row; the buttons post "return", or "show property" with
 * no camera.
 */
package net.garvitia.ipc;

import android.app.Activity;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.misc1.objc.NSDictionary;
import com.misc1.objc.NSNotification;
import com.misc1.objc.NSNotificationCenter;
import com.misc1.objc.NSSelector;
import com.garvitia.ipca.IpCamera;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraSearch extends Activity
{
	private List<Map<String, Object>> searchedList = new ArrayList<Map<String,Object>>();//搜索到的camera列表 
	/**
	 * Created in onCreate and acquired on each search. MulticastLock is reference counted by
	 * default, so the release sites loop on isHeld to drop every hold.
	 */
	private WifiManager.MulticastLock lock = null;//wifi网卡广播锁
	private SimpleAdapter listAdapter = null;
	private DialogToast dialogProgress = null;//等待框
	private final int searchTime = 500; //搜索时间
	private CameraToast toast = null;
	private ListView listView = null;
	private Button backBtn = null;
	/**
	 * Set in onPause and cleared in onResume. While true, search shows no dialog and the end
	 * handler shows no toast.
	 */
	boolean isPauseStatus = false;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_search);
        
        WifiManager manager = (WifiManager) getSystemService(WIFI_SERVICE);
		this.lock = manager.createMulticastLock("wifi lock");
        
		addObserver();
        // Both pop-ups are built on getParent(), the activity that embeds this one.
        toast = new CameraToast(getParent());
        dialogProgress = new DialogToast(getParent());
        dialogProgress.setCanceledOnTouchOutside(false);
        
		listView = (ListView) findViewById(R.id.cameraListView);
		// The adapter keeps a reference to searchedList, so each change to the list is followed by
		// notifyDataSetChanged. Each map must hold "cur_ip", which is shown in R.id.ip.
		listAdapter = new SimpleAdapter(this, searchedList,
				R.layout.search_item,
				new String[] { "cur_ip" },
				new int[] { R.id.ip });
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// position indexes searchedList directly, since the adapter shows that list in
				// order.
				Map<String, Object> map = searchedList.get(position);
				IpCamera camera = new IpCamera((String)map.get("camera_id"),
						(String)map.get("cur_ip"), (String)map.get("cur_ip"), (String)map.get("port"), "admin", "", 1000);
				NSNotificationCenter.defaultCenter().postNotification("show property", camera, null);
			}
		});
		backBtn = (Button) findViewById(R.id.btnReturn);
		backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
            	// Clicks are ignored while the search dialog is showing, here and on the other two
            	// buttons.
            	if (dialogProgress.isShowing()) {
            		
				} else {
            		NSNotificationCenter.defaultCenter().postNotification("return", null, null);
				}
            }
        });
		
		Button refresh = (Button) findViewById(R.id.btnRefresh);
		refresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
            	if (dialogProgress.isShowing()) {
            		
				} else {
					search();
				}
            }
        });
		
		Button manual = (Button) findViewById(R.id.btnManual);
		manual.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
            	
				if (dialogProgress.isShowing()) {
            		
				} else {
		        	NSNotificationCenter.defaultCenter().postNotification("show property", null, null);
				}
            }
        });
	}
    
    public void deviceFound(NSNotification note) 
    {
    	NSDictionary camInfoMap = note.userInfo();//获取搜索结果内容
    	final String ip = (String)camInfoMap.get("cur_ip");
    	final String id = (String)camInfoMap.get("camera_id");
    	final String port = (String)camInfoMap.get("port");
    	
    	if (!ip.equals("0.0.0.0"))
    	{
    		runOnUiThread(new Runnable(){
				public void run() 
				{
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("cur_ip", ip);
					map.put("camera_id", id);
					map.put("port", port);
					searchedList.add(map);	
					listAdapter.notifyDataSetChanged();
				}
			});
    	}
    }
    
    public void searchEndHandler(final NSNotification note)
    {
    	CameraSearch.this.runOnUiThread(new Runnable() {
    		public void run() {
				backBtn.setClickable(true);
				// Releasing until isHeld is false clears every acquire made by earlier search
				// calls.
				while (lock.isHeld()) {
					lock.release();
				}
				dialogProgress.dismiss();
				listAdapter.notifyDataSetChanged();
				
				// The toast appears only when nothing was found and the activity is not paused. An
				// "error" of "OK" shows try_again; any other value shows sock_error.
				int searchedNum = searchedList.size();
				if (searchedNum==0)
				{
    				String searchResult = note.userInfo().get("error").toString();	
    				if (!isPauseStatus) {
    					if (searchResult.equals("OK")) {
    						toast.show(R.string.try_again, Toast.LENGTH_SHORT);
						} else {
							toast.show(R.string.sock_error, Toast.LENGTH_SHORT);
						}	
					}
				}
    		}
		});
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// Returns false without calling super, so this activity skips the base Activity key
    	// handling, Back included.
    	return false;
    }
    
    @Override
    protected void onResume()
    {
    	isPauseStatus = false;
    	search();
		// The back button stays unclickable until searchEndHandler makes it clickable again.
		backBtn.setClickable(false);
		
		searchedList.clear();
		listView.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();
    	super.onResume();
    }

    private void addObserver() {
    	NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        nc.addObserver(this, new NSSelector("deviceFound"), "camera.found", null);
        nc.addObserver(this, new NSSelector("searchEndHandler"), "IPCamera_Search_Ended_Notification", null);
	}

    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	// Removing the observer stops notifications from reaching this destroyed activity.
    	NSNotificationCenter.defaultCenter().removeObserver(this);
    }

    protected void onPause()
    {
    	isPauseStatus = true;
    	dialogProgress.dismiss();
    	toast.hide();
    	super.onPause();
    	
    	// Drops any hold left by a search that is still running when the activity leaves the
    	// foreground.
    	while (lock.isHeld())
    	{
			lock.release();
		}
    }
    
    private void search()
    {
		//清空所有
    	searchedList.clear();
		listAdapter.notifyDataSetChanged();
    	
    	lock.acquire();//锁定广播锁
        // searchTime (500) is passed straight to IpCamera.search.
        IpCamera.CAMERA_ERROR error = IpCamera.search(searchTime);
        if (IpCamera.CAMERA_ERROR.OK == error) 
        {
        	// A search started while paused gets no dialog, so the buttons stay usable.
        	if (!isPauseStatus) {
        		dialogProgress.show();
			}
		}
        else
        {
        	// When the search does not start, the lock is released at once so that no hold is
        	// left.
        	lock.release();
        }	
    }
}

/*
 * Shows the saved downloads in a list built entirely in code, with a bottom toolbar whose one
 * button closes the screen. Rows come from the DataCenter download list. Tapping a row, or picking
 * from its long-press menu, pauses, resumes, restarts, installs or deletes that download according
 * to its status code (0 running, 1 cancelled, 2 finished, 3 failed). The activity implements
 * ICallBack and is handed to every DownloadAppFileTask it creates. The list is redrawn through
 * uiHandler, which both the once-a-second refresh loop and processDownloadApkFile message. An
 * empty list is replaced by a warning panel.
 */
package com.quararex.recommend.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quararex.lib.http.HttpUtil;
import com.quararex.lib.http.ICallBack;
import com.quararex.lib.http.TaskManager;
import com.quararex.lib.task.BaseAsyncTask;
import com.quararex.lib.util.ApkHelper;
import com.quararex.recommend.api.RecommendAPI;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.listview.DownloadItemListAdapter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.model.phoneinfo.ScreenInfo;
import com.quararex.recommend.task.DownloadAppFileTask;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class DownloadActivity extends Activity implements ICallBack, OnItemClickListener {
	
	/**
	 * Sizes in dp; onCreate turns them into pixels with MiscUtil.dp2px before using them.
	 */
	public static final int TOOLBAR_HEIGHT = 45;
	public static final int BUTTON_HEIGHT = 40;
	
	private ListView downloadListView = null;
	private ArrayList<DownloadInfo> downloadListViewItems = null;
	private DownloadItemListAdapter downloadAdapter = null;
	private LinearLayout downloadListViewLayout = null;
	
	static final int LISTVIEWITEM_IMAGE_ID = 10000;
	static final int LISTVIEWITEM_FILE_NAME = 10001;
	static final int LISTVIEWITEM_PERCENT = 10002;
	static final int LISTVIEWITEM_PROCESSBAR = 10003;
	static final int LISTVIEWITEM_TIME = 10004;
	static final int LISTVIEWITEM_PROCESS = 10005;
	static final int LISTVIEWITEM_STATUS = 10006;
	
	/**
	 * Distinct context-menu item ids counting up from Menu.FIRST; onContextItemSelected dispatches
	 * on them.
	 */
	static final int MENU_ID_PAUSE = Menu.FIRST;
	static final int MENU_ID_CANCEL = Menu.FIRST + 1;
	static final int MENU_ID_CONTINUE = Menu.FIRST + 2;
	static final int MENU_ID_DELETE_DOWNLOAD = Menu.FIRST + 3;
	static final int MENU_ID_REDOWNLOAD = Menu.FIRST + 4;
	static final int MENU_ID_INSTALL = Menu.FIRST + 5;
	
	
	private void initListView()
	{
		// From the download notification in a new process, the SDK is not set up yet: this loads
		// its saved downloads.
		if (!RecommendAPI.bInit) {
			RecommendAPI.loadSavedData(this);
		}
		// The adapter shows this list, so every notifyDataSetChanged call redraws whatever these
		// entries hold at that moment.
		downloadListViewItems = DataCenter.getInstance().listDownload.getListArrayData();
	
		downloadAdapter = new DownloadItemListAdapter(this, downloadListViewItems, downloadListView);
		downloadListView.setAdapter(downloadAdapter);	
		downloadListView.setOnItemClickListener(this);
		// Registering makes a long press call onCreateContextMenu with an AdapterContextMenuInfo
		// for the pressed row.
		registerForContextMenu(downloadListView);
	}
	
	
	/**
	 * Created while the activity is constructed on the main thread, so its messages run there;
	 * what 0 redraws the list and any other value is ignored.
	 */
	Handler uiHandler = new Handler() 
	{
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case 0:
				if (downloadAdapter != null)
					downloadAdapter.notifyDataSetChanged();
				break;
			}
			
			super.handleMessage(msg);
		}
		
	};
	
	
	/**
	 * Schedules itself again every 1000 ms, so once started the list refreshes every second until
	 * onDestroy.
	 */
	private Runnable refreshTask = new Runnable() { 
		public void run(){
			
			Message message = new Message();
			message.what = 0;
			uiHandler.sendMessage(message);
			
			// Reposting this same runnable is what keeps the loop alive; removeCallbacks in
			// onDestroy is the only place that stops it.
			uiHandler.postDelayed(this, 1000);
		}  
	}; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		this.setTitle("下载管理");
		
		RelativeLayout topLayout = new RelativeLayout(this);
		topLayout.setBackgroundColor(android.graphics.Color.WHITE);
		RelativeLayout.LayoutParams topLayoutLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		topLayout.setLayoutParams(topLayoutLp);
		
		downloadListViewLayout = new LinearLayout(this);
		LinearLayout.LayoutParams downloadListViewLayoutLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		topLayout.addView(downloadListViewLayout,downloadListViewLayoutLp);
		
		downloadListView = new ListView(this);
		downloadListView.setCacheColorHint(0);
		downloadListViewLayout.addView(downloadListView,downloadListViewLayoutLp);
		
		//init
		initListView();
		
		// The empty-state panel is added beside the list inside downloadListViewLayout and the
		// list is hidden; deleteDownload builds the same panel when the last row is removed.
		if (downloadListViewItems == null || downloadListViewItems.size()==0)
		{//没有下载内容
			LinearLayout noItemWarningLayout = new LinearLayout(this);
			LinearLayout.LayoutParams noItemWarningLayoutLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
			noItemWarningLayout.setBackgroundColor(android.graphics.Color.WHITE);
			noItemWarningLayout.setGravity(Gravity.CENTER);
			downloadListViewLayout.addView(noItemWarningLayout,noItemWarningLayoutLp);
			
			ImageView warningImage = new ImageView(this);
			warningImage.setBackgroundResource(MiscUtil.getDrawableResIDByName(this, "sdw_warning"));
			noItemWarningLayout.addView(warningImage);
			
			
			TextView txtView = new TextView(this);
			txtView.setTextColor(android.graphics.Color.BLACK);	
			txtView.setText("亲，没有下载内容哦");
			txtView.setTextSize(20);
			noItemWarningLayout.addView(txtView);
			noItemWarningLayout.setVisibility(View.VISIBLE);
			
			downloadListView.setVisibility(View.GONE);
			
			
		}
		else
		{
			downloadListView.setVisibility(View.VISIBLE);
		}
		
		
		RelativeLayout btnOuterLayout = new RelativeLayout(this);
		btnOuterLayout.setBackgroundColor(0xFF333333);
		// The toolbar spans the bottom edge, TOOLBAR_HEIGHT dp tall, and is drawn over the list's
		// lower part because both are children of the same RelativeLayout and it is added later.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, MiscUtil.dp2px(TOOLBAR_HEIGHT));
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		topLayout.addView(btnOuterLayout,layoutParams);
		
		
		Button btn = new Button(this);
		OnTouchListener touchListener = 
			new OnTouchListener(){
			// Swaps the pressed and normal images on down and up; returning false leaves the touch
			// to the button, so closeBtnClickListener still fires.
			public boolean onTouch(View v, MotionEvent event){
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					btn.setBackgroundResource(MiscUtil.getDrawableResIDByName(DownloadActivity.this, "sdw_back_h"));
				}else if (event.getAction() == MotionEvent.ACTION_UP){
					btn.setBackgroundResource(MiscUtil.getDrawableResIDByName(DownloadActivity.this, "sdw_back_n"));
				}
				return false;
			}
		};
		
		btn.setId(1000);
		btn.setHeight(MiscUtil.dp2px(BUTTON_HEIGHT));
		btn.setWidth(MiscUtil.dp2px(BUTTON_HEIGHT));
		btn.setBackgroundResource(MiscUtil.getDrawableResIDByName(this, "sdw_back_n"));
		btn.setOnTouchListener(touchListener);
		btn.setOnClickListener(closeBtnClickListener);
		
		// A width of 320 is used when ScreenInfo has no instance.
		int nScreenWidth = 320;
		ScreenInfo sInfo = ScreenInfo.getInstance();
		if (sInfo != null)
		{
			nScreenWidth =sInfo.getHorizontalSize();
		}
		// Centres the square button in a cell one fifth of the screen wide; for example, with
		// width 320 and 40 dp equal to 40 px, the cell is 64 px and each side gets (64 - 40) / 2 =
		// 12 px of padding.
		int nHPadding = (nScreenWidth / 5 - MiscUtil.dp2px(BUTTON_HEIGHT))/2;
		RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams(nScreenWidth / 5, ViewGroup.LayoutParams.FILL_PARENT);
		btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		RelativeLayout btnLayout = new RelativeLayout(this);
		btnLayout.setLayoutParams(new RelativeLayout.LayoutParams(nScreenWidth / 5, ViewGroup.LayoutParams.FILL_PARENT));
		btnLayout.setGravity(Gravity.CENTER);
		btnLayout.setPadding(nHPadding, MiscUtil.dp2px(5), nHPadding, MiscUtil.dp2px(5));
		btnLayout.addView(btn);
		
		btnOuterLayout.addView(btnLayout,btnLayoutParams);
		
		this.setContentView(topLayout);
		
		
		//启动UI定时刷新
		uiHandler.postDelayed(refreshTask, 3000); 
		
		
	
	}
	
	@Override
	protected void onDestroy() {
		// The refresh timer started in onCreate ends with the screen.
		uiHandler.removeCallbacks(refreshTask);
		super.onDestroy();
	}
	
	OnClickListener closeBtnClickListener = new OnClickListener(){
		public void onClick(View v) {
			DownloadActivity.this.finish();
		}
	};
	
	
	@Override    
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {    
		  
		 DownloadInfo dInfo = null;
		 AdapterView.AdapterContextMenuInfo info;
		  try{
			  
			  info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		 }
	     catch(ClassCastException e)
	     {
	    	 Log.e("Rmd1.0.3", "bad menuInfo", e);
	         return;
	     }

		  // Takes the long-pressed row by its position; a status outside 0 to 3 adds no items, so
		  // no menu is shown.
		  dInfo = (DownloadInfo)downloadListView.getAdapter().getItem(info.position);
		  //get file status
		  if (dInfo != null)
		  {
			  
			  // Status 0 offers pause, which is handled as cancel, and delete; 1 or 3 offer
			  // resume, restart and delete; 2 offers install and delete.
			  if (dInfo.nStatus == 0)
			  {//正在下载中
				  menu.add(0, MENU_ID_CANCEL, 0, "暂停下载");
				  menu.add(0, MENU_ID_DELETE_DOWNLOAD, 0, "删除该软件");
			  } 
			  else if (dInfo.nStatus == 1 || dInfo.nStatus == 3)
			  {//下载被取消或下载失败
				  menu.add(0, MENU_ID_CONTINUE, 0, "继续下载");
				  menu.add(0, MENU_ID_REDOWNLOAD, 0, "重新下载");
				  menu.add(0, MENU_ID_DELETE_DOWNLOAD, 0, "删除该软件");
			  }
			  else  if (dInfo.nStatus == 2)
			  {//下载完成
				  menu.add(0, MENU_ID_INSTALL, 0, "安装软件");
				  menu.add(0, MENU_ID_DELETE_DOWNLOAD, 0, "删除该软件");
			  }
		  }

	}
	
	@Override    
	public boolean onContextItemSelected(MenuItem item) {
		
		// Looks the entry up by the row id, not the position; a null entry returns false, and an
		// id the switch does not match still returns true.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		long nIndex = menuInfo.id;
		DownloadInfo info = downloadAdapter.getItem((int)nIndex);
		if (info == null)
			return false;
		
		  switch (item.getItemId()) {
	      case MENU_ID_CANCEL:    
	    	  cancelDownloading(info);
	    	  return true;
	      case MENU_ID_CONTINUE:    
	    	  continueDownloading(info);
	    	  return true;
	      case MENU_ID_DELETE_DOWNLOAD:    
	    	  deleteDownload(info);
	    	  return true;
	      case MENU_ID_REDOWNLOAD:    
	    	  reDownloading(info);
	    	  return true;
	      case MENU_ID_INSTALL:    
	    	  installDownload(info.strLocalPath);
	    	  return true;
		  }
	    return true;    
	}  
	

	
	private void continueDownloading(DownloadInfo dInfo)
	{
		if (dInfo == null)
			return;
		
		
		// With no AppInfo for the key, no task starts and the status stays as it was.
		AppInfo aInfo = DataCenter.getInstance().getAppInfoList().getAppInfo(dInfo.strAppKey);
		if (aInfo != null)
		{
			//启动下载APK任务
			DownloadAppFileTask downloadTask = new DownloadAppFileTask(this, this);
			downloadTask.setUrl(dInfo.strFileUrl);
			downloadTask.setSavePath(Settings.getAppDownloadPath(this));
			downloadTask.setContinue(true);
			downloadTask.setAppKey(dInfo.strAppKey, dInfo.strFileTitle);
			downloadTask.setAppBitmap(dInfo.bitmap);
			// Resumes under the entry's existing nCookie with setContinue(true), whereas
			// reDownloading calls addTask with setContinue(false); both set status 0 at once,
			// before the task reports back.
			TaskManager.continueTask(dInfo.nCookie, downloadTask, null, false);
			dInfo.nStatus = 0;
			downloadAdapter.notifyDataSetChanged();
		}
		
	}
	
	/**
	 * 重新下载
	 */
	private void reDownloading(DownloadInfo dInfo)
	{
		if (dInfo == null)
			return;
		
		
		AppInfo aInfo = DataCenter.getInstance().getAppInfoList().getAppInfo(dInfo.strAppKey);
		if (aInfo != null)
		{
			//启动下载APK任务
			DownloadAppFileTask downloadTask = new DownloadAppFileTask(this, this);
			downloadTask.setUrl(dInfo.strFileUrl);
			downloadTask.setSavePath(Settings.getAppDownloadPath(this));
			downloadTask.setContinue(false);
			downloadTask.setAppKey(dInfo.strAppKey, dInfo.strFileTitle);
			downloadTask.setAppBitmap(dInfo.bitmap);
			TaskManager.addTask(downloadTask, null, false);
			dInfo.nStatus = 0;
			downloadAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 取消下载 
	 */
	private void cancelDownloading(DownloadInfo dInfo)
	{
		if (dInfo != null)
		{
			// The running task is found by the entry's nCookie. Status becomes 1 only when a task
			// was found, but the entry is written to the database either way.
			BaseAsyncTask httpAsync = TaskManager.getInstance().getTask(dInfo.nCookie);
			if (httpAsync!=null)
			{
				httpAsync.cancelTask();
				dInfo.nStatus = 1;
				downloadAdapter.notifyDataSetChanged();
			}
			
			DataCenter.getInstance().getDB().addDownloadInfo(dInfo);
		}
	}
	
	/**
	 * 安装下载文件，必须是APK文件
	 */
	private void installDownload(String strApkPath)
	{
		if (strApkPath != null)
			ApkHelper.installApk(this, strApkPath);
	}
	
	
	/**
	 * If delete throws, the file is marked for removal when the virtual machine exits, and the
	 * method returns without throwing.
	 */
	private void FroceDelete(File file) throws Exception { 

	     try { 
	    	 file.delete();  
	     }catch(Exception e) {  
	    	
	    	file.deleteOnExit();
	    	
	             return; 
	     } 
	     finally { 
	    	 file.exists(); 
	    	 
	     } 
	}
	
	
	/**
	 * 删除下载
	 */
	private void deleteDownload(DownloadInfo dInfo)
	{
		//取消下载
		cancelDownloading(dInfo);
		//删除文件
		File localFile = new File(dInfo.strLocalPath);
		// dInfo must be non-null, since its fields are read right after the cancel. Cancelling
		// first stops any running task before its file is removed. Errors from the delete are
		// swallowed, so the list and database entries go even if the file stays.
		try {
			FroceDelete(localFile);
		} catch (Exception e) {
			
		}
		
		//删除listview中的数据
		DownloadInfoList downloadList = DataCenter.getInstance().listDownload;
		if (downloadList!= null)
		{
			DataCenter.getInstance().listDownload.deleteDownloadInfo(dInfo.strAppKey);
		}
		
		//删除数据库中的数据
		DataCenter.getInstance().getDB().deleteDownloadInfo(dInfo.strAppKey);
		
		
		
		//force refresh listview
		downloadAdapter.notifyDataSetChanged();
		
		
		//不管什么情况，先把通知栏消掉
		NotificationManager updateNotificationManager = 
			(NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// The entry's nCookie doubles as its notification id, so this clears the notification for
		// this one download.
		updateNotificationManager.cancel(dInfo.nCookie);
		
		//判断是否为0
		int nCount = downloadAdapter.getCount();
		// The count is read after the list and adapter were updated, so removing the last row
		// switches to the empty panel without reopening the screen.
		if (nCount==0)
		{
			//空了，把界面清掉
			LinearLayout noItemWarningLayout = new LinearLayout(this);
			LinearLayout.LayoutParams noItemWarningLayoutLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
			noItemWarningLayout.setBackgroundColor(android.graphics.Color.WHITE);
			noItemWarningLayout.setGravity(Gravity.CENTER);
			downloadListViewLayout.addView(noItemWarningLayout,noItemWarningLayoutLp);
			
			ImageView warningImage = new ImageView(this);
			warningImage.setBackgroundResource(MiscUtil.getDrawableResIDByName(this, "sdw_warning"));
			noItemWarningLayout.addView(warningImage);
			
			
			TextView txtView = new TextView(this);
			txtView.setTextColor(android.graphics.Color.BLACK);	
			txtView.setText("亲，没有下载内容哦");
			txtView.setTextSize(20);
			noItemWarningLayout.addView(txtView);
			noItemWarningLayout.setVisibility(View.VISIBLE);
			
			downloadListView.setVisibility(View.GONE);
		}
	}
	
	
	public void processDownloadApkFile(Map<String, Object> map)
	{
		Integer nError = (Integer) map.get("errcode");
		String strAppKey = (String) map.get("appkey");
		
		// Success sends what 0 to uiHandler to redraw the list, and error 110 returns with the
		// entry unchanged. Any other code, including a missing errcode, marks the entry for appkey
		// as failed (status 3) without a redraw; the next tick of the refresh loop shows the
		// change.
		if (nError!=null && nError.intValue() == HttpUtil.ERROR_SUCCESS)
		{//如果成功
			//刷新列表
			Message message = new Message();
			message.what = 0;
			uiHandler.sendMessage(message);
		}
		else if (nError != null && nError.intValue() == 110)
		{//SD卡剩余空间不足
			return;
		}
		else
		{//下载失败
			DownloadInfo dInfo = DataCenter.getInstance().listDownload.getDownloadInfo(strAppKey);
			if (dInfo!= null)
			{
				dInfo.nStatus = 3;
			}
			
		}
	}
	
	
	public void doCallBack(Map<String, Object> map) {
		 // Only DownloadAppFileTask results are handled, and a non-blank path installs that APK at
		 // once; other task types fall through, and a missing type is logged.
		 Integer msgType = (Integer) map.get("tasktype");
         if (msgType == null) {
                 Log.d("Rmd1.0.3",
                                 "can't find type in response type");
                 return;
         }
         switch (msgType) {
	         case DownloadAppFileTask.TASK_TYPE: {
		             String strPath = (String) map.get("path");
		             if (strPath!= null && !strPath.trim().equalsIgnoreCase(""))
		            	 ApkHelper.installApk(this,strPath);
		         }
		         break;
         }
		
	}
	
	public void onItemClick(AdapterView<?> data, View parent, int nIndex, long id) {
    	Log.d("Rmd1.0.3", "click item");
    	
    	// Rows are read from downloadListViewItems by position. A tap does what the matching menu
    	// action does for status 0, for 1 or 3, and for 2; any other status does nothing.
    	DownloadInfo info = downloadListViewItems.get(nIndex);
    	if (info == null)
    	{
    		return;
    	}
    	
    	
    	if (info.nStatus == 0)	//正在下载
    	{//正在下载，点击，去掉下载
    		cancelDownloading(info);
    		return;
    	}
    	else if (info.nStatus == 1 ||	//被取消
    			 info.nStatus == 3)		//下载失败
    	{//继续下载
    		continueDownloading(info);
    		return;
    	}
    	else if (info.nStatus == 2)	//下载完成
    	{//直接安装吖
    		String strApkPath = info.strLocalPath;
    		if (strApkPath != null)
				ApkHelper.installApk(this, strApkPath);
    		return;
    	}
    	
		
	}
	
    
	
}

/*
 * Shows an incoming push message as a dialog over a black, full-screen activity that is visible on
 * the lock screen. onCreate builds it from the launching intent's msg, title and packageName
 * extras and from that package's preferences, and takes a wake lock through PushWakeLock first if
 * the screen is off. GzData.STATUS_APP picks one of two button sets: one launches the app's main
 * class or exits, the other exits or sends the user home, and only the second also closes itself
 * after five seconds. A screen-off receiver, registered in onCreate and removed in onDestroy, also
 * closes the popup, and isClose decides in onDestroy whether the whole process ends.
 */
package com.obvono.lib.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class C2dmPushPopup extends Activity {
	
	/**
	 * Static, so it is shared by every instance: the timer and the screen-off receiver act on
	 * whichever popup's dialog was created last.
	 */
	static AlertDialog dialog = null;
	GzPrefData _pref;
	
	AlertDialog.Builder builder = null;
	
	/**
	 * Read in onDestroy: true makes it call System.exit(0). The exit buttons set it to true, while
	 * the launch, home and screen-off paths leave it false.
	 */
	private boolean isClose = false;
	
	final int NOTI_ID = 2115637;
	NotificationManager notiManager = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature has to come before any content is set, so it precedes
		// setContentView below.
		super.onCreate(savedInstanceState);
		
		GzUtil.ShowLogD("C2dmPushPopup", "onCreate");

	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		// An empty black layout is the only content, so the dialog shows over plain black instead
		// of whatever was behind.
		LinearLayout linear = new LinearLayout(getApplicationContext());
		linear.setBackgroundColor(Color.BLACK);
		setContentView(linear);
		
		// Registered before the dialog exists; onDestroy unregisters it, so each creation must be
		// paired with a destroy.
		registReceive();
		// The launching intent must carry extras. msg and title may be absent; a missing or empty
		// title falls back to the app name below.
		String sndMsg = getIntent().getExtras().getString("msg");
		String sndTitle = getIntent().getExtras().getString("title");
		String packageName = getIntent().getExtras().getString("packageName");
		
		GzUtil.ShowLogD("C2dmPushPopup",packageName);
		
		_pref = GzPrefData.getGzPreference(C2dmPushPopup.this,packageName);
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The wake lock is taken only when the screen is off. PushWakeLock releases it after 5000
		// ms, or earlier through the timer at the end of onCreate.
		if(!pm.isScreenOn()) wakeScreen();
		
		int app_name_id = GzAppData.getGzBasicData(this).getResId("app_name", "string");
		
		String dialog_ok,dialog_cancel;
		// Only the exact code "ko" gets Korean labels; every other language gets "Play"/"Ok". The
		// positive button is always the "Play" label.
		if(GzAppData.getGzBasicData(this).getLanguage().equals("ko")) {
			dialog_ok = "실행";
			dialog_cancel = "확인";
		} else {
			dialog_ok = "Play";
			dialog_cancel = "Ok";
		}

		// The drawable is looked up by the name stored under GZ_ICON_NAME, defaulting to "icon".
		int icon_id = GzAppData.getGzBasicData(this).getResId(_pref.getString(GzData.GZ_ICON_NAME,"icon"), "drawable");
		
		// STATUS_APP starts at 0x100003, the same value as DESTORY_APP, so this branch is taken
		// until other code stores a different status.
		if(GzData.STATUS_APP == GzData.DESTORY_APP) {
			GzUtil.ShowLogD("C2dmPushPopup",  "turn on app");
			builder = new AlertDialog.Builder(this)
				.setIcon(icon_id)
			    .setMessage(sndMsg)
			    .setCancelable( false )			    
			    .setPositiveButton(dialog_ok, new DialogInterface.OnClickListener() {
			          public void onClick(DialogInterface dialog, int whichButton){
			             dialog.dismiss();
			             removeNotiIcon();
			             
			             isClose = false;
			             
			             // Launches the app's main activity by explicit component: the package
			             // comes from GzAppData and the class name from the GZ_MAIN_CLASS
			             // preference.
			             Intent intent = new Intent();
		    			 intent.setComponent(new ComponentName(GzAppData.getGzBasicData(C2dmPushPopup.this).getPackageName(),
		    			 _pref.getString(GzData.GZ_MAIN_CLASS,null)));
			             startActivity(intent); 
			             finish();
			          }
			      })
			      .setNegativeButton(dialog_cancel, new DialogInterface.OnClickListener() {
			          public void onClick(DialogInterface dialog, int whichButton){
			             dialog.dismiss();
			             removeNotiIcon();
			             
			             // Marks the process for exit, so onDestroy calls System.exit(0) once
			             // finish() completes.
			             isClose = true;
			             
			             finish();
			          }
			      });
			
			if(sndTitle!=null && !sndTitle.equals(""))
				builder.setTitle(sndTitle);
			else 
				builder.setTitle(app_name_id);
			
	        dialog = builder.create();
	        dialog.show(); 
		  } else {
			  GzUtil.ShowLogD("C2dmPushPopup",  "resume app");
			  builder = new AlertDialog.Builder(this)
				.setIcon(icon_id)
			    .setMessage(sndMsg)
			    .setCancelable( false )
			    .setPositiveButton(dialog_ok, new DialogInterface.OnClickListener() {
			          public void onClick(DialogInterface dialog, int whichButton){
			             dialog.dismiss();
			             removeNotiIcon();
			             
			             isClose = true;
			             
			             finish();
			          }
			      })
			      .setNegativeButton(dialog_cancel, new DialogInterface.OnClickListener() {
			          public void onClick(DialogInterface dialog, int whichButton){
			             dialog.dismiss();
			             removeNotiIcon();
			             
			             isClose = false;
			             
			             //홈화면 이동
			             Intent intent = new Intent(Intent.ACTION_MAIN);
			    		 intent.addCategory(Intent.CATEGORY_HOME);
			    		 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    		 startActivity(intent);
			             finish();
			          }
			      });
			if(sndTitle!=null && !sndTitle.equals(""))
				builder.setTitle(sndTitle);
			else 
				builder.setTitle(app_name_id);
			
			// Unlike the first branch, this dialog does not wait only for a button; the timer
			// below can close it.
			dialog = builder.create();
	        dialog.show(); 
	        //5sec close
	        new Handler().postDelayed(new Runnable() {
	            @Override
	            public void run() {
	            	// Closes the popup 5000 ms after showing if the user has not answered,
	            	// releasing the wake lock first; isClose stays false, so the process survives.
	            	// A popup already closed leaves alone the dialog of any popup shown since.
	            	if(!isFinishing() && dialog!=null && dialog.isShowing()) {
	                    PushWakeLock.releaseLock();
	                    dialog.dismiss();
	            		finish();
	            	}                      
	            }
	        }, 5000);
		  }
	}

	/**
	 * Cancels the notification posted under NOTI_ID, so the status-bar entry disappears once the
	 * user answers.
	 */
	private void removeNotiIcon() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTI_ID); 
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Turning the screen off while the popup shows closes it without ending the process.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
			{
				if(dialog.isShowing()) {
					isClose = false;
					dialog.dismiss();
					finish();
				}
			}
		}
	};
	
	public void registReceive()
	 {
	  IntentFilter intentfilter = new IntentFilter();
	  intentfilter.addAction(Intent.ACTION_SCREEN_OFF);
	  registerReceiver(receiver, intentfilter);
	 }
	
	public void wakeScreen() 
	{
		PushWakeLock.acquireWakeLock(this);
	}
	
	/**
	 * The receiver is unregistered before any exit. With isClose true, System.exit(0) ends the
	 * whole process, not just this activity.
	 */
	@Override protected void onDestroy()
	{
	 super.onDestroy();
	 unregisterReceiver(receiver);
	 
	 if(isClose)
		 System.exit(0);
	}
}

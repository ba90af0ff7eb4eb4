/*
 * Handles two kinds of push broadcasts: registration results and incoming messages. For a
 * registration, the token goes to GzUtil, and then send2Server runs on a background AsyncTask. It
 * builds a device id, encrypts a "::"-joined record, sends it inside a URL, and saves the
 * registration id in preferences when the reply is "0000". For a message, getMessage posts a
 * notification and may start a popup activity, and a static listener, if set, is told of the
 * message with a foreground or background status. onReceive sets _pref before either path, and
 * every later method reads it, so that order is required.
 */
package com.obvono.lib.receiver;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.obvono.dungeons.util.Base64;
import com.obvono.lib.MCrypt;
import com.obvono.lib.utils.GzAppData;
import com.obvono.lib.utils.GzData;
import com.obvono.lib.utils.GzPrefData;
import com.obvono.lib.utils.GzUtil;
import com.obvono.lib.utils.PushWakeLock;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;

public class GCMReceiver extends BroadcastReceiver {

	/**
	 * send2Server compares the whole reply body with this value, and only an exact match stores
	 * the registration id.
	 */
	final String RETURN_RESULT_OK = "0000";
	/**
	 * Every notification is posted under this one id, so a new push replaces the previous
	 * notification instead of adding another.
	 */
	final int NOTI_ID = 2115637;
	/**
	 * Passed as the first listener argument when GzData.STATUS_APP is anything other than
	 * PAUSED_APP; BACKGROUND_APP is passed when it equals PAUSED_APP.
	 */
	public static final int FOREGROUND_APP = 0;
	public static final int BACKGROUND_APP = 1;
	/**
	 * Static, so it is shared by all receiver instances and stays set between broadcasts until it
	 * is replaced.
	 */
	private static OnReceiveResultListener mOnReceiveResultListener = null;
	private Context mContext;
	private boolean isTest = true;
	private String urlStr = "";
	/**
	 * Assigned at the top of onReceive. setNotification is public and reads it, so calling it on
	 * an instance that has not run onReceive finds it null.
	 */
	private GzPrefData _pref;
	
	/**
	 * onReceive picks the overload from the extras: the four-argument one when player_id and
	 * play_code are both non-empty, else the three-argument one when msg_count parses to a
	 * non-zero number, else the two-argument one.
	 */
	public static interface OnReceiveResultListener{
		public void OnReceiveResult(int STATUS, String msg);//푸시 보냈을 때 로컬 알림창 띄운 후에도 리스너 호출함.
		public void OnReceiveResult(int STATUS, String msg, int msgCount);
		public void OnReceiveResult(int STATUS, String msg, String player_id, String play_code);
	}
	
	/**
	 * Passing null returns onReceive to the path where messages only produce notifications and no
	 * callback.
	 */
	public static void setOnReceiveResultListener(OnReceiveResultListener listener){
		mOnReceiveResultListener =listener; 
	}
	
	public static OnReceiveResultListener getReceiveResultListener(){
		return mOnReceiveResultListener;
	}
	/**
	 * getAction() must be non-null, because equals is called on it. Actions other than the two
	 * compared here are ignored.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		GzUtil.ShowLogI("test_gcm", "data:"+intent.getAction());
		_pref = GzPrefData.getGzPreference(context);
		if(intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")){
			getRegistrationId(context, intent);
		}else if(intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")){
			if( mOnReceiveResultListener==null){
				getMessage(context, intent);
				GzUtil.ShowLogI("test_gcm", "just called in onReceive!!");
			}else{
				GzUtil.ShowLogI("test_gcm", "listener is not null");
				// When paused, a notification is shown and the listener is called. When not
				// paused, only the listener runs and no notification is posted.
				if(GzData.STATUS_APP==GzData.PAUSED_APP){
					GzUtil.ShowLogI("test_gcm", "app paused");
					getMessage(context, intent);
					if(intent.getExtras().getString("player_id")!=null && !intent.getExtras().getString("player_id").equals("")
							&& intent.getExtras().getString("play_code")!=null && !intent.getExtras().getString("play_code").equals("")){
						GzUtil.ShowLogI("test_gcm", "get play info");
						mOnReceiveResultListener.OnReceiveResult(BACKGROUND_APP, intent.getExtras().getString("msg"), intent.getExtras().getString("player_id"), intent.getExtras().getString("play_code"));
					}else if(intent.getExtras().getString("msg_count")!=null && Integer.parseInt(intent.getExtras().getString("msg_count"))!=0){
						GzUtil.ShowLogI("test_gcm", "get msg count");
						mOnReceiveResultListener.OnReceiveResult(BACKGROUND_APP, intent.getExtras().getString("msg"), Integer.parseInt(intent.getExtras().getString("msg_count")));
					}else{
						GzUtil.ShowLogI("test_gcm", "get just msg");
						mOnReceiveResultListener.OnReceiveResult(BACKGROUND_APP, intent.getExtras().getString("msg"));
					}
				}else{
					GzUtil.ShowLogI("test_gcm", "app not paused");
					if(intent.getExtras().getString("player_id")!=null && !intent.getExtras().getString("player_id").equals("")
							&& intent.getExtras().getString("play_code")!=null && !intent.getExtras().getString("play_code").equals("")){
						GzUtil.ShowLogI("test_gcm", "get play info");
						mOnReceiveResultListener.OnReceiveResult(FOREGROUND_APP, intent.getExtras().getString("msg"), intent.getExtras().getString("player_id"), intent.getExtras().getString("play_code"));
					}else if(intent.getExtras().getString("msg_count")!=null && Integer.parseInt(intent.getExtras().getString("msg_count"))!=0){
						GzUtil.ShowLogI("text_gcm", "get msg count");
						mOnReceiveResultListener.OnReceiveResult(FOREGROUND_APP, intent.getExtras().getString("msg"), Integer.parseInt(intent.getExtras().getString("msg_count")));
					}else{
						GzUtil.ShowLogI("test_gcm", "get just msg");
						mOnReceiveResultListener.OnReceiveResult(FOREGROUND_APP, intent.getExtras().getString("msg"));
					}
				}
			} 
		}
	}
	
	/**
	 * The token is handed to GzUtil first, so it is kept even if the server request later fails.
	 */
	private void getRegistrationId(final Context context, Intent intent){
		final String r_id = intent.getExtras().getString("registration_id");
		GzUtil.ShowLogI("test_gcm", "impo registration_id: " + r_id);
		GzUtil.setGCMToken(r_id);
		// The request goes off the main thread, which the receiver is called on.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				send2Server(context, r_id);
				return null;
			}
		}.execute();
	}
	
	/**
	 * Builds a device id, encrypts a registration record chosen by the GZ_GCM_URL and GZ_GCM_BODY
	 * preferences, and sends it. It must run off the main thread because it does blocking network
	 * I/O.
	 */
	private void send2Server(Context context, String reg_id){
		HttpURLConnection con = null;
		OutputStream os = null;
		BufferedReader in = null;
		ByteArrayOutputStream bao = null;
		
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String phoneNum = tm.getLine1Number();
		// A stored GZ_GZM_DEVICEID takes precedence. It is only read here, never written.
		String get_device_id = _pref.getString("GZ_GZM_DEVICEID", null);
		String device_id = null;
		
		if(get_device_id != null){
			device_id = get_device_id;
		}else{
			// Non-digits are stripped from the phone number. For example, device id "ABC" with
			// phone "+82 10-1234" gives "ABC_82101234".
			if(phoneNum == null || phoneNum.equals(""))
				device_id = tm.getDeviceId();	
			else 
				device_id = tm.getDeviceId()+"_"+phoneNum.replaceAll("\\D", "");	
			
			// No usable device id: derive one from device id, SIM serial and Android id
			if(device_id == null || device_id.equals("")){
				final String tmDevice, tmSerial, androidId;
				// Prefixing with "" turns a null result into the text "null", so hashCode below
				// never meets null.
				tmDevice = "" + tm.getDeviceId();
			    tmSerial = "" + tm.getSimSerialNumber();
			    androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(),
			            android.provider.Settings.Secure.ANDROID_ID);

			    // The high 64 bits come from the Android id hash, and the low 64 bits pack the
			    // device id hash into the upper half ORed with the SIM serial hash.
			    UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
			    device_id = deviceUuid.toString();
			    // Removing dashes turns the 36-character UUID text into 32 hex characters.
			    device_id = device_id.replace("-", "");
			}
		}
		
		
		String body = "";
		String packageName = "";
		String before_encrypt = ""; 
		MCrypt mcrypt = new MCrypt("AES/CBC/NoPadding");
		try {  
			packageName = GzAppData.getGzBasicData(context).getPackageName();
			// The record uses the last package segment and the first two locale characters:
			// "com.obvono.dungeons" with locale "ko_KR" gives "dungeons" and "ko". Any exception
			// here is caught and leaves body as "". A missing GZ_TABLE_NAME is appended as the
			// text "null".
			String[] temp = packageName.split("\\.");
            before_encrypt = device_id + "::" + reg_id + "::" + temp[temp.length-1] + "::" + Locale.getDefault().toString().substring(0, 2) + "::" + 
								context.getPackageManager().getPackageInfo(packageName, 0).versionName+"::"+ _pref.getString("GZ_TABLE_NAME", null);
            // The encrypted bytes are hex-encoded so they can be placed directly in the URL query.
            body = MCrypt.bytesToHex(mcrypt.encrypt(before_encrypt));
        } catch(Exception e) { 
            e.printStackTrace();
        }
		
		// The flag only chooses the default host and adds logging. URL selection is otherwise the
		// same in both branches.
		if(GzUtil.isGCMTest) {

			String get_gcm_url = _pref.getString("GZ_GCM_URL", null);
			String get_gcm_body = _pref.getString("GZ_GCM_BODY", null);
			
			// There are four cases. With neither preference set, the default host is used with a
			// device_info query. With only a URL containing "Casino" or "Bingo", a different
			// record is Base64-encoded, encrypted and appended. With both set, the stored body
			// plus the registration id is sent. Anything else uses url + "?device_info=".
			if(get_gcm_url == null && get_gcm_body == null){
				urlStr = "http://dev.pushhost.example/aplatform/gcm/registDevice?device_info="+body;
			} else if(get_gcm_url != null && get_gcm_body == null && (get_gcm_url.contains("Casino") || get_gcm_url.contains("Bingo"))){
				try{
					// This record differs from the default one: it has the full package name, the
					// full locale text and the app version, and it is Base64-encoded before
					// encryption.
					before_encrypt = device_id + "::" + reg_id + "::" + GzAppData.getGzBasicData(context).getPackageName() +"::"+ Locale.getDefault().toString() +"::"+
							GzAppData.getGzBasicData(context).getAppVersion();
					body = MCrypt.bytesToHex(mcrypt.encrypt(Base64.encode(before_encrypt.getBytes())));
				} catch(Exception e) {
					e.printStackTrace();
				}
				// The body is appended with no separator, so the stored URL must already end with
				// whatever the server expects.
				urlStr = get_gcm_url+body;
			} else if(get_gcm_url != null && get_gcm_body != null){
				try {
					String plain = get_gcm_body+"::"+reg_id;
					body = MCrypt.bytesToHex(mcrypt.encrypt(Base64.encode(plain.getBytes())));
		        } catch(Exception e) {
		            e.printStackTrace();
		        }
				urlStr = get_gcm_url + body;
			}else { 
					// This also covers a stored body with no URL. Null is then concatenated as
					// "null", new URL throws, the catch below absorbs it, and nothing is sent.
					urlStr = get_gcm_url+"?device_info="+body;
			}
			

			GzUtil.ShowLogD("GCMReceiver", "full_url : " + urlStr);
			GzUtil.ShowLogD("GCMReceiver", "parameter : " + before_encrypt);

		} else {
			String get_gcm_url = _pref.getString("GZ_GCM_URL", null);
			String get_gcm_body = _pref.getString("GZ_GCM_BODY", null);
			
			if(get_gcm_url == null && get_gcm_body == null){
				urlStr = "http://ad.pushhost.example/aplatform/gcm/registDevice?device_info="+body;
			} else if(get_gcm_url != null && get_gcm_body == null && (get_gcm_url.contains("Casino") || get_gcm_url.contains("Bingo"))){
				try{
					before_encrypt = device_id + "::" + reg_id + "::" + GzAppData.getGzBasicData(context).getPackageName() +"::"+ Locale.getDefault().toString() +"::"+
							GzAppData.getGzBasicData(context).getAppVersion();
					body = MCrypt.bytesToHex(mcrypt.encrypt(Base64.encode(before_encrypt.getBytes())));
				} catch(Exception e) {
					e.printStackTrace();
				}
				urlStr = get_gcm_url+body;
			} else if(get_gcm_url != null && get_gcm_body != null){
				try {
					String plain = get_gcm_body+"::"+reg_id;
					body = MCrypt.bytesToHex(mcrypt.encrypt(Base64.encode(plain.getBytes())));
		        } catch(Exception e) {
		            e.printStackTrace();
		        }
				urlStr = get_gcm_url + body;
			}else { 
					urlStr = get_gcm_url+"?device_info="+body;
			}
		} 
		
		try {
			URL url = new URL(urlStr);
			con = (HttpURLConnection) url.openConnection();
		    // This is a JVM-wide system property, so it affects every later HttpURLConnection in
		    // the process.
		    System.setProperty("http.keepAlive", "false");				
		    con.setAllowUserInteraction(true);
		    con.setDefaultUseCaches(false);
		    con.setDoInput(true);
		    con.setDoOutput(true);
		    
		    con.setRequestMethod("GET");
		    con.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
		    // The hex body is written as the request body as well as being carried in the URL.
		    os = con.getOutputStream();
		    os.write(body.getBytes());
		    os.flush();
		    os.close();

			in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			
			bao = new ByteArrayOutputStream();
	    	// The reply is read one character at a time until end of stream, keeping any line
	    	// breaks.
	    	while (true) {
	    		int ch = in.read();
	    		if (ch == -1) break;
	    		bao.write(ch);
			}
	    	bao.flush();	    	
	    	
			byte[] data = bao.toByteArray();
			String result = new String(data, "utf-8");
			if(GzUtil.isGCMTest) GzUtil.ShowLogD("GCMReceiver", "result : " + result);
			// The match is exact, so a reply of "0000" followed by a newline does not store the
			// id.
			if(result.equals(RETURN_RESULT_OK)){
				_pref.putString("registration_id", reg_id);
			}

			
	    	bao.close();
	    	in.close();
		    con.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			// These closes repeat the ones in the normal path, and any exception they raise is
			// caught so cleanup never throws.
			try {
				if(os!=null) os.close();
				if(bao!=null) bao.close();
				if(in!=null) in.close();
				if(con!=null) con.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A notification is posted only when GZ_GZM_ENABLED is true (the default). With the screen
	 * off, the method may also hold a wake lock or launch a popup; with the screen on, it only
	 * notifies.
	 */
	private void getMessage(Context context, Intent intent) {
		GzUtil.ShowLogD("GCMReceiver", "getMessage");
		boolean screenOn;
		PowerManager pManager = (PowerManager)context.getSystemService( Context.POWER_SERVICE );
        screenOn = pManager.isScreenOn();
		
        if(!screenOn && _pref.getBoolean("GZ_GZM_ENABLED", true)){
        	boolean isPopup = _pref.getBoolean("GZ_GCM_POPUP", true);
        	String title = intent.getStringExtra("title");
        	
        	// The wake lock is taken only when popups are disabled.
        	if(!isPopup)
        		PushWakeLock.acquireWakeLock(context);
        	
        	// A non-empty title selects the two-text overload; otherwise the app name serves as
        	// the title.
        	if(title != null && !title.equals("")){
        		setNotification(context, intent.getExtras().getString("title"), intent.getExtras().getString("msg"));
        	}else{
        		setNotification(context, intent.getExtras().getString("msg"));
        	}

        	if(isPopup){
        		Intent popupIntent = new Intent();
                popupIntent.setComponent(new ComponentName(GzAppData.getGzBasicData(context).getPackageName(),"com.obvono.lib.utils.C2dmPushPopup"));
                
                popupIntent.putExtra("packageName", GzAppData.getGzBasicData(context).getPackageName());
                popupIntent.putExtra("msg", intent.getExtras().getString("msg"));
                popupIntent.putExtra("title", intent.getExtras().getString("title"));

                // The popup activity is launched only when GzData.STATUS_APP equals DESTORY_APP.
                // In any other state, the intent is built but not sent.
                if(GzData.STATUS_APP == GzData.DESTORY_APP){
                	PendingIntent pi = PendingIntent.getActivity(context, 0, popupIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    try {
            			pi.send();
            		} catch (Exception e) {
            			e.printStackTrace();
            		}	
                }
        	}
        } else {
        	String title = intent.getStringExtra("title");
        	boolean isPushOn = _pref.getBoolean("GZ_GZM_ENABLED", true);
        	if(isPushOn){
            	if(title != null && !title.equals("")){
            		setNotification(context, intent.getExtras().getString("title"), intent.getExtras().getString("msg"));
            	}else{
            		setNotification(context, intent.getExtras().getString("msg"));
            	}
        	}
        }
	}
	
	public void addBadgePlus(Context context){
	}

	/**
	 * The title shown is the app's "app_name" string resource.
	 */
	public void setNotification(Context context, String msg) {
		Notification noti;
		NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// The icon resource name comes from GZ_ICON_NAME and defaults to "icon".
		int icon_id = GzAppData.getGzBasicData(context).getResId(_pref.getString("GZ_ICON_NAME", "icon"), "drawable");
		
		
		GzUtil.ShowLogD("test", icon_id+"");
		
		Intent i = new Intent();
		// The activity class comes from GZ_MAIN_CLASS, which has no default here.
		i.setComponent(new ComponentName(GzAppData.getGzBasicData(context).getPackageName(), _pref.getString("GZ_MAIN_CLASS", null)));
		
		// Request code 0 with FLAG_UPDATE_CURRENT makes each call reuse one PendingIntent and
		// replace its extras.
		PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		int app_name_id = GzAppData.getGzBasicData(context).getResId("app_name", "string");
        // API 11 and newer go through Notification.Builder, while older versions use the legacy
        // constructor and setLatestEventInfo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	noti = onSetLargeIcon(context, icon_id, context.getString(app_name_id), msg, pi);
        }else{        
    		noti = new Notification(icon_id, msg, System.currentTimeMillis());
    		
    		noti.defaults |= Notification.DEFAULT_SOUND;
    		noti.flags |= Notification.FLAG_AUTO_CANCEL;
    		
    		if(_pref.getBoolean("GZ_GCM_VIBRATE", true))
    			noti.vibrate = new long[] {0, 200, 200, 200};

    		noti.setLatestEventInfo(context, context.getString(app_name_id), msg, pi);
        }

		notiManager.notify(NOTI_ID, noti);
	}
	
	/**
	 * This matches the one-text overload, except the caller's title is used in place of the app
	 * name.
	 */
	public void setNotification(Context context, String title, String msg) {
		Notification noti;
		NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		int icon_id = GzAppData.getGzBasicData(context).getResId(_pref.getString("GZ_ICON_NAME", "icon"), "drawable");
		
		
		GzUtil.ShowLogD("test", icon_id+"");
		
		Intent i = new Intent();
		i.setComponent(new ComponentName(GzAppData.getGzBasicData(context).getPackageName(), _pref.getString("GZ_MAIN_CLASS", null)));
		
		PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		int app_name_id = GzAppData.getGzBasicData(context).getResId("app_name", "string");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	noti = onSetLargeIcon(context, icon_id, title, msg, pi);
        }else{        
    		noti = new Notification(icon_id, msg, System.currentTimeMillis());
    		
    		noti.defaults |= Notification.DEFAULT_SOUND;
    		noti.flags |= Notification.FLAG_AUTO_CANCEL;
    		
    		if(_pref.getBoolean("GZ_GCM_VIBRATE", true))
    			noti.vibrate = new long[] {0, 200, 200, 200};

    		noti.setLatestEventInfo(context, title, msg, pi);
        }

		notiManager.notify(NOTI_ID, noti);
	}
	
	/**
	 * Returns null if any step throws, because the exception is caught and printed.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private Notification onSetLargeIcon(Context context, int icon_id, String noti_title, String notificationText, PendingIntent pi){
		Notification noti = null;
		try {
			Notification.Builder builder = new Notification.Builder(context);
			builder.setTicker(noti_title);        
			builder.setWhen(System.currentTimeMillis());
			builder.setAutoCancel(true);
			builder.setDefaults(Notification.DEFAULT_SOUND);					           
			builder.setSmallIcon(icon_id);
			Drawable icon = context.getResources().getDrawable(icon_id);
			// Only a BitmapDrawable can supply a large icon bitmap, so other drawable types leave
			// the large icon unset.
			if(icon instanceof BitmapDrawable)
				builder.setLargeIcon(((BitmapDrawable) icon).getBitmap());			//왼쪽 상단 big icon
			builder.setContentTitle(noti_title);
			builder.setContentText(notificationText);             
			builder.setContentIntent(pi);
			if(_pref.getBoolean("GZ_GCM_VIBRATE", true))
				builder.setVibrate(new long[] {0, 200, 200, 200});
			noti = builder.getNotification();
		} catch (Exception e) {
			e.printStackTrace();
		}		

		return noti;
	}
}

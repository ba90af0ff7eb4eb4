/*
 * Receives ADM push messages and sends each one either to a notification, with an optional popup
 * activity, or to a static result listener, depending on whether a listener is set and on
 * GzData.STATUS_APP. It also reports registration changes to a push-registration server. For that,
 * send2Server builds a device identifier and joins it with the token, app name, locale and version
 * into an AES-encrypted hex string. It picks a URL from preferences and stores the token as
 * registration_id when the server replies with the success code. The _pref field is loaded in
 * onMessage and send2Server, and the notification helpers read it, so one of those must run first.
 */
package com.obvono.lib.receiver;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.obvono.lib.MCrypt;
import com.obvono.lib.utils.GzAppData;
import com.obvono.lib.utils.GzData;
import com.obvono.lib.utils.GzPrefData;
import com.obvono.lib.utils.GzUtil;
import com.obvono.lib.utils.PushWakeLock;
import com.obvono.dungeons.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ADMMessageHandler extends ADMMessageHandlerBase
{
    private static final String TAG = "ADMSampleMessenger";
    /**
     * Reply body that means success; send2Server compares the whole decoded reply against it.
     */
    final String RETURN_RESULT_OK = "0000";
    private GzPrefData _pref;
    /**
     * Both setNotification overloads post under this single id, so a new notification replaces the
     * one still showing instead of stacking.
     */
    final int NOTI_ID = 2115637;
    /**
     * Rebuilt by each send2Server call and kept between calls; only send2Server reads it.
     */
    private String urlStr = "";
    
    /**
     * Static, so one listener is shared by every handler instance; while it is null, onMessage
     * only posts a notification.
     */
    private static OnReceiveResultListener mOnReceiveResultListener = null;
    /**
     * State is FOREGROUND_APP or BACKGROUND_APP; which overload onMessage calls depends on the
     * extras the message carries.
     */
    public interface OnReceiveResultListener {
    	void OnReceiveResult(int state, String notiMsg, String playerId, String playCode);
    	void OnReceiveResult(int state, String notiMsg);
    	void OnReceiveResult(int state, String notiMsg, int msgCount);
    }
    
    /**
     * Replaces any earlier listener; passing null restores notification-only handling.
     */
    public static void setOnReceiveResultListener(OnReceiveResultListener listener) {
    	mOnReceiveResultListener = listener;
    }
    
    public static OnReceiveResultListener getReceiveResultListener() {
    	return mOnReceiveResultListener;
    }

    public ADMMessageHandler()
    {
        super(ADMMessageHandler.class.getName());
    }

    public ADMMessageHandler(final String className) {
    	 super(className);
    }

    
	/**
	 * Same values as GzGCMListener.FOREGROUND_APP and BACKGROUND_APP, passed as the state argument
	 * of the listener callbacks.
	 */
	public static final int FOREGROUND_APP = 0;
	public static final int BACKGROUND_APP = 1;
    /**
     * This method will be called automatically by the ADMMessageReceiver
     * when a new message arrives. It can handle the intent you
     * receive from ADM.
     *
     * @param intent You must extract the message from the intent.
     */
    @Override
    protected void onMessage(Intent intent)
    {
        Log.e(TAG, "SampleADMMessageHandler:onMessage");
        final Bundle extras = intent.getExtras();

        // Compare a checksum calculated over the payload with the one received.
        verifyMD5Checksum(extras);

        String msg = extras.getString("message");
        String time = extras.getString("timeStamp");
        
        String player_id = extras.getString("player_id");
		String play_code = extras.getString("play_code");
		
		// msg_count arrives as a string; when absent it counts as 0, which selects the
		// plain-message callback, and a non-numeric value makes parseInt throw
		// NumberFormatException.
		int msgCount = extras.getString("msg_count") == null ? 0 : Integer.parseInt(extras.getString("msg_count"));
		
        // Only logged: processing continues with the null values.
        if ((msg == null) || (time == null)){
            Log.w(TAG, "SampleADMMessageHandler:onMessage Unable to extract message data."+
                    "Make sure that msgKey and timeKey values match data elements of your JSON message");
        }
        

        // Loaded before getMessage, whose notification helpers read _pref.
        _pref = GzPrefData.getGzPreference(this.getApplicationContext());
		if (mOnReceiveResultListener == null){
    		getMessage(getApplicationContext(), msg);
    		GzUtil.ShowLogI("test_gcm", "just called in onReceive!!");
    	}else{
    		GzUtil.ShowLogI("test_gcm", "listener is not null");          		
    		// Paused: the user gets a notification and the listener is also told with
    		// BACKGROUND_APP; msg_count is ignored here, so msg_count "3" without player data
    		// still gives the two-argument callback.
    		if(GzData.STATUS_APP == GzData.PAUSED_APP){
    			GzUtil.ShowLogI("test_gcm", "app paused");
    			getMessage(getApplicationContext(), msg);
    			
    			// Player data counts only when both player_id and play_code are non-null and
    			// non-empty.
    			if(player_id != null && !player_id.equals("") && play_code != null && !play_code.equals("")){					
    				GzUtil.ShowLogI("test_gcm", "get play info");
    				mOnReceiveResultListener.OnReceiveResult(BACKGROUND_APP, msg, player_id, play_code);
    			}else{
    				GzUtil.ShowLogI("test_gcm", "get just msg");
    				mOnReceiveResultListener.OnReceiveResult(BACKGROUND_APP, msg);
    			}
	    	}else{
	    	 	// Not paused: no notification is posted and only the listener hears, with
	    	 	// FOREGROUND_APP; play info wins, then a non-zero msg_count, then the message
	    	 	// alone.
	    	 	GzUtil.ShowLogI("test_gcm", "app not paused");
	    		if(player_id != null && !player_id.equals("") && play_code != null && !play_code.equals("")){
	    			GzUtil.ShowLogI("test_gcm", "get play info");
	    			mOnReceiveResultListener.OnReceiveResult(FOREGROUND_APP, msg, player_id, play_code);
		    	}else{
	    		   	// For example msg_count "5" with no play_code reaches the three-argument
	    		   	// callback with 5.
	    		   	if(msgCount != 0){	  
	    		   		GzUtil.ShowLogI("test_gcm", "get msg count");
	    		   		mOnReceiveResultListener.OnReceiveResult(FOREGROUND_APP, msg, msgCount);
	    		   	}else{
	    		   		GzUtil.ShowLogI("test_gcm", "get just msg");
	    		   		mOnReceiveResultListener.OnReceiveResult(FOREGROUND_APP, msg);
	    		   	}				                         			
	    		}
	    	}
        }        
    }
    
    /**
     * Posts the notification for msg if GZ_GZM_ENABLED (default true) allows it; with the screen
     * off it may also take a wake lock or launch a popup activity.
     */
    private void getMessage(Context context, String msg){
    	GzUtil.ShowLogD("GCMReceiver","getMessage");
    	
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();
        // The screen-off branch needs push enabled; screen off with push disabled falls to the
        // else branch, which reads the same flag and posts nothing.
        if(!isScreenOn && _pref.getBoolean("GZ_GZM_ENABLED", true)){
        	boolean isPopup = _pref.getBoolean("GZ_GCM_POPUP", true);
        	// The wake lock is taken only when no popup will be shown; GZ_GCM_POPUP defaults to
        	// true.
        	if(!isPopup){
        		PushWakeLock.acquireWakeLock(context);
        	}
        	setNotification(context, msg);
        	
        	if(isPopup){
            	Intent intent = new Intent();
        		// The popup activity is named by explicit component inside the host app's package,
        		// so the host must declare that class.
        		intent.setComponent(new ComponentName(GzAppData.getGzBasicData(context).getPackageName(), "com.obvono.lib.utils.C2dmPushPopup"));
        		intent.putExtra("packageName", GzAppData.getGzBasicData(context).getPackageName());
        		intent.putExtra("msg", msg);
        		
        		// The popup is started only when GzData.STATUS_APP reports the app destroyed; in
        		// any other state this intent is built but not sent.
        		if(GzData.STATUS_APP == GzData.DESTORY_APP){
        			// Started through PendingIntent.send; any exception it throws is only printed.
        			PendingIntent pi = PendingIntent.getActivity(context, 0, intent,	PendingIntent.FLAG_UPDATE_CURRENT);
           			try {
        				pi.send();
        			} catch (Exception e) {
        				e.printStackTrace();
        			}
        		}
            }
        }else{
        	// Screen on, or push disabled: a notification is posted only if push is enabled.
        	boolean isPushOn = _pref.getBoolean("GZ_GZM_ENABLED", true);
        	if(isPushOn){        		
        		setNotification(context, msg);
        	}
        	
        }
    }

    /**
     * Recomputes the checksum over the extras and compares it, both trimmed, with the value ADM
     * supplied; a mismatch is only logged and onMessage carries on either way.
     */
    private void verifyMD5Checksum(final Bundle extras)
    {
        final Set<String> extrasKeySet = extras.keySet();
        final Map<String, String> extrasHashMap = new HashMap<>();

        for(final String key : extrasKeySet)
        {
            // Skipped: the received checksum itself and collapse_key.
            if (key.equals("adm_message_md5") || key.equals("collapse_key"))
            {
                continue;
            }
            // Every remaining extra is read with getString, so the calculator sees the values as
            // text.
            extrasHashMap.put(key, extras.getString(key));
        }

        final ADMSampleMD5ChecksumCalculator checksumCalculator = new ADMSampleMD5ChecksumCalculator();
        final String md5 = checksumCalculator.calculateChecksum(extrasHashMap);

        Log.e(TAG, "SampleADMMessageHandler:onMessage App md5: " + md5);
        final String admMd5 = extras.getString("adm_message_md5"); // String created by ADM
        Log.e(TAG, "SampleADMMessageHandler:onMessage ADM md5: " + admMd5);

        if (!admMd5.trim().equals(md5.trim()))
        {
            Log.w(TAG, "SampleADMMessageHandler:onMessage MD5 checksum verification failure. "
                    + "Message received with errors");
        }
    }

    /**
     * This method will be called automatically by the ADMMessageReceiver
     * when an error occurs during the registration process.
     *
     * @param error see ADMConstants.ERROR_* for possible values
     */
    @Override
    protected void onRegistrationError(final String error)
    {
        // Only logged; nothing is retried and no server call is made.
        Log.e(TAG, "SampleADMMessageHandler:onRegistrationError " + error);
    }

    /**
     * This method will be called automatically by the ADMMessageReceiver
     * when ADM successfully registered the app instance for the user.
     * The registration ID is stored as the token and sent to the server.
     *
     * @param newRegistrationId
     */
    @Override
    protected void onRegistered(final String newRegistrationId)
    {
        Log.e(TAG, "SampleADMMessageHandler:onRegistered");
        Log.e(TAG, newRegistrationId);
        // The token is kept in GzUtil first; send2Server then does its network call on this same
        // thread.
        GzUtil.setGCMToken(newRegistrationId);
        send2Server(this.getApplicationContext(),newRegistrationId);
    }

    /**
     * This method will be called automatically by the ADMMessageReceiver
     * when ADM successfully unregistered the app instance from the ADM
     * Messaging Service. An empty registration ID is sent to the server.
     *
     * @param oldRegistrationId
     */
    @Override
    protected void onUnregistered(final String oldRegistrationId)
    {
        Log.e(TAG, "SampleADMMessageHandler:onUnregistered");
        // An empty reg_id is sent in place of a token; on a success reply send2Server saves the
        // empty string as registration_id.
        send2Server(this.getApplicationContext(),"");
    }
    
    /**
     * Reports reg_id to the registration server in a blocking HTTP request and, if the reply is
     * exactly RETURN_RESULT_OK, saves it under registration_id. Failures from building the body
     * through the network are printed and swallowed; nothing is returned.
     */
    public void send2Server(Context context, String reg_id){
		
		OutputStream out = null;
		ByteArrayOutputStream bout = null;
		BufferedReader bin = null;
		HttpURLConnection http = null;

		_pref = GzPrefData.getGzPreference(this.getApplicationContext());

		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String tmPhone = tm.getLine1Number();
		
		// A device id saved under GZ_GZM_DEVICEID takes precedence; otherwise one is derived from
		// the phone state.
		String get_device_id = _pref.getString("GZ_GZM_DEVICEID", null);
		String strDeviceID = "";
		
    	if(get_device_id != null){
    		strDeviceID = get_device_id;
    	}else{
    		// With a line number, the device id is joined to the number's digits: id 12 and number
    		// +1-555-0100 give 12_15550100.
    		if(tmPhone != null && !tmPhone.equals("")){
    			strDeviceID = "" + tm.getDeviceId() + "_" + tmPhone.replaceAll("\\D","");
    		}else{
    			strDeviceID = tm.getDeviceId();
    			// No device id either: a UUID is built from the ANDROID_ID hash (high 64 bits) and
    			// the device-id and SIM-serial hashes (low 64 bits), printed as hex without
    			// dashes.
    			if(strDeviceID == null || strDeviceID.equals("")){
    		        final String tmDevice, tmSerial, androidId;
    		        // Concatenating with "" turns a null into the text null, so hashCode is never
    		        // called on null.
    		        tmDevice = "" + tm.getDeviceId();
    		        tmSerial = "" + tm.getSimSerialNumber();
    		 
    		        androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(),
    		                      android.provider.Settings.Secure.ANDROID_ID);

    		        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
    		        strDeviceID = deviceUuid.toString();
    		        strDeviceID = strDeviceID.replace("-", "");
    			}
    		}						
    	}

		String body = "";
		String before_encrypt = "";
		// This one cipher object encrypts every body variant below.
		MCrypt mcrypt = new MCrypt("AES/CBC/NoPadding");
		try {
			String packageName = GzAppData.getGzBasicData(context).getPackageName();
			String[] packageNames = packageName.split("\\.");
			// Default plaintext, joined by ::, holds device id, token, last package segment, first
			// two chars of the locale, versionName and GZ_TABLE_NAME; package a.b.game with locale
			// en_US contributes game and en.
			before_encrypt = strDeviceID + "::" + reg_id + "::" + packageNames[packageNames.length - 1] + "::"
					+ Locale.getDefault().toString().substring(0, 2) + "::"
					+ context.getPackageManager().getPackageInfo(packageName, 0).versionName + "::"
					+ _pref.getString("GZ_TABLE_NAME", null);
			// On any exception here body stays empty, and the URL is still built and requested.
			body = MCrypt.bytesToHex(mcrypt.encrypt(before_encrypt));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Test and live branches differ in the built-in base URL and in logging; the test branch
		// also keeps the marker-word plaintext in before_encrypt for the log.
		if(GzUtil.isGCMTest){
			String BASE_URL = "http://dev3.pushreg.example/aplatform/gcm/registDevice";
			String get_gcm_url = _pref.getString("GZ_GCM_URL", null);
			String get_gcm_body = _pref.getString("GZ_GCM_BODY", null);
			
			// URL choice: no stored URL or body uses the built-in base with ?device_info=; a
			// stored URL containing either marker word, with no body, appends a
			// Base64-then-encrypted payload with the full package name, full locale and app
			// version.
			if(get_gcm_url == null && get_gcm_body == null){
				urlStr = BASE_URL + "?device_info=" + body;
			}else if(get_gcm_url != null && get_gcm_body == null && (get_gcm_url.contains("Casino")
					|| get_gcm_url.contains("Bingo"))){
				try {
					before_encrypt = strDeviceID + "::" + reg_id + "::"
							+ GzAppData.getGzBasicData(context).getPackageName() + "::"
							+ Locale.getDefault().toString() + "::"
							+ GzAppData.getGzBasicData(context).getAppVersion();
					body = MCrypt.bytesToHex(mcrypt.encrypt(Base64.encode(before_encrypt.getBytes())));
				} catch (Exception e) {
					e.printStackTrace();
				}
				urlStr = get_gcm_url + body;
			}else if(get_gcm_url != null && get_gcm_body != null){
				try {
					body = MCrypt.bytesToHex(mcrypt.encrypt(Base64.encode((get_gcm_body + "::" + reg_id).getBytes())));
				} catch (Exception e) {
					e.printStackTrace();
				}
				urlStr = get_gcm_url + body;
			}else{
				// A stored URL without marker words and no stored body reuses the default body
				// after ?device_info=.
				urlStr = get_gcm_url + "?device_info=" + body;
			}
			// Full URL and plaintext are logged only in test mode.
			GzUtil.ShowLogD("GCMReceiver","full_url : " + urlStr);
			GzUtil.ShowLogD("GCMReceiver","parameter : " + before_encrypt);
    	}else{
			String BASE_URL = "http://ad.pushreg.example/aplatform/gcm/registDevice";
			String get_gcm_url = _pref.getString("GZ_GCM_URL", null);
			String get_gcm_body = _pref.getString("GZ_GCM_BODY", null);
			
			if(get_gcm_url == null && get_gcm_body == null){
				urlStr = BASE_URL + "?device_info=" + body;
			}else if(get_gcm_url != null && get_gcm_body == null && (get_gcm_url.contains("Casino")
					|| get_gcm_url.contains("Bingo"))){
				try {
					body = MCrypt.bytesToHex(mcrypt.encrypt(Base64.encode((strDeviceID + "::" + reg_id + "::"
							+ GzAppData.getGzBasicData(context).getPackageName() + "::"
							+ Locale.getDefault().toString() + "::"
							+ GzAppData.getGzBasicData(context).getAppVersion()).getBytes())));
				} catch (Exception e) {
					e.printStackTrace();
				}
				urlStr = get_gcm_url + body;
			}else if(get_gcm_url != null && get_gcm_body != null){
				try {
					body = MCrypt.bytesToHex(mcrypt.encrypt(Base64.encode((get_gcm_body + "::" + reg_id).getBytes())));
				} catch (Exception e) {
					e.printStackTrace();
				}
				urlStr = get_gcm_url + body;
			}else{
				urlStr = get_gcm_url + "?device_info=" + body;
			}
    	}		
		
		try {
			URL url = new URL(urlStr);
			http = (HttpURLConnection) url.openConnection();
			// A JVM-wide system property, so it affects every later HttpURLConnection in the
			// process.
			System.setProperty("http.keepAlive", "false");
			http.setAllowUserInteraction(true);
			http.setDefaultUseCaches(false); // 캐시설정 여부(캐시를 사용하지 않겠다)
			http.setDoInput(true); // 서버에서 읽기 모드로 설정
			// Output is enabled so the body, already part of the URL, is also written to the
			// connection below.
			http.setDoOutput(true); // 서버로 데이터 쓰기 모드로 설정
			http.setRequestMethod("GET");
			http.setRequestProperty("Content-Type",	"application/x-www-form-urlencoded");

			out = http.getOutputStream();
			out.write(body.getBytes());
			out.flush();
			out.close();

			// The reply is copied one char at a time into a byte buffer, then decoded as UTF-8.
			bin = new BufferedReader(new InputStreamReader(http.getInputStream()));
			bout = new ByteArrayOutputStream();
			int nbyte;

			while (true) {
				if ((nbyte = bin.read()) != -1) {
					bout.write(nbyte);
				} else {
					break;
				}
			}
			bout.flush();

			byte[] bytes = bout.toByteArray();

			String result = new String(bytes,"utf-8");
			
			if(GzUtil.isGCMTest){
	    		GzUtil.ShowLogD("GCMReceiver","result : " + result);
			}
			
			// Exact match only: any whitespace or extra text in the reply leaves registration_id
			// unchanged.
			if(result.equals(RETURN_RESULT_OK)){
				_pref.putString("registration_id", reg_id);				
    		}			

			// Closed here on success and again in finally; closing these streams and disconnecting
			// twice has no further effect.
			bout.close();
			bin.close();
			http.disconnect();
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// One try covers all four closes, so an exception from one skips the rest.
			try {
				if (out != null){
					out.close();
				}
				if (bout != null){
					bout.close();
				}
				if (bin != null){
					bin.close();
				}
				if (http != null){
					http.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
    
    /**
     * Posts msg titled with the app_name string, opening the activity named in GZ_MAIN_CLASS;
     * _pref must already be loaded, and the icon is the drawable named by GZ_ICON_NAME, default
     * icon.
     */
    public void setNotification(Context context, String msg){
    	NotificationManager notiManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    	
    	// pref에 저장된 아이콘 이름으로 아이콘을 가져온다.
    	int icon_id = GzAppData.getGzBasicData(context).getResId(_pref.getString("GZ_ICON_NAME", "icon"), "drawable");
    	GzUtil.ShowLogD("test",icon_id + "");
    	
    	Intent intent = new Intent();
		intent.setComponent(new ComponentName(GzAppData.getGzBasicData(context).getPackageName(), _pref.getString("GZ_MAIN_CLASS", null)));
    	
    	PendingIntent content = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	
    	Notification notify;
    	
    	int app_name_id =  GzAppData.getGzBasicData(context).getResId("app_name", "string");
    	// Honeycomb and later use Notification.Builder; older versions use the legacy constructor
    	// and setLatestEventInfo with the same sound, auto-cancel and vibration settings.
    	if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.HONEYCOMB) {
    		notify = this.onSetLargeIcon(context, icon_id, context.getString(app_name_id), msg, content);
		} else {
			notify = new Notification(icon_id, msg,	System.currentTimeMillis());
			notify.defaults |= Notification.DEFAULT_SOUND;
			notify.flags |= Notification.FLAG_AUTO_CANCEL;
			// Pattern: no delay, 200 ms on, 200 off, 200 on; GZ_GCM_VIBRATE defaults to true.
			if(_pref.getBoolean("GZ_GCM_VIBRATE", true))notify.vibrate = new long[] { 0, 200, 200, 200 };
			notify.setLatestEventInfo(context, context.getString(app_name_id), msg, content);
		}
    	notiManager.notify(NOTI_ID, notify);
    }
    
    /**
     * Same as the overload above but with a caller-supplied title; the legacy path's ticker text
     * is msg, while the builder path uses title as ticker.
     */
    public void setNotification(Context context, String title, String msg){
    	NotificationManager notiManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    	
    	// pref에 저장된 아이콘 이름으로 아이콘을 가져온다.
    	int icon_id = GzAppData.getGzBasicData(context).getResId(_pref.getString("GZ_ICON_NAME", "icon"), "drawable");
    	GzUtil.ShowLogD("test",icon_id + "");
    	
    	Intent intent = new Intent();
		intent.setComponent(new ComponentName(GzAppData.getGzBasicData(context).getPackageName(), _pref.getString("GZ_MAIN_CLASS", null)));
    	
    	PendingIntent content = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	
    	Notification notify;
    	
    	if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.HONEYCOMB) {
    		notify = this.onSetLargeIcon(context, icon_id, title, msg, content);
		} else {
			notify = new Notification(icon_id, msg,	System.currentTimeMillis());
			notify.defaults |= Notification.DEFAULT_SOUND;
			notify.flags |= Notification.FLAG_AUTO_CANCEL;
			if(_pref.getBoolean("GZ_GCM_VIBRATE", true))notify.vibrate = new long[] { 0, 200, 200, 200 };
			notify.setLatestEventInfo(context, title, msg, content);
		}
    	notiManager.notify(NOTI_ID, notify);
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private Notification onSetLargeIcon(Context context, int icon_id, String notificationTitle , String notificationText, PendingIntent pendingIntent){
		try{
			Notification.Builder builder = new Notification.Builder(context);
		
			builder.setTicker(notificationTitle);
			builder.setWhen(System.currentTimeMillis());
			builder.setAutoCancel(true);
			builder.setDefaults(Notification.DEFAULT_SOUND);
			
			builder.setSmallIcon(icon_id);
			Drawable icon = context.getResources().getDrawable(icon_id);
			// The large icon is set only when the resource is a BitmapDrawable; other drawable
			// types get just the small icon.
			if(icon instanceof BitmapDrawable)builder.setLargeIcon(((BitmapDrawable)icon).getBitmap());
			
			builder.setContentTitle(notificationTitle);
			builder.setContentText(notificationText);
			builder.setContentIntent(pendingIntent);
			if(_pref.getBoolean("GZ_GCM_VIBRATE", true))builder.setVibrate(new long[] { 0, 200, 200, 200 });
			
			return builder.getNotification();		
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}				
	}

    /**
     * This class is used to receive notifications when a message is received.
     * It must be registered as a receiver in AndroidManifest.xml.
     */
    public static class MessageAlertReceiver extends ADMMessageReceiver
    {
        public MessageAlertReceiver()
        {
            // Binds ADM broadcasts to ADMMessageHandler, so incoming messages reach its onMessage.
            super(ADMMessageHandler.class);
        }
    }
}

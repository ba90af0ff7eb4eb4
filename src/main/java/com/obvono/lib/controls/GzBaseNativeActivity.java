package com.obvono.lib.controls;

import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.amazon.device.messaging.ADM;
import com.obvono.lib.exceptions.GzMisMatchProviderException;
import com.obvono.lib.listeners.GzGCMListener;
import com.obvono.lib.receiver.ADMMessageHandler;
import com.obvono.lib.receiver.GCMReceiver;
import com.obvono.lib.utils.GzAppData;
import com.obvono.lib.utils.GzData;
import com.obvono.lib.utils.GzPrefData;
import com.obvono.lib.utils.GzUtil;

/**
 * Activity base that tracks whether the app left the foreground through its own navigation
 * (isStartActivity) or was paused, and wires push-result callbacks into onGetGCMInApp on every
 * resume.
 */
public class GzBaseNativeActivity extends NativeActivity implements GzGCMListener{
		
	private boolean isStartActivity = false;
	private boolean isSetGCM = false;
	private boolean isStartGCM = false;
	private String sender_id;
	
	private ADM adm;
	boolean ADMAvailable = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	
	/** 
	 * Set GCM Listener
	 * 
	 * 
	 * @param isSet
	 * 					boolean value for setting GCM Listener 
	 * 					
	 * @return void
	 */
	protected void setGCMListener(boolean isSet){
		this.isSetGCM = isSet;
		
	}
	
	
	protected void onPause(){
		GzUtil.ShowLogD("baseActivity", "onPause");
		
		GzPrefData _pref = GzPrefData.getGzPreference(this);
		// Stores the fully qualified name of the current activity on every pause, so the value
		// always names the last activity that paused.
		_pref.putString("GZ_MAIN_CLASS", GzAppData.getGzBasicData(this).getPackageName()+"."+this.getLocalClassName());
				
		// A pause caused by startActivity, startActivityForResult, onBackPressed below the root,
		// startMoreGames or purchase sets isStartActivity first, so it is not recorded as
		// PAUSED_APP; any other pause is.
		if(!isStartActivity)
			GzData.STATUS_APP = GzData.PAUSED_APP;
		super.onPause();
	}
	
	protected void onResume(){
		GzUtil.ShowLogD("baseActivity", "onResume");
		
		GzData.STATUS_APP = GzData.RESUME_APP;
		this.isStartActivity = false;
		
		GzUtil.ShowLogD("baseActivity", "isSetGCM : "+ this.isSetGCM);
		
		// isStartGCM stays true until the background task finishes, so each resume before then
		// starts another GCMRegisterTask.
		if(this.isStartGCM){
			GzUtil.ShowLogD("baseActivity", "start gcm");
			new GCMRegisterTask().execute();
		}
		// Re-registering on every resume points the receiver's static listener back at this
		// instance, which matters when another activity replaced it in between.
		if(this.isSetGCM){
			GzUtil.ShowLogD("baseActivity", "before resetGCMListener");
			resetGCMListener();
			GzUtil.ShowLogD("baseActivity", "after resetGCMListener");
		}
		// With no push wanted, a no-op listener is still registered so that results are handled
		// and logged instead of going to whatever listener was set before.
		if(!this.isSetGCM && !this.isStartGCM)
			dummyGCMListener();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		GzUtil.ShowLogD("baseActivity", "onDestroy");
		
		// A destroy that follows a resume of another activity leaves RESUME_APP in place; only a
		// destroy while not resumed marks the app as destroyed.
		if(GzData.STATUS_APP != GzData.RESUME_APP)
			GzData.STATUS_APP = GzData.DESTORY_APP;
		
		super.onDestroy();
	}

	@Override
	public void startActivity(Intent intent) {
		this.isStartActivity = true;
		super.startActivity(intent);
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		this.isStartActivity = true;
		super.startActivityForResult(intent, requestCode);
	}
	
	@Override
	public void onBackPressed() {
		this.isStartActivity = !isTaskRoot();
		super.onBackPressed();
	}


	/** 
	 * 다른게임보기
	 * 
	 * 다른 게임보기 기능을 사용하기 위한 메소드 입니다.
	 * 해당 URL을 입력인자로 전달하면 다른게임보기 창을 띄웁니다.
	 * 
	 * @param url
	 * 				해당 게임의 다른게임보기 URL 
	 * 				
	 * @return void
	 */
	protected void startMoreGames(Context context, String url){
		// Marks the launch as in-app navigation so the pause it causes is not recorded as
		// PAUSED_APP.
		this.isStartActivity = true;
		GzUtil.startMoreGames(context, url);
	}

	/** 
	 * 다른게임보기
	 * 
	 * 다른 게임보기 기능을 사용하기 위한 메소드 입니다. 
	 * 버튼의 크기만 지정인자로 전달하면 됩니다.
	 * 
	 * @param width_rate			기본 버튼의 크기 (화면너비 대비 설정 할 버튼의 너비 비율) (0~1.0f)
	 * @param height_rate			기본 버튼의 크기 (화면너비 대비 설정 할 버튼의 높이 비율) (0~1.0f)
	 * 				
	 * @return void
	 */
	protected void startMoreGames(Context context, String url, float width_rate, float height_rate){
		this.isStartActivity = true;
		GzUtil.startMoreGames(context, url, width_rate, height_rate );
	}
	

	/** 
	 * 다른게임보기 URL생성
	 * 
	 * 두번째 입력인자인 obvono_app_id에 해당 게임의 ID를 입력해 주셔야 합니다.
	 * 
	 * 
	 * @param obvono_app_id
	 * 						해당 게임의 GAME-APP-ID 
   	 * @param game_type
   	 * 						해당 게임의 GAME_TYPE 
   	 * @param p_type
   	 * 						해당 게임의 P_TYPE 
   	 * @param notShowingGameType
   	 * 						URL의 hidden_tab 값으로 전달될 GAME_TYPE (값이 -1이면 전달하지 않음)
   	 * @return void
	 */
	protected void startMoreGames(Context context, int obvono_app_id, GzData.GAME_TYPE game_type, GzData.P_TYPE p_type, GzData.GAME_TYPE notShowingGameType){
		this.isStartActivity = true;
		String url;
		String obvono_base_moreGames_url;
		
		// The isMoregamesTest flag chooses between the dev and production hosts; the path and
		// query are the same for both.
		if(GzUtil.isMoregamesTest)
			obvono_base_moreGames_url = "http://dev.moregames.example";
		else
			obvono_base_moreGames_url = "http://ad.moregames.example";
		
		// Only the "ko" language code gets lang=ko; every other language falls back to lang=en.
		if(GzAppData.getGzBasicData(context).getLanguage().equals("ko")){
			// A value of -1 leaves hidden_tab out of the URL. The default overloads pass
			// GZ_GAME_TYPE_NOTHING, and these are the only two forms that get built.
			if(notShowingGameType.value() == -1){
				// Example: app_id 12, tab 1, p_type 2 gives
				// ".../applist.php?lang=ko&app_id=12&tab=1&openurl=openURL&check_yn=y&p_type=2".
				url = String.format(obvono_base_moreGames_url+"/aplatform/static/applist.php?lang=ko&app_id=%d&tab=%d&openurl=openURL&check_yn=y&p_type=%d", obvono_app_id, game_type.value(), p_type.value()); 
			}else{
				url = String.format(obvono_base_moreGames_url+"/aplatform/static/applist.php?lang=ko&app_id=%d&tab=%d&openurl=openURL&hidden_tab=%d&check_yn=y&p_type=%d", obvono_app_id, game_type.value(), notShowingGameType.value(), p_type.value()); 
			}
			
		}else{
			if(notShowingGameType.value() == -1){
				url = String.format(obvono_base_moreGames_url+"/aplatform/static/applist.php?lang=en&app_id=%d&tab=%d&openurl=openURL&check_yn=y&p_type=%d", obvono_app_id, game_type.value(), p_type.value());
			}else{
				url = String.format(obvono_base_moreGames_url+"/aplatform/static/applist.php?lang=en&app_id=%d&tab=%d&openurl=openURL&hidden_tab=%d&check_yn=y&p_type=%d", obvono_app_id, game_type.value(), notShowingGameType.value(), p_type.value());
			}
			
		}
		
		GzUtil.startMoreGames(context, url);
	}
	
	/** 
	 * 다른게임보기 URL생성
	 * 
	 * 가려질 게임 타입으로 GZ_GAME_TYPE_NOTHING을 사용합니다.
	 * 
	 * 
	 * @param obvono_app_id
	 * 						해당 게임의 GAME-APP-ID 
   	 * @param game_type
   	 * 						해당 게임의 GAME_TYPE 
   	 * @param p_type
   	 * 						해당 게임의 P_TYPE 
   	 * @return void
	 */
	protected void startMoreGames(Context context, int obvono_app_id, GzData.GAME_TYPE game_type, GzData.P_TYPE p_type){
		this.startMoreGames(context, obvono_app_id, game_type, p_type, GzData.GAME_TYPE.GZ_GAME_TYPE_NOTHING);			
	}

	/** 
	 * 다른게임보기  (버튼크기 지정)
	 * 
	 * startMoreGames(Context context, int obvono_app_id, GAME_TYPE game_type, P_TYPE p_type) 겹쳐쓰기
	 * 버튼의 크기를 지정하여 실행하기 위한 메소드
	 * 
	 * @param width_rate
	 * 						해당 버튼의 크기 (화면 상에서의 비율) 
	 * @param height_rate
	 * 						해당 버튼의 크기 (화면 상에서의 비율) 
	 * 
	 * @return void
	 */
	protected void startMoreGames(Context context, int obvono_app_id, GzData.GAME_TYPE game_type, GzData.P_TYPE p_type, float width_rate, float height_rate){
		this.startMoreGames(context, obvono_app_id, game_type, p_type, GzData.GAME_TYPE.GZ_GAME_TYPE_NOTHING, width_rate, height_rate);			
	}


	/** 
	 * 다른게임보기 URL생성 (버튼크기 지정)
	 * 
	 * 두번째 입력인자인 obvono_app_id에 해당 게임의 ID를 입력해 주셔야 합니다.
	 * 
	 * 
	 * @param obvono_app_id
	 * 						해당 게임의 GAME-APP-ID 
   	 * @param game_type
   	 * 						해당 게임의 GAME_TYPE 
   	 * @param p_type
   	 * 						해당 게임의 P_TYPE 
   	 * @param notShowingGameType 
   	 * 						URL의 hidden_tab 값으로 전달될 GAME_TYPE (값이 -1이면 전달하지 않음)
   	 * @return void
	 */
	protected void startMoreGames(Context context, int obvono_app_id, GzData.GAME_TYPE game_type, GzData.P_TYPE p_type, GzData.GAME_TYPE notShowingGameType, float width_rate, float height_rate){
		// Same URL building as the five-argument overload; only the button-size call at the end
		// differs.
		this.isStartActivity = true;
		String url;
		String obvono_base_moreGames_url;
		
		if(GzUtil.isMoregamesTest)
			obvono_base_moreGames_url = "http://dev.moregames.example";
		else
			obvono_base_moreGames_url = "http://ad.moregames.example";
		
		if(GzAppData.getGzBasicData(context).getLanguage().equals("ko")){
			if(notShowingGameType.value() == -1){
				url = String.format(obvono_base_moreGames_url+"/aplatform/static/applist.php?lang=ko&app_id=%d&tab=%d&openurl=openURL&check_yn=y&p_type=%d", obvono_app_id, game_type.value(), p_type.value()); 
			}else{
				url = String.format(obvono_base_moreGames_url+"/aplatform/static/applist.php?lang=ko&app_id=%d&tab=%d&openurl=openURL&hidden_tab=%d&check_yn=y&p_type=%d", obvono_app_id, game_type.value(), notShowingGameType.value(), p_type.value()); 
			}
			
		}else{
			if(notShowingGameType.value() == -1){
				url = String.format(obvono_base_moreGames_url+"/aplatform/static/applist.php?lang=en&app_id=%d&tab=%d&openurl=openURL&check_yn=y&p_type=%d", obvono_app_id, game_type.value(), p_type.value());
			}else{
				url = String.format(obvono_base_moreGames_url+"/aplatform/static/applist.php?lang=en&app_id=%d&tab=%d&openurl=openURL&hidden_tab=%d&check_yn=y&p_type=%d", obvono_app_id, game_type.value(), notShowingGameType.value(), p_type.value());
			}
			
		}
		
		GzUtil.startMoreGames(context, url, width_rate, height_rate);
	}
	
	
	
	/** 
	 * 상품 구매
	 * 
	 * 상품구매를 위한 준비작업 및 다른 화면 수행을 위한 메소드 입니다.
	 * 
	 * 
	 * @param isForTest
	 * 				테스트를 위해 구매를 test용으로 할 것인지 실제 결제를 할 것인지에 대한 boolean 입력 
	 * @param pidsData
	 * 				구매 데이터 문자열
	 * @return void
	 */
	protected void purchase(Context context, boolean isForTest, String pidsData) throws GzMisMatchProviderException{
		// Set before the call, so isStartActivity stays true even if purchase throws
		// GzMisMatchProviderException.
		this.isStartActivity = true;
		GzUtil.purchase(context, isForTest, pidsData);
	}
	
	/** 
	 * 상품 구매
	 * 
	 * 상품구매를 위한 준비작업 및 다른 화면 수행을 위한 메소드 입니다.
	 * purchase(Context context, boolean isForTest, String pidsData) 의 변형으로 구매 데이터를 가변 인자로 전달합니다.
	 * 
	 * 
	 * @param isForTest
	 * 				테스트를 위해 구매를 test용으로 할 것인지 실제 결제를 할 것인지에 대한 boolean 입력 
	 * @param pids
	 * 				구매 데이터 (가변 입력 인자)
	 * @return void
	 */
	protected void purchase(Context context, boolean isForTest, String... pids) throws GzMisMatchProviderException{
		this.isStartActivity = true;
		GzUtil.purchase(context, isForTest, pids);
	}
	
	
	/** 
	 * Push 메세지 수신 등록 시작
	 * 
	 * 다음 onResume에서 등록 작업을 실행하고 수신 리스너를 설정합니다.
	 * 
	 * @param senderID
	 * 			등록 시 사용할 ID
	 * @return void
	 */
	protected void startGCMService( String senderID ){
		// Only sets flags. Registration actually starts in the next onResume, so calling this
		// after onResume has no effect until the activity resumes again.
		this.isStartGCM = true;
		// Setting isSetGCM as well means the real listener keeps being reinstalled on later
		// resumes, even after registration ends.
		this.isSetGCM = true;
		this.sender_id = senderID;
	}
	
	
	
	
	/** 
	 * 선택된 마켓에 맞는 수신 리스너(ADM 또는 GCM)를 등록하여
	 * 수신 결과를 이 액티비티의 onGetGCMInApp으로 전달합니다.
	 */
	private void resetGCMListener(){					
		// PROVIDER_AZ selects ADM; every other value falls through to GCMReceiver.
		if(GzData.SELECTED_PROVIDER == GzData.PROVIDER_AZ){
			try {	
				// Checks that the ADM class exists before touching ADMMessageHandler; if it is
				// missing the exception is printed and no listener is set.
				Class.forName("com.amazon.device.messaging.ADM");
				// The anonymous listener forwards to this activity, so subclasses receive results
				// by overriding the three onGetGCMInApp methods.
				final GzGCMListener activity = this;
				ADMMessageHandler.setOnReceiveResultListener(new ADMMessageHandler.OnReceiveResultListener() {
					
					@Override
					public void OnReceiveResult(int code, String msg) {
						activity.onGetGCMInApp(code, msg);
						GzUtil.ShowLogD("receiveResult1", "receiveReult : "+code);
					}
					
					@Override
					public void OnReceiveResult(int code, String msg, String player_id, String play_code) {
						activity.onGetGCMInApp(code, msg, player_id, play_code);
						GzUtil.ShowLogD("receiveResult2", "receiveReult : "+code);
					}

					@Override
					public void OnReceiveResult(int code, String msg, int msgCount) {
						activity.onGetGCMInApp(code, msg, msgCount);
						GzUtil.ShowLogD("receiveResult3", "receiveResult : "+code);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			final GzGCMListener activity = this;
			GCMReceiver.setOnReceiveResultListener( new GCMReceiver.OnReceiveResultListener() {
				
				@Override
				public void OnReceiveResult(int code, String msg) {
					activity.onGetGCMInApp(code, msg);
					GzUtil.ShowLogD("receiveResult1", "receiveResult : "+code);
				}

				@Override
				public void OnReceiveResult(int code, String msg, String player_id, String play_code) {
					activity.onGetGCMInApp(code, msg, player_id, play_code);
					GzUtil.ShowLogD("receiveResult2", "receiveResult : "+code);
				}
				
				@Override
				public void OnReceiveResult(int code, String msg, int msgCount) {
					activity.onGetGCMInApp(code, msg, msgCount);
					GzUtil.ShowLogD("receiveResult3", "receiveResult : "+code);
				}
			});
		}
				    	
	}

	/** 
	 * 아무 동작도 하지 않는 수신 리스너를 선택된 마켓(ADM 또는 GCM)에 등록합니다.
	 */
	private void dummyGCMListener(){							
		
		final GzGCMListener gcm_app_listener = new GzGCMListener(){
			@Override
			public void onGetGCMInApp(int code, String msg) {}
			
			@Override
			public void onGetGCMInApp(int code, String msg, String player_id, String play_code) {}

			@Override
			public void onGetGCMInApp(int code, String msg,  int msgCount) {}
        };
        
		if(GzData.SELECTED_PROVIDER == GzData.PROVIDER_AZ){
			try{
				// Same class check as in resetGCMListener; without ADM on the device no dummy
				// listener is installed either.
				Class.forName("com.amazon.device.messaging.ADM");
				
				ADMMessageHandler.setOnReceiveResultListener(new ADMMessageHandler.OnReceiveResultListener() {
					
					@Override
					public void OnReceiveResult(int code, String msg) {
						gcm_app_listener.onGetGCMInApp(code, msg);
                    	GzUtil.ShowLogD("dummy 1 receiveResult", "receiveResult : "+code);
					}
					
					@Override
					public void OnReceiveResult(int code, String msg, String player_id, String play_code) {
						gcm_app_listener.onGetGCMInApp(code, msg, player_id, play_code);
                    	GzUtil.ShowLogD("dummy 2 receiveResult", "receiveResult : "+code);
					}

					@Override
					public void OnReceiveResult(int code, String msg,  int msgCount){
						gcm_app_listener.onGetGCMInApp(code, msg,  msgCount);
                    	GzUtil.ShowLogD("Dummy 3 receiveResult", "receiveResult : "+code);
					}
					
				});
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}else{
	        GCMReceiver.setOnReceiveResultListener( new GCMReceiver.OnReceiveResultListener() {
				
				@Override
				public void OnReceiveResult(int code, String msg){
					gcm_app_listener.onGetGCMInApp(code, msg);
					GzUtil.ShowLogD("dummy 1 receiveResult", "receiveReult : "+code);
				}

				@Override
				public void OnReceiveResult(int code, String msg, String player_id, String play_code) {
					gcm_app_listener.onGetGCMInApp(code, msg, player_id, play_code);
					GzUtil.ShowLogD("dummy 2 receiveResult", "receiveReult : "+code);
				}
				
				@Override
				public void OnReceiveResult(int code, String msg, int msgCount) {
					gcm_app_listener.onGetGCMInApp(code, msg, msgCount);
					GzUtil.ShowLogD("Dummy 3 receiveResult", "receiveResult : "+code);
				}
			});
		}
        
	}

	
	/**
	 * Empty by default; subclasses override these to receive push results forwarded by
	 * resetGCMListener.
	 */
	@Override
	public void onGetGCMInApp(int code, String msg) {
		
	}

	@Override
	public void onGetGCMInApp(int code, String msg, String player_id, String play_code) {
		
	}

	@Override
	public void onGetGCMInApp(int code, String msg, int msgCount) {
		
	}
    
	 /********************************************
	  * back-ground thread
	  * 
	  * Push 등록 (GCM, ADM)
	  * 
	  * GCM 상태가 GCM_ALLOW 또는 GCM_ALLOWED가 될 때까지 대기한 뒤
	  * 리스너를 등록하고 ADM 등록 또는 getRegistrationId를 실행합니다.
	  * GCM_DONTALLOW 또는 GCM_DIDNTALLOW이면 등록 없이 종료합니다.
	  * 
	  ********************************************/ 
	 class GCMRegisterTask extends AsyncTask<Void,Void,Void>{

		 @Override
		 protected Void doInBackground(Void... params) {
			 
			 GzUtil.ShowLogD("GzBaseActivity", "isStartGCM : "+isStartGCM);
	  		 if(isStartGCM){
	  			 // Busy-waits on a background thread with no sleep until the GCM status reaches an
	  			 // allow or deny value; any other status keeps the loop spinning.
	  			 while(isStartGCM){
	  				// With no mGzUtil the loop ends at once and nothing is registered.
	  				if(GzData.mGzUtil == null)
	  					isStartGCM = false;
	  				else{
			  			if(GzData.getGCM_STATUS() == GzData.GCM_ALLOW || GzData.getGCM_STATUS() == GzData.GCM_ALLOWED){
			  				// The listener is installed before registration starts, so a result
			  				// that arrives during registration reaches this activity.
			  				resetGCMListener();
			  				if(GzData.SELECTED_PROVIDER == GzData.PROVIDER_AZ){
			  					ADMAvailable = false;
			  	 				
			  	 				try {	
			  	 					// Throws if the ADM library is absent, leaving ADMAvailable
			  	 					// false so startRegister is skipped instead of failing on a
			  	 					// missing class.
			  	 					Class.forName("com.amazon.device.messaging.ADM");
			  	 					adm = new ADM(GzBaseNativeActivity.this);
			  	 					ADMAvailable = true;
			  					} catch (Exception e) {
			  						e.printStackTrace();
			  					}
			  	 				if (ADMAvailable){
			  	 					if(adm.isSupported()) {
			  	 						adm.startRegister();
		  	 				 		}		
			  	 				}
			  				}else{
			  					GzData.mGzUtil.getRegistrationId(sender_id);
			  				}
			  				// Clearing the flag both ends the loop and stops the next onResume
			  				// from starting another task.
			  				isStartGCM = false;
			  			}else if(GzData.getGCM_STATUS() == GzData.GCM_DONTALLOW || GzData.getGCM_STATUS() == GzData.GCM_DIDNTALLOW)
			  				isStartGCM = false;
			  		}
	  			 }
	  		 }
	  	  return null;
	    }
	}
}

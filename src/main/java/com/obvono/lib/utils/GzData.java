/*
 * Holds process-wide static state and constants shared by the library. The state covers the app
 * lifecycle status read by the push popup, the GCM consent status, and the selected store provider
 * that getProvider maps to a store name. The constants cover preference key names, provider,
 * request and result codes, server domains, and small enums carrying int codes. The status fields
 * are plain mutable statics, so any class can change what others read.
 */
package com.obvono.lib.utils;

import com.obvono.lib.exceptions.GzMisMatchProviderException;
import com.obvono.lib.listeners.GzGCMListener;

public class GzData
{
	public static GzUtil mGzUtil = null;
	public static GzGCMListener gz_gcm_listener = null;
	
	/**
	 * Zero means no provider chosen, and getProvider throws for it; otherwise it is expected to
	 * hold one of the PROVIDER_ codes.
	 */
	public static int SELECTED_PROVIDER = 0;
	/**
	 * These are not final, so comparisons such as STATUS_APP == DESTORY_APP read whatever values
	 * they hold at that moment.
	 */
	public static int STATUS_APP = 0x100003;
	public static int RESUME_APP = 0x100002;
	public static int PAUSED_APP = 0x100001;
	public static int DESTORY_APP = 0x100003;
	/**
	 * Starts at 0x200, which matches none of the four GCM_ codes 0x201–0x204 that callers store
	 * through setGCM_STATUS.
	 */
	private static int GCM_STATUS = 0x200;
	public static int GCM_ALLOW = 0x201;
	public static int GCM_DONTALLOW = 0x202;
	public static int GCM_ALLOWED = 0x203;
	public static int GCM_DIDNTALLOW = 0x204;
	
	//APPLICATION INFO
	public static final String GZ_PACKAGE_NAME = "GZ_PACKAGE_NAME";
	public static final String GZ_TABLE_NAME = "GZ_TABLE_NAME";
	public static final String GZ_APP_NAME = "GZ_APP_NAME";
	public static final String GZ_MAIN_CLASS = "GZ_MAIN_CLASS";
	public static final String GZ_ICON_NAME = "GZ_ICON_NAME";
	
	//GCM
	public static final String GZ_GCM_URL = "GZ_GCM_URL";
	/**
	 * Preferences use the string value, not the constant's name, so changing this text would lose
	 * values saved under the old key.
	 */
	public static final String GZ_GCM_DEVICEID = "GZ_GZM_DEVICEID";
	public static final String GZ_GCM_ENABLED = "GZ_GZM_ENABLED";
	public static final String GZ_GCM_POPUP = "GZ_GCM_POPUP";
	public static final String GZ_GCM_BODY = "GZ_GCM_BODY";
	public static final String GZ_GCM_VIBRATE = "GZ_GCM_VIBRATE";
	public static final String GZ_NOTI_MSG_EN = "GZ_NOTI_MSG_EN";
	public static final String GZ_NOTI_MSG_KO = "GZ_NOTI_MSG_KO";
	public static final String GZ_WAKE_TIME = "GZ_WAKE_TIME";
	
	public static void setGCM_STATUS(int mGCM_STATUS)
	{
		GCM_STATUS = mGCM_STATUS;
	}
	public static int getGCM_STATUS()
	{
		return GCM_STATUS;
	}
	/**
	 * Maps the code to a store name, for example 0x12 to "lguplus". Zero throws, and any other
	 * unmatched value, including PROVIDER_AZ (0x14), returns "".
	 */
	public static String getProvider()throws GzMisMatchProviderException
	{
		String retProvider = "";
		
		if(SELECTED_PROVIDER == 0)
		{
			throw new GzMisMatchProviderException();
		}
		else
		{
			if(SELECTED_PROVIDER == PROVIDER_SKT)
			{
				retProvider = "skt";
			}
			else if(SELECTED_PROVIDER == PROVIDER_KT)
			{
				retProvider = "olleh";
			}
			else if(SELECTED_PROVIDER == PROVIDER_LGT)
			{
				retProvider = "lguplus";
			}
			else if(SELECTED_PROVIDER == PROVIDER_MK)
			{
				retProvider = "market";
			}
		}
		return retProvider;
	}
	
	/**
	 * Each constant carries an int code read through value(); GZ_GAME_TYPE_NOTHING uses -1.
	 */
	public enum GAME_TYPE
    {
    	GZ_GAME_TYPE_NOTHING(-1), GZ_GAME_TYPE_SOCIAL(1), GZ_GAME_TYPE_STRATEGY(2), GZ_GAME_TYPE_ARCADE(3);

    	private final int	value;

       private GAME_TYPE(int value)
        {
            this.value = value;
        }
        public int value(){return this.value;}
    }
    /**
     * Its codes 1–4 are separate from the PROVIDER_ codes 0x10–0x13 used by getProvider.
     */
    public enum P_TYPE
	{
		GZ_PTYPE_GOOGLE(1),GZ_PTYPE_SKT(2), GZ_PTYPE_KT(3), GZ_PTYPE_LGT(4);
		
		private final int value;
		
		private P_TYPE(int value)
		{
			this.value = value;
		}
		
		public int value(){return this.value;}
	}
	public enum SCORE_ID_TYPE
	{
		GZ_SCORE_ID_TYPE_ID,GZ_SCORE_ID_TYPE_MAC,GZ_SCORE_ID_TYPE_UDID
	}
	
	public static final int PROVIDER_SKT = 0x10;
	public static final int PROVIDER_KT = 0x11;
	public static final int PROVIDER_LGT = 0x12;
	public static final int PROVIDER_MK = 0x13;
	public static final int PROVIDER_AZ = 0x14;
	
	public final static int ForAllTest = 0x21;
	public final static int ForArmTest = 0x22;
	public final static int ForNotTest = 0x23;
	public final static String TestDomainName = "http://dev3.server.example";
	public final static String LiveDomainName = "http://ad.server.example";
	
	/**
	 * The codes are hex, so REQUEST_CODE10 is 0x1010 (4112), not 0x100A; the set is not contiguous
	 * after REQUEST_CODE9.
	 */
	public static final int REQUEST_CODE1 = 0x1001;
	public static final int REQUEST_CODE2 = 0x1002;
	public static final int REQUEST_CODE3 = 0x1003;
	public static final int REQUEST_CODE4 = 0x1004;
	public static final int REQUEST_CODE5 = 0x1005;
	public static final int REQUEST_CODE6 = 0x1006;
	public static final int REQUEST_CODE7 = 0x1007;
	public static final int REQUEST_CODE8 = 0x1008;
	public static final int REQUEST_CODE9 = 0x1009;
	public static final int REQUEST_CODE10 = 0x1010;
	
	/**
	 * These differ from Android's Activity.RESULT_OK (-1) and RESULT_CANCELED (0), so they must
	 * not be compared against platform result codes.
	 */
	public static final int RESULT_OK = 0x100;
	public static final int RESULT_CANCEL = 0x101;
	public static final int RESULT_ERROR = 0x102;
	public static final int RESULT_PURCHASED_LIST_OK = 0x103;
	public static final int RESULT_PURCHASED_LIST_ERROR = 0x104;
	
	public static enum NEWS_GRAVITY{
		LEFT,
		CENTER,
		RIGHT,
	}
}

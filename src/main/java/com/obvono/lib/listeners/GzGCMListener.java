/*
 * Callback contract for push results: state is FOREGROUND_APP or BACKGROUND_APP, with optional
 * player data or a message count.
 */
package com.obvono.lib.listeners;

public interface GzGCMListener {
	public static final int FOREGROUND_APP = 0;
	public static final int BACKGROUND_APP = 1;
	
	void onGetGCMInApp(int state, String notiMsg);
	void onGetGCMInApp(int state, String notiMsg, String playerId, String playCode);
	void onGetGCMInApp(int state, String notiMsg, int msgCount);
}

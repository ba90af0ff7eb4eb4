package com.obvono.lib.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

/**
 * Holds one process-wide wake lock that turns the screen on for a push popup.
 */
public class PushWakeLock
{
    private static final String TAG = "wakeLock";
    private static PowerManager.WakeLock sCpuWakeLock = null;

    public static void acquireWakeLock(Context context)
    {
        // A second call while the lock is held does nothing, and neither the lock nor the 5000 ms
        // timer starts again.
        if (sCpuWakeLock == null)
        {

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            sCpuWakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP + PowerManager.FULL_WAKE_LOCK, TAG);
            
            sCpuWakeLock.acquire();
            
            // Releases the lock on its own 5000 ms after acquiring it, on the main looper, which
            // outlives a calling thread such as the ADM handler's.
            Handler handler = new Handler(Looper.getMainLooper())
            {
                @Override
                public void handleMessage(Message msg)
                {
                    super.handleMessage(msg);
                    releaseLock();
                }
            };
            handler.sendEmptyMessageDelayed(0, 5000);
        }
    }

    /**
     * PowerManager.WakeLock 를 해제한다.
     */
    public static void releaseLock()
    {
        if (sCpuWakeLock != null)
        {
            sCpuWakeLock.release();
            // Cleared so the next acquire creates a fresh lock and a second release does nothing.
            sCpuWakeLock = null;
        }
    }
}

package com.eltevel.cooler.manager;

import android.app.ActivityManager;
import android.content.Context;

/**

 Helper class to manage ram
 in device

 */
public class RamManagement {

    /**
    To get total ram of the device
    @param context To pass current context
    @return total ram in bytes, or 0 if context is null
    */
    public static long totalRamSize(Context context) {
        if(context != null) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(mi);
            // totalMem is in bytes, unlike getFreeMemorySize, which returns megabytes.
            return mi.totalMem;
        }
        return 0;
    }

    /**
     To get free ram avaliable
     @param context To pass current context
     @return free ram in megabytes, or 0 if context is null
     */
    public static long getFreeMemorySize(Context context) {
        // The result is in megabytes, so don't compare it with totalRamSize or getFreeMemorySize1,
        // which are in bytes.
        if(context != null) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            // 1048576 is 1024*1024, and the division truncates: 3221225472 bytes gives 3072, and
            // 1048575 bytes gives 0.
            return mi.availMem / 1048576L;
        }
        return 0;
    }

    /**
     To get total ram of the device
     @param context To pass current context
     @return total ram in bytes, or 0 if context is null
     */
    public static long totalRamSize1(Context context) {
        // Same computation as totalRamSize; both return bytes.
        if(context != null) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(mi);
            return mi.totalMem ;
        }
        return 0;
    }

    /**
     To get free ram avaliable
     @param context To pass current context
     @return free ram in bytes, or 0 if context is null
     */
    public static long getFreeMemorySize1(Context context) {
        if(context != null) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            // Bytes, not megabytes; a null context returns 0 here too.
            return mi.availMem ;
        }
        return 0;
    }
}

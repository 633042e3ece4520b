/*
 * Device helpers: free space for app folders, dp and pixel conversion, screen size and a readable
 * device name. initialize must run before the conversion and screen methods, since they read
 * resources from the stored application context. The dp ratio and the screen size are computed on
 * first use and then cached.
 */
package com.cynovel.utilslib;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.StatFs;
import android.util.DisplayMetrics;

import java.io.File;

public class Utils
{
    public static Context m_sctx;
    public static void initialize(Context ctx)
    {
        // Stores the application context rather than ctx itself, so an Activity passed in is not
        // held.
        m_sctx = ctx.getApplicationContext();
    }

    public static long freeSpaceExternal(Context ctx)
    {
        File dir = ctx.getExternalCacheDir();
        return bytesAvailable(dir);
    }

    public static long freeSpaceInternal(Context ctx)
    {
        File dir = ctx.getFilesDir();
        return bytesAvailable(dir);
    }

    public static long bytesAvailable(File path)
    {
        // A missing folder, such as an absent external cache, reports 0 bytes.
        if (path == null)
            return 0;

        StatFs stat = new StatFs(path.getPath());
        return getAvailableBytes18(stat);
    }

    @SuppressWarnings("deprecation") private static int getAvailableBytes(StatFs stat)
    {
        return stat.getBlockSize() * stat.getAvailableBlocks();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2) private static long getAvailableBytes18(StatFs stat)
    {
        // The long variants avoid int overflow: 4096-byte blocks times 1,000,000 free blocks gives
        // 4,096,000,000 bytes.
        return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
    }

    private static float s_dpiRatio = -1;
    public static int dpToPx(int f)
    {
        if (s_dpiRatio == -1)
        {
            DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
            // Horizontal dpi over 160: at 320 xdpi the ratio is 2, so 10 dp becomes 20 px.
            s_dpiRatio = metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT;
        }
        return Math.round(f * s_dpiRatio);
    }

    static Point screenSize;
    public static Point screenSize()
    {
        if (screenSize == null)
        {
            DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
            // Kept from the first call; later rotation does not update it.
            screenSize = new Point(metrics.widthPixels, metrics.heightPixels);
        }

        return screenSize;
    }

    public static int minScreenSize()
    {
        Point size = screenSize();
        return Math.min(size.x, size.y);
    }

    public static int maxScreenSize()
    {
        Point size = screenSize();
        return Math.max(size.x, size.y);
    }

    public static int pxToDp(int f)
    {
        Context c = getApplicationContext();
        DisplayMetrics metrics = c.getResources().getDisplayMetrics();
        float ratio = metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT;
        // Recomputes the ratio on every call; at ratio 2, 25 px rounds to 13 dp.
        return Math.round(f / ratio);
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker: model "Maker Z1" is returned as is, while model "Z1" becomes
        // "Maker Z1"; the match is case-sensitive.
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    public static Context getApplicationContext()
    {
        return m_sctx;
    }
}

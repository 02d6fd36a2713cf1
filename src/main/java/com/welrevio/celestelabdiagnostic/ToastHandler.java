/*
 * Shows toasts from any thread by posting the work to a Handler bound to the Looper of the thread
 * that built this object, which must therefore have one; SplashScreen builds it on the main
 * thread. Text resources are looked up only when the posted work runs.
 */
package com.welrevio.celestelabdiagnostic;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class ToastHandler
{
    private Context mContext;
    private Handler mHandler;

    public ToastHandler(Context mContext) {
        this.mContext = mContext;
        this.mHandler = new Handler();
    }

    /**
     * The post is made from a short-lived worker thread; the runnable itself still runs on the
     * handler's thread.
     */
    private void runRunnable(Runnable _runnable)
    {
        Thread thr;
        thr = new Thread() {
            @Override
            public void run() {
                mHandler.post(_runnable);
            }
        };
        thr.start();
        thr.interrupt();
    }

    public void showToast(final int resId,final int mToastDuration)
    {
        Runnable ToastRun = () ->
        {
            String toast_msg = mContext.getResources().getString(resId);

            Toast toast = Toast.makeText(mContext, toast_msg, mToastDuration);
            toast.show();
        };

        runRunnable(ToastRun);
    }

    public void showToast(final CharSequence str,final int mToastDuration)
    {
        Runnable ToastRun = () ->
        {
            Toast toast = Toast.makeText(mContext, str, mToastDuration);
            toast.show();
        };

        runRunnable(ToastRun);
    }
}

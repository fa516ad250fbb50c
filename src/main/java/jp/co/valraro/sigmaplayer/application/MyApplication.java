/*
 * Sets up the app process: at start it passes the application context to
 * PicassoUtils.initializePicasso, and it counts started activities to tell when the app moves
 * between foreground and background. When the count rises to one and the activity being started is
 * MainActivity, it has MainActivity check its content database file. It also holds a timestamp
 * that other code can set and read.
 */
package jp.co.valraro.sigmaplayer.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import jp.co.valraro.sigmaplayer.activity.MainActivity;
import jp.co.valraro.sigmaplayer.utils.PicassoUtils;

public class MyApplication extends Application {
    private static final String TAG = "MyApplication";

    /**
     * Starts at 0 and changes only through setPrevTimestamp.
     */
    private long _prevTimestamp;

    public MyApplication() {
        super();
        _prevTimestamp = 0;
    }

    public void setPrevTimestamp(long prevTimestamp) {
        this._prevTimestamp = prevTimestamp;
    }

    public long getPrevTimestamp() {
        return _prevTimestamp;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PicassoUtils.initializePicasso(this.getApplicationContext());

        // 起動中のActivity数からフォアグラウンド/バックグラウンドの遷移を検知する
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // Number of activities between onStart and onStop; lifecycle callbacks arrive on the
            // main thread, so a plain int is used without locking.
            private int running = 0;

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            //　フォアグランドに遷移
            @Override
            public void onActivityStarted(Activity activity) {
                Log.d(TAG, "onActivityStarted() " + "className: " + activity.getClass().getSimpleName());
                running++;
                // Moving from one activity to another starts the new one before stopping the old,
                // so the count goes 1, 2, 1 and this branch fires only on a return from zero.
                if (running == 1) {
                    Log.d(TAG, "in foreground");
                    if (activity instanceof MainActivity) {
                        Log.d(TAG, "MainActivityが最前面の時にアプリがフォアグラウンドになった");
                        ((MainActivity) activity).contentDatabaseFileCheck();
                    }
                } else if (running > 1) {
                    // Ignore.
                    Log.d(TAG, "foreground already");
                }
            }

            // バックグラウンドに遷移
            @Override
            public void onActivityStopped(Activity activity) {
                running--;
                if (running == 0) {
                    Log.d(TAG, "in background");
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

        });
    }

}

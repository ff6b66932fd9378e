package lagu.wajib.nasional.wajib.lagu;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

/**
 * Sets up the app's statics: the application context that NetworkUtil and AudioCacheMap use.
 */
public class AudioCacheApplication extends Application {
    @SuppressLint("StaticFieldLeak")
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}

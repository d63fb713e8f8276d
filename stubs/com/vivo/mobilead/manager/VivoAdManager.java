// Stand-in for the vivo ad SDK's manager (an ad service, not rebuilt; see README).
// init remembers the application it set up and answers suceess() on the main thread a moment
// later, as the real SDK does once its setup is done.
package com.vivo.mobilead.manager;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vivo.mobilead.model.VAdConfig;

public class VivoAdManager {
    private static final VivoAdManager instance = new VivoAdManager();
    private Application application;

    public static VivoAdManager getInstance() {
        return instance;
    }

    public void init(Application application, VAdConfig config, final VInitCallback callback) {
        this.application = application;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.suceess();
            }
        }, 100);
    }

    /** Whether init was called for this context's application. */
    public boolean isInitialised(Context context) {
        return application != null && application == context.getApplicationContext();
    }
}

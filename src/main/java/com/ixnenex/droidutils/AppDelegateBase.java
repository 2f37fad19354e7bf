package com.ixnenex.droidutils;

import android.app.Application;

import com.ixnenex.droidutils.analytics.AnalyticsProvider;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;
import com.ixnenex.droidutils.api.mdrscommons.MDRSCommonsApi;
import com.ixnenex.droidutils.api.mdrscommons.MDRSTokenAuthenticator;
import com.ixnenex.droidutils.auth.MDRSAuthEvent;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.logging.Logger;

import org.greenrobot.eventbus.EventBus;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Application base: builds the commons backend client from the settings in res/values, loads the
 * app's MDRSApplication from it and posts the stored auth state as a sticky MDRSAuthEvent.
 */
public abstract class AppDelegateBase extends Application {

    private static AppDelegateBase sInstance;
    private MDRSCommonsApi mMdrsCommonsApi;
    private MDRSApplication mMdrsApplication;
    private AnalyticsProvider mAnalyticsProvider;

    /**
     * Set here, not in onCreate, so classes with a static logger can load while the app starts.
     */
    public AppDelegateBase() {
        sInstance = this;
    }

    public static AppDelegateBase getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mAnalyticsProvider = new AnalyticsProvider();
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .authenticator(new MDRSTokenAuthenticator())
                .build();
        mMdrsCommonsApi = new Retrofit.Builder()
                .baseUrl(getString(R.string.mdrs_commons_api_base_url))
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(MDRSCommonsApi.class);
        loadMdrsApplication();
        EventBus.getDefault().postSticky(new MDRSAuthEvent(MDRSAuthPreferences.Instance.isAuthenticated()));
    }

    /**
     * The call is blocking network I/O, so it runs on its own thread; start-up waits for it.
     */
    private void loadMdrsApplication() {
        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mMdrsApplication = mMdrsCommonsApi.getApplication(getString(R.string.mdrs_app_name))
                            .execute().body().getResult();
                } catch (Exception e) {
                    getLogger(AppDelegateBase.class.getSimpleName()).e(e);
                }
            }
        });
        loader.start();
        try {
            loader.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public Logger getLogger(String tag) {
        return new Logger(tag);
    }

    public MDRSCommonsApi getMdrsCommonsApi() {
        return mMdrsCommonsApi;
    }

    public MDRSApplication getMdrsApplication() {
        return mMdrsApplication;
    }

    public AnalyticsProvider getAnalyticsProvider() {
        return mAnalyticsProvider;
    }
}

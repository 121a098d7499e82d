package com.elnebex.android.client;

import com.elnebex.android.client.backend.auth.TokenManager;
import com.elnebex.android.client.utility.PicassoHelper;

public class ElneBexApp extends MyApplicationAbstract {

    @Override
    public void onCreate() {
        super.onCreate();
        init(getApplicationContext());
        TokenManager.createInstance(this);
        PicassoHelper.setup(this);
    }
}

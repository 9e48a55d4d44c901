// Stand-in for the uni-app runtime's page instance (the host, which can't be had here): it holds
// the context the host gives a module.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {

    private final Context mContext;

    public UniSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}

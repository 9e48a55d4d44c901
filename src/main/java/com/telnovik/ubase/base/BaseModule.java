package com.telnovik.ubase.base;

import android.content.Context;

import io.dcloud.feature.uniapp.common.UniModule;

/**
 * Base of the uni-app modules: getContext() is the context the host gave the module.
 */
public class BaseModule extends UniModule {

    public Context getContext() {
        return mUniSDKInstance.getContext();
    }
}

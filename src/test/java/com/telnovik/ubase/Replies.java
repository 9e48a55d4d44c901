package com.telnovik.ubase;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** What the uni-app host does for the tests: hands a module its context, and records replies. */
public class Replies implements UniJSCallback {

    public final List<Object> all = new CopyOnWriteArrayList<>();
    /** The host lets go of a callback once invoke has run, and later replies reach nothing. */
    volatile boolean released;

    public static <T extends UniModule> T module(Class<T> type, Context context) throws Exception {
        T module = type.getDeclaredConstructor().newInstance();
        module.mUniSDKInstance = new UniSDKInstance(context);
        return module;
    }

    @Override
    public void invoke(Object data) {
        invokeAndKeepAlive(data);
        released = true;
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        if (!released) {
            all.add(data);
        }
    }

    public JSONObject last() {
        return (JSONObject) JSON.toJSON(all.get(all.size() - 1));
    }

    /** Waits up to ten seconds for the count of replies to reach n. */
    public Replies await(int n) throws InterruptedException {
        for (int i = 0; i < 1000 && all.size() < n; i++) {
            Thread.sleep(10);
        }
        return this;
    }
}

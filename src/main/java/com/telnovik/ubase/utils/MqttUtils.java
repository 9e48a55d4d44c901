/*
 * Keeps one process-wide MQTT client in static fields and reports to uni-app JavaScript through
 * UniJSCallback, mostly as JSON objects with code, msg and data. onInit stores the settings and
 * builds the client. onConnect, onSubscribe and unSubscribe need that client: they answer -1
 * without it, 200 on success and -2 when the library reports failure. Connection-state events and
 * incoming messages go to two listeners kept in static fields and read at event time, so they may
 * be registered before or after connecting. disconnect keeps the client for a later onConnect,
 * while close drops it.
 */
package com.telnovik.ubase.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.telnovik.ubase.R;
import com.telnovik.ubase.bean.MqttOptions;

import info.mqtt.android.service.Ack;
import info.mqtt.android.service.MqttAndroidClient;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttUtils {

    private static final String TAG = "MqttUtils";
    /**
     * Null until onInit runs and again after close; onInit, onConnect, the subscribe and
     * unsubscribe methods, disconnect and close all check it before touching the client.
     */
    private static MqttAndroidClient mMqttAndroidClient;
    /**
     * Long-lived listener for connect, reconnect, lost-link and failed-connect events. It is
     * invoked with invokeAndKeepAlive so it can fire many times.
     */
    private static UniJSCallback mConnectStateChangeCallback;
    /**
     * Receives each incoming message as topic plus payload text; while it is null, incoming
     * messages are only logged.
     */
    private static UniJSCallback mMessageArrivedCallback;

    /**
     * Settings from the last onInit. onConnect reads the connection values, and the topic and QoS
     * are the defaults for the shorter subscribe and unsubscribe overloads.
     */
    private static String mHost;
    private static int mQos;
    private static boolean mCleanSession;
    private static int mConnectionTimeout;
    private static int mKeepAliveInterval;
    private static String mUserName;
    private static String mPassWord;
    private static boolean mAutomaticReconnect;
    private static String mSubscriptionTopic;

    /**
     * The options are copied into the static fields on every call. The client is kept while the
     * host and client id stay the same; another host or client id closes it, and a new one is built.
     */
    public static void onInit(Context context, MqttOptions mqttOptions){
        mHost = mqttOptions.getHost();
        final String clientId = mqttOptions.getClientId();
        mCleanSession = mqttOptions.isCleanSession();
        mConnectionTimeout = mqttOptions.getConnectionTimeout();
        mKeepAliveInterval = mqttOptions.getKeepAliveInterval();
        mUserName = mqttOptions.getUserName();
        mPassWord = mqttOptions.getPassWord();
        mAutomaticReconnect = mqttOptions.isAutomaticReconnect();
        mSubscriptionTopic = mqttOptions.getSubscriptionTopic();
        mQos = mqttOptions.getQos();
        // An existing client is reused only when both its server URI and its client id match the
        // new options. Otherwise it is closed, which leaves the field null so the next block
        // builds a replacement. Other settings, such as credentials, take effect on the next
        // onConnect without a new client.
        if (mMqttAndroidClient != null && !(mMqttAndroidClient.getServerURI().equals(mHost)
                && mMqttAndroidClient.getClientId().equals(clientId))) {
            close();
        }
        if (mMqttAndroidClient == null){
            // The application context keeps the long-lived client from holding an activity.
            // AUTO_ACK lets the library acknowledge each message as it arrives.
            mMqttAndroidClient = new MqttAndroidClient(context.getApplicationContext(), mHost, clientId, Ack.AUTO_ACK);
            // Notification channels exist only from Android O, so older versions get a client
            // without the foreground notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    String channelId = "com.telnovik.smart";
                    NotificationChannel channel = new NotificationChannel(channelId, "Channel", NotificationManager.IMPORTANCE_HIGH);
                    channel.enableLights(true);
                    channel.setLightColor(Color.RED);
                    channel.setShowBadge(true);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.createNotificationChannel(channel);
                    // The activity class is looked up by name. If it is absent,
                    // ClassNotFoundException skips the rest of this block: the channel stays
                    // created, but no foreground notification is set.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, Class.forName("com.telnovik.ubase.ui.activity.MainActivity")), PendingIntent.FLAG_MUTABLE);

                    Notification notification = new Notification.Builder(context, channelId)
                            .setContentTitle(context.getString(R.string.app_name))
                            .setContentText(context.getString(R.string.running))
                            .setSmallIcon(R.drawable.push180_icon)
                            .setContentIntent(pendingIntent)
                            .setTicker("ticker")
                            .build();
                    // Gives the client's service this notification under id 3, so the service runs
                    // in the foreground.
                    mMqttAndroidClient.setForegroundService(notification, 3);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void setConnectStateChangeCallback(UniJSCallback callback){
        mConnectStateChangeCallback = callback;
    }

    /**
     * connectCallback gets one answer for this attempt, through invoke; later connection changes
     * go only to the state-change listener. Calling it before onInit answers -1 and does nothing
     * else.
     */
    public static void onConnect(Context context, UniJSCallback connectCallback){

        if (mMqttAndroidClient == null){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", -1);
            jsonObject.put("msg", context.getString(R.string.uninitialized));
            jsonObject.put("data", null);

            if (connectCallback != null) {
                connectCallback.invoke(jsonObject);
            }

            return;
        }
        // The callback is installed before connect so the first connectComplete already reaches
        // the listener. Each onConnect call replaces the previous callback.
        mMqttAndroidClient.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverUri) {
                LogUtils.e(TAG, "connectComplete  reconnect ： " + reconnect);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 200);
                jsonObject.put("msg", context.getString(R.string.connection_successful));
                jsonObject.put("data", null);

                if (mConnectStateChangeCallback != null) {
                    mConnectStateChangeCallback.invokeAndKeepAlive(jsonObject);
                }
            }

            @Override
            public void connectionLost(Throwable cause) {
                LogUtils.e(TAG, "The Connection was lost.");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", -1);
                // The cause text is appended when present, so a lost link with no message still
                // yields the resource text followed by ": ".
                jsonObject.put("msg", context.getString(R.string.connection_lost) +
                        ": " +
                        (cause == null || cause.getMessage() == null ? "" : cause.getMessage()));
                jsonObject.put("data", null);
                if (mConnectStateChangeCallback != null) {
                    mConnectStateChangeCallback.invokeAndKeepAlive(jsonObject);
                }
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                // The payload bytes are decoded with the platform default charset, both for the
                // log and for the listener.
                LogUtils.e(TAG, "Incoming message: " + new String(message.getPayload()));
                if (mMessageArrivedCallback != null) {
                    // This wraps topic and text in the app's own MqttMessage type, not the Paho
                    // class of the same name.
                    mMessageArrivedCallback.invokeAndKeepAlive(new com.telnovik.ubase.data.MqttMessage(topic, new String(message.getPayload())));
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                LogUtils.e(TAG, "deliveryComplete  token ： " + token.toString());
            }
        });

        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(mCleanSession);
        options.setConnectionTimeout(mConnectionTimeout);
        options.setKeepAliveInterval(mKeepAliveInterval);
        options.setUserName(mUserName);
        // mPassWord must be non-null here, because it is converted with toCharArray. The other
        // fields likewise hold whatever the last onInit stored.
        options.setPassword(mPassWord.toCharArray());
        options.setAutomaticReconnect(mAutomaticReconnect);


        // connect returns at once, and the outcome arrives later through the listener below.
        mMqttAndroidClient.connect(options, null, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                LogUtils.e(TAG, "Succeeded to connect to: " + mHost);

                // Set after each successful connect. While disconnected, up to 100 outgoing
                // messages are held in memory only; once the buffer is full, new ones are refused
                // instead of the oldest being dropped.
                DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                disconnectedBufferOptions.setBufferEnabled(true);
                disconnectedBufferOptions.setBufferSize(100);
                disconnectedBufferOptions.setPersistBuffer(false);
                disconnectedBufferOptions.setDeleteOldestMessages(false);
                mMqttAndroidClient.setBufferOpts(disconnectedBufferOptions);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 200);
                jsonObject.put("msg", context.getString(R.string.connection_successful));
                jsonObject.put("data", null);
                if (connectCallback != null) {
                    connectCallback.invoke(jsonObject);
                }
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                LogUtils.e(TAG, "Failed to connect to: " + mHost +
                        (exception.getMessage() == null ? "" : " : " + exception.getMessage()));
                exception.printStackTrace();

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", -2);
                jsonObject.put("msg", context.getString(R.string.connection_fail)  +
                        ": " +
                        (exception.getMessage() == null ? "" : exception.getMessage()));
                jsonObject.put("data", null);
                // A failed attempt produces no connectComplete or connectionLost, so the failure
                // goes both to the caller and to the state listener, sharing one JSON object.
                if (connectCallback != null) {
                    connectCallback.invoke(jsonObject);
                }
                if (mConnectStateChangeCallback != null) {
                    mConnectStateChangeCallback.invokeAndKeepAlive(jsonObject);
                }

            }
        });

    }

    public static void setMessageArrivedCallback(UniJSCallback callback){
        mMessageArrivedCallback = callback;
    }

    /**
     * Uses the topic and QoS from the last onInit.
     */
    public static void onSubscribe(Context context, UniJSCallback callback){
        onSubscribe(context, mSubscriptionTopic, callback);
    }

    public static void onSubscribe(Context context, String subscriptionTopic, UniJSCallback callback){
        onSubscribe(context, subscriptionTopic, mQos, callback);
    }

    /**
     * Subscription results use invokeAndKeepAlive, so the same callback can also serve later
     * calls. Before onInit the answer is -1, sent with invoke.
     */
    public static void onSubscribe(Context context, String subscriptionTopic, int qos, UniJSCallback callback){
        if (mMqttAndroidClient == null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", -1);
            jsonObject.put("msg", context.getString(R.string.uninitialized));
            jsonObject.put("data", null);
            if (callback != null) {
                callback.invoke(jsonObject);
            }
            return;
        }

        // QoS is passed to the library as given. Messages on the topic then arrive through the
        // messageArrived handler installed by onConnect.
        mMqttAndroidClient.subscribe(subscriptionTopic, qos, null, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                LogUtils.e(TAG, "Subscribed!");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 200);
                jsonObject.put("msg", context.getString(R.string.successful_subscription));
                jsonObject.put("data", null);
                if (callback != null) {
                    callback.invokeAndKeepAlive(jsonObject);
                }
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                LogUtils.e(TAG, "Failed to subscribe");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", -2);
                jsonObject.put("msg", context.getString(R.string.failed_to_subscribe) +
                        ": " +
                        (exception == null || exception.getMessage() == null ? "" : exception.getMessage()));
                jsonObject.put("data", null);
                if (callback != null) {
                    callback.invokeAndKeepAlive(jsonObject);
                }

            }
        });


    }

    /**
     * Unsubscribes from the topic stored by the last onInit.
     */
    public static void unSubscribe(Context context, UniJSCallback callback){
        unSubscribe(context, mSubscriptionTopic, callback);
    }

    public static void unSubscribe(Context context, String subscriptionTopic, UniJSCallback callback){
        if (mMqttAndroidClient == null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", -1);
            jsonObject.put("msg", context.getString(R.string.uninitialized));
            jsonObject.put("data", null);
            if (callback != null) {
                callback.invoke(jsonObject);
            }

            return;
        }

        mMqttAndroidClient.unsubscribe(subscriptionTopic, null, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 200);
                jsonObject.put("msg", "取消订阅成功");
                jsonObject.put("data", null);
                if (callback != null) {
                    callback.invokeAndKeepAlive(jsonObject);
                }

            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", -2);
                jsonObject.put("msg", "取消订阅失败" +
                        ": " +
                        (exception == null || exception.getMessage() == null ? "" : exception.getMessage()));
                jsonObject.put("data", null);
                if (callback != null) {
                    callback.invokeAndKeepAlive(jsonObject);
                }
            }
        });
    }

    /**
     * Disconnects but keeps the client, so onConnect can be called again without onInit; the
     * result is not reported to JavaScript.
     */
    public static void disconnect(){
        LogUtils.e(TAG, "disconnect");
        if (mMqttAndroidClient != null) {
            mMqttAndroidClient.disconnect();
        }
    }
    /**
     * close lets go of the client, so the next onInit builds a new one.
     */
    public static void close(){
        LogUtils.e(TAG, "disconnect");
        if (mMqttAndroidClient != null) {
            mMqttAndroidClient.close();
            // Clearing the field makes onConnect and the subscription methods answer -1 until
            // onInit runs again.
            mMqttAndroidClient = null;
        }
    }

}

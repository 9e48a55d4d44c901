// Stand-in for the Android MQTT client (info.mqtt.android.service), which no registry we reach
// serves: a small replacement written from MqttUtils that hands the MQTT work on to paho's
// MqttAsyncClient, in memory, instead of running it in an Android service.
package info.mqtt.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Forwards each call to one paho MqttAsyncClient; when paho throws from connect, subscribe or
 * unsubscribe, the listener's onFailure gets a null token and the method returns null, so callers
 * must not rely on a token.
 */
public class MqttAndroidClient {

    private static final String TAG = "MqttAndroidClient";

    private final Context mContext;
    private final MqttAsyncClient mClient;

    /**
     * The ack type is ignored here, and paho acknowledges each message itself once messageArrived
     * returns.
     */
    public MqttAndroidClient(Context context, String serverURI, String clientId, Ack ackType) {
        mContext = context;
        try {
            mClient = new MqttAsyncClient(serverURI, clientId, new MemoryPersistence());
        } catch (MqttException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getServerURI() {
        return mClient.getServerURI();
    }

    public String getClientId() {
        return mClient.getClientId();
    }

    public void setCallback(MqttCallbackExtended callback) {
        mClient.setCallback(callback);
    }

    public IMqttToken connect(MqttConnectOptions options, Object userContext, IMqttActionListener callback) {
        try {
            return mClient.connect(options, userContext, callback);
        } catch (MqttException e) {
            callback.onFailure(null, e);
            return null;
        }
    }

    public void setBufferOpts(DisconnectedBufferOptions bufferOpts) {
        mClient.setBufferOpts(bufferOpts);
    }

    public IMqttToken subscribe(String topic, int qos, Object userContext, IMqttActionListener callback) {
        try {
            return mClient.subscribe(topic, qos, userContext, callback);
        } catch (MqttException e) {
            callback.onFailure(null, e);
            return null;
        }
    }

    public IMqttToken unsubscribe(String topic, Object userContext, IMqttActionListener callback) {
        try {
            return mClient.unsubscribe(topic, userContext, callback);
        } catch (MqttException e) {
            callback.onFailure(null, e);
            return null;
        }
    }

    public void disconnect() {
        try {
            mClient.disconnect();
        } catch (MqttException e) {
            Log.e(TAG, "disconnect: " + e);
        }
    }

    /** Lets go of the connection, if any, and of the client. */
    public void close() {
        try {
            if (mClient.isConnected()) {
                mClient.disconnectForcibly(0, 1000);
            }
            mClient.close();
        } catch (MqttException e) {
            Log.e(TAG, "close: " + e);
        }
    }

    /** The Android client runs in the foreground with this notification: here it is posted. */
    public void setForegroundService(Notification notification, int id) {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, notification);
    }
}

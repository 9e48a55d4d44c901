/*
 * Exercises MqttUtils end to end against a real mosquitto process. Before each test a broker
 * starts on a free loopback port and two Replies collectors are registered as MqttUtils'
 * connection-state and message callbacks; after each test MqttUtils is closed and the broker
 * killed. Tests call onInit, onConnect, onSubscribe and unSubscribe, publish through a separate
 * Paho client, and read the code, msg, topic and message fields of the JSON replies: 200 on
 * success, -1 before onInit or when the connection drops, -2 when connecting fails.
 */
package com.telnovik.ubase.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.telnovik.ubase.R;
import com.telnovik.ubase.Replies;
import com.telnovik.ubase.bean.MqttOptions;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Runs MqttUtils against Debian's mosquitto, started on a free loopback port for each test. */
@RunWith(RobolectricTestRunner.class)
public class MqttUtilsTest {

    Context context;
    Process broker;
    int port;
    /**
     * JUnit builds a new test object for each test, so both collectors start empty every time.
     */
    Replies states = new Replies();
    Replies messages = new Replies();

    /**
     * Port 0 makes the system choose a free port; the socket is closed on return so the broker can
     * bind it, and one test uses it as a port nothing listens on.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Before
    public void startBroker() throws Exception {
        context = RuntimeEnvironment.getApplication();
        port = freePort();
        File conf = File.createTempFile("mosquitto", ".conf");
        conf.deleteOnExit();
        // The broker listens only on loopback and accepts clients without credentials, which the
        // publisher client relies on.
        Files.write(conf.toPath(), ("listener " + port + " 127.0.0.1\nallow_anonymous true\n")
                .getBytes(StandardCharsets.UTF_8));
        String mosquitto = new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
        broker = new ProcessBuilder(mosquitto, "-c", conf.getPath()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls up to 201 times, 25 ms apart (about five seconds), until the broker accepts a
        // connection, then rethrows the last failure.
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (i == 200) throw e;
                Thread.sleep(25);
            }
        }
        // MqttUtils is driven through static methods, so the fresh collectors must be registered
        // again for every test.
        MqttUtils.setConnectStateChangeCallback(states);
        MqttUtils.setMessageArrivedCallback(messages);
    }

    @After
    public void stopBroker() throws Exception {
        MqttUtils.close();
        broker.destroy();
        broker.waitFor();
    }

    /**
     * Takes the port as a parameter so a test can aim at a port with no broker; the subscription
     * topic set here is the one the topic-less onSubscribe is expected to use.
     */
    MqttOptions options(int port) {
        MqttOptions options = new MqttOptions();
        options.setHost("tcp://127.0.0.1:" + port);
        options.setClientId("ubase-test");
        options.setCleanSession(true);
        options.setConnectionTimeout(5);
        options.setKeepAliveInterval(60);
        options.setUserName("user");
        options.setPassWord("secret");
        options.setSubscriptionTopic("door/state");
        options.setQos(1);
        return options;
    }

    void connect() throws Exception {
        MqttUtils.onInit(context, options(port));
        Replies connected = new Replies();
        MqttUtils.onConnect(context, connected);
        assertEquals(200, connected.await(1).last().getIntValue("code"));
    }

    void publish(String topic, String text) throws Exception {
        // A distinct client id matters, because an MQTT broker drops an existing session when
        // another client connects with the same id.
        MqttClient client = new MqttClient("tcp://127.0.0.1:" + port, "publisher", new MemoryPersistence());
        client.connect();
        // QoS 1 and not retained, so only subscriptions present at publish time receive it.
        client.publish(topic, text.getBytes(StandardCharsets.UTF_8), 1, false);
        client.disconnect();
        client.close();
    }

    /**
     * A null topic selects the overload that falls back on the options' topic, a null qos the
     * overload without a qos.
     */
    int subscribe(String topic, Integer qos) throws Exception {
        Replies subscribed = new Replies();
        if (topic == null) {
            MqttUtils.onSubscribe(context, subscribed);
        } else if (qos == null) {
            MqttUtils.onSubscribe(context, topic, subscribed);
        } else {
            MqttUtils.onSubscribe(context, topic, qos, subscribed);
        }
        return subscribed.await(1).last().getIntValue("code");
    }

    @Test
    public void connectsAndPostsTheRunningNotification() throws Exception {
        connect();
        assertEquals(200, states.await(1).last().getIntValue("code"));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Channel", manager.getNotificationChannel("com.telnovik.smart").getName());
        // Notification id 3 on channel com.telnovik.smart is expected to carry the app title, the
        // Chinese text for running, the push icon and an intent opening MainActivity.
        Notification running = shadowOf(manager).getNotification(3);
        assertEquals("UBase", running.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("正在运行", running.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.push180_icon, running.getSmallIcon().getResId());
        assertEquals("com.telnovik.ubase.ui.activity.MainActivity",
                shadowOf(running.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void answersUninitialisedAndConnectionFailure() throws Exception {
        Replies connect = new Replies(), subscribe = new Replies(), unsubscribe = new Replies();
        MqttUtils.onConnect(context, connect);
        MqttUtils.onSubscribe(context, subscribe);
        MqttUtils.unSubscribe(context, unsubscribe);
        for (Replies replies : new Replies[]{connect, subscribe, unsubscribe}) {
            // Before onInit each call is expected to answer -1 at once, so last() is read without
            // awaiting.
            assertEquals(-1, replies.last().getIntValue("code"));
        }

        // A free port with no broker on it makes the connect fail with -2 and a message starting
        // with the Chinese for connection failed, reported to both callbacks.
        MqttUtils.onInit(context, options(freePort()));
        Replies failed = new Replies();
        MqttUtils.onConnect(context, failed);
        assertEquals(-2, failed.await(1).last().getIntValue("code"));
        assertTrue(failed.last().getString("msg").startsWith("连接失败"));
        assertEquals(-2, states.await(1).last().getIntValue("code"));
    }

    @Test
    public void subscribedTopicsDeliverMessages() throws Exception {
        connect();
        assertEquals(200, subscribe(null, null));
        publish("door/state", "open");
        JSONObject message = messages.await(1).last();
        assertEquals("door/state", message.getString("topic"));
        assertEquals("open", message.getString("message"));

        assertEquals(200, subscribe("door/battery", null));
        publish("door/battery", "80");
        assertEquals("80", messages.await(2).last().getString("message"));
        assertEquals(200, subscribe("door/alarm", 2));
        publish("door/alarm", "on");
        assertEquals("door/alarm", messages.await(3).last().getString("topic"));
    }

    @Test
    public void unsubscribedTopicsStopDelivering() throws Exception {
        connect();
        subscribe(null, null);
        subscribe("door/battery", null);
        Replies replies = new Replies();
        // The topic-less unSubscribe is expected to drop only door/state: door/battery still
        // delivers, and a total of one message shows the closed state never arrived.
        MqttUtils.unSubscribe(context, replies);
        assertEquals("取消订阅成功", replies.await(1).last().getString("msg"));
        publish("door/state", "closed");
        publish("door/battery", "79");
        assertEquals("door/battery", messages.await(1).last().getString("topic"));
        assertEquals(1, messages.all.size());
    }

    @Test
    public void reconnectsAfterDisconnectAndAfterClose() throws Exception {
        connect();
        MqttUtils.disconnect();
        Thread.sleep(500);
        Replies again = new Replies();
        MqttUtils.onConnect(context, again);
        assertEquals(200, again.await(1).last().getIntValue("code"));

        MqttUtils.close();
        connect();
        // Exactly three state reports are expected, one per successful connect, so neither
        // disconnect nor close is expected to add one.
        assertEquals(3, states.await(3).all.size());
    }

    @Test
    public void brokerGoingAwayIsReportedAsConnectionLost() throws Exception {
        connect();
        states.await(1);
        // Killing the broker should reach MqttUtils as a second state report with -1 and a message
        // starting with the Chinese for connection lost.
        broker.destroy();
        assertEquals(-1, states.await(2).last().getIntValue("code"));
        assertTrue(states.last().getString("msg").startsWith("连接断开"));
    }
}

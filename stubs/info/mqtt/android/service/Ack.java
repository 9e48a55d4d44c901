// Stand-in for the Android MQTT client (info.mqtt.android.service), which no registry we reach
// serves: a small replacement written from MqttUtils that hands the MQTT work on to paho's
// MqttAsyncClient, in memory, instead of running it in an Android service.
package info.mqtt.android.service;

/** How arrived messages are acknowledged: AUTO_ACK, as soon as the callback has them. */
public enum Ack {
    AUTO_ACK
}

package com.telnovik.ubase.data;

/**
 * One MQTT message as handed to JavaScript: fastjson writes it as {topic, message}.
 */
public class MqttMessage {

    private String topic;
    private String message;

    public MqttMessage(String topic, String message) {
        this.topic = topic;
        this.message = message;
    }

    public String getTopic() {
        return topic;
    }

    public String getMessage() {
        return message;
    }
}

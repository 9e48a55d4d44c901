/*
 * A plain bean of MQTT connection settings: ten private fields, each with a getter and setter that
 * store the value as given without checks.
 */
package com.telnovik.ubase.bean;

/**
 * The settings MqttUtils.onInit reads; fastjson fills it from the caller's JSON.
 */
public class MqttOptions {

    /**
     * fastjson fills these through the setters by property name, so the caller's JSON keys must be
     * spelled as host, clientId, userName, passWord and so on; a missing key leaves the field at
     * its Java default of null, 0 or false.
     */
    private String host;
    private String clientId;
    /**
     * An absent key gives false, as it does for automaticReconnect.
     */
    private boolean cleanSession;
    /**
     * No unit or range is enforced here, and an absent key gives 0.
     */
    private int connectionTimeout;
    private int keepAliveInterval;
    private String userName;
    private String passWord;
    private boolean automaticReconnect;
    private String subscriptionTopic;
    /**
     * Any int is stored; nothing here limits it to the MQTT levels 0, 1 and 2.
     */
    private int qos;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public boolean isCleanSession() {
        return cleanSession;
    }

    public void setCleanSession(boolean cleanSession) {
        this.cleanSession = cleanSession;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getKeepAliveInterval() {
        return keepAliveInterval;
    }

    public void setKeepAliveInterval(int keepAliveInterval) {
        this.keepAliveInterval = keepAliveInterval;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassWord() {
        return passWord;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    public boolean isAutomaticReconnect() {
        return automaticReconnect;
    }

    public void setAutomaticReconnect(boolean automaticReconnect) {
        this.automaticReconnect = automaticReconnect;
    }

    public String getSubscriptionTopic() {
        return subscriptionTopic;
    }

    public void setSubscriptionTopic(String subscriptionTopic) {
        this.subscriptionTopic = subscriptionTopic;
    }

    public int getQos() {
        return qos;
    }

    public void setQos(int qos) {
        this.qos = qos;
    }
}

package com.telnovik.ubase.ui.activity;

import android.app.Activity;

/**
 * The launcher Activity; MqttUtils opens it from its "running" notification by name.
 */
public class MainActivity extends Activity {
}

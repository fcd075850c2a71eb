package com.calvelia.p8.mqtt

private const val TAG = "MqttManager"

package com.velvovik.internal.main

/**
 * The name most services use for [ConfigListener]: a service that reads the remote settings in
 * [ConfigListener.initServices] each time a configuration is applied.
 */
internal typealias DeviceInfoProvider = ConfigListener

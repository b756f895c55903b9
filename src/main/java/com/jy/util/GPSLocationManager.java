package com.jy.util;

/**
 * GPS helper that MainActivity keeps a field of; nothing calls it.
 */
public class GPSLocationManager {
}

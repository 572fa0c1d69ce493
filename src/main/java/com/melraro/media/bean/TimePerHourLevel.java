/*
 * Five ordered levels, from MAX down to MIN.
 */
package com.melraro.media.bean;

public enum TimePerHourLevel {
    MAX,
    HIGH,
    MIDDLE,
    LOW,
    MIN;
}

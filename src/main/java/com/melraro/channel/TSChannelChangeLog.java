/*
 * Declares an empty class that has no members or behaviour.
 */
package com.melraro.channel;

public class TSChannelChangeLog {
}

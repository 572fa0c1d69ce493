package com.melraro.channel;

/**
 * Thrown when a channel is used after its native handle was closed or before it was created.
 */
public class EmptyHandleException extends RuntimeException {
    public EmptyHandleException() {
    }
}

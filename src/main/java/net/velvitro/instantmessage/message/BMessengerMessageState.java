/*
 * Lifecycle of a message: Wait, Sent, Error, Read.
 */
package net.velvitro.instantmessage.message;

public enum BMessengerMessageState {
    Wait,
    Sent,
    Error,
    Read;
}

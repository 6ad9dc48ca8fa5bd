/*
 * Holds two user presence states: Offline with code 0 and Online with code 1.
 */
package net.velvitro.instantmessage.enums;

public enum  BMessengerUserState {
    Offline(0),
    Online(1);

    private Integer code;

    private BMessengerUserState(int code) { this.code = code; }
}

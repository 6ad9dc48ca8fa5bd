/*
 * Maps message kinds to integer codes in both directions, through getCode and fromCode.
 */
package net.velvitro.instantmessage.enums;

public enum BMessengerMessageType {
    Default(0),
    System(1),
    UserJoin(2),
    UserLeave(3);

    private Integer code;

    private BMessengerMessageType(int code) { this.code = code; }

    /**
     * Any code other than 1, 2 or 3 falls through to Default, so both 0 and an unexpected value
     * such as 7 yield Default.
     */
    public static BMessengerMessageType fromCode(int id) {
        switch (id) {
            case 1: { return System; }
            case 2: { return UserJoin; }
            case 3: { return UserLeave; }
            default: {
                return Default;
            }
        }
    }

    public Integer getCode() {
        return code;
    }
}

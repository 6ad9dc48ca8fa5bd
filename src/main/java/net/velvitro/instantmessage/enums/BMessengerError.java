/*
 * Enumerates the error kinds the messenger reports. Each kind carries a fixed integer code that
 * getCode returns: the codes run from 0 to 15, and two kinds use negative codes.
 */
package net.velvitro.instantmessage.enums;

public enum BMessengerError {
    Unknown(0),


    AccessDenied(1),
    ConversationNotFound(2),

    UserTokenEmpty(3),
    WSHostEmpty(4),
    WSPortEmpty(5),
    UnknownUserKey(6),
    ServerShuttingDown(7),
    ConnectionRefused(8),
    ServerFull(9),
    PayloadDamaged(10),
    UnknownUser(11),
    TooManyConnectionFromUser(12),
    TooManyConnectionFromHost(13),
    PayloadNotInBinaryFormat(14),
    DamagedAttachment(15),

    /**
     * These two kinds use negative codes, which keeps them apart from the run of codes from 0 to
     * 15 above.
     */
    ConnectionFailure(-1),
    ConfigurationError(-2);

    private Integer code;

    private BMessengerError(int code) { this.code = code; }

    public Integer getCode() {
        return code;
    }
}

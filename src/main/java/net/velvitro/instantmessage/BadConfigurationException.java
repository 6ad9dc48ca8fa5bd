/*
 * Checked exception that carries a configuration error kind and uses its string form as the
 * message.
 */
package net.velvitro.instantmessage;

import net.velvitro.instantmessage.enums.BMessengerError;

public class BadConfigurationException extends Exception {
    private final BMessengerError error;
    public BadConfigurationException(BMessengerError error) {
        super(String.valueOf(error));
        this.error = error;
    }
}

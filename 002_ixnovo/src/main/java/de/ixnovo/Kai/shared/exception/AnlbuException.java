/*
 * Checked exception carrying a message plus an int return code, read back through getReturnCode.
 */
package de.ixnovo.Kai.shared.exception;

public class AnlbuException extends Exception {
    private final int returnCode;

    public AnlbuException(String messageText, int returnCode) {
        super(messageText);
        this.returnCode = returnCode;
    }

    public int getReturnCode() {
        return returnCode;
    }
}

/*
 * Four plain validation mode constants, with no fields.
 */
package de.ixnovo.Kai.shared.enumeration;

public enum ValidateMode {
    INSERT,
    UPDATE,
    DELETE,
    SAVE
}

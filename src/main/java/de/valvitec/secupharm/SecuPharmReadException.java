package de.valvitec.secupharm;

import org.jetbrains.annotations.NotNull;

/**
 * Thrown when a SecuPharm code or a part of it cannot be read. The {@link Type} tells why.
 */
public class SecuPharmReadException extends Exception {
    /**
     * Callers branch on this reason. For example, a code without an expiration date is reported as
     * DATA_IS_ABSENT.
     */
    public enum Type {
        INTERNAL, CHECKSUM, DATA_IS_ABSENT, CONFLICTING_INFORMATION
    }

    @NotNull
    private final Type type;

    public SecuPharmReadException(@NotNull Type type, String message) {
        super(message);
        this.type = type;
    }

    @NotNull
    public Type getType() {
        return type;
    }
}

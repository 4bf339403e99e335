/*
 * Describes one decoded pack code: the expiration date is required and throws when absent, and
 * every other field is an Optional that may be empty. Two codes are judged equal by four fields,
 * and codes report no ambiguities unless an implementation overrides getAmbiguities.
 */
package de.valvitec.secupharm;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface SecuPharmCode {
    @NotNull
    Optional<String> getPZN();

    @NotNull
    Optional<String> getCharge();

    @NotNull
    LocalDate getExpirationDate() throws SecuPharmReadException;

    @NotNull
    Optional<LocalDate> getProductionDate();

    @NotNull
    Optional<LocalDate> getBestBeforeDate();

    @NotNull
    Optional<String> getSerialNumber();

    @NotNull
    Optional<String> getProductCode();

    @NotNull
    Optional<String> getCodeId();

    @NotNull
    Optional<String> getAdditionalId();

    /**
     * Compares only PZN, charge, expiration date and serial number, so other fields may differ;
     * two empty Optionals count as equal, and this throws when either code lacks an expiration
     * date.
     */
    default boolean matches(@NotNull SecuPharmCode code) throws SecuPharmReadException {
        return code.getPZN().equals(getPZN())
                && code.getCharge().equals(getCharge())
                && code.getExpirationDate().equals(getExpirationDate())
                && code.getSerialNumber().equals(getSerialNumber());
    }

    @NotNull
    default Set<Ambiguity<?>> getAmbiguities() {
        // A fresh mutable set is returned on each call, so changes by a caller never show up in
        // later calls.
        return new HashSet<>();
    }
}

/*
 * Lists the kinds of information CodeContent.get can return, each tagged with the class of its
 * value: LocalDate for the three dates and String for everything else.
 */
package de.valvitec.secupharm;

import java.time.LocalDate;

import org.jetbrains.annotations.NotNull;

public enum InformationType {

    PZN(String.class),
    CHARGE(String.class),
    EXPIRATION_DATE(LocalDate.class),
    PRODUCTION_DATE(LocalDate.class),
    BEST_BEFORE_DATE(LocalDate.class),
    SERIAL_NUMBER(String.class),
    PRODUCT_CODE(String.class),
    CODE_ID(String.class),
    ADDITIONAL_ID(String.class),
    ;

    @NotNull
    private final Class<?> clazz;

    InformationType(@NotNull Class<?> clazz) {
        this.clazz = clazz;
    }

    @NotNull
    public Class<?> getClazz() {
        return clazz;
    }

}

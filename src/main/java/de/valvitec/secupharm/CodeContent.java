/*
 * Holds the values decoded from one code, which reader subclasses assign directly, and returns
 * them as Optionals that are empty where nothing was found. get dispatches each InformationType to
 * its getter. getPzn can also derive a PZN from a PPN or from certain product code prefixes, and
 * for two of those prefixes it computes a check digit and caches the result. setContent copies
 * another instance field by field. A separate set gathers alternative values per InformationType
 * through addAmbiguity.
 */
package de.valvitec.secupharm;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CodeContent {
    protected String ppn = null;
    protected String serialNumber = null;
    protected String charge = null;
    protected String productCode = null;
    protected String pzn = null;
    protected String codeId = null;
    protected String additionalId = null;
    protected LocalDate expirationDate = null;
    protected LocalDate productionDate = null;
    protected LocalDate bestBeforeDate = null;
    protected Constants.ProductCodeType productCodeType = null;

    /**
     * addAmbiguity keeps at most one Ambiguity for each InformationType.
     */
    private Set<Ambiguity<?>> ambiguities = new HashSet<>();

    public CodeContent(){}

    public CodeContent(@NotNull CodeContent codeContent) {
        this();
        setContent(codeContent);
    }

    /**
     * A null argument clears every data field but leaves ambiguities as they are. Otherwise fields
     * are copied by reference, and ambiguities becomes a new set holding the same Ambiguity
     * objects as the other instance, so an alternative added through either instance shows in
     * both.
     */
    public void setContent(@Nullable CodeContent other) {
        if(other == null) {
            ppn = null;
            serialNumber = null;
            charge = null;
            productCode = null;
            pzn = null;
            codeId = null;
            expirationDate = null;
            productionDate = null;
            bestBeforeDate = null;
            productCodeType = null;
            additionalId = null;
        } else {
            ppn = other.ppn;
            serialNumber = other.serialNumber;
            charge = other.charge;
            productCode = other.productCode;
            pzn = other.pzn;
            codeId = other.codeId;
            expirationDate = other.expirationDate;
            productionDate = other.productionDate;
            bestBeforeDate = other.bestBeforeDate;
            productCodeType = other.productCodeType;
            additionalId = other.additionalId;
            ambiguities = new HashSet<>(other.getAmbiguities());
        }
    }

    protected CodeContent getContent() { return this; }

    protected void clearContent() {
        setContent(null);
    }


    /**
     * An explicit PZN comes first, then a PPN, then the product code. From a PPN, the characters
     * at indices 2 to 9 are taken. A product code of up to eight characters is returned as is; a
     * longer one yields a PZN only for the prefixes below, and otherwise the result is empty.
     */
    @NotNull
    protected Optional<String> getPzn() {
        if (pzn != null) return Optional.of(pzn);
        else if (ppn != null) return Optional.of(ppn.substring(2, 10));
        else if (productCode != null) {
            if (productCode.length() <= 8) return Optional.of(productCode);

            // Sondercodes
            if (productCode.length() >= 12 && productCode.startsWith("4150")) {
                // With prefix 4150, the eight characters after it are returned without any check.
                return Optional.of(productCode.substring(4, 12));
            } else if (productCode.length() >= 12 && productCode.startsWith("908888")) {
                // With prefix 908888, the next six digits get a computed check digit. The result
                // is stored in pzn, so later calls return it from the first branch.
                pzn = appendCheckDigit(productCode.substring(6, 12));
                return Optional.of(pzn);
            } else if (productCode.length() >= 13 && productCode.startsWith("0908888")) {
                // Same as above, but with one leading zero, so the six digits sit at indices 7 to
                // 12.
                pzn = appendCheckDigit(productCode.substring(7, 13));
                return Optional.of(pzn);
            }
        }

        return Optional.empty();
    }

    @NotNull
    protected Optional<String> getCharge() {
        return Optional.ofNullable(charge);
    }

    @NotNull
    protected Optional<String> getProductCode() {
        return Optional.ofNullable(productCode);
    }

    @NotNull
    protected Optional<String> getCodeId() {
        return Optional.ofNullable(codeId);
    }

    @NotNull
    protected Optional<LocalDate> getExpirationDate() {
        return Optional.ofNullable(expirationDate);
    }

    @NotNull
    protected Optional<LocalDate> getProductionDate() {
        return Optional.ofNullable(productionDate);
    }

    @NotNull
    protected Optional<LocalDate> getBestBeforeDate() {
        return Optional.ofNullable(bestBeforeDate);
    }

    @NotNull
    protected Optional<String> getSerialNumber() {
        return Optional.ofNullable(serialNumber);
    }

    @NotNull
    protected Optional<String> getAdditionalId() {
        return Optional.ofNullable(additionalId);
    }

    @NotNull
    public Optional<?> get(@NotNull InformationType type) {
        switch (type) {
            case CHARGE: return getCharge();
            case EXPIRATION_DATE: return getExpirationDate();
            case PZN: return getPzn();
            case PRODUCT_CODE: return getProductCode();
            case PRODUCTION_DATE: return getProductionDate();
            case SERIAL_NUMBER: return getSerialNumber();
            case BEST_BEFORE_DATE: return getBestBeforeDate();
            case CODE_ID: return getCodeId();
            case ADDITIONAL_ID: return getAdditionalId();
            default: return Optional.empty();
        }
    }


    // =======================
    // Ambiguity
    // ===============================

    @NotNull
    protected Set<Ambiguity<?>> getAmbiguities() {
        // Returns the live set, so changes made by callers act on this object.
        return ambiguities;
    }

    /**
     * Null values are ignored. If an Ambiguity for the type already exists, the value is added to
     * it; otherwise a new one is created with a one-element set. The cast is unchecked, so the
     * value's type is not compared with earlier values.
     */
    public <T> void addAmbiguity(@NotNull InformationType type, @Nullable T value) {
        if(value == null) return;
        Optional<Ambiguity<?>> ambiguity = getAmbiguities().stream().filter(a -> a.getInfo().equals(type)).findAny();
        if(ambiguity.isPresent()) {
            @SuppressWarnings("unchecked")
            Ambiguity<T> ambiguityT = (Ambiguity<T>)ambiguity.get();
            ambiguityT.addAlternative(value);
        } else {
            getAmbiguities().add(new Ambiguity<T>(type, new HashSet<T>() {{add(value);}}));
        }
    }




    // =======
    // PZN-Berechnung
    // ==========================

    @NotNull
    private String appendCheckDigit(@NotNull String pzn) {
        // Only a six-character input gets a check digit appended; any other length is returned
        // unchanged. Any failure is rethrown as a RuntimeException that names the input.
        try {
            if (pzn.length() == 6) {
                pzn += calcCheckDigit(pzn.toCharArray());
            }
            return pzn;
        } catch (Throwable t) {
            throw new RuntimeException(String.format("Prüfziffer für die PZN %s konnte nicht berechnet werden.", pzn), t);
        }
    }

    /**
     * Weights the digits 2, 3, 4, … from the left, takes the sum mod 11 and maps a remainder of 10
     * to 0. For 123456 the sum is 112, and 112 mod 11 = 2, giving 1234562.
     */
    private int calcCheckDigit(char[] pzn) {
        // Variable, die die Prüfziffer enthält
        int checkDigit = 0;

        // Aktuelle Stelle, ab 2 aufsteigend
        int i = 2;

        // Prüfsumme
        int sum = 0;

        // Durchlaufe jede Zahl der PZN
        for (char c : pzn) {
            // Umwandeln Zeichen in Zahl
            int zahl = Character.getNumericValue(c);

            // Multipliziere Wert mit aktueller Stelle und addiere zur Prüfsumme
            sum += zahl * i;
            i += 1;
        }

        // Modulo 11, Rest 10 ergibt 0
        checkDigit = sum % 11;
        if (checkDigit == 10) checkDigit = 0;
        return checkDigit;
    }
}

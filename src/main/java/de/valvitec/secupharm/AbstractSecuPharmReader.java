/*
 * Verifies the check digits of product codes, PZNs and PPNs for reader subclasses and keeps the
 * raw input code. Each parse method recomputes a check value from the leading characters, compares
 * it with the trailing digit or digits and throws a CHECKSUM SecuPharmReadException on a mismatch.
 */
package de.valvitec.secupharm;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractSecuPharmReader extends CodeContent {
    private final String code;

    public AbstractSecuPharmReader(@NotNull String code) {
        this.code = code;
    }

    @NotNull
    protected String getCode() {
        return code;
    }

    @NotNull
    protected String parseNtin(@NotNull String ntin) throws SecuPharmReadException {
        if (ntin.length() < 4) {
            throw new SecuPharmReadException(SecuPharmReadException.Type.INTERNAL, "Eingelesener String ist zu kurz für eine NTIN!");
        }

        // Führende Nullen vor der NTIN finden
        int sum = 0, i = 0, checkDigit = Integer.parseInt(ntin.substring(ntin.length()-1)), mult = 0, leadingZeros = 0;
        while (i < ntin.length() && ntin.charAt(i) == '0') {
            i++;
            leadingZeros++;
        }

        // Wenn vor dem eigentlichen Code mindestens 6 Nullen vorhanden sind, liegt eine NTIN vor
        if (leadingZeros >= 6)  { //NTIN
            productCodeType = Constants.ProductCodeType.NTIN;
            for (i=6;  i< ntin.length()-1; i++) {
                mult++;
                sum += mult * (ntin.charAt(i) - 48);
            }
            sum = sum % 11;
            if (sum != checkDigit) {
                throw new SecuPharmReadException(SecuPharmReadException.Type.CHECKSUM, String.format("NTIN-Prüfziffer nicht korrekt! Erwarte %d, gefunden %d", sum, checkDigit));
            }

            // Expects 14 characters and returns the eight that follow the six zeros.
            return ntin.substring(6, 14);
        } else { //GTIN
            productCodeType = Constants.ProductCodeType.GTIN;
            // GTIN: digits at even indices weigh 3 and odd ones weigh 1. The check digit is what
            // tops the sum up to a multiple of ten, so 12345670 sums to 60 and gives 0.
            for (i=0;  i< ntin.length()-1; i++) {
                mult = ntin.length() - 2 - i;
                mult = ((mult % 2 == 0) ? 3 : 1);
                sum += mult * (ntin.charAt(ntin.length() - 2 - i) - 48);
            }
            sum = (10 - sum % 10) % 10;
            if (sum != checkDigit) {
                throw new SecuPharmReadException(SecuPharmReadException.Type.CHECKSUM, String.format("GTIN-Prüfziffer nicht korrekt! Erwarte %d, gefunden %d", sum, checkDigit));
            }

            return ntin.substring(leadingZeros);
        }
    }

    /**
     * Weights each digit before the last by its 1-based position and takes the sum mod 11, then
     * returns the input unchanged. For 12345678 that gives 140 mod 11 = 8.
     */
    @NotNull
    protected String parsePzn(@NotNull String pzn) throws SecuPharmReadException {
        int sum = 0;
        int checkDigit = Integer.parseInt(pzn.substring(pzn.length() - 1));
        int mult = 0;
        for (int i = 0; i< pzn.length() - 1; i++) {
            mult++;
            sum += mult * (pzn.charAt(i) - 48);
        }
        sum = sum % 11;

        if (sum != checkDigit) {
            throw new SecuPharmReadException(SecuPharmReadException.Type.CHECKSUM, String.format("NTIN-Prüfziffer nicht korrekt! Erwarte %d. Gefunden %d", sum, checkDigit));
        }

        return pzn;
    }


    /**
     * The last two characters form the check value. Each earlier character is weighted by its
     * index plus 2 using its char code, and the sum is taken mod 97. For 101, 2 × 49 = 98 and 98
     * mod 97 = 1, which matches 01.
     */
    @NotNull
    protected String parsePpn(@NotNull String ppn) throws SecuPharmReadException {
        int sum = 0;
        int checkDigit = Integer.parseInt(ppn.substring(ppn.length() - 2));
        for (int i = 0; i< ppn.length() - 2; i++) {
            sum += (i+2) * ppn.charAt(i);
        }
        sum = sum % 97;

        if (sum != checkDigit) {
            throw new SecuPharmReadException(SecuPharmReadException.Type.CHECKSUM, String.format("PPN-Prüfziffer nicht korrekt! Erwarte %d. Gefunden %d", sum, checkDigit));
        }

        return ppn;
    }

}

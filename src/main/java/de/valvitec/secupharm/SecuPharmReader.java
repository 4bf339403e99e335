package de.valvitec.secupharm;

import de.valvitec.secupharm.defaultreader.DefaultSecuPharmReader;

import java.lang.reflect.Constructor;
import java.time.LocalDate;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * This class contains the logic to choose the right reader for a given {@link java.lang.String String} encoded SecuPharma code.
 */
public class SecuPharmReader {
 /* INSERT YOUR OWN SECUPHARM READER IMPLEMENTATION HERE. IT MUST EXTEND AND USE {@link AbstractSecuPharmReader}
  AND EXPOSE AN CONSTRUCTOR FOR A {@link String} PARAMETER, WHERE THE GIVEN CODE WILL BE PASSED TO
  */

    public static String READER_IMPLEMENTATION_PROPERTY = "impfdoc.secupharm.reader";

    /**
     * Returns a {@link SecuPharmCode} that represents the given code. Depending on the <code>impfdoc.secupharm.reader</code> system property,
     * the given reader implementation will be used, otherwise the {@link de.valvitec.secupharm.defaultreader.DefaultSecuPharmReader DefaultSecuPharmReader}
     * or the {@link BlockBasedSecuPharmReader BlockBasedSecuPharmReader}.
     *
     * @throws SecuPharmReadException If no SecuPharmCode can be extracted of the given string, this exception is thrown
     */
    @NotNull
    public static SecuPharmCode getSecuPharmaCode(@NotNull String code) throws SecuPharmReadException {
        code = code.toUpperCase();    // prevent case sensitivity

        AbstractSecuPharmReader reader;

        // Reader choice order: first a class named by the system property, else the default reader
        // when nothing after the sixth character is a separator, else the block-based reader with
        // the default reader as fallback.
        final String implementation = System.getProperty(READER_IMPLEMENTATION_PROPERTY);
        // The special-marks flag is reset before every parse and switched on only by a fallback;
        // ParsingResult reads it to decide whether a charge counts as essential data.
        Constants.setIncludeSpecialMarks(false);
        if (implementation != null) {
            try {
                // The configured class must extend AbstractSecuPharmReader and have a public
                // String constructor; any failure, including a parse error, triggers one retry
                // with special marks on.
                Class<?> c = SecuPharmReader.class.getClassLoader().loadClass(implementation);
                Constructor<?> ctor = c.getConstructor(String.class);
                reader = (AbstractSecuPharmReader) ctor.newInstance(code);
            }catch(Throwable t) {
                // Fallback with special marks
                Constants.setIncludeSpecialMarks(true);
                try {
                    Class<?> c = SecuPharmReader.class.getClassLoader().loadClass(implementation);
                    Constructor<?> ctor = c.getConstructor(String.class);
                    reader = (AbstractSecuPharmReader) ctor.newInstance(code);
                } catch (Throwable tt) {
                    // A failing configured reader surfaces as an unchecked RuntimeException, not
                    // as SecuPharmReadException.
                    throw new RuntimeException(tt);
                }
            }
        } else if (code.length() < 6 || StringUtils.isAlphanumeric(code.substring(6))) {
            // no separators after the start, use default reader
            reader = getDefaultReader(code);
        } else {
            // Any Throwable from the block-based reader, not just read errors, falls back to the
            // default reader.
            try {
                reader = new BlockBasedSecuPharmReader(code);
            } catch (Throwable t) {
                // on failure, use default reader
                reader = getDefaultReader(code);
            }
        }

        CodeContent content = reader.getContent();
        // The returned view delegates every getter to the parsed content; only the expiration date
        // is mandatory and raises DATA_IS_ABSENT when missing.
        return new SecuPharmCode() {
            @NotNull
            @Override
            public Optional<String> getPZN() {
                return content.getPzn();
            }

            @NotNull
            @Override
            public Optional<String> getProductCode() {
                return content.getProductCode();
            }

            @NotNull
            @Override
            public Optional<String> getCodeId() {
                return content.getCodeId();
            }

            @NotNull
            @Override
            public Optional<String> getCharge() {
                return content.getCharge();
            }

            @NotNull
            @Override
            public LocalDate getExpirationDate() throws SecuPharmReadException {
                return content.getExpirationDate().orElseThrow(() -> new SecuPharmReadException(SecuPharmReadException.Type.DATA_IS_ABSENT, "Kein Verfallsdatum im Code enthalten"));
            }

            @NotNull
            @Override
            public Optional<LocalDate> getProductionDate() {
                return content.getProductionDate();
            }

            @NotNull
            @Override
            public Optional<LocalDate> getBestBeforeDate() {
                return content.getBestBeforeDate();
            }

            @NotNull
            @Override
            public Optional<String> getSerialNumber() {
                return content.getSerialNumber();
            }

            @NotNull
            @Override
            public Optional<String> getAdditionalId() {
                return content.getAdditionalId();
            }

            @NotNull
            @Override
            public Set<Ambiguity<?>> getAmbiguities() {
                return content.getAmbiguities();
            }

            @Override
            public String toString() {
                // A missing expiration date prints as "-" so toString never throws.
                String expirationDate;
                try {
                    expirationDate = getExpirationDate().toString();
                } catch (SecuPharmReadException e) {
                    expirationDate = "-";
                }

                return String.format("Product-Code:%s, PZN:%s, Charge:%s, Expiration-Date:%s, SN:%s", getProductCode().orElse("-"), getPZN().orElse("-"), getCharge().orElse("-"), expirationDate, getSerialNumber().orElse("-"));
            }
        };
    }

    /**
     * Returns a default reader for the given SecuPharmCode <code>code</code>. A default Reader is the {@link de.valvitec.secupharm.defaultreader.DefaultSecuPharmReader DefaultSecuPharmReader}.
     *
     * @param code may be the right input for the returned default Reader
     * @return a default Reader for the given SecuPharmCode <code>code</code>
     * @throws SecuPharmReadException the {@link de.valvitec.secupharm.defaultreader.DefaultSecuPharmReader DefaultSecuPharmReader} does not support the given <code>code</code>
     */
    @NotNull
    public static AbstractSecuPharmReader getDefaultReader(@NotNull String code) throws SecuPharmReadException {
        AbstractSecuPharmReader reader;
        // The first attempt runs with whatever special-marks flag the caller left set; after a
        // failed first attempt the flag stays true.
        try {
            reader = new DefaultSecuPharmReader(code);
        } catch (Throwable t) {
            // Retry with special marks
            Constants.setIncludeSpecialMarks(true);
            reader = new DefaultSecuPharmReader(code);
        }

        return reader;
    }

    public static void main(String[] args) throws SecuPharmReadException {
        SecuPharmCode code = getSecuPharmaCode(args[0]);
        System.out.println(code);
    }
}

package de.valvitec.secupharm;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * includeSpecialMarks is static and therefore global. str2Identifier reads it, but the mark table
 * in readMark does not.
 */
public class Constants {
    private static boolean includeSpecialMarks = false;

    public static void setIncludeSpecialMarks(boolean value) {
        includeSpecialMarks = value;
    }


    public static boolean isIncludeSpecialMarks() {
        return includeSpecialMarks;
    }

    public enum ProductCodeType {
        NTIN, GTIN
    }

    public enum Mode {DI, AI}

    public enum Mark {
        /**
         * Only getReliability reads these numbers.
         */
        ExpirationDate(3), Charge(1), ProductCode(5), SerialNumber(1), PPN(5), PZN(4), Unknown(0), Separator(6), Fin(6), ProductionDate(2), BestBeforeDate(2), CodeId(2), AdditionalId(0);

        private final int reliability;

        Mark(int reliability) {
            this.reliability = reliability;
        }

        public int getReliability() {
            return reliability;
        }
    }

    /**
     * Contains the needed information to identify every important gs1 segment
     */
    public enum SegmentIdentifier {

        /**
         * Order matters because str2Identifier returns the first entry that matches. Entries with
         * a null encoding never match a string.
         */
        ProductCode_DI    (Mark.ProductCode,        Mode.DI,   "8P", false),
        ProductCode_AI    (Mark.ProductCode,        Mode.AI,   "01", false),
        ExpirationDate_DI (Mark.ExpirationDate, Mode.DI,   "D",  false),
        ExpirationDate_AI (Mark.ExpirationDate, Mode.AI,   "17", false),
        Charge_DI         (Mark.Charge,         Mode.DI,   "1T", false),
        Charge_AI         (Mark.Charge,         Mode.AI,   "10", false),
        SerialNumber_DI   (Mark.SerialNumber,   Mode.DI,   "S",  false),
        SerialNumber_AI   (Mark.SerialNumber,   Mode.AI,   "21", false),
        PPN_DI            (Mark.PPN,            Mode.DI,   "9N", false),
        PZN               (Mark.PZN,            null ,     "710", false),
        Unknown           (Mark.Unknown,        null,      null,  false),
        Separator         (Mark.Separator,      null,      null,  false),
        Fin               (Mark.Fin,            null,      null,  false),
        ProductionDate_AI (Mark.ProductionDate, Mode.AI,   "11", false),
        BestBeforeDate_AI (Mark.BestBeforeDate, Mode.AI,   "15", false),
        CodeId            (Mark.CodeId,         null,      "]",  false),
        /**
         * Even when enabled, this entry yields Mark.Unknown.
         */
        VariableCount_AI  (Mark.Unknown,        Mode.AI,   "30", true), // disabled unless includeSpecialMarks
        AdditionalId      (Mark.AdditionalId,   Mode.AI,   "240",true) // disabled unless includeSpecialMarks
        ;

        /**
         * The character sequence identifying this segment
         */
        @Nullable
        private final String encoding;

        /**
         * A {@link Mark}, that defines what the {@link SegmentIdentifier} represents
         */
        @NotNull
        private final Mark mark;

        /**
         * The {@link Mode} that contains this segment, or null if it belongs to any mode
         */
        @Nullable
        private final Mode mode;

        @NotNull
        private final boolean special;

        SegmentIdentifier(@NotNull Mark mark, @Nullable Mode mode, @Nullable String encoding, boolean special) {
            this.mark = mark;
            this.mode = mode;
            this.encoding = encoding;
            this.special = special;
        }

        /**
         * @return {@link Optional} of a {@link String} containing the character sequence, which identifies this {@link SegmentIdentifier}.
         */
        @NotNull
        public Optional<String> getEncoding() {
            return Optional.ofNullable(encoding);
        }

        /**
         * @return A {@link Mark}, that defines what the {@link SegmentIdentifier} represents
         */
        @NotNull
        public Mark getMark() {
            return mark;
        }

        /**
         * @return {@link Optional} containing a {@link Mode}, that contains this segment
         */
        @NotNull
        public Optional<Mode> getMode() {
            return Optional.ofNullable(mode);
        }

        public boolean isSpecial() {
            return special;
        }


        /**
         * This overloads rather than overrides Object.equals, and the whole string must equal the
         * encoding.
         */
        public boolean equals(@NotNull String test) {
            return test.equals(this.encoding);
        }

        /**
         * Converts a {@link String} code to a {@link SegmentIdentifier}
         *
         * @param str  A {@link String} to encode
         * @return The resulting {@link SegmentIdentifier}
         */
        public static SegmentIdentifier str2Identifier(@NotNull String str) {
            // Passes no mode, so the mode of an entry does not matter.
            return str2Identifier(str, null);
        }

        /**
         * Converts a {@link String} code to a {@link SegmentIdentifier}
         *
         * @param str  A {@link String} to encode
         * @return The resulting {@link SegmentIdentifier}
         */
        public static SegmentIdentifier str2Identifier(@NotNull String str, @Nullable Mode mode) {
            // A null mode accepts every entry, and an entry without a mode fits any mode. Special
            // entries count only while includeSpecialMarks is set. With no match the result is
            // Unknown, never null.
            for (SegmentIdentifier identifier : values()) {
                if((includeSpecialMarks || !identifier.isSpecial())
                    && identifier.equals(str)
                    && (mode == null || !identifier.getMode().isPresent() || mode.equals(identifier.getMode().get()))) {
                    return identifier;
                }
            }
            return Unknown;
        }
    }
}

/*
 * Splits a code string into blocks, scans each block for data identifiers and stores each decoded
 * value straight into the inherited CodeContent fields during construction. A State cursor is
 * shared by all blocks. Its position is reset for each block, but the AI or DI mode set by the
 * first recognised identifier carries through the rest of the code. readMark finds and consumes an
 * identifier, then the matching read method takes that field's maximum length, cut short at the
 * block end. Identifiers that repeat are skipped, so the first value read for each mark is the one
 * kept.
 */
package de.valvitec.secupharm;

import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class BlockBasedSecuPharmReader extends AbstractSecuPharmReader {


    /**
     * Holds the position in the current block and the identifier scheme in use. The mode starts as
     * null and is set only while it is still unset.
     */
    private static class State {
        private int pos;
        private String block;
        private Constants.Mode mode;

        State() {
            this.pos = 0;
            this.mode = null;
            this.block = "";
        }

        /**
         * Resets only the position; the mode is kept, so a scheme found in an earlier block still
         * applies.
         */
        public void setNextBlock(@NotNull String block) {
            this.pos = 0;
            this.block = block;
        }

        @NotNull
        public String getBlock() {
            return block;
        }

        public int getPos() {
            return pos;
        }

        /**
         * Returns up to inc characters and advances. Near the end it returns the shorter rest and
         * sets pos to the block length, so isFin becomes true. With block 1234 and pos 2,
         * incPosBy(20) returns 34 and pos becomes 4.
         */
        @NotNull
        public String incPosBy(int inc) {
            if(pos + inc <= block.length()) {
                return block.substring(pos, pos+=inc);
            } else {
                int oldpos = pos;
                pos = block.length();
                return block.substring(oldpos);
            }
        }

        public void setMode(@NotNull Constants.Mode mode) {
            this.mode = mode;
        }

        @NotNull
        public Optional<Constants.Mode> getMode() {
            return Optional.ofNullable(mode);
        }

        public boolean isFin() {
            return pos >= block.length();
        }
    }

    /**
     * Parses a string code and splits it to its parts
     *
     * @param code A gs1 code string
     */
    BlockBasedSecuPharmReader(@NotNull String code) throws SecuPharmReadException {
        super(code);

        Pattern pattern = Pattern.compile("\\(\\d{2}\\)");
        Matcher matcher = pattern.matcher(code);


        // When an identifier such as (01) appears, every closing parenthesis is removed.
        // (01)ABC(21)XYZ becomes (01ABC(21XYZ, and the split then yields an empty block, 01ABC and
        // 21XYZ.
        if(matcher.find()) {
            code = code.replace(")", "");
        }

        // ] is kept because it introduces the code identifier. An empty block yields Fin straight
        // away.
        String blocks[] = code.split("[^0-9a-zA-Z\\]]");
        State state = new State();

        Set<Constants.Mark> parsedMarks = new HashSet<>();

        blockLoop:
        for (String block : blocks) {
            state.setNextBlock(block);
            while(true) {
                Constants.Mark mark = readMark(state);
                // readMark has already consumed the repeated identifier. One more character is
                // skipped, and the rest of that value is scanned again as ordinary text.
                if(parsedMarks.contains(mark)) {
                    state.incPosBy(1);
                    continue;
                }

                switch (mark) {
                    case CodeId        : codeId           = readCodeId(state);         break;
                    case PPN           : ppn              = readPpn(state);            break;
                    case SerialNumber  : serialNumber     = readSerialNumber(state);   break;
                    case Charge        : charge           = readCharge(state);         break;
                    case ProductionDate: productionDate   = readDate(state);           break;
                    case BestBeforeDate: bestBeforeDate   = readDate(state);           break;
                    case ProductCode   : productCode      = readProductCode(state);    break;
                    case ExpirationDate: expirationDate   = readDate(state);           break;
                    case PZN           : pzn              = readPzn(state);            break;
                    case AdditionalId  : additionalId     = readAdditionalId(state);   break;
                    // The while loop is left only here, when the block is used up, or by an
                    // exception. Unknown and Separator loop again without being recorded, so they
                    // can occur any number of times.
                    case Fin           : continue blockLoop;
                    case Unknown    : continue;
                    case Separator  : continue;
                }
                parsedMarks.add(mark);
            }
        }
    }

    @NotNull
    private String readCodeId(@NotNull State state) {
        // readMark has already consumed the ], so for ]C1… this returns ]C1.
        return ']' + state.incPosBy(2);
    }

    /**
     * Recognises the identifier at the cursor, consumes it and returns its Mark. Text that matches
     * nothing consumes one character and returns Unknown, so scanning moves forward one position
     * at a time. With no mode set, single letters are tried before two- and three-character
     * prefixes. That first match also fixes the mode, except for 710 and 240.
     */
    @NotNull
    private Constants.Mark readMark(@NotNull State state) throws SecuPharmReadException {
        String code = state.getBlock();

        if(state.isFin()) {
            return Constants.Mark.Fin;
        }

        int pos = state.getPos();

        String mark1 =                                   code.substring(pos, pos+1);
        // Near the block end these are shorter, so a two- or three-character case simply does not
        // match there.
        String mark2 =                                   code.substring(pos, Math.min(code.length(), pos+2));
        String mark3 =                                   code.substring(pos, Math.min(code.length(), pos+3));

        if( !state.getMode().isPresent() ) {
            switch (mark1) {
                case "D": state.incPosBy(1); state.setMode(Constants.Mode.DI);   return Constants.Mark.ExpirationDate;
                case "S": state.incPosBy(1); state.setMode(Constants.Mode.DI);   return Constants.Mark.SerialNumber;
                case "]": state.incPosBy(1); state.setMode(Constants.Mode.AI);   return Constants.Mark.CodeId;
            }
            switch (mark2) {
                                              // NTIN
                case "8P": state.incPosBy(2); state.setMode(Constants.Mode.DI);   return Constants.Mark.ProductCode;
                case "01": state.incPosBy(2); state.setMode(Constants.Mode.AI);   return Constants.Mark.ProductCode;

                                              // PPN
                case "9N": state.incPosBy(2); state.setMode(Constants.Mode.DI);   return Constants.Mark.PPN;

                                              //Charge
                case "1T": state.incPosBy(2); state.setMode(Constants.Mode.DI);   return Constants.Mark.Charge;
                case "10": state.incPosBy(2); state.setMode(Constants.Mode.AI);   return Constants.Mark.Charge;

                                              //Ablaufdatum
                case "17": state.incPosBy(2); state.setMode(Constants.Mode.AI);   return Constants.Mark.ExpirationDate;

                                              //SerialNumber
                case "21": state.incPosBy(2); state.setMode(Constants.Mode.AI);   return Constants.Mark.SerialNumber;
            }
            switch (mark3) {
                                              //PZN
                case "710": state.incPosBy(3); return Constants.Mark.PZN;

                                              // AdditionalId
                case "240": state.incPosBy(3); return Constants.Mark.AdditionalId;
            }
            state.incPosBy(1);
            return Constants.Mark.Unknown;
        }

        // AI mode accepts only numeric identifiers. 11 and 15 are recognised only in this branch.
        if(state.getMode().orElse(null) == Constants.Mode.AI) {
            switch (mark2) {
                                              // NTIN
                case "01": state.incPosBy(2); return Constants.Mark.ProductCode;

                                              //Charge
                case "10": state.incPosBy(2); return Constants.Mark.Charge;
                                              //Produktionsdatum
                case "11": state.incPosBy(2); return Constants.Mark.ProductionDate;
                                              //MHD
                case "15": state.incPosBy(2); return Constants.Mark.BestBeforeDate;
                                              //Ablaufdatum
                case "17": state.incPosBy(2); return Constants.Mark.ExpirationDate;

                                              //SerialNumber
                case "21": state.incPosBy(2); return Constants.Mark.SerialNumber;
            }
            switch (mark3) {
                                              //PZN
                case "710": state.incPosBy(3); return Constants.Mark.PZN;

                                              // AdditionalId
                case "240": state.incPosBy(3); return Constants.Mark.AdditionalId;
            }
            state.incPosBy(1);
            return Constants.Mark.Unknown;
        }

        // DI mode accepts the letter-based identifiers and 710, but not 240.
        if(state.getMode().orElse(null) == Constants.Mode.DI) {
            switch (mark1) {
                                              //Ablaufdatum
                case "D": state.incPosBy(1); return Constants.Mark.ExpirationDate;

                                              //SerialNumber
                case "S": state.incPosBy(1); return Constants.Mark.SerialNumber;
            }
            switch (mark2) {
                                              // NTIN
                case "8P": state.incPosBy(2); return Constants.Mark.ProductCode;

                                              //Charge
                case "1T": state.incPosBy(2); return Constants.Mark.Charge;

                                              // PPN
                case "9N": state.incPosBy(2); return Constants.Mark.PPN;

            }
            switch (mark3) {
                                              //PZN
                case "710": state.incPosBy(3); return Constants.Mark.PZN;
            }
            state.incPosBy(1);
            return Constants.Mark.Unknown;
        }

        // Reached only if Mode holds a value other than AI or DI.
        throw new SecuPharmReadException(SecuPharmReadException.Type.INTERNAL, "mode in unknown state:"+ state.getMode());
    }

    @NotNull
    private String readPpn(@NotNull State state) throws SecuPharmReadException {
        String ppn = state.incPosBy(12);
        return parsePpn(ppn);
    }

    @NotNull
    private String readPzn(@NotNull State state) throws SecuPharmReadException {
        String pzn = state.incPosBy(8);
        return parsePzn(pzn);
    }

    /**
     * Takes up to 20 characters, stopping at the block end. For example, block 21ABC yields ABC.
     */
    @NotNull
    private String readSerialNumber(@NotNull State state) {
        return state.incPosBy(20);
    }

    @NotNull
    private String readCharge(@NotNull State state) {
        return state.incPosBy(20);
    }

    @NotNull
    private String readAdditionalId(@NotNull State state) {
        return state.incPosBy(30);
    }

    /**
     * Expects YYMMDD digits and places the year in 2000–2099. Day 00 stands for the last day of
     * the month, so month 02 with day 00 gives the 28th or 29th, depending on the year. An
     * impossible month or day makes LocalDate.of throw DateTimeException.
     */
    @NotNull
    private LocalDate readDate(@NotNull State state) {
        String dateDigits = state.incPosBy(6);
        int year = Integer.parseInt(dateDigits.substring(0, 2)) + 2000;
        int month = Integer.parseInt(dateDigits.substring(2, 4));
        int day = Integer.parseInt(dateDigits.substring(4, 6));

        if (day == 0) {
            return LocalDate.of(year, month, 1).with(TemporalAdjusters.lastDayOfMonth());
        } else {
            return LocalDate.of(year, month, day);
        }
    }

    /**
     * Takes 14 characters and checks them as an NTIN or a GTIN. parseNtin also sets
     * productCodeType.
     */
    @NotNull
    private String readProductCode(@NotNull State state) throws SecuPharmReadException {
        String ntin = state.incPosBy(14);
        return parseNtin(ntin);
    }
}

/*
 * Parses a pharmaceutical pack code into its fields (PPN, PZN, product code, serial number, charge
 * and three dates) through a fixed pipeline run by the constructor. findMarks first scans the
 * whole code for every position where a mark could start and sorts these candidates into an AI
 * list, a DI list or both. determineInitialMode then picks the mode in which a PPN, PZN or product
 * code and an expiration date read, and readSegments reads the other marks of that mode.
 * Variable-length fields end where findEndPos finds a separator, the end, or a following candidate
 * that reads successfully. Shared state ties the steps together: parsedSegments collects accepted
 * segments, foundMarks limits each mark to one reading, and currentSegment is a cursor that
 * getNextPotentialSegment moves forward.
 */
package de.valvitec.secupharm;

import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import de.valvitec.secupharm.Constants.Mark;
import de.valvitec.secupharm.Constants.Mode;
import de.valvitec.secupharm.Constants.ProductCodeType;
import de.valvitec.secupharm.Constants.SegmentIdentifier;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DefaultSecuPharmReader extends AbstractSecuPharmReader
{
    /**
     * Candidate segments readable in AI mode, in scan order; readDateAndCode removes candidates
     * whose reading failed, so readSegments does not retry them.
     */
    private List<CodeSegment> aiSegments = new ArrayList<>();
    private List<CodeSegment> diSegments = new ArrayList<>();
    /**
     * Accepted segments, plus every separator and end marker created while scanning. Overlap
     * checks, the prefix and the parsed length all work from this list, and segments in it are
     * equal when start position and identifier match.
     */
    private List<CodeSegment> parsedSegments = new ArrayList<>();
    /**
     * readDateAndCode and readSegment skip a mark listed here, so the first candidate in list
     * order that reads successfully wins.
     */
    private Set<Mark> foundMarks = new HashSet<>();
    /**
     * True when anything after the first three characters is not alphanumeric; when false,
     * findEndPos may also end a variable field exactly maxLength characters after its start.
     */
    private boolean hasStopps;
    /**
     * Stays null while findMarks scans, so str2Identifier gets no mode then; determineInitialMode
     * sets it to AI or DI.
     */
    private Mode mode = null;
    /**
     * Cursor shared by findEndPos and getNextPotentialSegment; getNextPotentialSegment moves it
     * forward, and readSegments resets it to each segment before reading that segment.
     */
    private CodeSegment currentSegment = null;
    /**
     * Start as the summed mark lengths of each mode's candidates and grow by the length of each
     * reliable segment read in that mode; the last fallback in determineInitialMode compares them.
     */
    private int aiScore;
    private int diScore;
    /**
     * Reader fields saved after a failed reliable-segment attempt in each mode, so the last
     * fallback can restore the attempt of the mode it picks.
     */
    private CodeContent aiContent = null;
    private CodeContent diContent = null;

    public DefaultSecuPharmReader(@NotNull String code) throws SecuPharmReadException
    {
        super(code);
        hasStopps = !StringUtils.isAlphanumeric(code.substring(3));
        // Each step uses state left by the one before: candidates before the mode choice, the mode
        // before the remaining reads, and leading separators removed before the parsed length is
        // measured.
        findMarks();
        determineInitialMode();
        readSegments();
        removePrefix();
        evaluateResult();
    }

    private void findMarks()
    {
        String code = getCode();
        int pos = 0;
        // A leading ']' starts a three-character code identifier, which is stored in codeId and
        // not scanned for marks.
        if (code.startsWith("]"))
        {
            codeId = code.substring(0, 3);
            pos = 3;
        }
        while (pos < code.length())
        {
            try
            {
                // findNextMark advances only one character past a mark, so candidates may overlap
                // and content characters that look like marks also become candidates; later
                // overlap checks sort them out.
                Pair<Integer, CodeSegment> result = findNextMark(pos);
                pos = result.getKey();
                CodeSegment segment = result.getValue();
                if (segment.getIdentifier().getMode().isPresent())
                {
                    if (segment.getIdentifier().getMode().get().equals(Mode.AI))
                    {
                        aiSegments.add(segment);
                    }
                    else if (segment.getIdentifier().getMode().get().equals(Mode.DI))
                    {
                        diSegments.add(segment);
                    }
                }
                else
                {
                    // Segments whose identifier carries no mode count as candidates for both
                    // modes.
                    aiSegments.add(segment);
                    diSegments.add(segment);
                }
            }
            catch (Throwable e) {}
        }
    }

    @NotNull
    private Pair<Integer, CodeSegment> findNextMark(int pos) throws SecuPharmReadException
    {
        // Throws only when mode is set to something other than AI or DI.
        if (mode != null && !mode.equals(Mode.AI) && !mode.equals(Mode.DI))
            throw new SecuPharmReadException(SecuPharmReadException.Type.INTERNAL, "mode in unknown state:" + mode);
        String code = getCode();
        SegmentIdentifier identifier = SegmentIdentifier.Unknown;
        // Decremented so the first increment in the loop examines the starting position itself.
        pos--;
        while(identifier.equals(SegmentIdentifier.Unknown))
        {
            pos++;
            // At the end of the code an end marker at code.length() is recorded and returned,
            // which ends the loop in findMarks.
            if (pos >= code.length())
            {
                CodeSegment segment = new CodeSegment(pos, SegmentIdentifier.Fin);
                parsedSegments.add(segment);
                return Pair.of(pos, segment);
            }
            String mark1 = code.substring(pos, pos + 1);
            // A non-alphanumeric character starts a separator run that ends before the next
            // alphanumeric character, and pos moves past the whole run. For example, scanning
            // "AB/(12" from 2 yields separator "/(" at 2, and the scan resumes at 4.
            if (!StringUtils.isAlphanumeric(mark1) || mark1.equals(" ")) // Separator character found
            {
                String separatorSegment = mark1;
                String currentChar = "";
                int i = 1;
                while (!StringUtils.isAlphanumeric(currentChar) && pos + i < code.length())
                {
                    separatorSegment += currentChar;
                    currentChar = code.substring(pos + i, pos + i + 1);
                    i++;
                }
                CodeSegment segment = new CodeSegment(pos, SegmentIdentifier.Separator, separatorSegment);
                pos += separatorSegment.length();
                parsedSegments.add(segment);
                return Pair.of(pos, segment);
            }
            // Substrings of one, two and three characters are tried in that order with the current
            // mode, so a shorter match wins; near the end they are cut short instead of running
            // past the code.
            String mark2 = code.substring(pos, Math.min(code.length(), pos + 2));
            String mark3 = code.substring(pos, Math.min(code.length(), pos + 3));

            identifier = SegmentIdentifier.str2Identifier(mark1, mode);
            if (identifier.equals(SegmentIdentifier.Unknown))
                identifier = SegmentIdentifier.str2Identifier(mark2, mode);
            if (identifier.equals(SegmentIdentifier.Unknown))
                identifier = SegmentIdentifier.str2Identifier(mark3, mode);
        }
        // The next scan starts one character after the mark's first character rather than after
        // the whole mark, which keeps overlapping candidates.
        CodeSegment segment = new CodeSegment(pos, identifier);
        pos++;
        return Pair.of(pos, segment);
    }

    private void determineInitialMode()
    {
        // Each score is the total mark length of that mode's candidates, so the mode with more or
        // longer matching marks is tried first; ties go to AI.
        aiScore = aiSegments.stream().mapToInt(s -> s.getIdentifier().getEncoding().isPresent() ? s.getIdentifier().getEncoding().get().length() : 0).sum();
        diScore = diSegments.stream().mapToInt(s -> s.getIdentifier().getEncoding().isPresent() ? s.getIdentifier().getEncoding().get().length() : 0).sum();

        // Start with segment type with highest score (aka length of marks)
        switchModeAndReadReliableSegments(aiScore >= diScore);

        if (reliableSegmentsParsedSuccessfully())
            return;

        // If fail: switch segment type once
        switchModeAndReadReliableSegments(mode == Mode.DI);

        if (reliableSegmentsParsedSuccessfully())
            return;

        // If still fail: use segment type with highest score
        if (aiScore >= diScore)
        {
            mode = Mode.AI;
            setContent(aiContent);
        }
        else
        {
            mode = Mode.DI;
            setContent(diContent);
        }
    }

    private void switchModeAndReadReliableSegments(boolean newModeIsAi)
    {
        if (newModeIsAi)
        {
            mode = Mode.AI;
            aiScore = readDateAndCode(aiSegments, aiScore);
        }
        else
        {
            mode = Mode.DI;
            diScore = readDateAndCode(diSegments, diScore);
        }
    }

    /**
     * PPN, product code and expiration date have fixed lengths and need no end search by
     * findEndPos, and all but the date carry check digits. A successful read adds the segment
     * length to the mode's score.
     */
    private int readDateAndCode(@NotNull List<CodeSegment> segments, int score)
    {
        List<CodeSegment> failedSegments = new ArrayList<>();
        for (CodeSegment segment : segments)
        {
            if (segment.getIdentifier().getMark().equals(Mark.PPN) ||
                segment.getIdentifier().getMark().equals(Mark.ProductCode) ||
                segment.getIdentifier().getMark().equals(Mark.ExpirationDate))
            {
                if (foundMarks.contains(segment.getIdentifier().getMark()))
                    continue;
                try
                {
                    readContent(segment);
                    parsedSegments.add(segment);
                    foundMarks.add(segment.getIdentifier().getMark());
                    score += segment.getLength();
                }
                catch (Throwable t)
                {
                    // Failed candidates are collected and removed after the loop, which avoids
                    // changing the list while iterating over it.
                    failedSegments.add(segment);
                }
            }
        }
        segments.removeAll(failedSegments);
        return score;
    }

    private boolean reliableSegmentsParsedSuccessfully()
    {
        // Success needs an expiration date and at least one of product code, PPN or PZN. On
        // failure the fields are copied into this mode's CodeContent via getContent, and
        // setContent(null) is called before the next attempt.
        if ((productCode == null && ppn == null && pzn == null) || expirationDate == null)
        {
            if (mode == Mode.AI)
            {
                aiContent = new CodeContent();
                aiContent.setContent(getContent());
            }
            else
            {
                diContent = new CodeContent();
                diContent.setContent(getContent());
            }
            setContent(null);
            return false;
        }
        return true;
    }

    private void readSegments()
    {
        // currentSegment is set before each read so that findEndPos searches for the field end
        // after this segment.
        List<CodeSegment> segments = mode == Mode.AI ? aiSegments : diSegments;
        for (CodeSegment segment : segments)
        {
            currentSegment = segment;
            readSegment(segment);
        }
    }

    private void readSegment(@NotNull CodeSegment segment)
    {
        // Skips a mark already read and any candidate that overlaps an accepted segment, which
        // discards mark-like text inside content read earlier. Read errors, such as short or
        // non-numeric content, only leave the candidate unread.
        if (foundMarks.contains(segment.getIdentifier().getMark())
            || overlapsParsedSegment(segment))
            return;
        try
        {
            readContent(segment);
            parsedSegments.add(segment);
            foundMarks.add(segment.getIdentifier().getMark());
        }
        catch (Throwable e) {}
    }

    private boolean overlapsParsedSegment(@NotNull CodeSegment segment)
    {
        // An unread candidate has no content yet, so only its mark length takes part in
        // CodeSegment.overlaps.
        for (CodeSegment parsedSegment : parsedSegments)
            if (parsedSegment.overlaps(segment))
                return true;
        return false;
    }

    private void readContent(@NotNull CodeSegment segment) throws SecuPharmReadException
    {
        // Each read method stores the text on the segment before checking it, so a candidate that
        // fails still carries its text. Marks without a case leave the reader unchanged.
        switch (segment.getIdentifier().getMark())
        {
            case PPN:
                ppn = readPpn(segment);
                break;
            case SerialNumber:
                serialNumber = readSerialNumber(segment);
                break;
            case Charge:
                charge = readCharge(segment);
                break;
            case ProductCode:
                productCode = readProductCode(segment);
                break;
            case ExpirationDate:
                expirationDate = readDate(segment);
                break;
            case BestBeforeDate:
                bestBeforeDate = readDate(segment);
                break;
            case ProductionDate:
                productionDate = readDate(segment);
                break;
            case PZN:
                pzn = readPzn(segment);
                break;
        }
    }

    @NotNull
    private String readPpn(@NotNull CodeSegment segment) throws SecuPharmReadException
    {
        // A PPN is the twelve characters after the mark; if fewer remain, substring throws and the
        // callers count the candidate as failed.
        String ppn = getCode().substring(segment.getContentPos(), segment.getContentPos() + 12);
        segment.setContent(ppn);

        // Checksum
        int sum = 0, checkDigit = Integer.parseInt(ppn.substring(ppn.length() - 2));
        // The first ten characters are weighted by index + 2 using their character codes rather
        // than their digit values; for example, '1' (code 49) at index 0 adds 98. The sum modulo
        // 97 must equal the last two digits.
        for (int i = 0; i < ppn.length() - 2; i++)
            sum += (i + 2) * ppn.charAt(i);
        sum %= 97;
        if (sum != checkDigit)
            throw new SecuPharmReadException(SecuPharmReadException.Type.CHECKSUM,
                    String.format("PPN-Prüfziffer nicht korrekt! Erwarte %d. Gefunden %d", sum, checkDigit));
        return ppn;
    }

    @NotNull
    private String readCodeId(@NotNull CodeSegment segment)
    {
        // The two characters after the mark become both codeId and the segment content.
        codeId = getCode().substring(segment.getContentPos(), segment.getContentPos() + 2);
        segment.setContent(codeId);
        return codeId;
    }

    @NotNull
    private String readPzn(@NotNull CodeSegment segment) throws SecuPharmReadException
    {
        String pzn = getCode().substring(segment.getContentPos(), segment.getContentPos() + 8);
        segment.setContent(pzn);

        // Checksum
        int sum = 0, checkDigit = Integer.parseInt(pzn.substring(pzn.length() - 1));
        int mult = 0;
        // The first seven digits are weighted 1 to 7, and the sum modulo 11 must equal the eighth
        // digit. For "12345678": 1+4+9+16+25+36+49 = 140, and 140 mod 11 = 8, which matches. A
        // remainder of 10 can never match a single digit.
        for (int i = 0; i < pzn.length() - 1; i++)
            sum += ++mult * (pzn.charAt(i) - '0');
        sum %= 11;
        if (sum != checkDigit)
            throw new SecuPharmReadException(SecuPharmReadException.Type.CHECKSUM,
                    String.format("NTIN-Prüfziffer nicht korrekt! Erwarte %d. Gefunden %d", sum, checkDigit));

        return pzn;
    }

    @NotNull
    private String readSerialNumber(@NotNull CodeSegment segment) throws SecuPharmReadException
    {
        int startPos = segment.getContentPos();
        // The end comes from findEndPos; 20 is only used there as the distance at which a field
        // may end when the code has no stop characters.
        int endPos = findEndPos(startPos, 20);
        String sn = getCode().substring(startPos, endPos);
        segment.setContent(sn);
        return sn;
    }

    @NotNull
    private String readCharge(@NotNull CodeSegment segment) throws SecuPharmReadException
    {
        int startPos = segment.getContentPos();
        // Uses the same end search as the serial number.
        int endPos = findEndPos(startPos, 20);
        String charge = getCode().substring(startPos, endPos);
        segment.setContent(charge);
        return charge;
    }

    @NotNull
    private LocalDate readDate(@NotNull CodeSegment segment)
    {
        // The six characters after the mark are read as YYMMDD for years 2000 to 2099. For
        // example, "250200" has day 00 and becomes 2025-02-28. An invalid month or day makes
        // LocalDate.of throw.
        String dateString = getCode().substring(segment.getContentPos(), segment.getContentPos() + 6);
        segment.setContent(dateString);
        int year = Integer.parseInt(dateString.substring(0, 2)) + 2000;
        int month = Integer.parseInt(dateString.substring(2, 4));
        if (!dateString.startsWith("00", 4))
        {
            int day = Integer.parseInt(dateString.substring(4, 6));
            return LocalDate.of(year, month, day);
        }
        else // Day not given: use last day of month
        {
            return LocalDate.of(year, month, 1).with(TemporalAdjusters.lastDayOfMonth());
        }
    }

    @NotNull
    private String readProductCode(@Nullable CodeSegment segment) throws SecuPharmReadException
    {
        String ntin = getCode().substring(segment.getContentPos(), segment.getContentPos() + 14);
        if (segment != null)
            segment.setContent(ntin);

        int sum = 0, mult = 0, checkDigit = Integer.parseInt(ntin.substring(ntin.length() - 1));
        int leadingZeros = 0;
        // The count of leading zeros among the fourteen digits decides between the NTIN and GTIN
        // checks.
        for (int i = 0; i < ntin.length() && ntin.charAt(i) == '0'; i++)
            leadingZeros++;

        // Digits 6 to 12 are weighted 1 to 7, reduced modulo 11 and compared with the last digit,
        // and the eight digits from index 6 are returned. For example, "00000012345678" sums to
        // 140, giving 8, and returns "12345678".
        if (leadingZeros >= 6) // Use NTIN
        {
            productCodeType = ProductCodeType.NTIN;
            for (int i = 6; i < ntin.length() - 1; i++)
                sum += ++mult * (ntin.charAt(i) - '0');
            sum %= 11;
            if (sum != checkDigit)
                throw new SecuPharmReadException(SecuPharmReadException.Type.CHECKSUM,
                        String.format("NTIN-Prüfziffer nicht korrekt! Erwarte %d, gefunden %d", sum, checkDigit));
            return ntin.substring(6, 14);
        }
        else
        {
            // productCodeType is set before the check, so it stays set even when the checksum
            // throws; the NTIN branch behaves the same way.
            productCodeType = ProductCodeType.GTIN;
            // Walking left from the digit before the check digit, even indices weigh 3 and odd
            // indices weigh 1. The check digit raises the sum to the next multiple of ten, or is 0
            // when the sum is already a multiple.
            for (int i = 0; i < ntin.length() - 1; i++)
            {
                int digitPos = ntin.length() - 2 - i;
                int weight = digitPos % 2 == 0 ? 3 : 1;
                sum += weight * (ntin.charAt(digitPos) - '0');
            }
            sum = (10 - sum % 10) % 10;
            if (sum != checkDigit)
                throw new SecuPharmReadException(SecuPharmReadException.Type.CHECKSUM,
                        String.format("GTIN-Prüfziffer nicht korrekt! Erwarte %d, gefunden %d", sum, checkDigit));
            // For "04150123456782" the weighted sum is 63+25 = 88, so the check digit is 2. The
            // digits after the leading zero start with "4150", so characters 5 to 12, "12345678",
            // are returned; any other GTIN is returned without its leading zeros.
            if (ntin.substring(leadingZeros).startsWith("4150"))
                return ntin.substring(5, 13); // GTIN with embedded PZN -> extract PZN
            return ntin.substring(leadingZeros);
        }
    }

    /**
     * Returns the start of the candidate that ends the field, or startPos when no later candidate
     * exists. Candidates with the field's own identifier, and Unknown ones, are passed over.
     */
    private int findEndPos(int startPos, int maxLength) throws SecuPharmReadException
    {
        int endpos = startPos;
        SegmentIdentifier currentIdentifier = currentSegment.getIdentifier();
        CodeSegment segment;
        while ( (segment = getNextPotentialSegment().orElse(null)) != null)
        {
            if (segment.getIdentifier().equals(currentIdentifier))
                continue;
            if (segment.getIdentifier().equals(SegmentIdentifier.Unknown))
                continue;
            // endpos moves before the checks below, so a candidate that is passed over still
            // becomes the end if the candidates run out.
            endpos = segment.getStartPos();
            // A separator or the end marker always ends the field; without stop characters, a
            // candidate exactly maxLength away also ends it.
            if (segment.getIdentifier().equals(SegmentIdentifier.Fin) ||
                segment.getIdentifier().equals(SegmentIdentifier.Separator) ||
                (!hasStopps && endpos - startPos == maxLength))
                break;
            // A candidate fewer than two characters after the content start is treated as part of
            // the content.
            if (endpos - startPos < 2) // Potential segment too close
                continue;
            if (parsedSegments.contains(segment))
                break;
            try
            {
                // Otherwise the candidate must read successfully to end the field. Reading it may
                // call findEndPos again for a following serial number or charge, and it adds the
                // candidate to parsedSegments but not to foundMarks.
                if (overlapsParsedSegment(segment))
                    continue;
                readContent(segment);
                parsedSegments.add(segment);
            }
            catch (Throwable e) {continue;}
            break;
        }
        return endpos;
    }

    @NotNull
    private Optional<CodeSegment> getNextPotentialSegment() throws SecuPharmReadException
    {
        if (mode != null && !mode.equals(Mode.AI) && !mode.equals(Mode.DI))
            throw new SecuPharmReadException(SecuPharmReadException.Type.INTERNAL, "mode in unknown state:" + mode);
        if (mode.equals(Mode.AI))
        {
            for (CodeSegment segment : aiSegments)
                if (currentSegment == null || (
                        segment.getStartPos() > currentSegment.getStartPos() &&
                        (parsedSegments.contains(segment) || !overlapsParsedSegment(segment)) ))
                {
                    currentSegment = segment;
                    return Optional.of(segment);
                }
        }
        else
        {
            for (CodeSegment segment : diSegments)
                if (currentSegment == null || (
                        segment.getStartPos() > currentSegment.getStartPos() &&
                        !segment.overlaps(currentSegment) ))
                {
                    currentSegment = segment;
                    return Optional.of(segment);
                }
        }
        return Optional.empty();
    }

    private void removePrefix()
    {
        // Iterates over a sorted copy, so removing from parsedSegments inside the loop is allowed.
        // Only separators before the first other segment go, which keeps them out of the parsed
        // length and the rebuilt code.
        for (CodeSegment segment : parsedSegments.stream().sorted(Comparator.comparingInt(CodeSegment::getStartPos)).collect(Collectors.toList()))
        {
            if (segment.getIdentifier().equals(SegmentIdentifier.Separator))
            {
                parsedSegments.remove(segment);
            }
            else
            {
                break;
            }
        }
    }

    private int getParsedLength()
    {
        // Counts mark and content lengths, including separators that remain.
        return parsedSegments.stream().mapToInt(CodeSegment::getLength).sum();
    }

    private boolean allParsed()
    {
        // True when fewer than four letters or digits come before the first field and the parsed
        // lengths add up exactly to the rest of the code.
        String prefix = extractPrefix();
        int alphanumericPrefixChars = countAlphanumericChars(prefix);
        return  alphanumericPrefixChars < 4 && getParsedLength() == getCode().length() - prefix.length();
    }

    private String extractPrefix()
    {
        String prefix = "";
        // The prefix is everything before the earliest accepted non-separator segment, and it is
        // empty when there is none.
        Optional<Integer> startIndex = parsedSegments.stream()
                .filter(s -> !s.getIdentifier().equals(SegmentIdentifier.Separator))
                .min(Comparator.comparingInt(CodeSegment::getStartPos))
                .map(CodeSegment::getStartPos);
        if (startIndex.isPresent())
        {
            prefix = getCode().substring(0, startIndex.get());
        }
        return prefix;
    }

    private int countAlphanumericChars(@NotNull String string)
    {
        // Counts only ASCII letters and digits; for example, "]x1/" gives 2.
        String nonAlphanumericPart = string.replaceAll("[a-zA-Z0-9]*","");
        return string.length() - nonAlphanumericPart.length();
    }

    private void evaluateResult() throws SecuPharmReadException
    {
        String prefix = extractPrefix();
        int alphanumericPrefixChars = countAlphanumericChars(prefix);
        int informationLength = getCode().length() - prefix.length();
        int lengthDeviation = informationLength - getParsedLength();
        // For a 40-character code with a 3-character prefix, informationLength is 37 and the limit
        // is 9.25. With 27 parsed characters, 10 are missing and the method throws; with 28
        // parsed, it passes.
        if (alphanumericPrefixChars > 6 || lengthDeviation > informationLength * 0.25)
            throw new SecuPharmReadException(SecuPharmReadException.Type.INTERNAL, "Parsing insufficient. - Original code: " + getCode() + " - Parsed code: " + getParsedCode());
    }

    private String getParsedCode()
    {
        String parsedCode = "";
        // Starting at -1 means a segment at 0 gets no placeholder. Each gap gets one '#' per
        // character; for example, a segment ending at 2 followed by one starting at 5 adds "##".
        int endpos = -1; // Include first segment
        for (CodeSegment segment : parsedSegments.stream().sorted(Comparator.comparingInt(CodeSegment::getStartPos)).collect(Collectors.toList()))
        {
            while (segment.getStartPos() > endpos + 1)
            {
                parsedCode += "#"; // Add placeholder for missing characters
                endpos++;
            }
            parsedCode += segment.asString();
            endpos = segment.getEndPos();
        }
        return parsedCode;
    }

    @NotNull
    @Override
    protected Optional<String> getPzn()
    {
        // Falls back from the PZN to characters 2 to 9 of the PPN, then to a product code of at
        // most eight characters, which is the length returned by the NTIN and embedded-PZN paths
        // of readProductCode.
        if (pzn != null)
        {
            return Optional.of(pzn);
        }
        else if (ppn != null)
        {
            return Optional.of(ppn.substring(2, 10));
        }
        else if (productCode != null && productCode.length() <= 8)
        {
            return Optional.of(productCode);
        }
        else
        {
            return Optional.empty();
        }
    }

    @NotNull
    @Override
    protected Optional<String> getCharge()
    {
        return Optional.ofNullable(charge);
    }

    @NotNull
    @Override
    protected Optional<String> getProductCode()
    {
        return Optional.ofNullable(productCode);
    }

    @NotNull
    @Override
    protected Optional<String> getCodeId()
    {
        return Optional.ofNullable(codeId);
    }

    @NotNull
    @Override
    protected Optional<LocalDate> getExpirationDate()
    {
        return Optional.ofNullable(expirationDate);
    }

    @NotNull
    @Override
    protected Optional<LocalDate> getProductionDate()
    {
        return Optional.ofNullable(productionDate);
    }

    @NotNull
    @Override
    protected Optional<LocalDate> getBestBeforeDate()
    {
        return Optional.ofNullable(bestBeforeDate);
    }

    @NotNull
    @Override
    protected Optional<String> getSerialNumber()
    {
        return Optional.ofNullable(serialNumber);
    }
}

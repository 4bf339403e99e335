package de.valvitec.secupharm.defaultreader;

import de.valvitec.secupharm.CodeContent;
import de.valvitec.secupharm.CodeSegment;
import de.valvitec.secupharm.Constants;
import de.valvitec.secupharm.Constants.Mark;
import de.valvitec.secupharm.Constants.SegmentIdentifier;
import de.valvitec.secupharm.InformationType;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Scores one candidate segmentation of a code: counts of data and essential data, summed
 * reliability, charge-length plausibility and whether segments overlap.
 */
public class ParsingResult {
    @Nullable
    private final CodeSegment blockedSegment;
    @NotNull
    private final List<CodeSegment> parsedSegments;
    @NotNull
    private final CodeContent content;
    private final float parsedPercentage;
    private int numberOfData;
    private int numberOfEssentialData;
    private int reliability;
    private double plausibility;
    private boolean overlappingSegments;

    public ParsingResult(@Nullable CodeSegment blockedSegment, float parsedPercentage, @NotNull List<CodeSegment> parsedSegments, @NotNull CodeContent content) {
        numberOfData = 0;
        numberOfEssentialData = 0;
        reliability = 0;
        plausibility = 0;
        overlappingSegments = false;
        this.blockedSegment = blockedSegment;
        this.parsedPercentage = parsedPercentage;
        // The segment list is stored as given, not copied.
        this.parsedSegments = parsedSegments;
        this.content = new CodeContent(content);
        boolean pzn = false;
        boolean expirationDate = false;
        boolean charge = false;

        for (CodeSegment segment : parsedSegments) {
            // Fin and Separator segments carry no data and add nothing to counts or reliability.
            if (!segment.getIdentifier().equals(SegmentIdentifier.Fin) && !segment.getIdentifier().equals(SegmentIdentifier.Separator)) {
                numberOfData++;
                reliability += segment.getIdentifier().getMark().getReliability();

                if (segment.getIdentifier().equals(SegmentIdentifier.Charge_AI) || segment.getIdentifier().equals(SegmentIdentifier.Charge_DI)) {
                    final int chargeLength = segment.getContent().orElse("").length();
                    // Only the last charge segment in the list determines plausibility; with none,
                    // it stays 0.
                    plausibility = ChargeLengthStatistics.getProbabilityForLength(chargeLength);
                }

                // Each essential kind is counted once, however many segments of that mark appear;
                // PPN, product code and PZN share one slot.
                if (!pzn && (segment.getIdentifier().getMark().equals(Mark.PPN) ||
                        segment.getIdentifier().getMark().equals(Mark.ProductCode) ||
                        segment.getIdentifier().getMark().equals(Mark.PZN))) {
                    pzn = true;
                    numberOfEssentialData++;
                }

                if (!charge && segment.getIdentifier().getMark().equals(Mark.Charge)) {
                    charge = true;
                    // With special marks on, the charge is not essential, matching the threshold
                    // of 2 instead of 3 in hasAllEssentialInformation.
                    if (!Constants.isIncludeSpecialMarks()) {
                        numberOfEssentialData++;
                    }
                }

                if (!expirationDate && segment.getIdentifier().getMark().equals(Mark.ExpirationDate)) {
                    expirationDate = true;
                    numberOfEssentialData++;
                }
                // Every data segment is checked against all segments, Fin and Separator included;
                // the cost is quadratic in the segment count.
                for (CodeSegment segment2 : parsedSegments) {
                    if (!segment2.equals(segment) && segment2.overlaps(segment)) {
                        overlappingSegments = true;
                    }
                }
            }
        }
    }

    @NotNull
    public Optional<CodeSegment> getBlockedSegment() {
        return Optional.ofNullable(blockedSegment);
    }

    public float getParsedPercentage() {
        return parsedPercentage;
    }

    public double getPlausibility() {
        return plausibility;
    }

    @NotNull
    public List<CodeSegment> getParsedSegments() {
        return parsedSegments;
    }

    /**
     * Returns if any two segments of the parsing result overlaps, see {@link CodeSegment#overlaps(CodeSegment segment2) CodeSegment.overlaps}
     *
     * @return <code>true</code> if any two segments of the parsing result overlaps, see {@link CodeSegment#overlaps(CodeSegment segment2) CodeSegment.overlaps}
     */
    public boolean hasOverlappingSegments() {
        return overlappingSegments;
    }

    /**
     * Returns the parsed segments in {@link ParsingResult#getParsedSegments()} minus the Fin and Separator segments.
     *
     * @return the parsed segments in {@link ParsingResult#getParsedSegments()} minus the Fin and Separator segments
     */
    @NotNull
    public List<CodeSegment> getParsedSegmentsWithData() {
        return parsedSegments.stream().filter(segment -> !segment.getIdentifier().equals(SegmentIdentifier.Fin) && !segment.getIdentifier().equals(SegmentIdentifier.Separator)).collect(Collectors.toList());
    }

    @NotNull
    public CodeContent getContent() {
        return content;
    }

    /**
     * Returns the number of parsed data, this is the length of the parsed segments minus the occurence of Fin and Separator segments in these segments.
     *
     * @return the number of parsed data; the length of the parsed segments minus the occurence of Fin and Separator segments in these segments
     */
    public int getNumberOfData() {
        return numberOfData;
    }

    /**
     * Returns the number of parsed essential data.
     *
     * @return the number of parsed essential data
     */
    public int getNumberOfEssentialData() {
        return numberOfEssentialData;
    }

    /**
     * Returns if the {@link ParsingResult#getNumberOfEssentialData() numberOfEssentialData} is equal to or greater than the number of essential pieces of information.
     *
     * @return <code>true</code> if the {@link ParsingResult#getNumberOfEssentialData() numberOfEssentialData} is equal to or greater than the number of essential pieces of information
     */
    public boolean hasAllEssentialInformation() {
        return numberOfEssentialData >= (Constants.isIncludeSpecialMarks() ? 2 : 3);
    }

    /**
     * Returns the reliability of the parse result. This is the sum of the single reliability values of the parsed {@link CodeSegment}.
     *
     * @return the reliability of the parse result
     */
    public int getReliability() {
        return reliability;
    }

    /**
     * Compares the ParsingResult with the given parameter <code>comparedResult</code>. Returned float values near -1 mean, the current instance of ParsingResult is
     * a better parsed result than the given result, values near 1 means the opposite.
     *
     * @param comparedResult another ParsingResult
     * @return a negative value if the current instance of ParsingResult is a better parse result than <code>comparedResult</code>
     */
    public float compareTo(@NotNull ParsingResult comparedResult) {
        return compareTo(comparedResult, false);
    }

    /**
     * Compares the ParsingResult with the given parameter <code>comparedResult</code>. Returned float values near -1 mean, the current instance of ParsingResult is
     * a better parsed result than the given result, values near 1 means the opposite.
     *
     * @param comparedResult    another ParsingResult
     * @param checkAmbiguities  if set to <code>true</code>, different information in both parsing results are marked as ambiguity in the content attribute
     * @return a negative value if the current instance of ParsingResult is a better parse result to <code>comparedResult</code>
     */
    public float compareTo(@NotNull ParsingResult comparedResult, boolean checkAmbiguities) {

        float reliabilityFactor = 0;
        float informationFactor = 0;
        float completenessFactor = 0;

        // Each factor is (other - this) / sum, so it lies in [-1, 1] for non-negative inputs and
        // is positive when the other result is better. Example: reliability 6 here and 2 there
        // gives (2 - 6) / 8 = -0.5.
        final int summedReliability = this.reliability + comparedResult.getReliability();
        if (summedReliability > 0) {
            reliabilityFactor = (float) (comparedResult.getReliability() - this.reliability) / summedReliability;
        }

        final int summedData = this.numberOfData + comparedResult.getNumberOfData();
        if (summedData > 0) {
            informationFactor = (float) (comparedResult.getNumberOfData() - this.numberOfData) / summedData;
        }

        // Essential data adds to the information factor, so with non-negative inputs that factor
        // can reach plus or minus 2 and the whole score plus or minus 4.
        final int summedEssentialData = this.numberOfEssentialData + comparedResult.getNumberOfEssentialData();
        if (summedEssentialData > 0) {
            informationFactor += (float) (comparedResult.getNumberOfEssentialData() - this.numberOfEssentialData) / summedEssentialData;
        }

        final float summedPercentages = this.parsedPercentage + comparedResult.getParsedPercentage();
        if (summedPercentages > 0) {
            completenessFactor = (comparedResult.getParsedPercentage() - this.parsedPercentage) / summedPercentages;
        }

        final float score = reliabilityFactor + completenessFactor + informationFactor;
        // Ambiguities are recorded only for near ties: an exact zero score, or equal completeness
        // with an absolute score under 0.5. Recording changes the content of both results.
        if (checkAmbiguities && (score == 0 || (completenessFactor == 0 && Math.abs(score) < 0.5))) {
            // otherwise we have a very low difference in our decision to a branch
            // so we compare the content
            Arrays.stream(InformationType.values()).forEach((info) -> checkAmbiguity(info, comparedResult));
        }

        // Plausibility breaks only exact ties; if both plausibilities are 0 the result stays 0.
        if (score == 0) {
            final double summedPlausibility = this.plausibility + comparedResult.getPlausibility();
            if (summedPlausibility > 0) {
                return (float) ((comparedResult.getPlausibility() - this.plausibility) / summedPlausibility);
            }
        }

        return score;
    }

    /**
     * An empty o1 with a present o2 falls through to the map call and yields false, so the check
     * is symmetric.
     */
    private static boolean equalsForOptional(@NotNull Optional<?> o1, @NotNull Optional<?> o2) {
        if (!o1.isPresent() && !o2.isPresent()) {
            return true;
        } else if (o1.isPresent() && !o2.isPresent()) {
            return false;
        }

        return o1.map(t -> t.equals(o2.get())).orElse(false);
    }

    /**
     * Returns <code>true</code> if the current instance of ParsingResult is a better parse result than the given parameter <code>comparedResult</code>.
     *
     * @param comparedResult another ParsingResult
     * @return <code>true</code> if the current instance of ParsingResult is a better parse result than the given parameter <code>comparedResult</code>
     */
    public boolean isBetterThan(@NotNull ParsingResult comparedResult) {
        // Strictly less than zero; an exact tie does not count as better.
        return this.compareTo(comparedResult) < 0;
    }

    /**
     * Delegates the call to the {@link CodeContent#get(InformationType)} method of the ParsingResult.
     *
     * @param info type of information that this method shall returns an Optional for
     * @return an optional that may contains the requested information
     * @see CodeContent#get(InformationType)
     */
    @NotNull
    public Optional<?> get(@NotNull InformationType info) {
        return content.get(info);
    }

    /**
     * Checks if the two parsing results have different values for the given information. For such cases, the values are
     * added to the ({@link CodeContent#getAmbiguities() Ambiguities}) list of both instances.
     *
     * @param info the information type that the values shall be checked
     * @param that {@link ParsingResult} that should be checked for ambiguities with this object
     */
    public void checkAmbiguity(@NotNull InformationType info, @NotNull ParsingResult that) {
        final Optional<?> thisInfo = get(info);
        final Optional<?> thatInfo = that.get(info);
        if (equalsForOptional(thisInfo, thatInfo)) {
            return;
        }

        // Each side records the other's value as its alternative; an absent value adds nothing.
        thisInfo.ifPresent(o -> that.addAmbiguity(info, o));
        thatInfo.ifPresent(o -> this.addAmbiguity(info, o));
    }

    /**
     * Adds an {@link CodeContent#getAmbiguities() Ambiguity} between the old value that the given information type has and the given new value as alternative.
     *
     * @param info the information type of the new alternative
     * @param alternative inserted as alternative in {@link Ambiguity}
     * @see CodeContent#addAmbiguity(InformationType, Object) CodeContent.addAmbiguity
     */
    public void addAmbiguity(@NotNull InformationType info, @Nullable Object alternative) {
        content.addAmbiguity(info, alternative);
    }
}

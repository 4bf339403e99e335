/*
 * Parses a code string into its data fields by first finding every position where a segment marker
 * could start, then parsing repeatedly with two marker sets (AI and DI modes) and keeping the best
 * attempt. The constructor drives the whole process. findPotentialMarks fills the candidate lists,
 * and determineInitialMode picks a mode by reading the fixed-length fields. Each later cycle
 * blocks one more candidate segment, parses again and stores the outcome as a child in a per-mode
 * ResultTreeNode tree. Reading runs from readSegment through readContent to a field reader, and
 * free-text fields find their end by parsing the next candidate marker. The parsed, failed and
 * blocked lists, found marks, mode and inherited field values are shared mutable state, so
 * clearData must run before each new attempt.
 */
package de.valvitec.secupharm.defaultreader;

import de.valvitec.secupharm.AbstractSecuPharmReader;
import de.valvitec.secupharm.CodeContent;
import de.valvitec.secupharm.CodeSegment;
import de.valvitec.secupharm.Constants.Mark;
import de.valvitec.secupharm.Constants.Mode;
import de.valvitec.secupharm.Constants.SegmentIdentifier;
import de.valvitec.secupharm.InformationType;
import de.valvitec.secupharm.SecuPharmReadException;

import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DefaultSecuPharmReader extends AbstractSecuPharmReader {

	/**
	 * Supplies the success and minimum-accepted percentages used by the constructor and
	 * fulfillsSuccessCondition.
	 */
	private final DefaultReaderConfig config = new DefaultReaderConfig();
	/**
	 * Roots of the AI and DI search trees; each stays null until the first attempt in its mode
	 * finishes, and getCurrentResultTree reports it as absent until then.
	 */
	private ResultTreeNode resultTreeAi;
	private ResultTreeNode resultTreeDi;

	/**
	 * Per-mode scores: first the summed encoding lengths of the mode's candidate markers, then
	 * raised by the lengths of segments read successfully in determineInitialMode, where they pick
	 * the fallback mode.
	 */
	private int aiScore;
	private int diScore;

	/**
	 * Candidate segments in scan order, i.e. ascending start position; markers without a mode
	 * appear in both lists. Only findPotentialMarks adds to these lists.
	 */
	private final List<CodeSegment> potentialAiSegments = new ArrayList<>();
	private final List<CodeSegment> potentialDiSegments = new ArrayList<>();

	/**
	 * How often each identifier occurs among a mode's candidates; a count above one marks an
	 * ambiguity, which drives calcMinCycles and the blocking order.
	 */
	private final Map<SegmentIdentifier, Integer> aiIdentifierOccurence = new HashMap<>();
	private final Map<SegmentIdentifier, Integer> diIdentifierOccurence = new HashMap<>();

	/**
	 * Content saved when reading the fixed-length fields failed in that mode, restored by
	 * determineInitialMode if neither mode succeeds.
	 */
	private CodeContent aiContent = null;
	private CodeContent diContent = null;

	/**
	 * Marks of free-text fields whose end is being searched, so findEndPos never accepts another
	 * segment of the same mark as the terminator.
	 */
	private Set<Mark> preliminaryMarks = new HashSet<>();
	/**
	 * Marks read successfully, separators excluded; a further candidate with such a mark is
	 * skipped unless it is already parsed or is an expiration date.
	 */
	private Set<Mark> foundMarks = new HashSet<>();

	/**
	 * Parsed means read in this attempt, failed means reading threw, blocked means excluded on
	 * purpose for this attempt; clearData resets all three.
	 */
	private List<CodeSegment> parsedSegments = new ArrayList<>();
	private List<CodeSegment> failedSegments = new ArrayList<>();
	private List<CodeSegment> blockedSegments = new ArrayList<>();

	/**
	 * Only candidates of this mode, or without a mode, are considered while reading.
	 */
	private Mode mode = Mode.AI;

	public DefaultSecuPharmReader(@NotNull String code) throws SecuPharmReadException {
		super(code);

		// Must run first: it fills the candidate lists and occurrence counts that
		// determineInitialMode, calcMinCycles and calcMaxCycles read.
		findPotentialMarks();
		determineInitialMode();

		// currentResult is the node of the attempt just made; bestResult is the best attempt so
		// far without overlapping segments.
		ResultTreeNode currentResult = null;
		ResultTreeNode bestResult = null;

		// Depends on the mode chosen just above, because only that mode's ambiguities are counted.
		int minCycles = calcMinCycles();
		int maxCycles = calcMaxCycles();
		int cycle = 0;
		boolean isFirst = true;

		// Runs at least minCycles times, then continues until the best result meets the success
		// condition or maxCycles is reached.
		while (cycle < maxCycles
				&& (cycle + 1 <= minCycles || !fulfillsSuccessCondition(bestResult))) {
			cycle++;

			// The first cycle reuses the state left by determineInitialMode, whose fixed-length
			// fields are already read.
			if (isFirst)
				isFirst = false;
			else {
				// Must precede blocking, because it replaces blockedSegments with an empty list
				// that blockSegmentsForNextParsingAttempt then overwrites.
				clearData();

				// A node that did not improve on its parent, or has nothing left to block, gives
				// way to the next sprout, possibly from the other mode's tree.
				if (!currentResult.isBetterThanParent() || currentResult.isNodeFullGrown())
					currentResult = chooseModeAndNextTreeSprout().orElse(null);
				if (currentResult != null) {
					// Each sprout with no further segment to block is marked full grown and
					// replaced, until one accepts a new blocked segment or none remain.
					while (!blockSegmentsForNextParsingAttempt(currentResult)) {
						currentResult.setFullGrown(true);
						currentResult = chooseModeAndNextTreeSprout().orElse(null);
						if (currentResult == null)
							break;
					}

					// More than two blocked separators in the attempt about to run ends the
					// search.
					if (blockedSegments.stream()
							.filter(s -> s.getIdentifier().equals(SegmentIdentifier.Separator)).count() > 2) {
						//Too many blocked separators - stop searching
						break;
					}
				}

				// No sprout and an existing tree means the search is exhausted; if
				// chooseModeAndNextTreeSprout switched to a mode without a tree, the cycle
				// continues and builds that tree's root.
				if (currentResult == null && getCurrentResultTree().isPresent())
					//End cycle - nothing more to be found
					break;

				// Fixed-length fields are read first so free-text fields later find their ends
				// around them.
				readReliableSegments();
			}

			readAll();

			// The first attempt in a mode becomes that mode's root; later attempts become children
			// of the node they grew from.
			if (currentResult == null) {
				//No current result tree exists - create it
				if (mode.equals(Mode.AI)) {
					// Each ParsingResult records the segment blocked last (null when none is
					// blocked), the coverage, the parsed segments and a new CodeContent built from
					// the current content.
					resultTreeAi = new ResultTreeNode(
							new ParsingResult(blockedSegments.isEmpty() ? null
									: blockedSegments.get(blockedSegments.size() - 1), getParsedPercentage(), parsedSegments, new CodeContent(getContent())));
					currentResult = resultTreeAi;
				} else {
					resultTreeDi = new ResultTreeNode(
							new ParsingResult(blockedSegments.isEmpty() ? null
									: blockedSegments.get(blockedSegments.size() - 1), getParsedPercentage(), parsedSegments, new CodeContent(getContent())));
					currentResult = resultTreeDi;
				}
			} else
				currentResult = currentResult
						.addChild(new ParsingResult(
								blockedSegments.isEmpty() ? null : blockedSegments.get(blockedSegments.size() - 1), getParsedPercentage(), parsedSegments, new CodeContent(getContent())));

			// A positive comparison of the best result against the current one makes the current
			// one the new best; results with overlapping segments stay in the tree but never
			// become best.
			if (bestResult == null
					|| bestResult.getParsingResult().compareTo(currentResult.getParsingResult(), true) > 0) {
				if (currentResult.getParsingResult().hasOverlappingSegments())
					continue;
				if (bestResult != null)
					System.out.println(bestResult.getParsingResult().compareTo(currentResult.getParsingResult(), true) > 0);
				bestResult = currentResult;
			} else
				continue;
		}

		// Without an expiration date ten more points of coverage are required: with a minimum of
		// 80, a best result at 85% passes only if it has an expiration date.
		float minAcceptedPercentage = config.getMinAcceptedPercentage();
		if (bestResult == null || bestResult.getParsedPercentage() <
				minAcceptedPercentage + (bestResult.getContent().get(InformationType.EXPIRATION_DATE).isPresent() ? 0 : 10)) {
			//Parsing not successful
			throw new SecuPharmReadException(SecuPharmReadException.Type.INTERNAL,
					"Parsing insufficient. - Original code: " + getCode() + " - Parsed code: " + getParsedCode());
		} else { // Success
			// On success the content becomes that of the best result, replacing whatever the last
			// cycle left.
			setContent(bestResult.getContent());
		}
	}

	/**
	 * Requires coverage of at least the configured success percentage, no overlapping segments, at
	 * least three data items and a plausibility of at least 0.05; the expiration date is checked
	 * on the reader's current field, which the latest attempt set, not on the given result.
	 */
	public boolean fulfillsSuccessCondition(@Nullable ResultTreeNode result) {
		float successPercentage = config.getSuccessPercentage();

		return result != null
				&& result.getParsedPercentage() >= successPercentage
				&& !result.getParsingResult().hasOverlappingSegments()
				&& expirationDate != null
				&& result.getParsingResult().getNumberOfData() >= 3
				&& result.getParsingResult().getPlausibility() >= 0.05;
	}

	/**
	 * At least one cycle, plus one for every repeated occurrence of an
	 * identifier in the current mode.
	 */
	private int calcMinCycles() {
		// Example: counts of 2, 3 and 1 for three identifiers give 1 + 2 + 0 = 3 ambiguities,
		// hence 4 cycles.
		int ambiguities;

		if (mode.equals(Mode.AI)) {
			ambiguities = aiIdentifierOccurence.values().stream()
					.filter(v -> v > 1).mapToInt(v -> v - 1).sum();
		} else {
			ambiguities = diIdentifierOccurence.values().stream()
					.filter(v -> v > 1).mapToInt(v -> v - 1).sum();
		}

		return ambiguities + 1;
	}

	/**
	 * Worst case scenario = all possible combinations.
	 */
	private int calcMaxCycles() {
		// Adds (n-1)! over the AI candidates and (n-1)! over the DI candidates. Example: 5 and 4
		// candidates give 24 + 6 = 30, and log10(30) * 1.5 is about 2.22, whose square rounds to
		// 5, so 205 cycles. An empty list contributes 1.
		long maxCombinations = 1;
		long totalElements;

		for (totalElements = potentialAiSegments.size() - 1; totalElements > 0; totalElements--)
			maxCombinations *= totalElements;

		long maxCombinations2 = 1;
		for (totalElements = potentialDiSegments.size() - 1; totalElements > 0; totalElements--)
			maxCombinations2 *= totalElements;

		maxCombinations += maxCombinations2;
		double logCombinations = Math.log10(maxCombinations) * 1.5;

		// Math.min keeps the value within int range before the cast.
		return (int)Math.min(200 + Math.round(logCombinations * logCombinations), Integer.MAX_VALUE);
	}

	/**
	 * The 0029 separators are looked for only after all segments are read, because
	 * findSpecialSeparators works on the unparsed remainder and on the charge and serial number.
	 */
	private void readAll() {
		readSegments();
		findSpecialSeparators();
	}

	private void apply(@NotNull Mode mode, @NotNull ResultTreeNode result) {
		clearData();
		this.mode = mode;
		blockedSegments = result.getBlockedSegments();
		readReliableSegments();
		readAll();
	}

	/**
	 * Tree of the current mode, empty until that mode's first attempt has been stored.
	 */
	@NotNull
	private Optional<ResultTreeNode> getCurrentResultTree() {
		if (mode.equals(Mode.AI))
			return Optional.ofNullable(resultTreeAi);
		else
			return Optional.ofNullable(resultTreeDi);
	}

	/**
	 * Takes the first sprout of the current mode's tree if it beats its parent. Otherwise it
	 * switches mode and takes the other tree's first sprout. If that tree has none, it switches
	 * back and returns the first sprout even though it did not improve, or empty. If the other
	 * tree does not exist yet, it returns empty with the mode left switched.
	 */
	@NotNull
	private Optional<ResultTreeNode> chooseModeAndNextTreeSprout() {
		ResultTreeNode nextSprout = null;

		if (!getCurrentResultTree().isPresent()) {
			return Optional.empty();
		}

		Iterator<ResultTreeNode> nextSprouts = getCurrentResultTree().get().getNextSprouts().iterator();

		if (nextSprouts.hasNext()) {
			//check same mode
			nextSprout = nextSprouts.next();
			if (nextSprout.isBetterThanParent())
				return Optional.of(nextSprout);
		}

		switchMode();

		if (!getCurrentResultTree().isPresent()) {
			return Optional.empty();
		}

		nextSprouts = getCurrentResultTree().get().getNextSprouts().iterator();

		if (nextSprouts.hasNext()) {
			nextSprout = nextSprouts.next();
			return Optional.of(nextSprout);
		} else {
			switchMode();
			return Optional.ofNullable(nextSprout);
		}
	}

	/**
	 * Builds the blocked list for the next child of currentSprout: all of the sprout's own blocks
	 * plus one more parsed segment. Returns false when no parsed segment is left to block.
	 */
	private boolean blockSegmentsForNextParsingAttempt(@NotNull ResultTreeNode currentSprout) {
		List<CodeSegment> blockedSegmentsCurrentSprout = currentSprout.getBlockedSegments();
		List<CodeSegment> blockedSegmentsOtherChildren = currentSprout.getBlockedSegmentsOfChildren();

		// Segments already blocked by a sibling attempt are not offered again, so each child of a
		// node blocks a different segment.
		List<CodeSegment> blockableSegments = currentSprout.getParsedSegments().stream()
				.filter(segment -> !blockedSegmentsOtherChildren.contains(segment))
				.collect(Collectors.toList());

		Map<SegmentIdentifier, Integer> totalOccurence;

		if (mode.equals(Mode.AI))
			totalOccurence = aiIdentifierOccurence;
		else
			totalOccurence = diIdentifierOccurence;

		// A copy, so the totals stay unchanged while one occurrence is subtracted per segment
		// already blocked.
		Map<SegmentIdentifier, Integer> remainingOccurence = new HashMap<>(totalOccurence);

		for (CodeSegment segment : blockedSegmentsCurrentSprout) {
			Integer frequency = remainingOccurence.get(segment.getIdentifier());
			if (frequency != null)
				remainingOccurence.put(segment.getIdentifier(), --frequency);
		}

		// Fin is never blocked, and Separator goes last; other identifiers come by remaining
		// count, highest first. Example: counts A:2, B:1 and Separator:4 give the order A, B,
		// Separator.
		List<SegmentIdentifier> ambiguousIdentifiers = remainingOccurence.entrySet().stream()
				.filter(e -> !e.getKey().equals(SegmentIdentifier.Fin))
				.sorted((e1, e2) -> e1.getKey().equals(SegmentIdentifier.Separator) ? 1
						: (e2.getKey().equals(SegmentIdentifier.Separator) ? -1 : Integer.compare(e2.getValue(), e1.getValue())))
				.map(Map.Entry::getKey)
				.collect(Collectors.toList());

		// The new attempt keeps every block of its parent and adds exactly one.
		blockedSegments = blockedSegmentsCurrentSprout;

		for (SegmentIdentifier ambiguousIdentifier : ambiguousIdentifiers) {
			// most frequent identifiers first, separators last
			CodeSegment ambiguousSegment = blockableSegments.stream()
					.filter(segment -> segment.getIdentifier().equals(ambiguousIdentifier))
					.findAny()
					.orElse(null);
			if (ambiguousSegment != null) {
				blockedSegments.add(ambiguousSegment);
				return true;
			}
		}
		return false; // Nothing more to block
	}

	/**
	 * Resets everything one parsing attempt produces; the candidate lists and occurrence counts
	 * stay.
	 */
	private void clearData() {
		clearContent();

		// The same segment objects are reused across attempts, so content from the last read is
		// removed.
		potentialAiSegments.forEach(segment -> segment.setContent(null));
		potentialDiSegments.forEach(segment -> segment.setContent(null));

		blockedSegments = new ArrayList<>();
		parsedSegments = new ArrayList<>();
		foundMarks = new HashSet<>();
		preliminaryMarks.clear();
		failedSegments.clear();
	}

	/**
	 * The sequence "0029" can act as a separator, e.g. after the charge or
	 * serial number.
	 */
	private void findSpecialSeparators() {
		// Counts 0029 occurrences: each one in the unparsed remainder adds one, a charge ending in
		// it adds two, and a serial number ending in it adds one.
		int count0029 = 0;
		String unparsedString = getRemainder();

		count0029 += StringUtils.countMatches(unparsedString, "0029");

		// A charge ending in 0029 alone exceeds the threshold of one; a serial number ending so
		// needs a further occurrence.
		if (charge != null && charge.endsWith("0029"))
			count0029 += 2;
		if (serialNumber != null && serialNumber.endsWith("0029"))
			count0029++;

		// Each parsed segment other than Fin whose code range contains 0029 adds one; errors from
		// ranges outside the code are ignored.
		for (CodeSegment parsedSegment : parsedSegments) {
			try {
				if (!parsedSegment.getIdentifier().equals(SegmentIdentifier.Fin)
						&& (getCode().substring(parsedSegment.getStartPos(), parsedSegment.getEndPos())).contains("0029"))
					count0029++;
			} catch (Throwable t) {
			}
		}

		if (count0029 > 1) {
			if (charge != null && charge.endsWith("0029"))
				charge = charge.substring(0, charge.length() - 4);
			if (serialNumber != null && serialNumber.endsWith("0029"))
				serialNumber = serialNumber.substring(0, serialNumber.length() - 4);

			// Segment contents are trimmed in step with the fields; a content of exactly 0029
			// becomes the empty string.
			for (CodeSegment parsedSegment : parsedSegments)
				if ((parsedSegment.getIdentifier().getMark().equals(Mark.SerialNumber)
						|| parsedSegment.getIdentifier().getMark().equals(Mark.Charge))
						&& parsedSegment.getContent().isPresent()
						&& parsedSegment.getContent().get().endsWith("0029"))
					parsedSegment.setContent(parsedSegment.getContent().get().substring(0,
							parsedSegment.getContent().get().length() != 4 ? parsedSegment.getContent().get().length() - 4 : 0));

			// Parsed parts are masked with asterisks and every position is kept, so indexOf gives
			// a code position. Each found 0029 is masked before the next search, which ends the
			// loop; "**0029**0029" yields separators at 2 and 8.
			unparsedString = getRemainder();

			while (unparsedString.contains("0029")) {
				parsedSegments.add(new CodeSegment(unparsedString.indexOf("0029"), SegmentIdentifier.Separator, "0029"));
				unparsedString = unparsedString.replaceFirst("0029", "****");
			}
		}
	}

	private void findPotentialMarks() {
		String code = getCode();
		Pair<Integer, CodeSegment> result;
		CodeSegment segment;

		int pos;
		// If the code begins with the CodeId encoding (or "]" when it has none), its first three
		// characters are taken as the code id and scanning starts after them.
		if (code.startsWith(SegmentIdentifier.CodeId.getEncoding().orElse("]"))) {
			codeId = code.substring(0, 3);
			pos = 3;
		} else
			pos = 0;

		// findNextPotentialMark returns the position to resume from; scanning stops at Fin, which
		// it returns once the end of the code is reached.
		while (pos <= code.length()) {
			result = findNextPotentialMark(pos);
			pos = result.getKey();
			segment = result.getValue();

			// Identifiers without a mode are candidates in both modes.
			if (segment.getIdentifier().getMode().isPresent()) {
				if (segment.getIdentifier().getMode().get().equals(Mode.AI))
					potentialAiSegments.add(segment);
				else if (segment.getIdentifier().getMode().get().equals(Mode.DI))
					potentialDiSegments.add(segment);
			} else {
				potentialAiSegments.add(segment);
				potentialDiSegments.add(segment);
			}

			if (segment.getIdentifier().equals(SegmentIdentifier.Fin))
				break;
		}

		// computeIfPresent returns null for an absent key, so the first occurrence is stored as 1.
		for (CodeSegment s : potentialAiSegments) {
			if (aiIdentifierOccurence.computeIfPresent(s.getIdentifier(), (k,v) -> v + 1) == null)
				aiIdentifierOccurence.put(s.getIdentifier(), 1);
		}
		for (CodeSegment s : potentialDiSegments) {
			if (diIdentifierOccurence.computeIfPresent(s.getIdentifier(), (k,v) -> v + 1) == null)
				diIdentifierOccurence.put(s.getIdentifier(), 1);
		}
	}

	@NotNull
	private Pair<Integer, CodeSegment> findNextPotentialMark(int pos) {
		String code = getCode();
		SegmentIdentifier identifier = SegmentIdentifier.Unknown;
		String mark1;
		String mark2;
		String mark3;
		CodeSegment segment;

		// The decrement offsets the increment at the start of the loop, so the search begins at
		// pos itself.
		pos--; //cancels out the first pos++
		while (identifier.equals(SegmentIdentifier.Unknown)) {
			pos++;

			// At the end of the code a Fin segment at the code length is returned and stored in
			// parsedSegments directly.
			if (pos >= code.length()) {
				segment = new CodeSegment(pos, SegmentIdentifier.Fin);
				parsedSegments.add(segment);
				return Pair.of(pos, segment);
			}

			mark1 = code.substring(pos, pos + 1);
			//Non-alphanumerical characters start a separator
			if (!StringUtils.isAlphanumeric(mark1) || mark1.equals(" ")) {
				try {
					segment = new CodeSegment(pos, SegmentIdentifier.Separator);
					readSeparator(segment);
					//skip past the separator
					pos += segment.getLength();

					parsedSegments.add(segment);
					return Pair.of(pos, segment);
				} catch (Throwable t) {
				}
			}

			// One-, two- and three-character identifiers are tried at the same position in that
			// order, so the shortest known match wins.
			identifier = SegmentIdentifier.str2Identifier(mark1);

			if (identifier.equals(SegmentIdentifier.Unknown)) {
				mark2 = code.substring(pos, Math.min(code.length(), pos + 2));

				identifier = SegmentIdentifier.str2Identifier(mark2);
			}

			if (identifier.equals(SegmentIdentifier.Unknown)) {
				mark3 = code.substring(pos, Math.min(code.length(), pos + 3));

				identifier = SegmentIdentifier.str2Identifier(mark3);
			}
		}

		segment = new CodeSegment(pos, identifier);
		// Resuming one character after the identifier's start, not after its encoding, lets
		// further candidates start inside it; blocking and overlap checks later resolve such
		// overlaps.
		pos++;

		return Pair.of(pos, segment);
	}

	private void determineInitialMode() {

		// A mode's score is the total encoding length of its candidate markers; markers of lengths
		// 2, 2 and 3 give 7.
		aiScore = potentialAiSegments.stream()
				.mapToInt(s -> s.getIdentifier().getEncoding().isPresent() ? s.getIdentifier().getEncoding().get().length() : 0)
				.sum();
		diScore = potentialDiSegments.stream()
				.mapToInt(s -> s.getIdentifier().getEncoding().isPresent() ? s.getIdentifier().getEncoding().get().length() : 0)
				.sum();

		// On a tie AI is tried first.
		switchModeAndReadReliableSegments(aiScore >= diScore);

		if (reliableSegmentsParsedSuccessfully())
			return;

		// Parsing was unsuccessful: Try again with other encoding mode
		switchModeAndReadReliableSegments(mode == Mode.DI);
		if (reliableSegmentsParsedSuccessfully())
			return;

		// also unsuccessful: Reset to initial state
		if (aiScore >= diScore) {
			mode = Mode.AI;
			setContent(aiContent);
		} else {
			mode = Mode.DI;
			setContent(diContent);
		}
	}

	/**
	 * Sets the mode and reads that mode's fixed-length fields, adding the lengths read to its
	 * score.
	 */
	private void switchModeAndReadReliableSegments(boolean newModeIsAi) {
		if (newModeIsAi) {
			mode = Mode.AI;
			aiScore = readDateAndCode(potentialAiSegments, aiScore);
		} else {
			mode = Mode.DI;
			diScore = readDateAndCode(potentialDiSegments, diScore);
		}
	}

	private void switchMode() {
		if (mode.equals(Mode.AI))
			mode = Mode.DI;
		else
			mode = Mode.AI;
	}

	/**
	 * Same reading as in determineInitialMode, with the score thrown away.
	 */
	private void readReliableSegments() {
		if (mode.equals(Mode.AI)) {
			readDateAndCode(potentialAiSegments, 0);
		} else {
			readDateAndCode(potentialDiSegments, 0);
		}
	}

	/**
	 * Reads only PPN, product code and expiration date, which have fixed lengths and need no end
	 * search; the returned score is the given score plus the length of each segment read
	 * successfully.
	 */
	private int readDateAndCode(@NotNull List<CodeSegment> segments, int score) {
		for (CodeSegment segment : segments) {
			// Only read PPN, product code and expiration date here
			if (!segment.getIdentifier().getMark().equals(Mark.PPN)
					&& !segment.getIdentifier().getMark().equals(Mark.ProductCode)
					&& !segment.getIdentifier().getMark().equals(Mark.ExpirationDate))
				continue;

			if (failedSegments.contains(segment)
					|| blockedSegments.contains(segment))
				continue;

			// Expiration dates are read again because readExpirationDate decides whether a later
			// candidate replaces the present date.
			if (foundMarks.contains(segment.getIdentifier().getMark())
					//expiration dates may be read again
					&& !segment.getIdentifier().getMark().equals(Mark.ExpirationDate))
				continue;

			// Cleared before each read so a mark left behind by an earlier end search cannot
			// exclude candidates.
			preliminaryMarks.clear();
			if(readSegment(segment)) {
				score += segment.getLength();
			}
		}

		return score;
	}

	/**
	 * Success needs an expiration date and at least one of product code, PPN or PZN; on failure
	 * the content is saved for the current mode and then cleared.
	 */
	private boolean reliableSegmentsParsedSuccessfully() {
		if ((productCode == null && ppn == null && pzn == null)
				|| expirationDate == null) {
			//Parsing not successful
			// save content for later
			if (mode == Mode.AI) {
				aiContent = new CodeContent();
				aiContent.setContent(getContent());
			} else {
				diContent = new CodeContent();
				diContent.setContent(getContent());
			}

			setContent(null); //Clear content after failed reliable segment parsing
			return false;
		} else
			return true;
	}

	/**
	 * Walks the current mode's candidates once, most reliable marks first and by position within a
	 * reliability level. Segments already parsed, including those read inside findEndPos, are
	 * skipped.
	 */
	private void readSegments() {
		CodeSegment currentSegment = null;

		while ((currentSegment = getNextPotentialSegment(currentSegment, null).orElse(null)) != null) {
			if (parsedSegments.contains(currentSegment))
				continue;

			preliminaryMarks.clear();
			readSegment(currentSegment);
		}
	}

	/**
	 * Any exception puts the segment on the failed list, so isPotentialSegment excludes it for the
	 * rest of the attempt; separators are parsed but add no found mark.
	 */
	private boolean readSegment(@NotNull CodeSegment segment) {
		try {
			readContent(segment);
			parsedSegments.add(segment);
			if (!segment.getIdentifier().equals(SegmentIdentifier.Separator))
				foundMarks.add(segment.getIdentifier().getMark());
			return true;
		} catch (Throwable t) {
			failedSegments.add(segment);
		}

		return false;
	}

	private boolean overlapsParsedSegment(@NotNull CodeSegment segment) {
		for (CodeSegment parsedSegment : parsedSegments)
			if (parsedSegment.overlaps(segment))
				return true;

		return false;
	}

	/**
	 * Stores the value read in the matching inherited field; a mark without a case reads nothing,
	 * yet readSegment still records the segment as parsed.
	 */
	private void readContent(@NotNull CodeSegment segment) throws SecuPharmReadException {
		switch (segment.getIdentifier().getMark()) {
			case PPN:
				ppn = readPpn(segment);
				break;
			case SerialNumber:
				// Length bounds of the free-text fields: serial number 3 to 20, charge 2 to 20,
				// additional id 2 to 30 characters.
				serialNumber = readUnformattedTextWithMaxLength(segment, 20, 3);
				break;
			case Charge:
				charge = readUnformattedTextWithMaxLength(segment, 20, 2);
				break;
			case ProductCode:
				productCode = readProductCode(segment);
				break;
			case ExpirationDate:
				expirationDate = readExpirationDate(segment);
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
			case AdditionalId:
				additionalId = readUnformattedTextWithMaxLength(segment, 30, 2);
				break;
			case Separator:
				readSeparator(segment);
				break;
		}
	}

	/**
	 * Collects consecutive non-alphanumeric characters from the start position; the first
	 * alphanumeric character ends the separator and is not part of it.
	 */
	private void readSeparator(@NotNull CodeSegment segment) throws SecuPharmReadException {
		int startPos = segment.getStartPos();
		String currentChar = getCode().substring(startPos, startPos+1);
		String separatorContent = "";
		int i = 1;

		if (StringUtils.isAlphanumeric(currentChar)) {
			throw new SecuPharmReadException(SecuPharmReadException.Type.DATA_IS_ABSENT,
					"Separator is expected to be non-alphanumeric.");
		}

		do {
			separatorContent = separatorContent + currentChar;
			// Looks ahead one character; a separator that starts at the last character makes this
			// substring throw, and callers catch that.
			currentChar = getCode().substring(startPos + i, startPos + (++i));
		} while (!StringUtils.isAlphanumeric(currentChar)
				&& startPos + i < getCode().length());

		segment.setContent(separatorContent);
	}

	/**
	 * With a date already present, a candidate earlier than a past date or later than a future
	 * date is rejected, so a replacement must lie on today's side of the present date. Date
	 * parsing errors from readDate propagate to readSegment.
	 */
	private LocalDate readExpirationDate(@NotNull CodeSegment segment) throws SecuPharmReadException {
		LocalDate potentialExpirationDate = readDate(segment);

		if (expirationDate != null) {
			if (expirationDate.isBefore(LocalDate.now())
					&& potentialExpirationDate.isBefore(expirationDate))
				throw new SecuPharmReadException(SecuPharmReadException.Type.CONFLICTING_INFORMATION,
						"Expiration date was already found");
			if (expirationDate.isAfter(LocalDate.now())
					&& potentialExpirationDate.isAfter(expirationDate))
				throw new SecuPharmReadException(SecuPharmReadException.Type.CONFLICTING_INFORMATION,
						"Expiration date was already found");
		}

		// Earlier expiration segments leave parsedSegments so only the replacing one, added by
		// readSegment, counts.
		parsedSegments.removeIf(codeSegment -> codeSegment.getIdentifier().getMark()
				.equals(Mark.ExpirationDate));

		return potentialExpirationDate;
	}

	@NotNull
	private String readPpn(@NotNull CodeSegment segment) throws SecuPharmReadException {
		String ppn = getCode().substring(
				segment.getContentPos(),
				segment.getContentPos() + 12);
		segment.setContent(ppn);

		return parsePpn(ppn);
	}

	@NotNull
	private String readCodeId(@NotNull CodeSegment segment) {
		codeId = getCode().substring(segment.getContentPos(), segment.getContentPos() + 2);
		segment.setContent(codeId);
		return codeId;
	}

	@NotNull
	private String readPzn(@NotNull CodeSegment segment) throws SecuPharmReadException {
		String pzn = getCode().substring(
				segment.getContentPos(),
				segment.getContentPos() + 8);
		segment.setContent(pzn);

		return parsePzn(pzn);
	}

	@NotNull
	private String readUnformattedTextWithMaxLength(@NotNull CodeSegment segment, int maxLength, int minLength) throws SecuPharmReadException {
		int startPos = segment.getContentPos();
		int endPos = findEndPos(segment, maxLength, minLength);

		String text = getCode().substring(startPos, endPos);
		segment.setContent(text);

		if (overlapsParsedSegment(segment))
			throw new SecuPharmReadException(SecuPharmReadException.Type.INTERNAL, "Overlaps parsed segment.");

		return text;
	}

	@NotNull
	private LocalDate readDate(@NotNull CodeSegment segment) {
		String dateString = getCode().substring(
				segment.getContentPos(),
				segment.getContentPos() + 6);
		segment.setContent(dateString);

		int year = Integer.parseInt(dateString.substring(0, 2)) + 2000;
		int month = Integer.parseInt(dateString.substring(2, 4));

		if (!dateString.startsWith("00", 4)) {
			int day = Integer.parseInt(dateString.substring(4, 6));

			return LocalDate.of(year, month, day);
		} else {
			return LocalDate.of(year, month, 1).with(TemporalAdjusters.lastDayOfMonth());
		}
	}

	@NotNull
	private String readProductCode(@NotNull CodeSegment segment) throws SecuPharmReadException {
		String ntin = getCode().substring(
				segment.getContentPos(),
				segment.getContentPos() + 14);
		segment.setContent(ntin);

		return parseNtin(ntin);
	}

	/**
	 * Searches candidate segments that start at least minLength characters after the content
	 * start. The first one that is Fin, or ends a text of two or more characters and is already
	 * parsed or parses now, sets the end position. This can read further free-text fields
	 * recursively.
	 */
	private int findEndPos(@NotNull CodeSegment segment, int maxLength, int minLength) throws SecuPharmReadException {
		preliminaryMarks.add(segment.getIdentifier().getMark());

		int startPos = segment.getContentPos();
		int minStartPosForNextSegment = startPos + minLength;
		int endpos = startPos;

		CodeSegment nextSegment;
		while ((nextSegment = getNextPotentialSegment(segment, minStartPosForNextSegment).orElse(null)) != null) {
			// Later candidates must start after this one, so once a charge candidate ordered by
			// probability fails, only later positions remain.
			minStartPosForNextSegment = nextSegment.getStartPos() + 1;

			if (nextSegment.getIdentifier().equals(SegmentIdentifier.Unknown))
				continue;

			// If no candidate is accepted, the last candidate's start is still used as the end.
			endpos = nextSegment.getStartPos();

			// Example with a serial number (min 3, max 20) whose content starts at 10: candidates
			// from 13 on are tried, and one starting at 31 gives 21 characters and fails.
			if (endpos - startPos > maxLength) {
				preliminaryMarks.remove(segment.getIdentifier().getMark());
				throw new SecuPharmReadException(SecuPharmReadException.Type.INTERNAL, "End position not found.");
			}

			if (nextSegment.getIdentifier().equals(SegmentIdentifier.Fin)
					|| (endpos - startPos > 1 && (parsedSegments.contains(nextSegment)
					|| readSegment(nextSegment))))
				break;
		}

		// No candidate at all leaves endpos at the start, meaning empty content. Every failure
		// path removes the mark from preliminaryMarks again.
		if (endpos <= startPos) {
			preliminaryMarks.remove(segment.getIdentifier().getMark());
			throw new SecuPharmReadException(SecuPharmReadException.Type.DATA_IS_ABSENT, "No content found for marker.");
		}

		if (endpos - startPos > maxLength) {
			preliminaryMarks.remove(segment.getIdentifier().getMark());
			throw new SecuPharmReadException(SecuPharmReadException.Type.INTERNAL, "End position not found.");
		}

		return endpos;
	}

	@NotNull
	private Optional<CodeSegment> getNextPotentialSegment(@Nullable CodeSegment currentSegment, @Nullable Integer minStartPos) {
		boolean sortByReliability = minStartPos == null;
		boolean sortByChargeLengthPlausibility = currentSegment != null && currentSegment.getIdentifier().getMark().equals(Mark.Charge);
		List<CodeSegment> potentialSegments;

		if (mode.equals(Mode.AI))
			potentialSegments = new ArrayList<>(potentialAiSegments);
		else
			potentialSegments = new ArrayList<>(potentialDiSegments);

		if (sortByReliability)
			potentialSegments = potentialSegments.stream()
					.sorted((s1, s2) -> {
						int result = Integer.compare(s2.getIdentifier().getMark().getReliability(), s1.getIdentifier().getMark().getReliability());
						if (result != 0) // Sort by reliability
							return result;
						return Integer.compare(s1.getStartPos(), s2.getStartPos()); // Sort by start pos
					}).collect(Collectors.toList());
		else if (sortByChargeLengthPlausibility)
			potentialSegments = potentialSegments.stream()
					.sorted((s1, s2) -> {
						int startPos = currentSegment.getContentPos();
						int length1 = s1.getStartPos() - startPos;
						int length2 = s2.getStartPos() - startPos;
						double prob1 = ChargeLengthStatistics.getProbabilityForLength(length1);
						double prob2 = ChargeLengthStatistics.getProbabilityForLength(length2);
						int result = Double.compare(prob2, prob1);
						if (result != 0) // Sort by probability of correct charge length
							return result;
						return Integer.compare(s1.getStartPos(), s2.getStartPos()); // Sort by start pos
					}).collect(Collectors.toList());

		for (CodeSegment potentialSegment : potentialSegments) {
			// indexOf gives -1 for a null or unlisted current segment, so every candidate is then
			// eligible.
			if (sortByReliability && potentialSegments.indexOf(potentialSegment) <= potentialSegments.indexOf(currentSegment))
				continue;

			if (!isNextPotentialSegment(potentialSegment, currentSegment, minStartPos))
				continue;

			return Optional.of(potentialSegment);
		}

		return Optional.empty();
	}

	/**
	 * Beyond availability, an end search needs a candidate at or after minStartPos, after the
	 * current segment's end, with a different identifier and a mark not currently being searched.
	 */
	private boolean isNextPotentialSegment(@NotNull CodeSegment segment, @Nullable CodeSegment currentSegment, @Nullable Integer minStartPos) {
		boolean sortByReliability = minStartPos == null;

		// Availability check
		if (!isPotentialSegment(segment))
			return false;

		// Position check
		if (!sortByReliability
				&& segment.getStartPos() < minStartPos)
			return false;

		// Priority --> see #getNextPotentialSegment

		// Ensure to continue after last segment
		return currentSegment == null
				|| sortByReliability
				|| (!segment.getIdentifier().equals(currentSegment.getIdentifier())
				&& segment.getStartPos() > currentSegment.getEndPos()
				&& !preliminaryMarks.contains(segment.getIdentifier().getMark())
		);
	}

	/**
	 * Already parsed segments stay eligible so they can end a free-text field; other segments must
	 * have a mark not yet found and must not overlap a parsed segment.
	 */
	private boolean isPotentialSegment(@NotNull CodeSegment segment) {
		if (segment.getIdentifier().getMode().isPresent()
				&& !segment.getIdentifier().getMode().get().equals(mode))
			return false;

		if (blockedSegments.contains(segment))
			return false;

		if (failedSegments.contains(segment))
			return false;

		return parsedSegments.contains(segment)
				|| (!(foundMarks.contains(segment.getIdentifier().getMark())
				|| overlapsParsedSegment(segment)));
	}

	/**
	 * Sums the lengths of parsed segments from the first non-separator segment on, so leading
	 * separators never count.
	 */
	private int getParsedInformationLength() {
		int startIndex = getInformationStartIndex().orElse(0);

		return parsedSegments.stream()
				.filter(segment -> segment.getStartPos() >= startIndex)
				.mapToInt(CodeSegment::getLength)
				.sum();
	}

	/**
	 * Text before the first parsed non-separator segment, or empty when there is none.
	 */
	private String extractPrefix() {
		String prefix = "";

		Optional<Integer> startIndex = getInformationStartIndex();
		if (startIndex.isPresent())
			prefix = getCode().substring(0, startIndex.get());

		return prefix;
	}

	private Optional<Integer> getInformationStartIndex() {
		return parsedSegments.stream()
				.filter(s -> !s.getIdentifier().equals(SegmentIdentifier.Separator))
				.min(Comparator.comparingInt(CodeSegment::getStartPos))
				.map(CodeSegment::getStartPos);
	}

	private int countAlphanumericChars(@NotNull String string) {
		// Removing ASCII letters and digits leaves the other characters; the length difference is
		// the count, so "a-1" gives 2.
		String nonAlphanumericPart = string.replaceAll("[a-zA-Z0-9]*", "");

		return string.length() - nonAlphanumericPart.length();
	}

	/**
	 * Example: a 40-character code with a 5-character prefix holding 3 alphanumerics has 35
	 * information characters, so 28 parsed characters give 80%. A prefix with more than 7
	 * alphanumerics is added to the denominator instead. Zero information length gives 0.
	 */
	private float getParsedPercentage() {
		String prefix = extractPrefix();
		int alphanumericPrefixChars = countAlphanumericChars(prefix);
		int informationLength = getCode().length() - prefix.length();
		float parsedPercentage = 0;

		if (informationLength > 0)
			 parsedPercentage = 100 * (alphanumericPrefixChars > 7 ?
					//Long alphanumeric prefix counts as unparsed information
					(float) getParsedInformationLength() / (informationLength + alphanumericPrefixChars) :
					//Short prefix is ignored
			(float) getParsedInformationLength() / informationLength);

		return parsedPercentage;
	}

	/**
	 * Fills each uncovered position before a segment with one asterisk; end positions are treated
	 * as inclusive, so segments at 0..3 and 6..9 are joined by two asterisks.
	 */
	private String getParsedCode() {
		String parsedCode = "";
		int endpos = -1;

		for (CodeSegment segment : sortByPosition(parsedSegments)) {

			while (segment.getStartPos() > endpos + 1) {
				parsedCode += "*";
				endpos++;
			}

			parsedCode += segment.asString();
			endpos = segment.getEndPos();
		}

		return parsedCode;
	}

	/**
	 * Masks each parsed segment with asterisks up to Fin, keeping the code length and positions;
	 * segments whose range lies outside the code are skipped through the caught exception.
	 */
	private String getRemainder() {
		String remainder = getCode();

		for (CodeSegment segment : sortByPosition(parsedSegments)) {
			if (segment.getIdentifier().equals(SegmentIdentifier.Fin))
				break;

			try {
				remainder = remainder.substring(0, segment.getStartPos())
						+ StringUtils.repeat("*", segment.getLength())
						+ remainder.substring(segment.getEndPos() + 1);

			} catch (Throwable t) {
			}
		}

		return remainder;
	}

	/**
	 * Returns a new list in start order, leaving the given list unchanged; segments with equal
	 * starts keep their relative order.
	 */
	private List<CodeSegment> sortByPosition(@NotNull List<CodeSegment> segments) {
		return segments.stream()
				.sorted(Comparator.comparingInt(CodeSegment::getStartPos))
				.collect(Collectors.toList());
	}
}

/*
 * Builds a tree of alternative ParsingResults, where each child comes from addChild and takes its
 * depth and blocked separator count from its parent. Every node keeps an index of itself and all
 * its descendants, and registration passes up through every ancestor, so the root's index covers
 * the whole tree. getNextSprouts ranks the nodes that are not fully grown with compareTo,
 * getBestLeaves ranks the leaves by parsed percentage, and the fullGrown flags cache results so
 * they are not computed again.
 */
package de.valvitec.secupharm.defaultreader;

import de.valvitec.secupharm.CodeContent;
import de.valvitec.secupharm.CodeSegment;
import de.valvitec.secupharm.Constants;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class represents a node on a parse result tree.
 */
public class ResultTreeNode {
    /**
     * Threshold for unbalanced growth of the tree; twice its value weights the depth comparison in {@link #compareTo(ResultTreeNode)}.
     */
    public final static int unbalancedGrowthThreshold = 3;

    @NotNull
    private final ParsingResult parsingResult;
    /**
     * Null only for the root or for a node that was never attached.
     */
    @Nullable
    private ResultTreeNode parent;
    @NotNull
    private List<ResultTreeNode> children;
    // fullGrown is false as default, and we only need to check one time if this node is really fullGrown
    // if we tell the parent of this node later that this is fullGrown, the parent can check it for himself
    private boolean fullGrown = false;
    /**
     * Cached flag that stays true once getNextSprouts finds no candidates, unless setTreeFullGrown
     * resets it.
     */
    private boolean treeFullGrown = false;

    public boolean isRoot() {
        return parent == null;
    }

    public boolean isLeaf() {
        return children.size() == 0;
    }

    // Sum of nr of Separator segments on this branch until this node
    // To increase the separator count for added children we must track
    // it while browsing down, so it's easier to add an property blockedSeparator here
    // than making big searches for it later
    private int blockedSeparators = 0;

    // Distance of this node from the root
    private int depth = 0;

    /**
     * Starts with this node, followed by descendants in the order they were registered; lookups
     * and rankings iterate this list.
     */
    @NotNull
    private List<ResultTreeNode> elementsIndex;

    public ResultTreeNode(@NotNull ParsingResult parsingResult) {
        this.parsingResult = parsingResult;
        this.children = new LinkedList<>();
        this.elementsIndex = new LinkedList<>();
        this.elementsIndex.add(this);
    }

    @NotNull
    public ParsingResult getParsingResult() {
        return parsingResult;
    }

    @NotNull
    public Optional<ResultTreeNode> getParent() {
        return Optional.ofNullable(parent);
    }

    @NotNull
    public List<ResultTreeNode> getChildren() {
        return children;
    }

    /**
     * Depth is read from the parent at call time and is not passed on to existing children;
     * passing null leaves the old depth in place.
     */
    public void setParent(@Nullable ResultTreeNode parent) {
        this.parent = parent;
        if (parent != null) {
            depth = parent.getDepth() + 1;
        }
    }

    @NotNull
    public ResultTreeNode addChild(@NotNull ParsingResult child) {
        ResultTreeNode childNode = new ResultTreeNode(child);
        childNode.setParent(this);

        // A child whose blocked segment is a Separator gets one more than the parent, so a parent
        // at 1 yields 2; any other child, or one with no blocked segment, inherits the parent's
        // count.
        if (childNode.getBlockedSegment().map(s -> s.getIdentifier().equals(Constants.SegmentIdentifier.Separator)).orElse(false)) {
            childNode.setBlockedSeparators(blockedSeparators + 1);
        } else {
            childNode.setBlockedSeparators(blockedSeparators);
        }

        children.add(childNode);
        // Registers the child after it is linked, so the indexes of this node and all its
        // ancestors include it.
        registerChildForSearch(childNode);
        return childNode;
    }

    /**
     * Counts parent links recursively; this matches depth only when depth was set through
     * setParent and not changed by setDepth.
     */
    public int getLevel() {
        if (isRoot())
            return 0;
        else
            return parent.getLevel() + 1;
    }

    private void registerChildForSearch(@NotNull ResultTreeNode node) {
        elementsIndex.add(node);
        if (parent != null)
            parent.registerChildForSearch(node);
    }

    @NotNull
    public Optional<ResultTreeNode> findTreeNode(Comparable<ParsingResult> cmp) {
        // Returns the first index entry, checking this node before its descendants, for which cmp
        // reports equality with that entry's ParsingResult.
        for (ResultTreeNode element : this.elementsIndex) {
            final ParsingResult elData = element.getParsingResult();
            if (cmp.compareTo(elData) == 0)
                return Optional.of(element);
        }
        return Optional.empty();
    }

    @NotNull
    public Optional<CodeSegment> getBlockedSegment() {
        return getParsingResult().getBlockedSegment();
    }

    public List<CodeSegment> getBlockedSegments() {
        List<CodeSegment> blockedSegments = new ArrayList<>();
        // Walks upward and stops before the root, so the root's blocked segment is never included;
        // inserting at index 0 puts the segments nearest the root first.
        for (ResultTreeNode parent = this; parent != null && !parent.isRoot(); parent = parent.getParent().orElse(null)) {
            parent.getParsingResult().getBlockedSegment().ifPresent(segment -> blockedSegments.add(0, segment));
        }

        return blockedSegments;
    }

    public List<CodeSegment> getBlockedSegmentsOfChildren() {
        List<CodeSegment> blockedSegments = new ArrayList<>();
        for (ResultTreeNode childNode : getChildren()) {
            childNode.getBlockedSegment().ifPresent(blockedSegments::add);
        }

        return blockedSegments;
    }

    public float getParsedPercentage() {
        return getParsingResult().getParsedPercentage();
    }

    public List<CodeSegment> getParsedSegments() {
        return getParsingResult().getParsedSegments();
    }

    public List<CodeSegment> getParsedSegmentsWithData() {
        return getParsingResult().getParsedSegmentsWithData();
    }

    public CodeContent getContent() {
        return getParsingResult().getContent();
    }

    /**
     * A root counts as better, since it has nothing to compare against.
     */
    public boolean isBetterThanParent() {
        if (this.parent == null)
            return true;
        else
            return this.getParsingResult().isBetterThan(parent.getParsingResult());
    }

    public float compareToParentResult() {
        // A root gets -1, the strongest "better" value that ParsingResult.compareTo returns.
        return getParent().isPresent() ? getParsingResult().compareTo(getParent().get().getParsingResult()) : -1;
    }

    /**
     * Returns -1, 0 or 1 using tie-breaks in a fixed order: the direct result comparison, then
     * which node gained more over its parent, then depth, then blocked separators.
     */
    public int compareTo(@NotNull ResultTreeNode comparedNode) {

        int directComparisonScore = Float.compare(this.getParsingResult().compareTo(comparedNode.getParsingResult()), 0f);
        // A lower parent comparison means a larger gain over the parent, so the node with the
        // larger gain sorts first.
        float betterThanParentDiff = compareToParentResult() - comparedNode.compareToParentResult();
        int betterThanParentScore = Float.compare(betterThanParentDiff, 0f);


        float summedDepth = this.getDepth() + comparedNode.getDepth();
        int depthScore = 0;

        if (summedDepth != 0) {
            // The weighting is positive, so only the sign of the depth difference matters; depths
            // 2 and 4 give (2-4)/6 times 1, which is -0.33, so the shallower node sorts first.
            float depthWeighting = unbalancedGrowthThreshold * 2f / summedDepth;
            float depthDiff = ((this.getDepth() - comparedNode.getDepth()) / summedDepth) * depthWeighting;
            depthScore = Float.compare(depthDiff, 0f);
        }

        float summedBlockedSeparators = this.getBlockedSeparators() + comparedNode.getBlockedSeparators();
        int blockedSeparatorScore = 0;

        if (summedBlockedSeparators != 0) {
            float separatorWeighting = 1f / 3f;
            // As with depth, only the sign counts, so the node with fewer blocked separators sorts
            // first.
            float separatorDiff = ((this.getBlockedSeparators() - comparedNode.getBlockedSeparators()) / summedBlockedSeparators) * separatorWeighting;
            blockedSeparatorScore = Float.compare(separatorDiff, 0f);
        }

        if (directComparisonScore != 0) {
            return directComparisonScore;
        } else if (betterThanParentScore != 0) {
            return betterThanParentScore;
        } else if (depthScore != 0) {
            return depthScore;
        } else {
            return blockedSeparatorScore;
        }
    }

    public List<ResultTreeNode> getBestLeaves() {
        // Sorts the leaves in this subtree by parsed percentage, highest first, and keeps index
        // order for ties.
        return this.elementsIndex.stream().filter(ResultTreeNode::isLeaf).sorted((node1, node2) -> Float.compare(node2.getParsedPercentage(), node1.getParsedPercentage())).collect(Collectors.toList());
    }

    public int getDepth() {
        return depth;
    }

    public List<ResultTreeNode> getNextSprouts() {
        // Calling isNodeFullGrown on each node can set that node's cached fullGrown flag as a side
        // effect; the most promising node comes first in ascending compareTo order.
        List<ResultTreeNode> nextSprouts = this.elementsIndex.stream()
                .filter(node -> !node.isNodeFullGrown())
                .sorted(ResultTreeNode.sproutComparator)
                .collect(Collectors.toList());
        if (nextSprouts.isEmpty()) {
            // Marks the tree grown without another pass, so later isTreeFullGrown calls return
            // early.
            this.treeFullGrown = true;
        }
        return nextSprouts;
    }

    private static final SproutComparator sproutComparator = new SproutComparator();

    private static class SproutComparator implements Comparator<ResultTreeNode> {

        @Override
        public int compare(ResultTreeNode node1, ResultTreeNode node2) {
            // compareTo already returns -1, 0 or 1; the mapping only keeps the comparator contract
            // explicit.
            final float score = node1.compareTo(node2);
            if (score < 0) {
                return -1;
            } else if (score > 0) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * true when this node has no parsed data segments or all of them are blocked by its children
     */
    public boolean isNodeFullGrown() {
        // Once this is true it is never computed again, and a node with no data segments counts as
        // grown at once.
        this.fullGrown = this.fullGrown || getParsedSegmentsWithData().isEmpty() || getBlockedSegmentsOfChildren().containsAll(getParsedSegmentsWithData());
        return this.fullGrown;
    }

    /**
     * true when tree has no sprouts left
     */
    public boolean isTreeFullGrown() {
        // Until the flag is set, each call runs getNextSprouts, which checks every node in the
        // index.
        this.treeFullGrown = this.treeFullGrown || getNextSprouts().isEmpty();
        return this.treeFullGrown;
    }

    /**
     * Can force a node to count as grown or clear the cache so the next check computes it again.
     */
    public void setFullGrown(boolean fullGrown) {
        this.fullGrown = fullGrown;
    }

    public void setTreeFullGrown(boolean treeFullGrown) {
        this.treeFullGrown = treeFullGrown;
    }

    public void setBlockedSeparators(int blockedSeparators) {
        this.blockedSeparators = blockedSeparators;
    }

    public int getBlockedSeparators() {
        return blockedSeparators;
    }

    /**
     * Does not change the children's depths or what getLevel returns.
     */
    public void setDepth(int depth) {
        this.depth = depth;
    }
}

package de.valvitec.secupharm;

import java.util.Objects;
import java.util.Optional;

import de.valvitec.secupharm.Constants.SegmentIdentifier;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A span of the scanned code: the mark's encoding followed by optional content. startPos is where
 * the encoding begins, and the content is filled in only once it has been read.
 */
public class CodeSegment
{
    final int startPos;
    @NotNull
    private final SegmentIdentifier identifier;
    @Nullable
    private String content;

    public CodeSegment(int startPos, @NotNull SegmentIdentifier identifier)
    {
        this(startPos, identifier, null);
    }

    /**
     * Represent a segment of code
     * @param startPos position of this segment in the parsed code
     * @param identifier identifier (i.e. mark and mode) of this segments content
     * @param content content corresponding to this segment
     */
    public CodeSegment(int startPos, @NotNull SegmentIdentifier identifier, @Nullable String content)
    {
        this.startPos = startPos;
        this.identifier = identifier;
        this.content = content;
    }

    public int getStartPos()
    {
        return startPos;
    }

    public int getContentPos()
    {
        // Content begins right after the mark encoding. For example, startPos 3 with a
        // two-character encoding gives 5; with no encoding it is startPos itself.
        return startPos + (identifier.getEncoding().isPresent() ? identifier.getEncoding().get().length() : 0);
    }

    @NotNull
    public SegmentIdentifier getIdentifier()
    {
        return identifier;
    }

    @NotNull
    public Optional<String> getContent()
    {
        return Optional.ofNullable(content);
    }

    public void setContent(@Nullable String content)
    {
        this.content = content;
    }

    public int getLength()
    {
        return (identifier.getEncoding().isPresent() ? identifier.getEncoding().get().length() : 0) + (content == null ? 0 : content.length());
    }

    public int getEndPos()
    {
        // The end position is inclusive. For example, start 3, a two-character encoding and six
        // content characters give length 8 and end 10. A segment of length 0 ends at startPos - 1.
        return startPos + getLength() - 1;
    }

    @NotNull
    public String asString()
    {
        return identifier.getEncoding().orElse("") + (content == null ? "" : content);
    }

    /**
     * Segments do {@code overlap} only if they share at least one character in the code
     * @param segment segment to compare with
     * @return true if both segments overlap
     */
    public boolean overlaps(@NotNull CodeSegment segment)
    {
        // Note that overlap does not apply if segments are exactly adjacent
        return ( segment.getStartPos() <= getEndPos() && segment.getStartPos() >= getStartPos() ) ||
               ( segment.getEndPos() >= getStartPos() && segment.getEndPos() <= getEndPos() );
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof CodeSegment))
            return false;
        CodeSegment that = (CodeSegment) obj;
        // Content is ignored, so a candidate found at the same position with the same identifier
        // counts as an already parsed segment.
        return that.getStartPos() == startPos && that.getIdentifier().equals(identifier);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(startPos, identifier);
    }
}

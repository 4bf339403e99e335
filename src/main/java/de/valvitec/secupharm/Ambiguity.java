/*
 * Pairs one information type with the set of alternative values that were read for it.
 */
package de.valvitec.secupharm;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Alternative values that were read for one {@link InformationType} of a code.
 */
public class Ambiguity<T> {
    @NotNull
    private final InformationType info;
    @NotNull
    private final Set<T> alternatives;

    public Ambiguity(@NotNull InformationType info, @NotNull Set<T> alternatives) {
        this.info = info;
        this.alternatives = alternatives;
    }

    @NotNull
    public InformationType getInfo() {
        return info;
    }

    @NotNull
    public Set<T> getAlternatives() {
        return alternatives;
    }

    /**
     * Adds to the same set object given to the constructor, so the caller's set changes too; per
     * the Set contract, a value already present is not added again.
     */
    public void addAlternative(@NotNull T alternative) {
        alternatives.add(alternative);
    }
}

/*
 * Holds a fixed table from charge length to a probability, which ParsingResult reads to score how
 * plausible a parsed charge is.
 */
package de.valvitec.secupharm.defaultreader;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ChargeLengthStatistics {
    @NotNull
    private static final Map<Integer, Double> lengthToProbability = Collections.unmodifiableMap(new HashMap<Integer, Double>() {{
        put(1, 4.8216e-05);
        put(2, 0.0);
        put(3, 0.01683811);
        put(4, 0.011263206);
        put(5, 0.051937664);
        put(6, 0.179471943);
        put(7, 0.369686437);
        put(8, 0.074094968);
        put(9, 0.128744473);
        put(10, 0.164542554);
        put(11, 0.001050892);
        put(12, 0.000420239);
        put(13, 0.000875064);
        put(14, 0.000866606);
        put(15, 0.0);
    }});

    public static double getProbabilityForLength(int length) {
        Double probability = lengthToProbability.get(length);
        // Lengths with no entry, such as 0, negatives or anything above 15, give 0, the same as
        // the listed zeros for lengths 2 and 15.
        if (probability == null) {
            return 0;
        }

        return probability;
    }

    @NotNull
    public static Map<Integer, Double> getLengthToProbabilityMap() {
        // The map is unmodifiable, so any put or remove by a caller throws
        // UnsupportedOperationException.
        return lengthToProbability;
    }
}

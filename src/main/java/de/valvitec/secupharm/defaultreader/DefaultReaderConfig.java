package de.valvitec.secupharm.defaultreader;

/**
 * Thresholds are read once from system properties at construction; later property changes need a
 * new instance.
 */
public class DefaultReaderConfig {
    private final float minAcceptedPercentage;
    private final float successPercentage;

    public DefaultReaderConfig() {
        final String minAcceptedPercentageProperty = System.getProperty("impfdoc.secupharm.defaultreader.minAcceptedPercentage");
        final String successPercentageProperty = System.getProperty("impfdoc.secupharm.defaultreader.successPercentage");

        // A value that is not a float makes the constructor throw NumberFormatException; no range
        // check is applied.
        if (minAcceptedPercentageProperty != null) {
            minAcceptedPercentage = Float.parseFloat(minAcceptedPercentageProperty);
        } else {
            minAcceptedPercentage = 80;
        }

        // The two values are independent; nothing here enforces that the accepted minimum stays
        // below the success value.
        if (successPercentageProperty != null) {
            successPercentage = Float.parseFloat(successPercentageProperty);
        } else {
            successPercentage = 97;
        }
    }

    /**
     * <p>Returns the smallest percentage that the parse result of an SecuPharmCode must have so that the default SecuPharmReader
     * returns this result.
     * <p>The default value is 80. But this value can be configured through the <code>impfdoc.secupharm.defaultreader.minAcceptedPercentage</code> system property</p>
     *
     * @return the smallest percentage that the parse result of an SecuPharmCode must have so that the default SecuPharmReader
     * returns this result
     */
    public float getMinAcceptedPercentage() {
        return minAcceptedPercentage;
    }

    /**
     * <p>Returns the percentage value, which the parse result must reach to be final.
     * <p>The default value is 97. But this value can be configured through the <code>impfdoc.secupharm.defaultreader.successPercentage</code> system property</p>
     *
     * @return the percentage value, which the parse result must reach to be final
     */
    public float getSuccessPercentage() {
        return successPercentage;
    }
}

/*
 * Shares one process-wide SecureRandom, plus a single instance that is a SpoolItem.
 */
package app.spool;

import java.security.SecureRandom;

public final class RandomSource implements SpoolItem {
    public static final SecureRandom random = new SecureRandom();

    public static final RandomSource instance = new RandomSource();
}

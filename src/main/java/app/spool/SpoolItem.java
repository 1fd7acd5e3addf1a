/*
 * Marker interface with no methods, implemented by RandomSource.
 */
package app.spool;

public interface SpoolItem {
}

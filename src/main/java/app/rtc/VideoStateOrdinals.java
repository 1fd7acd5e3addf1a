/*
 * Declares an empty abstract class with no fields or methods.
 */
package app.rtc;

public abstract class VideoStateOrdinals {
}

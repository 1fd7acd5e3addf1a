/*
 * An enum of eighteen single-letter constants that declares no members.
 */
package events

enum class EventType {
    c, e, h, i, l, m, n, o, r, s, t, u, v, w, y, z, A, C
}

/*
 * Static read-only sets: six command name strings, and a set of travel-related EventName
 * constants.
 */
package telemetry2;

import java.util.Set;

import kotlin.collections.SetsKt;
import telemetry.EventName;

public abstract class TravelActions {
    public static final Set commandNames = SetsKt.setOf(new String[]{"startTravel", "pauseTravel", "resumeTravel", "rewindTravel", "endTravel", "sendInstruct"});
    /**
     * Holds every member of the three EventName sets in TravelActionSets, plus s through z, A and
     * C, for 25 in all.
     */
    public static final Set travelActionSet = SetsKt.setOf(new EventName[]{EventName.c, EventName.d, EventName.e, EventName.f, EventName.g, EventName.h, EventName.i, EventName.j, EventName.k, EventName.l, EventName.m, EventName.n, EventName.o, EventName.p, EventName.q, EventName.s, EventName.t, EventName.u, EventName.v, EventName.w, EventName.x, EventName.y, EventName.z, EventName.A, EventName.C});
}

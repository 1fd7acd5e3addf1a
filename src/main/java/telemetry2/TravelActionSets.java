/*
 * Static read-only sets grouping EventType and EventName constants for membership checks.
 */
package telemetry2;

import java.util.Set;

import events.EventType;
import kotlin.collections.SetsKt;
import telemetry.EventName;

public abstract class TravelActionSets {
    public static final Set travelSet = SetsKt.setOf(new EventType[]{
        EventType.h, EventType.m, EventType.r, EventType.s, EventType.t, EventType.u, EventType.v, EventType.w, EventType.y, EventType.z, EventType.C
    });
    public static final Set commandOnlySet = SetsKt.setOf(new EventType[]{
        EventType.c, EventType.e, EventType.i, EventType.l, EventType.n, EventType.o, EventType.A
    });
    /**
     * Both members of pairSet also appear in travelSet. travelSet and commandOnlySet share no
     * members.
     */
    public static final Set pairSet = SetsKt.setOf(new EventType[]{EventType.r, EventType.w});
    public static final Set eventNameSet = SetsKt.setOf(new EventName[]{EventName.e, EventName.f, EventName.g, EventName.h, EventName.i, EventName.j, EventName.k, EventName.l, EventName.o, EventName.p, EventName.q});
    /**
     * The three EventName sets are pairwise disjoint, with 11, 2 and 2 members.
     */
    public static final Set eventNamePairSet = SetsKt.setOf(new EventName[]{EventName.m, EventName.n});
    public static final Set eventNameSingleSet = SetsKt.setOf(new EventName[]{EventName.c, EventName.d});
}

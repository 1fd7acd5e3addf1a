/*
 * Lets Kotlin grouping operations bucket SlsContent fields by getKey. Each element must be an
 * SlsContent, and every sourceIterator call starts a fresh pass over fields.
 */
package telemetry.transport;

import java.util.Iterator;
import java.util.List;

import kotlin.collections.Grouping;

public final class FieldNameGrouping implements Grouping {
    public final Iterable fields;

    public Iterator sourceIterator() {
        return this.fields.iterator();
    }

    public Object keyOf(Object element) {
        return ((SlsContent) element).getKey();
    }

    public FieldNameGrouping(List list) {
        super();
        this.fields = list;
    }
}

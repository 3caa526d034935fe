/*
 * Makes a NamedSequence usable in for-each loops. Each iterator() call starts a new
 * NamedSequenceIterator over the same source.
 */
package unnamed;

import java.util.Iterator;

public final class SourceIterable implements Iterable {
    public final NamedSequence source;

    public SourceIterable(NamedSequence namedSequence) {
        this.source = namedSequence;
    }

    @Override // java.lang.Iterable
    public final Iterator iterator() {
        return new NamedSequenceIterator(this.source);
    }
}

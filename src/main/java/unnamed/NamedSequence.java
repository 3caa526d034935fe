package unnamed;

import java.util.Iterator;

public final class NamedSequence implements Sequence {
    public final String name;
    public final ContextFolder source;

    public NamedSequence(String str, ContextFolder contextFolder) {
        this.name = str;
        this.source = contextFolder;
    }

    /**
     * Each call creates a new iterator, so the sequence can be walked more than once.
     */
    @Override
    public final Iterator iterator() {
        return new NamedSequenceIterator(this);
    }
}

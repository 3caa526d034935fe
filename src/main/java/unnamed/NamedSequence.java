package unnamed;

import java.util.Iterator;

public final class NamedSequence implements Sequence {
    public final String input;
    public final ContextFolder getNextMatch;

    public NamedSequence(String input, ContextFolder getNextMatch) {
        this.input = input;
        this.getNextMatch = getNextMatch;
    }

    /**
     * Each call creates a new iterator, so the sequence can be walked more than once.
     */
    @Override
    public final Iterator iterator() {
        return new NamedSequenceIterator(this);
    }
}

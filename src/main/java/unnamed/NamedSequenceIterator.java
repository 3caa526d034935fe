package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks the pieces of sequence.input between the matches that sequence.getNextMatch finds: for each
 * match Pair(index, length) it yields Pair(start, index), the piece [start, index), and after the
 * last match the tail up to the end of the input.
 */
public final class NamedSequenceIterator implements Iterator {
    public final NamedSequence sequence;
    /**
     * -1 unknown, 0 done, 1 next is ready.
     */
    public int nextState = -1;
    public int currentStartIndex;
    public int nextSearchIndex;
    public Pair nextItem;

    public NamedSequenceIterator(NamedSequence sequence) {
        this.sequence = sequence;
    }

    private void calcNext() {
        if (this.nextSearchIndex < 0) {
            this.nextState = 0;
            this.nextItem = null;
            return;
        }
        String input = this.sequence.input;
        Pair match = this.nextSearchIndex > input.length() ? null
                : (Pair) this.sequence.getNextMatch.onResult(input, this.nextSearchIndex);
        if (match == null) {
            this.nextItem = new Pair(this.currentStartIndex, input.length());
            this.nextSearchIndex = -1;
        } else {
            int index = (Integer) match.first;
            int length = (Integer) match.second;
            this.nextItem = new Pair(this.currentStartIndex, index);
            this.currentStartIndex = index + length;
            this.nextSearchIndex = this.currentStartIndex + (length == 0 ? 1 : 0);
        }
        this.nextState = 1;
    }

    @Override
    public final boolean hasNext() {
        if (this.nextState == -1) {
            calcNext();
        }
        return this.nextState == 1;
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Pair result = this.nextItem;
        this.nextItem = null;
        this.nextState = -1;
        return result;
    }
}

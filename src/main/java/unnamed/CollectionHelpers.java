/*
 * Turns a Sequence into a List or a Set and wraps an Iterator as a Sequence. Both conversions look
 * at up to two elements first. An empty input yields a shared empty instance and a single element
 * yields a one-element collection. A growable collection is built only for two or more elements.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class CollectionHelpers extends AbstractLoader {
    
    public static List toList(Sequence sequence) {
        Iterator it = sequence.iterator();
        if (!it.hasNext()) {
            return EmptyList.INSTANCE;
        }
        
        Object first = it.next();
        if (!it.hasNext()) {
            return Checks.singletonList(first);
        }
        
        ArrayList r = new ArrayList();
        r.add(first);
        
        while (it.hasNext()) {
            r.add(it.next());
        }
        
        return r;
    }
    
    public static Set toSet(Sequence sequence) {
        Iterator iterator = sequence.iterator();
        if (!iterator.hasNext()) {
            return EmptySet.INSTANCE;
        }
       
        Object single = iterator.next();
        if (!iterator.hasNext()) {
            return SetUtils.singletonSet(single);
        }
        // LinkedHashSet keeps first-seen order and drops repeats, so a, b, a gives [a, b].
        LinkedHashSet result = new LinkedHashSet<>();
        result.add(single);
        while (iterator.hasNext()) {
            result.add(iterator.next());
        }
        
        return result;
    }
    
    public static Sequence asSequence(final Iterator iterator) {
        IteratorWrapper wrapper = new IteratorWrapper(iterator);
        return new ConstrainedOnce(wrapper);
    }
    
}

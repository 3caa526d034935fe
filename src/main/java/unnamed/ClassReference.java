/*
 * Wraps a Java Class and names it in Kotlin style, while equals and hashCode both go through
 * StreamUtils.toObjectType rather than the wrapper itself. A static table, built once when the
 * class loads, numbers a fixed list of function interface types by their position.
 */
package unnamed;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ClassReference implements ClassContainer {
    /**
     * Maps each listed class to its list position, in list order: Callable to 0, Callback to 1,
     * ContextFolder to 2, then Arity3Function to 3 up through Arity22Function to 22.
     */
    public static final Map indexByClass;
    public final Class<?> jClass;

    public ClassReference(Class<?> jClass) {
        this.jClass = jClass;
    }

    @Override
    public Class<?> getJClass() {
        return this.jClass;
    }

    /**
     * Anonymous classes give null; local classes lose their enclosing method or constructor
     * prefix; arrays become a component name plus "Array", or just "Array"; other classes use
     * kotlinNameOf when it yields a name, else the Java simple name.
     */
    public final String getSimpleName() {
        String componentName;
        String arrayName = null;
        Class<?> cls = this.jClass;
        if (!cls.isAnonymousClass()) {
            if (cls.isLocalClass()) {
                String simpleName = cls.getSimpleName();
                Method enclosingMethod = cls.getEnclosingMethod();
                if (enclosingMethod != null) {
                    // A local class inside a method keeps only the part of its simple name after
                    // the method name and '$'.
                    return StringUtils.substringAfter(simpleName, enclosingMethod.getName() + '$');
                }
                Constructor<?> enclosingConstructor = cls.getEnclosingConstructor();
                if (enclosingConstructor != null) {
                    return StringUtils.substringAfter(simpleName, enclosingConstructor.getName() + '$');
                }
                // With no enclosing method or constructor, the name is cut after the '$' this
                // lookup finds; -1 keeps the whole simple name.
                int index = StringUtils.lastIndexOf(simpleName, '$', 6);
                return index == -1 ? simpleName : simpleName.substring(index + 1, simpleName.length());
            }
            if (cls.isArray()) {
                Class<?> componentType = cls.getComponentType();
                // Only primitive component types are looked up; object arrays, or primitives
                // kotlinNameOf cannot name, fall back to plain "Array".
                if (componentType.isPrimitive() && (componentName = ParcelWriter.kotlinNameOf(componentType.getName())) != null) {
                    arrayName = componentName + "Array";
                }
                return arrayName == null ? "Array" : arrayName;
            }
            String className = ParcelWriter.kotlinNameOf(cls.getName());
            if (className == null) {
                return cls.getSimpleName();
            }
            return className;
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        // equals and hashCode use the same toObjectType result, which keeps them consistent when
        // these are used as map keys.
        return (obj instanceof ClassReference) && StreamUtils.toObjectType(this).equals(StreamUtils.toObjectType((ClassReference) obj));
    }

    @Override
    public int hashCode() {
        return StreamUtils.toObjectType(this).hashCode();
    }

    @Override
    public String toString() {
        return jClass.toString() + " (Kotlin reflection is not available)";
    }

    static {
        Iterable functionClasses = ListUtils.listOf(new Class[]{Callable.class, Callback.class, ContextFolder.class, Arity3Function.class,
                Arity4Function.class, Arity5Function.class, Arity6Function.class, Arity7Function.class, Arity8Function.class,
                Arity9Function.class, Arity10Function.class, Arity11Function.class, Arity12Function.class, Arity13Function.class,
                Arity14Function.class, Arity15Function.class, Arity16Function.class, Arity17Function.class, Arity18Function.class,
                Arity19Function.class, Arity20Function.class, Arity21Function.class, Arity22Function.class});
        ArrayList pairs = new ArrayList<>(CollectionUtils.sizeOrDefault(functionClasses));
        int index = 0;
        for (Object functionClass : functionClasses) {
            int nextIndex = index + 1;
            // index turns negative only after an int wraparound, and this check raises that as an
            // ArithmeticException.
            if (index < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }
            pairs.add(new Pair(functionClass, Integer.valueOf(index)));
            index = nextIndex;
        }
        int size = pairs.size();
        Map map;
        // The map type follows the pair count: EmptyMap for none, a singleton map for one,
        // otherwise a LinkedHashMap that keeps list order; the 23 classes here take the last
        // branch.
        if (size != 0) {
            if (size != 1) {
                map = new LinkedHashMap<>(MapUtils.mapCapacity(pairs.size()));
                int count = pairs.size();
                for (int i = 0; i < count; i++) {
                    Pair pair = (Pair) pairs.get(i);
                    map.put(pair.first, pair.second);
                }
            } else {
                Pair pair = (Pair) pairs.get(0);
                map = Collections.singletonMap(pair.first, pair.second);
            }
        } else {
            map = EmptyMap.INSTANCE;
        }
        indexByClass = map;
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.window.sidecar.SidecarDeviceState;
import androidx.window.sidecar.SidecarWindowLayoutInfo;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Collections, binary I/O, Kotlin runtime and AndroidX pieces, one test a group. */
@RunWith(RobolectricTestRunner.class)
public class CoreLibraryPiecesTest {

    private static List<Object> drain(Iterator it) {
        List<Object> out = new ArrayList<>();
        it.forEachRemaining(out::add);
        return out;
    }

    @Test
    public void collections() {
        // ReadOnlyList must be initialized before RegularReadOnlyList (class-init order of EMPTY_ITERATOR).
        assertFalse(ReadOnlyList.EMPTY_ITERATOR.hasNext());
        ReadOnlyList abc = new RegularReadOnlyList(new Object[] {"a", "b", "c", "unused"}, 3);
        assertEquals(Arrays.asList("a", "b", "c"), abc);
        assertTrue(abc.equals(new ArrayList<>(Arrays.asList("a", "b", "c"))));
        assertTrue(abc.equals(new LinkedList<>(Arrays.asList("a", "b", "c"))));
        assertFalse(abc.equals(new LinkedList<>(Arrays.asList("a", "b", "x"))));
        assertEquals(Arrays.asList("a", "b", "c").hashCode(), abc.hashCode());
        assertEquals(-1, abc.indexOf(null));
        assertEquals(2, abc.indexOf("c"));
        assertSame(abc, abc.subList(0, 3));
        assertSame(RegularReadOnlyList.EMPTY, abc.subList(1, 1));
        assertEquals("index (4) must not be greater than size (3)",
                assertThrows(IndexOutOfBoundsException.class, () -> abc.listIterator(4)).getMessage());
        assertThrows(UnsupportedOperationException.class, () -> abc.add("d"));
        assertThrows(UnsupportedOperationException.class, () -> abc.set(0, "z"));

        ReadOnlyList digits = new RegularReadOnlyList(new Object[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, 10);
        ReadOnlyList sub = digits.subList(2, 5);
        assertTrue(sub instanceof ImmutableSubList);
        assertEquals(2, sub.get(0));
        assertEquals(2, sub.internalArrayStart());
        assertEquals(5, sub.internalArrayEnd());
        assertEquals(Arrays.asList(3, 4), sub.subList(1, 3));
        assertEquals("index (3) must be less than size (3)",
                assertThrows(IndexOutOfBoundsException.class, () -> sub.get(3)).getMessage());

        // Sequences.
        assertSame(EmptyList.INSTANCE, CollectionHelpers.toList(CollectionHelpers.asSequence(new ArrayList<>().iterator())));
        List three = CollectionHelpers.toList(CollectionHelpers.asSequence(Arrays.asList(1, 2, 3).iterator()));
        assertTrue(three instanceof ArrayList);
        assertEquals(Arrays.asList(1, 2, 3), three);
        assertEquals(Arrays.asList("b", "a"),
                new ArrayList<>(CollectionHelpers.toSet(CollectionHelpers.asSequence(Arrays.asList("b", "a", "b").iterator()))));
        Sequence once = CollectionHelpers.asSequence(Arrays.asList(1).iterator());
        once.iterator();
        assertThrows(IllegalStateException.class, once::iterator);
        NamedSequence pieces = new NamedSequence("a/b", (input, from) -> {
            int i = ((String) input).indexOf('/', (Integer) from);
            return i < 0 ? null : new Pair(i, 1);
        });
        List<Object> expected = Arrays.asList(new Pair(0, 1), new Pair(2, 3));
        SourceIterable again = new SourceIterable(pieces);
        assertEquals(expected, drain(again.iterator()));
        assertEquals(expected, drain(again.iterator()));

        // Map nodes a <-> b <-> c.
        MapNode a = new MapNode("a", 1);
        MapNode b = new MapNode("b", 2);
        MapNode c = new MapNode("c", 3);
        a.next = b;
        b.previous = a;
        b.next = c;
        c.previous = b;
        NodeIterator up = new NodeIterator(a, c, 1);
        assertSame(a, up.next());
        up.removeNode(b);
        assertSame(c, up.next());
        assertFalse(up.hasNext());
        assertEquals(Arrays.asList(c, b, a), drain(new NodeIterator(c, a, 0)));
        LinkedNodeMap map = new LinkedNodeMap();
        map.start = a;
        NodeListIterator list = new NodeListIterator(map);
        assertSame(a, list.next());
        list.onNodeRemoved(a);
        map.start = b;
        assertSame(b, list.next());
        assertEquals(new AbstractMap.SimpleEntry<>("a", 1).hashCode(), a.hashCode());
        assertEquals("a=1", a.toString());
        assertThrows(UnsupportedOperationException.class, () -> a.setValue(5));
    }

    @Test
    public void binaryIo() throws Exception {
        byte[] bytes = {1, 2, 3, 4, (byte) 0xFF, (byte) 0xFF};
        EndianDataInputStream le = new EndianDataInputStream(new ByteArrayInputStream(bytes), ByteOrder.LITTLE_ENDIAN);
        assertEquals(0x04030201, le.readInt());
        assertEquals(-1, le.readShort());
        assertEquals(6, le.position);
        EndianDataInputStream be = new EndianDataInputStream(bytes);
        assertEquals(0x01020304, be.readInt());
        assertEquals(65535, be.readUnsignedShort());
        assertThrows(EOFException.class, be::readShort);
        assertThrows(UnsupportedOperationException.class, () -> be.skipBytes(1));
        EndianDataInputStream none = new EndianDataInputStream(new ByteArrayInputStream(bytes), null);
        assertEquals("Invalid byte order: null", assertThrows(IOException.class, none::readInt).getMessage());

        EndianDataInputStream noSkip = new EndianDataInputStream(new FilterInputStream(new ByteArrayInputStream(new byte[10001])) {
            @Override
            public long skip(long n) {
                return 0;
            }
        });
        noSkip.skipFully(10000);
        assertEquals(10000, noSkip.position);
        assertEquals(1, noSkip.available());
        assertThrows(EOFException.class, () -> noSkip.skipFully(2));

        File file = File.createTempFile("header", ".bin");
        FileHeader header = new FileHeader(0xCAFEBABE, 2, 123L, 456L);
        header.write(file);
        byte[] written = Files.readAllBytes(file.toPath());
        assertEquals(24, written.length);
        EndianDataInputStream in = new EndianDataInputStream(written);
        assertEquals(0xCAFEBABE, in.readInt());
        assertEquals(2, in.readInt());
        assertEquals(123L, in.readLong());
        assertEquals(456L, in.readLong());
        assertEquals(header, FileHeader.read(file));
        Files.write(file.toPath(), new byte[10]);
        assertThrows(EOFException.class, () -> FileHeader.read(file));
        file.delete();
    }

    @Test
    public void kotlinRuntime() {
        CoroutineDispatcher main = MainDispatcherLoader.mainDispatcher;
        assertSame(main, main.get(CoroutineKeys.INTERCEPTOR));
        assertSame(main, main.get(CoroutineDispatcher.KEY));
        assertNull(main.get(EmptyContext.INSTANCE));
        assertSame(EmptyCoroutineContext.EMPTY, main.minusKey(CoroutineDispatcher.KEY));
        assertSame(main, main.minusKey(EmptyContext.INSTANCE));
        assertTrue(main.isDispatchAllowed(EmptyCoroutineContext.EMPTY));
        assertTrue(main.toString().matches("LooperDispatcher@[0-9a-f]+"));
        NoneHolder none = new NoneHolder() {
            @Override
            public void dispatch(CoroutineContext context, Runnable runnable) {
            }
        };
        assertFalse(none.isDispatchAllowed(EmptyCoroutineContext.EMPTY));
        assertThrows(IllegalArgumentException.class, () -> main.limitedParallelism(0));

        // The main dispatcher and a limited view of it run work on the main looper only.
        List<String> ran = new ArrayList<>();
        main.dispatch(EmptyCoroutineContext.EMPTY, () -> ran.add("main"));
        CoroutineDispatcher limited = main.limitedParallelism(1);
        assertTrue(limited instanceof LimitedDispatcher);
        limited.dispatch(EmptyCoroutineContext.EMPTY, () -> ran.add("limited 1"));
        limited.dispatch(EmptyCoroutineContext.EMPTY, () -> ran.add("limited 2"));
        assertTrue(ran.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("main", "limited 1", "limited 2"), ran);

        // Contexts: a self-keyed element, and plus keeping the interceptor last.
        List<Object> folded = new ArrayList<>();
        assertEquals("r", EmptyContext.INSTANCE.fold("x", (acc, el) -> {
            folded.add(acc);
            folded.add(el);
            return "r";
        }));
        assertEquals(Arrays.asList("x", EmptyContext.INSTANCE), folded);
        assertSame(EmptyContext.INSTANCE, EmptyContext.INSTANCE.plus(EmptyCoroutineContext.EMPTY));
        assertSame(EmptyCoroutineContext.EMPTY, EmptyContext.INSTANCE.minusKey(EmptyContext.INSTANCE));
        CoroutineContext both = main.plus(EmptyContext.INSTANCE);
        List<Object> order = new ArrayList<>();
        both.fold(null, (acc, el) -> order.add(el));
        assertEquals(Arrays.asList(EmptyContext.INSTANCE, main), order);
        assertSame(main, both.get(CoroutineKeys.INTERCEPTOR));
        assertSame(EmptyContext.INSTANCE, both.minusKey(CoroutineKeys.INTERCEPTOR));
        assertSame(main, both.plus(main).minusKey(EmptyContext.INSTANCE));

        // Class naming.
        class LocalWidgetName {
        }
        assertEquals("Int", new ClassReference(int.class).getSimpleName());
        assertEquals("IntArray", new ClassReference(int[].class).getSimpleName());
        assertEquals("Array", new ClassReference(String[].class).getSimpleName());
        assertEquals("String", new ClassReference(String.class).getSimpleName());
        assertEquals("Function1", new ClassReference(Callback.class).getSimpleName());
        assertEquals("LocalWidgetName", new ClassReference(LocalWidgetName.class).getSimpleName());
        assertNull(new ClassReference(new Object() { }.getClass()).getSimpleName());
        assertTrue(new ClassReference(String.class).toString().endsWith(" (Kotlin reflection is not available)"));
        assertEquals(new ClassReference(int.class), new ClassReference(Integer.class));
        assertEquals(22, ClassReference.indexByClass.get(Arity22Function.class));

        // Results and continuations.
        Exception e = new Exception("boom");
        assertEquals("Failure(" + e + ")", new Result(new Failure(e)).toString());
        assertEquals("Success(v)", new Result("v").toString());
        assertSame(e, Result.exceptionOrNull(new Failure(e)));
        assertNull(Result.exceptionOrNull("v"));
        List<Object> resumed = new ArrayList<>();
        assertSame(Unit.INSTANCE, new ContinuationResumer(resumed::add).invoke(e));
        assertEquals(Arrays.asList(Unit.INSTANCE), resumed);
    }

    @Test
    public void androidxPieces() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        LifecycleDispatcherInitializer dispatcher = new LifecycleDispatcherInitializer();
        dispatcher.onActivityCreated(activity, null);
        dispatcher.onActivityCreated(activity, null);
        assertEquals(1, activity.getFragmentManager().getFragments().size());
        assertTrue(activity.getFragmentManager().findFragmentByTag("androidx.lifecycle.LifecycleDispatcher.report_fragment_tag")
                instanceof ReportFragment);

        MinTracker tracker = new MinTracker();
        List<ObservedState> seen = new ArrayList<>();
        tracker.delegate = (source, event) -> seen.add(tracker.lowest);
        tracker.lowest = ObservedState.STARTED;
        tracker.track(null, () -> ObservedState.CREATED);
        assertEquals(ObservedState.CREATED, tracker.lowest);
        tracker.track(null, () -> ObservedState.RESUMED);
        assertEquals(ObservedState.RESUMED, tracker.lowest);
        assertEquals(Arrays.asList(ObservedState.CREATED, ObservedState.CREATED), seen);

        SidecarDeviceState device = new SidecarDeviceState();
        SidecarCompat.setPosture(device, 3);
        assertEquals(3, SidecarCompat.getValidPosture(device));
        SidecarCompat.setPosture(device, 7);
        assertEquals(0, SidecarCompat.getValidPosture(device));
        assertSame(EmptyList.INSTANCE, SidecarCompat.getDisplayFeatures(new SidecarWindowLayoutInfo()));

        SynchronizedHelper helper = new SynchronizedHelper();
        FutureState future = new PendingState();
        assertTrue(helper.casValue(future, null, "x"));
        assertFalse(helper.casValue(future, null, "y"));
        assertFalse(helper.casValue(future, new String("x"), "y"));
        assertEquals("x", future.value);
        assertTrue(helper.casListener(future, null));
        assertSame(ListenerState.TOMBSTONE, future.listeners);
        assertFalse(helper.casListener(future, null));

        assertSame(ArchTaskExecutor.getInstance(), ArchTaskExecutor.getInstance());
        assertTrue(ArchTaskExecutor.getInstance().g instanceof ArchTaskExecutor);
        assertTrue(ArchTaskExecutor.getInstance().g != ArchTaskExecutor.getInstance());

        // DispatchRunnable kind 0: action, then current, then onChange.
        List<String> steps = new ArrayList<>();
        TrackedOperation op = new TrackedOperation();
        OperationState state = new OperationState() {
            @Override
            public Object key() {
                return "k";
            }
        };
        state.action = () -> steps.add("action, current " + op.current);
        op.onChange = () -> steps.add("change, current set " + (op.current == state));
        new DispatchRunnable(0, op, state).run();
        assertEquals(Arrays.asList("action, current null", "change, current set true"), steps);
        // Kind 1: pending to running, an inactive owner's key dropped, the operation refreshed once.
        List<TrackedOperation> refreshed = new ArrayList<>();
        OperationTracker operations = new OperationTracker() {
            @Override
            public void refresh(TrackedOperation operation) {
                refreshed.add(operation);
            }
        };
        state.owner = new OwnerRef();
        state.owner.source = (StateSource) () -> false;
        operations.pending.add(op);
        operations.byKey.put("k", op);
        new DispatchRunnable(operations, op).run();
        assertTrue(operations.running.contains(op));
        assertTrue(operations.pending.isEmpty());
        assertTrue(operations.byKey.isEmpty());
        assertEquals(Arrays.asList(op), refreshed);

        assertEquals(33554432, PendingIntentFlags.MUTABLE_FLAG);
    }
}

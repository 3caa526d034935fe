// Stands in for the Dart side of the Flutter engine: calls the activity's channels as the Dart code does and records replies and events.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import unnamed.CallHandler;
import unnamed.DeviceOwner;
import unnamed.FlutterActivity;
import unnamed.MethodResult;
import unnamed.StreamHandler;

public final class FlutterHost {
    /** Poll steps of the other stand-ins, run once each round while the host idles. */
    public static final List<Runnable> POLLERS = new CopyOnWriteArrayList<>();

    public final List<Object> events = Collections.synchronizedList(new ArrayList<>());
    private final FlutterActivity activity;

    public FlutterHost(FlutterActivity activity) {
        this.activity = activity;
    }

    /** Calls a method channel and idles until the reply arrives (30 s cap); a channel with no handler answers notImplemented. */
    public Reply call(String channel, String method, Object args) {
        CallHandler handler = (CallHandler) activity.channels.get(channel);
        if (handler == null) {
            return new Reply("notImplemented", null, null, null, null);
        }
        Recorder recorder = new Recorder();
        handler.onCall(new DeviceOwner(method, args), recorder);
        long end = System.currentTimeMillis() + 30_000;
        while (recorder.reply == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no reply to " + channel + " " + method);
            }
            round();
        }
        return recorder.reply;
    }

    /** Listens on an event channel; its events are added to {@link #events}. */
    public void listen(String channel, Object args) {
        ((StreamHandler) activity.channels.get(channel)).onAttach(args, events::add);
    }

    /** Idles until an event (a Map) in {@link #events} matches, oldest first; it stays in the list. */
    public Map awaitEvent(Predicate<Map> match, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            synchronized (events) {
                for (Object event : events) {
                    if (event instanceof Map && match.test((Map) event)) {
                        return (Map) event;
                    }
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no matching event in " + events);
            }
            round();
        }
    }

    public void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            round();
        } while (System.currentTimeMillis() < end);
    }

    /** One round: the stand-ins poll, then the main looper runs what is due, its clock moving with real time. */
    private static void round() {
        for (Runnable poller : POLLERS) {
            poller.run();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static final class Reply {
        public final String kind;
        public final Object value;
        public final String code, message;
        public final Object details;

        Reply(String kind, Object value, String code, String message, Object details) {
            this.kind = kind;
            this.value = value;
            this.code = code;
            this.message = message;
            this.details = details;
        }

        @Override
        public String toString() {
            return kind.equals("error") ? "error " + code + " " + message + " " + details : kind + " " + value;
        }
    }

    /** One-shot, as Flutter's reply: a second reply throws. */
    private static final class Recorder implements MethodResult {
        volatile Reply reply;

        private synchronized void set(Reply r) {
            if (reply != null) {
                throw new IllegalStateException("Reply already submitted");
            }
            reply = r;
        }

        @Override
        public void success(Object result) {
            set(new Reply("success", result, null, null, null));
        }

        @Override
        public void error(String code, String message, Object details) {
            set(new Reply("error", null, code, message, details));
        }

        @Override
        public void notImplemented() {
            set(new Reply("notImplemented", null, null, null, null));
        }
    }
}

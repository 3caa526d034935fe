/*
 * Validates requests arriving on the control channel, turns them into one local tool session and
 * one phone-control task at a time, and reports session events back through the event sink.
 * startTask checks a launch request and starts a BridgeSession on the session executor. readFrames
 * then parses newline-delimited JSON frames from the session socket, checks scope, sequence and
 * payload, and turns each into an event, a device-call dispatch or an exit. Outbound frames go
 * through enqueueFrame into the session's bounded queue, which the writer thread started by
 * startWriter drains. Phone-host commands, device calls, cancels and phone-task cleanups each run
 * on their own single-thread executor, while the scope fields guarded by stateLock track which
 * phone task is bound and whether its cleanup is pending or unknown.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xyz.ixdato.xixu.MainActivity;

/**
 * Connects the local-tools control and event channels to the Termux tool session
 * and to the phone host.
 */
public final class LocalToolsBridge implements StreamHandler {

  /**
   * Channel names handed to the MethodChannel and ActivityContext built in the constructor; the
   * peer must use the same strings.
   */
  private static final String CONTROL_CHANNEL = "xyz.ixdato.xixu/local_tools/control";
  private static final String EVENT_CHANNEL = "xyz.ixdato.xixu/local_tools/events";
  /**
   * Request code passed with the RUN_COMMAND permission request in requestRunCommandPermission.
   */
  private static final int PERMISSION_REQUEST_CODE = 22604;

  /**
   * Exact key set a phoneTask.begin map must have. requirePhoneMap rejects both a missing and an
   * extra key, so a new request field must also be added here.
   */
  public static final Set beginTaskKeys =
      SetUtils.setOf(
          new String[] {
            "taskId",
            "generation",
            "accountEpoch",
            "accountScopeId",
            "apps",
            "allApplications",
            "navigationOnly",
            "allowText",
            "allowScreenshots",
            "allowShell",
            "taskWideConsent",
            "expiresAtMs"
          });
  /**
   * Keys for phoneTask.end: just the four identity fields that sameScope compares.
   */
  public static final Set taskScopeKeys =
      SetUtils.setOf(new String[] {"taskId", "generation", "accountEpoch", "accountScopeId"});
  /**
   * Keys for phoneHost.pair; both values are checked in handlePhoneCall.
   */
  public static final Set pairingKeys =
      SetUtils.setOf(new String[] {"pairingPort", "userEnteredCode"});
  public static final Set connectKeys = SetUtils.singletonSet("connectPort");
  public static final Set callCancelKeys = SetUtils.singletonSet("callId");
  /**
   * Keys of the JSON payload inside a deviceCancel frame, compared as an exact set in readFrames.
   */
  public static final Set deviceCancelKeys =
      SetUtils.setOf(new String[] {"kind", "callId", "argumentsSha256"});
  /**
   * Has no streamId, because startTask calls parseStreamScope with generateStreamId true, which
   * fails if the map carries one.
   */
  public static final Set launchKeys =
      SetUtils.setOf(
          new String[] {
            "taskId",
            "sessionId",
            "generation",
            "accountEpoch",
            "accountScopeId",
            "workspaceGrantId",
            "workspaceRoot",
            "capabilities",
            "launchMode",
            "userStdio",
            "invocationGrant"
          });
  /**
   * Stream identity that every per-session request carries; findSession parses these with the
   * stream id required.
   */
  public static final Set streamKeys =
      SetUtils.setOf(
          new String[] {
            "streamId",
            "taskId",
            "sessionId",
            "generation",
            "accountEpoch",
            "accountScopeId",
            "workspaceGrantId"
          });
  /**
   * stdin and grant requests are the stream identity plus exactly one payload key each.
   */
  public static final LinkedHashSet stdinKeys =
      SetUtils.union(LocalToolsBridge.streamKeys, SetUtils.singletonSet("bytes"));
  public static final LinkedHashSet grantKeys =
      SetUtils.union(LocalToolsBridge.streamKeys, SetUtils.singletonSet("grant"));

  /**
   * Set by onAttach and cleared by onCancel; volatile so a change is visible across the threads
   * this class uses.
   */
  public volatile EventSink eventSink;
  /**
   * The one session this bridge serves. startTask replaces it while holding the monitor of this,
   * and postEvent, deliverResult and failCall compare against it by identity so a replaced session
   * stops reporting.
   */
  public volatile BridgeSession activeSession;
  /**
   * Set when a RUN_COMMAND request is made; while it is true, requestRunCommandPermission refuses
   * to ask again.
   */
  public volatile boolean permissionRequestPending;
  /**
   * When true, shutdownCleanupIfIdle may stop the cleanup executor.
   */
  public volatile boolean shuttingDown;
  /**
   * Phone task scope that is currently bound. releaseScope clears it under stateLock and hands it
   * to scheduleCleanup, and readFrames dispatches device requests only when the session scope
   * matches it.
   */
  public volatile PhoneTaskScope activeScope;
  /**
   * startingScope, pendingScope, pendingCleanup and cleanupUnknown are plain fields, and the code
   * shown reads and writes them only inside synchronized (stateLock) blocks; cleanupState derives
   * its answer from them in a fixed order.
   */
  public PhoneTaskScope startingScope;
  public PhoneTaskScope pendingScope;
  public boolean pendingCleanup;
  public boolean cleanupUnknown;
  public final Activity activity;
  public final Handler mainHandler;
  /**
   * Single thread that runs the session started by startTask.
   */
  public final ExecutorService sessionExecutor;
  public final ThreadPoolExecutor commandExecutor;
  public final ThreadPoolExecutor streamExecutor;
  public final ThreadPoolExecutor cancelExecutor;
  public final ThreadPoolExecutor cleanupExecutor;
  public final MethodChannel controlChannel;
  public final ActivityContext eventChannel;
  /**
   * Guards the phone-scope fields. It is separate from the monitor of this, which startTask uses
   * when replacing activeSession.
   */
  public final Object stateLock;
  public final ControlProvider bridgeProvider;

  /**
   * Builds the bounded executors and the two channels. No handler is registered with either
   * channel in this constructor.
   */
  public LocalToolsBridge(MainActivity activity, BinaryMessenger messenger) {
    this.activity = activity;
    mainHandler = new Handler(Looper.getMainLooper());
    sessionExecutor = Executors.newSingleThreadExecutor();
    // One worker plus eight queued commands. With AbortPolicy the tenth concurrent submission is
    // rejected, and submitCommand turns that into PHONE_HOST_BUSY.
    commandExecutor =
        new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(8),
            new NamedThreadFactory(0), new ThreadPoolExecutor.AbortPolicy());
    // No queue: a second call is rejected while one is running.
    streamExecutor =
        new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new SynchronousQueue<Runnable>(), new NamedThreadFactory(1),
            new ThreadPoolExecutor.AbortPolicy());
    // A single queue slot for cancels: with one running and one waiting, a third cancel is
    // rejected.
    cancelExecutor =
        new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1),
            new NamedThreadFactory(2), new ThreadPoolExecutor.AbortPolicy());
    // Queue for cleanup tasks. A rejection here, from a full queue or after shutdownCleanupIfIdle,
    // is handled in scheduleCleanup by marking cleanup unknown.
    cleanupExecutor =
        new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(8),
            new NamedThreadFactory(3), new ThreadPoolExecutor.AbortPolicy());
    controlChannel = new MethodChannel(messenger, CONTROL_CHANNEL);
    eventChannel = new ActivityContext(messenger, EVENT_CHANNEL);
    stateLock = new Object();
    bridgeProvider = new ControlProvider(new AdbTaskRunner(this, 4));
  }

  /**
   * Accepts any Number whose long value is positive, below 2^53 and unchanged when read as a
   * double. For example 7 and 7.0 both give 7, while 7.5 (long 7, double 7.5), 0, a missing key
   * and a non-number all fail with SCOPE_INVALID.
   */
  public static final long requireScopeLong(Map map, String key) {
    Object value = map.get(key);
    Number number = value instanceof Number ? (Number) value : null;
    if (number != null) {
      long longValue = number.longValue();
      // Must be a positive integer that a double represents exactly.
      if (1L <= longValue && longValue < 9007199254740992L && number.doubleValue() == longValue) {
        return longValue;
      }
      Guards.throwFailure("SCOPE_INVALID");
      return 0L;
    }
    Guards.throwFailure("SCOPE_INVALID");
    return 0L;
  }

  /**
   * Returns the value only when it is a String; an absent key or any other type fails with
   * SCOPE_INVALID. An empty string passes here and is caught by the length check in
   * parseStreamScope.
   */
  public static final String requireScopeString(Map map, String key) {
    Object value = map.get(key);
    String text = value instanceof String ? (String) value : null;
    if (text != null) {
      return text;
    }
    Guards.throwFailure("SCOPE_INVALID");
    return null;
  }

  /**
   * Wraps a device result in a callId/argumentsSha256/result object and queues it as a forced
   * deviceResult frame, so it may use the slot that unforced frames leave free. A full queue still
   * gives OUTBOUND_BACKPRESSURE, and a stopped writer still fails inside enqueueFrame.
   */
  public static void sendDeviceResult(
      BridgeSession session,
      String callId,
      String argumentsSha256,
      JSONObject result) throws JSONException, DetailedIOException {
    String text =
        new JSONObject()
            .put("callId", callId)
            .put("argumentsSha256", argumentsSha256)
            .put("result", result)
            .toString();
    byte[] payload = text.getBytes(Encodings.UTF_8);
    if (enqueueFrame(session, "deviceResult", payload, true) != null) {
      return;
    }
    Guards.throwFailure("OUTBOUND_BACKPRESSURE");
  }

  /**
   * Only a real Boolean passes; the string "true" or the number 1 fails with PHONE_SCOPE_INVALID.
   */
  public static boolean requireBoolean(Object value) {
    Boolean flag = value instanceof Boolean ? (Boolean) value : null;
    if (flag != null) {
      return flag;
    }
    Guards.throwFailure("PHONE_SCOPE_INVALID");
    return false;
  }

  /**
   * Requires a map with only String keys whose key set equals the expected set exactly. This is
   * the phone-host twin of requireMap and differs only in reporting PHONE_REQUEST_INVALID.
   */
  public static Map requirePhoneMap(Object value, Set keys) {
    Map map = value instanceof Map ? (Map) value : null;
    if (map != null) {
      for (Object key : map.keySet()) {
        if (!(key instanceof String)) {
          Guards.throwFailure("PHONE_REQUEST_INVALID");
          return null;
        }
      }
      if (Checks.areEqual(map.keySet(), keys)) {
        return map;
      }
      Guards.throwFailure("PHONE_REQUEST_INVALID");
      return null;
    }
    Guards.throwFailure("PHONE_REQUEST_INVALID");
    return null;
  }

  /**
   * Same checks as requirePhoneMap but reports REQUEST_INVALID, for the stream-session methods.
   * Values are not checked here; each caller checks the fields it reads.
   */
  public static Map requireMap(Object value, Set keys) {
    Map map = value instanceof Map ? (Map) value : null;
    if (map != null) {
      for (Object key : map.keySet()) {
        if (!(key instanceof String)) {
          Guards.throwFailure("REQUEST_INVALID");
          return null;
        }
      }
      if (Checks.areEqual(map.keySet(), keys)) {
        return map;
      }
      Guards.throwFailure("REQUEST_INVALID");
      return null;
    }
    Guards.throwFailure("REQUEST_INVALID");
    return null;
  }

  /**
   * Allows 1 to 128 characters from '!' to '~', so spaces, control characters and non-ASCII fail.
   * The pattern is compiled again on each call.
   */
  public static boolean matchesIdFormat(String value) {
    Pattern pattern = Pattern.compile("[!-~]{1,128}");
    return pattern.matcher(value).matches();
  }

  // Unforced frames leave one queue slot free for forced control frames.
  public static OutboundFrame enqueueFrame(
      BridgeSession session, String kind, byte[] payload, boolean force) throws DetailedIOException {
    // Returns the queued frame, or null when it could not be queued. For example, with two free
    // slots an unforced stdin frame is accepted; with one free slot it returns null, while a
    // forced close frame is still offered. Payloads over 716800 bytes fail with PAYLOAD_TOO_LARGE
    // before the lock is taken.
    if (payload.length <= 716800) {
      // Holding outboundLock makes the stopped check, the sequence read, the offer and the
      // increment one step, so two callers cannot take the same seq.
      synchronized (session.outboundLock) {
        if (session.writerStopped.get()) {
          throw new DetailedIOException("BRIDGE_NOT_CONNECTED");
        }
        if (force || session.outbound.remainingCapacity() > 1) {
          long seq = session.nextOutboundSeq;
          // nextOutboundSeq must be at least 1; a lower value fails with SEQUENCE_INVALID and is
          // not wrapped.
          if (seq < 1L) {
            throw new DetailedIOException("SEQUENCE_INVALID");
          }
          OutboundFrame frame = new OutboundFrame(seq, kind, payload, new CompletableFuture<>());
          // offer can fail even for a forced frame when the queue is full. nextOutboundSeq
          // advances only after a successful offer, so sequence numbers on the wire stay
          // contiguous.
          if (!session.outbound.offer(frame)) {
            return null;
          }
          session.nextOutboundSeq += 1L;
          return frame;
        }
      }
      return null;
    }
    Guards.throwFailure("PAYLOAD_TOO_LARGE");
    return null;
  }

  /**
   * Unlike requireScopeLong, only integral boxed types are accepted, so a Double of 5.0 fails even
   * though it is whole. The value must lie in 1..max inclusive, for example 1..65535 for the
   * ports.
   */
  public static long requirePositiveLong(Object value, String errorCode, long max) {
    if (!(value instanceof Byte)
        && !(value instanceof Short)
        && !(value instanceof Integer)
        && !(value instanceof Long)) {
      Guards.throwFailure(errorCode);
    } else {
      long longValue = ((Number) value).longValue();
      if (1L <= longValue && longValue <= max) {
        return longValue;
      }
      Guards.throwFailure(errorCode);
    }
    return 0L;
  }

  /**
   * Compares only the four phone-scope identity fields; stream id, session id and workspace grant
   * are not part of the phone scope.
   */
  public static boolean sameScope(PhoneTaskScope scope, ExecutionIntent intent) {
    return Checks.areEqual(scope.taskId, intent.taskId)
        && scope.generation == intent.generation
        && scope.accountEpoch == intent.accountEpoch
        && Checks.areEqual(scope.accountScopeId, intent.accountScopeId);
  }

  /**
   * True only when the host is connected, paired, in phase task_active, neither paused nor taken
   * over, and reports the same task identity as the scope.
   */
  public static boolean hostMatchesScope(PhoneHostStatus status, PhoneTaskScope scope) {
    return status.connected
        && status.paired
        && Checks.areEqual(status.phase, "task_active")
        && !status.taskPaused
        && !status.takeover
        && Checks.areEqual(status.taskId, scope.taskId)
        && status.taskGeneration == scope.generation
        && status.accountEpoch == scope.accountEpoch
        && Checks.areEqual(status.accountScopeId, scope.accountScopeId);
  }

  /**
   * Ports outside 1..65535 and an empty taskId or errorCode are sent as null, so a port of 0
   * arrives as no port. The other fields are copied as they are.
   */
  public static Map toStatusMap(PhoneHostStatus status) {
    int pairingPort = status.pairingPort;
    Integer pairingPortValue =
        1 > pairingPort || pairingPort >= 65536 ? null : Integer.valueOf(pairingPort);
    int connectPort = status.connectPort;
    Integer connectPortValue =
        1 > connectPort || connectPort >= 65536 ? null : Integer.valueOf(connectPort);
    String taskId = status.taskId;
    String taskIdValue = taskId.length() <= 0 ? null : taskId;
    String errorCode = status.errorCode;
    String errorCodeValue = errorCode.length() <= 0 ? null : errorCode;
    return MapUtils.mapOf(
        new Pair("phase", status.phase),
        new Pair("wirelessSupported", status.wirelessSupported),
        new Pair("paired", status.paired),
        new Pair("connected", status.connected),
        new Pair("setupDiscoveryActive", status.setupDiscoveryActive),
        new Pair("pairingPort", pairingPortValue),
        new Pair("connectPort", connectPortValue),
        new Pair("componentVersion", status.componentVersion),
        new Pair("taskId", taskIdValue),
        new Pair("taskGeneration", status.taskGeneration),
        new Pair("accountEpoch", status.accountEpoch),
        new Pair("accountScopeId", status.accountScopeId),
        new Pair("taskPaused", status.taskPaused),
        new Pair("takeover", status.takeover),
        new Pair("eventGeneration", status.eventGeneration),
        new Pair("errorCode", errorCodeValue));
  }

  /**
   * Reads single bytes until a newline, which is kept in the result. The loop runs while at most
   * 80 bytes are stored, so the longest accepted line is 81 bytes including the newline. An 81st
   * byte that is not a newline fails with BOOTSTRAP_HANDSHAKE_TOO_LARGE. End of stream before a
   * newline fails with BOOTSTRAP_HANDSHAKE_EOF even when some bytes were read.
   */
  public static byte[] readBootstrapLine(BufferedInputStream input) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    while (line.size() <= 80) {
      int value = input.read();
      if (value < 0) {
        Guards.throwFailure("BOOTSTRAP_HANDSHAKE_EOF");
        return null;
      }
      line.write(value);
      if (value == '\n') {
        return line.toByteArray();
      }
    }
    Guards.throwFailure("BOOTSTRAP_HANDSHAKE_TOO_LARGE");
    return null;
  }

  /**
   * Same four-field comparison as the ExecutionIntent overload, here between two phone scopes.
   */
  public static boolean sameScope(PhoneTaskScope first, PhoneTaskScope second) {
    return Checks.areEqual(first.taskId, second.taskId)
        && first.generation == second.generation
        && first.accountEpoch == second.accountEpoch
        && Checks.areEqual(first.accountScopeId, second.accountScopeId);
  }

  /**
   * With generateStreamId true (used for a launch) a fresh random UUID is used, and a non-null
   * streamId in the map fails. With false the caller's stream id is required. The five string
   * identifiers must each be 1 to 128 characters from '!' to '~', and generation and accountEpoch
   * go through requireScopeLong.
   */
  public static ExecutionIntent parseStreamScope(Map map, boolean generateStreamId) {
    String streamId;
    if (generateStreamId) {
      if (map.get("streamId") != null) {
        Guards.throwFailure("SCOPE_INVALID");
        return null;
      }
      streamId = UUID.randomUUID().toString();
    } else {
      streamId = requireScopeString(map, "streamId");
    }
    List identifiers =
        ListUtils.listOf(
            new String[] {
              streamId,
              requireScopeString(map, "taskId"),
              requireScopeString(map, "sessionId"),
              requireScopeString(map, "accountScopeId"),
              requireScopeString(map, "workspaceGrantId")
            });
    for (Object item : identifiers) {
      String identifier = (String) item;
      int length = identifier.length();
      if (1 <= length && length < 129) {
        // Only printable ASCII without spaces is allowed.
        for (int index = 0; index < identifier.length(); index++) {
          char charAt = identifier.charAt(index);
          if ('!' > charAt || charAt >= '\u007f') {
            Guards.throwFailure("SCOPE_INVALID");
            return null;
          }
        }
        continue;
      }
      Guards.throwFailure("SCOPE_INVALID");
      return null;
    }
    // The strings are read from the map again for the result; they are the same values checked
    // above.
    return new ExecutionIntent(
        streamId,
        requireScopeString(map, "taskId"),
        requireScopeString(map, "sessionId"),
        requireScopeLong(map, "generation"),
        requireScopeLong(map, "accountEpoch"),
        requireScopeString(map, "accountScopeId"),
        requireScopeString(map, "workspaceGrantId"));
  }

  /**
   * ThreadPoolExecutor.shutdown lets queued cleanups finish but makes later submissions fail, and
   * scheduleCleanup turns such a failure into cleanupUnknown. While a phone scope is still
   * starting, the executor is left running.
   */
  public final void shutdownCleanupIfIdle() {
    if (shuttingDown) {
      boolean starting;
      // startingScope is read under stateLock like the other scope fields.
      synchronized (stateLock) {
        starting = startingScope != null;
      }
      if (!starting) {
        cleanupExecutor.shutdown();
      }
    }
  }

  /**
   * Combines the persisted session snapshot with the live phone cleanup state. An empty streamId
   * becomes null, exitCode is null when it is missing or JSON null, and state defaults to idle.
   * phoneCleanupState is not_bound when no session is active or cleanupState yields null.
   */
  public final Map getCleanupStatus() {
    JSONObject snapshot = BridgeSessionStore.instance.snapshotJson(activity);
    String streamId = snapshot.optString("streamId");
    String streamIdValue = streamId.length() <= 0 ? null : streamId;
    Integer exitCode =
        !snapshot.isNull("exitCode") ? Integer.valueOf(snapshot.optInt("exitCode")) : null;
    BridgeSession session = this.activeSession;
    String phoneCleanupState;
    if (session == null || (phoneCleanupState = cleanupState(session)) == null) {
      phoneCleanupState = "not_bound";
    }
    return MapUtils.mapOf(
        new Pair("streamId", streamIdValue),
        new Pair("state", snapshot.optString("state", "idle")),
        new Pair("resultKnown", snapshot.optBoolean("resultKnown")),
        new Pair("exitCode", exitCode),
        new Pair("cleanupConfirmed", snapshot.optBoolean("cleanupConfirmed")),
        new Pair("phoneCleanupState", phoneCleanupState));
  }

  /**
   * The writer runs on its own daemon thread, so it does not keep the process alive. The thread is
   * stored on the session before it starts, so closeSession can interrupt it.
   */
  public final void startWriter(BridgeSession session, BufferedOutputStream output) {
    Thread thread = new Thread(new CleanupTask(session, output, this, 4), "xixu-local-tools-writer");
    thread.setDaemon(true);
    session.writerThread = thread;
    thread.start();
  }

  /**
   * Runs the command on the single command thread, which answers result. When the executor rejects
   * it, the caller instead gets PHONE_HOST_BUSY with a localized message.
   */
  public final void submitCommand(MethodResult result, Callable command) {
    try {
      commandExecutor.execute(new CleanupTask(command, this, result, 3));
    } catch (RejectedExecutionException failure) {
      result.error(
          "PHONE_HOST_BUSY",
          "\u672c\u673a\u63a7\u5236\u6b63\u5728\u5904\u7406\u5176\u4ed6\u64cd\u4f5c\u3002",
          null);
    }
  }

  /**
   * Records a cleanup state only on the active session and only when its scope matches, so a late
   * update for an earlier scope is dropped.
   */
  public final void updateState(PhoneTaskScope scope, String cleanupState) {
    BridgeSession session = this.activeSession;
    if (session != null && sameScope(scope, session.scope)) {
      session.phoneCleanupState = cleanupState;
    }
  }

  /**
   * Validates the request and session, then queues the bytes as an unforced stdin frame.
   * Backpressure is a successful reply with accepted false and resultKnown true, since nothing was
   * queued. An accepted write returns its seq with resultKnown false, because delivery is not yet
   * confirmed.
   */
  public final void writeStdin(Object arguments, MethodResult result)
      throws DetailedIOException {
    Map map = requireMap(arguments, stdinKeys);
    BridgeSession session = findSession(map);
    Object rawBytes = map.get("bytes");
    byte[] data = rawBytes instanceof byte[] ? (byte[]) rawBytes : null;
    if (data == null) {
      Guards.throwFailure("STDIN_BYTES_INVALID");
      return;
    }
    // Empty input and input above the 716800-byte frame cap are rejected here, before enqueueFrame
    // would fail with a different code.
    if (data.length == 0 || data.length > 716800) {
      Guards.throwFailure("STDIN_SIZE_INVALID");
      return;
    }
    // A session that has not connected yet refuses stdin, unlike a close request, which is stored
    // for later.
    if (!session.connected) {
      Guards.throwFailure("SESSION_NOT_CONNECTED");
      return;
    }
    OutboundFrame frame = enqueueFrame(session, "stdin", data, false);
    if (frame == null) {
      result.success(
          MapUtils.mapOf(
              new Pair("accepted", Boolean.FALSE),
              new Pair("acceptedBytes", 0),
              new Pair("seq", null),
              new Pair("resultKnown", Boolean.TRUE),
              new Pair("errorCode", "OUTBOUND_BACKPRESSURE")));
      return;
    }
    result.success(
        MapUtils.mapOf(
            new Pair("accepted", Boolean.TRUE),
            new Pair("acceptedBytes", data.length),
            new Pair("seq", frame.seq),
            new Pair("resultKnown", Boolean.FALSE)));
  }

  /**
   * Reserves one invocation grant for a later deviceRequest frame. Only builtinMcp sessions with
   * deviceControl may hold grants, and the grant must parse against the session scope.
   */
  public final void acceptGrant(Object arguments, MethodResult result)
      throws IOException, NoSuchAlgorithmException {
    Map map = requireMap(arguments, grantKeys);
    BridgeSession session = findSession(map);
    if (!session.launchMode.equals("builtinMcp") || !session.capabilities.deviceControl) {
      Guards.throwFailure("DEVICE_CONTROL_NOT_AUTHORIZED");
      return;
    }
    LocalInvocationGrant grant = GrantParser.parse(map.get("grant"), session.scope);
    if (grant == null) {
      Guards.throwFailure("INVOCATION_GRANT_INVALID");
      return;
    }
    // The reservation is made under grantLock, the same lock readFrames takes when it consumes the
    // grant.
    synchronized (session.grantLock) {
      boolean reserved = false;
      if (session.grant == null) {
        ReplayGuard guard = session.grantReplayGuard;
        // seen holds at most 1024 ids, so after 1024 accepted grants the session takes no more.
        // The add is the last condition, so an id is recorded only when the grant is actually
        // reserved.
        HashSet seen = guard.seen;
        // A call id is accepted once, and only while no other grant is outstanding.
        if (guard.current == null && seen.size() < 1024 && seen.add(grant.callId)) {
          guard.current = grant.callId;
          session.grant = grant;
          reserved = true;
        }
      }
      // Each refusal reports INVOCATION_GRANT_REPLAYED: a repeated id, a grant still outstanding,
      // or a full history.
      if (!reserved) {
        throw new DetailedIOException("INVOCATION_GRANT_REPLAYED");
      }
    }
    result.success(
        MapUtils.mapOf(
            new Pair("accepted", Boolean.TRUE),
            new Pair("callId", grant.callId)));
  }

  /**
   * Cancels every pending call, releases the phone scope, stops the writer and closes the socket.
   * The compareAndSet makes the writer interrupt happen once even when several paths close the
   * same session. Socket close errors are ignored and the reference is cleared either way.
   */
  public final void closeSession(BridgeSession session) {
    for (PendingCall pendingCall : (Iterable<PendingCall>) session.pendingCalls.values()) {
      pendingCall.cancel(cancelExecutor);
    }
    releaseScope(session);
    if (session.writerStopped.compareAndSet(false, true)) {
      Thread writer = session.writerThread;
      if (writer != null) {
        writer.interrupt();
      }
    }
    try {
      Socket socket = session.clientSocket;
      if (socket != null) {
        socket.close();
      }
    } catch (Exception ignored) {
    }
    session.clientSocket = null;
  }

  /**
   * delivered flips once, so a result, a cancel and a failure racing for the same call lead to at
   * most one attempt. The frame is sent only while the session is active, not terminal and still
   * maps the call id to this exact call. Otherwise the result is dropped and only the phone task
   * is ended if it had started.
   */
  public final void deliverResult(
      BridgeSession session,
      PendingCall pendingCall,
      JSONObject result) {
    if (!pendingCall.delivered.compareAndSet(false, true)) {
      return;
    }
    if (activeSession == session
        && !session.terminal.get()
        && session.pendingCalls.get(pendingCall.call.callId) == pendingCall) {
      try {
        ToolCall call = pendingCall.call;
        sendDeviceResult(session, call.callId, call.argumentsSha256, result);
        return;
      } catch (Exception deliveryFailure) {
        // A failed send leaves the client unsure whether the result arrived. The session is
        // therefore marked unknown, persisted as phone_result_delivery_unknown and closed.
        endTaskIfStarted(pendingCall);
        session.state = "unknown";
        BridgeSessionStore.transitionStateWithDefaults(
            activity, session.scope, "phone_result_delivery_unknown", false, 48);
        closeSession(session);
        return;
      }
    }
    endTaskIfStarted(pendingCall);
  }

  /**
   * Reads started under the run state's own monitor and, if it is set, ends the phone task using
   * the scope captured when the call was created. Errors while ending are ignored.
   */
  private void endTaskIfStarted(PendingCall pendingCall) {
    RunState runState = pendingCall.runState;
    boolean started;
    synchronized (runState) {
      started = runState.started;
    }
    if (started) {
      try {
        currentBridge().endTask(pendingCall.taskScope);
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Builds an error tool result with the given code. With no pending call for the id, the frame is
   * sent directly and forced, and any send failure is ignored. With a pending call it goes through
   * deliverResult, so the once-only and session checks apply.
   */
  public final void failCall(
      BridgeSession session,
      String callId,
      String argumentsSha256,
      String code) {
    try {
      JSONObject result =
          ToolResult.errorResult(code, "Phone control did not run this action.").toJson();
      PendingCall pending = (PendingCall) session.pendingCalls.get(callId);
      if (pending == null) {
        String text =
            new JSONObject()
                .put("callId", callId)
                .put("argumentsSha256", argumentsSha256)
                .put("result", result)
                .toString();
        byte[] payload = text.getBytes(Encodings.UTF_8);
        try {
          if (activeSession == session && !session.terminal.get()) {
            enqueueFrame(session, "deviceResult", payload, true);
          }
        } catch (Exception ignored) {
        }
        return;
      }
      deliverResult(session, pending, result);
    } catch (Throwable thrown) {
      // sneakyThrow rethrows the JSON failure unchanged without declaring it.
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Handles both close and cancel; state is also the kind of the frame sent. A terminal session
   * gets accepted false with its current state. Pending calls are cancelled and the phone scope is
   * released before anything is sent.
   */
  public final void closeSessionRequest(
      MethodResult result,
      Object arguments,
      String state) throws DetailedIOException {
    BridgeSession session = findSession(requireMap(arguments, streamKeys));
    if (session.terminal.get()) {
      result.success(
          MapUtils.mapOf(
              new Pair("accepted", Boolean.FALSE),
              new Pair("state", session.state)));
      return;
    }
    for (PendingCall pendingCall : (Iterable<PendingCall>) session.pendingCalls.values()) {
      pendingCall.cancel(cancelExecutor);
    }
    releaseScope(session);
    // connected is read under outboundLock, the lock enqueueFrame also takes.
    synchronized (session.outboundLock) {
      if (!session.connected) {
        // Not connected yet: remember the request; a cancel overrides an earlier close.
        if (state.equals("cancel") || session.closeRequest == null) {
          session.closeRequest = state;
        }
        // Example: close then cancel leaves cancel and state cancelling. Cancel then close keeps
        // cancel, because a close only fills an empty request.
        session.state = Checks.areEqual(session.closeRequest, "cancel") ? "cancelling" : "closing";
        BridgeSessionStore.transitionStateWithDefaults(
            activity, session.scope, session.state, false, 48);
        result.success(
            MapUtils.mapOf(
                new Pair("accepted", Boolean.TRUE),
                new Pair("seq", null),
                new Pair("state", session.state),
                new Pair("pending", Boolean.TRUE),
                new Pair("phoneCleanupState", cleanupState(session)),
                new Pair("resultKnown", Boolean.FALSE)));
        return;
      }
    }
    // A connected session gets an empty forced frame whose kind is the state argument.
    OutboundFrame frame = enqueueFrame(session, state, new byte[0], true);
    // Even a forced frame is refused when the queue is full. The outcome is then unknown, so the
    // session is persisted as outbound_backpressure_unknown and closed.
    if (frame == null) {
      session.state = "unknown";
      BridgeSessionStore.transitionStateWithDefaults(
          activity, session.scope, "outbound_backpressure_unknown", false, 48);
      closeSession(session);
      result.success(
          MapUtils.mapOf(
              new Pair("accepted", Boolean.FALSE),
              new Pair("state", "unknown"),
              new Pair("phoneCleanupState", cleanupState(session)),
              new Pair("resultKnown", Boolean.FALSE),
              new Pair("errorCode", "OUTBOUND_BACKPRESSURE")));
      return;
    }
    // Only state changes here; terminal is left unset.
    session.state = state.equals("cancel") ? "cancelling" : "closing";
    result.success(
        MapUtils.mapOf(
            new Pair("accepted", Boolean.TRUE),
            new Pair("seq", frame.seq),
            new Pair("state", session.state),
            new Pair("phoneCleanupState", cleanupState(session)),
            new Pair("resultKnown", Boolean.FALSE)));
  }

  /**
   * Emits only for the active session, checked by identity and then by scope equality on a second
   * read. resultKnown becomes false unless the event carries a Boolean, and the merged map is
   * posted to the main looper for dispatch.
   */
  public final void postEvent(BridgeSession session, Map event) {
    if (this.activeSession == session) {
      BridgeSession current = this.activeSession;
      if (Checks.areEqual(current != null ? current.scope : null, session.scope)) {
        ExecutionIntent scope = session.scope;
        Object rawResultKnown = event.get("resultKnown");
        Boolean resultKnownValue = rawResultKnown instanceof Boolean ? (Boolean) rawResultKnown : null;
        boolean resultKnown = resultKnownValue != null ? resultKnownValue.booleanValue() : false;
        Map scopeFields =
            MapUtils.mapOf(
                new Pair("streamId", scope.streamId),
                new Pair("taskId", scope.taskId),
                new Pair("sessionId", scope.sessionId),
                new Pair("generation", scope.generation),
                new Pair("accountEpoch", scope.accountEpoch),
                new Pair("accountScopeId", scope.accountScopeId),
                new Pair("workspaceGrantId", scope.workspaceGrantId),
                new Pair("resultKnown", resultKnown));
        // Scope fields take precedence over same-named event fields.
        LinkedHashMap payload = new LinkedHashMap(event);
        payload.putAll(scopeFields);
        this.mainHandler.post(new DispatchRunnable(11, this, payload));
      }
    }
  }

  /**
   * Under stateLock, a matching active scope is taken for cleanup once, because pendingCleanup
   * blocks a second release until it is cleared. A matching scope that is still starting is
   * recorded as pendingScope instead, unless cleanup is already unknown. The cleanup itself is
   * scheduled after the lock is released.
   */
  public final void releaseScope(BridgeSession session) {
    PhoneTaskScope release;
    synchronized (this.stateLock) {
      release = this.activeScope;
      if (release != null && sameScope(release, session.scope) && !pendingCleanup) {
        this.activeScope = null;
        pendingCleanup = true;
      } else {
        PhoneTaskScope starting = this.startingScope;
        if (starting != null && sameScope(starting, session.scope) && !cleanupUnknown) {
          pendingScope = starting;
        }
        release = null;
      }
    }
    // Nothing to release, so the session's cleanup state is refreshed from the shared fields
    // instead.
    if (release == null) {
      session.phoneCleanupState = cleanupState(session);
      return;
    }
    scheduleCleanup(release, session);
  }

  /**
   * Keeps the sink for later events; the listen arguments are ignored.
   */
  @Override
  public final void onAttach(Object arguments, EventSink events) {
    this.eventSink = events;
  }

  /**
   * terminal is set first, so readFrames and findSession stop treating the session as live. The
   * outcome is known, so the persisted state is failed_known and the event carries resultKnown
   * true.
   */
  public final void failSession(BridgeSession session, String errorCode) {
    session.terminal.set(true);
    session.state = "failed_known";
    BridgeSessionStore.transitionStateWithDefaults(activity, session.scope, "failed_known", true, 16);
    postEvent(
        session,
        MapUtils.mapOf(
            new Pair("event", "error"),
            new Pair("errorCode", errorCode),
            new Pair("resultKnown", Boolean.TRUE)));
  }

  public final PhoneControl currentBridge() {
    return (PhoneControl) bridgeProvider.get();
  }

  /**
   * Returns true when method is a phone method and its reply has been arranged, and false for any
   * other name. Arguments are checked here on the calling thread; host work runs later on
   * commandExecutor through submitCommand.
   */
  public final boolean handlePhoneCall(MethodResult result, Object arguments, String method) {
    try {
      switch (method) {
        case "phoneHost.connect": {
          // Connect and pair ports must be integral values in 1..65535.
          int port =
              (int) requirePositiveLong(
                  requirePhoneMap(arguments, connectKeys).get("connectPort"),
                  "CONNECT_PORT_INVALID",
                  65535L);
          submitCommand(result, new WirelessDebugConnector(this, port));
          return true;
        }
        case "phoneHost.stopDiscovery":
          submitCommand(result, new AdbTaskRunner(this, 2));
          return true;
        case "phoneHost.pair": {
          Map request = requirePhoneMap(arguments, pairingKeys);
          int port =
              (int) requirePositiveLong(
                  request.get("pairingPort"),
                  "PAIRING_PORT_INVALID",
                  65535L);
          Object rawCode = request.get("userEnteredCode");
          String code = rawCode instanceof String ? (String) rawCode : null;
          if (code == null) {
            Guards.throwFailure("PAIRING_CODE_INVALID");
            return false;
          }
          // The pairing code must be exactly six ASCII digits.
          if (!Pattern.compile("[0-9]{6}").matcher(code).matches()) {
            Guards.throwFailure("PAIRING_CODE_INVALID");
            return false;
          }
          submitCommand(result, new PairingTask(this, port, code));
          return true;
        }
        // Answered at once rather than on the command thread. accepted comes from the call's own
        // report after the cancel is submitted, and resultKnown is its negation, so an unknown id
        // gives accepted false and resultKnown true.
        case "phoneCall.cancel": {
          Object rawCallId = requirePhoneMap(arguments, callCancelKeys).get("callId");
          String callId = rawCallId instanceof String ? (String) rawCallId : null;
          if (callId == null) {
            Guards.throwFailure("PHONE_CALL_ID_INVALID");
            return false;
          }
          if (!matchesIdFormat(callId)) {
            Guards.throwFailure("PHONE_CALL_ID_INVALID");
            return false;
          }
          PendingCall pendingCall = null;
          BridgeSession session = this.activeSession;
          if (session != null) {
            ConcurrentHashMap calls = session.pendingCalls;
            if (calls != null) {
              pendingCall = (PendingCall) calls.get(callId);
            }
          }
          if (pendingCall != null) {
            pendingCall.cancel(this.cancelExecutor);
          }
          boolean accepted = pendingCall != null && pendingCall.cancelAccepted();
          result.success(
              MapUtils.mapOf(
                  new Pair("accepted", accepted),
                  new Pair("resultKnown", !accepted)));
          return true;
        }
        case "phoneHost.appChoices":
          submitCommand(result, new AdbTaskRunner(this, 0));
          return true;
        case "phoneTask.begin": {
          Map map = requirePhoneMap(arguments, beginTaskKeys);
          Object rawApps = map.get("apps");
          List apps = rawApps instanceof List ? (List) rawApps : null;
          if (apps == null) {
            Guards.throwFailure("PHONE_SCOPE_INVALID");
            return false;
          }
          // Package names keep their order. A non-string or a repeated name fails the whole
          // request, for example the list [a, b, a].
          LinkedHashSet packages = new LinkedHashSet<>();
          for (Object value : apps) {
            String packageName = value instanceof String ? (String) value : null;
            if (packageName == null) {
              Guards.throwFailure("PHONE_SCOPE_INVALID");
              return false;
            }
            if (!packages.add(packageName)) {
              Guards.throwFailure("PHONE_SCOPE_INVALID");
              return false;
            }
          }
          PhoneTaskScope scope;
          try {
            Object rawTaskId = map.get("taskId");
            String taskId = rawTaskId instanceof String ? (String) rawTaskId : null;
            if (taskId == null) {
              throw new DetailedIOException("PHONE_SCOPE_INVALID");
            }
            // The bound 2^53 - 1 keeps these values in the range a double holds exactly, matching
            // the bound in requireScopeLong.
            long generation =
                requirePositiveLong(map.get("generation"), "PHONE_SCOPE_INVALID", 9007199254740991L);
            long accountEpoch =
                requirePositiveLong(map.get("accountEpoch"), "PHONE_SCOPE_INVALID", 9007199254740991L);
            Object rawAccountScopeId = map.get("accountScopeId");
            String accountScopeId =
                rawAccountScopeId instanceof String ? (String) rawAccountScopeId : null;
            if (accountScopeId == null) {
              throw new DetailedIOException("PHONE_SCOPE_INVALID");
            }
            boolean allApplications = requireBoolean(map.get("allApplications"));
            boolean navigationOnly = requireBoolean(map.get("navigationOnly"));
            boolean allowText = requireBoolean(map.get("allowText"));
            boolean allowScreenshots = requireBoolean(map.get("allowScreenshots"));
            boolean allowShell = requireBoolean(map.get("allowShell"));
            boolean taskWideConsent = requireBoolean(map.get("taskWideConsent"));
            long expiresAtMs =
                requirePositiveLong(map.get("expiresAtMs"), "PHONE_SCOPE_INVALID", 9007199254740991L);
            scope =
                new PhoneTaskScope(
                    taskId,
                    generation,
                    accountEpoch,
                    accountScopeId,
                    packages,
                    allApplications,
                    navigationOnly,
                    allowText,
                    allowScreenshots,
                    allowShell,
                    taskWideConsent,
                    expiresAtMs);
          } catch (DetailedIOException failure) {
            // Codes raised above pass through unchanged. Any other failure while building the
            // scope, such as one from the PhoneTaskScope constructor, is reported as
            // PHONE_SCOPE_INVALID.
            throw failure;
          } catch (Exception failure) {
            Guards.throwFailure("PHONE_SCOPE_INVALID");
            return false;
          }
          submitCommand(result, new PhoneTaskCallable(this, scope, 0));
          return true;
        }
        case "phoneHost.startDiscovery":
          submitCommand(result, new AdbTaskRunner(this, 1));
          return true;
        case "phoneTask.end": {
          Map map = requirePhoneMap(arguments, taskScopeKeys);
          Object rawTaskId = map.get("taskId");
          String taskId = rawTaskId instanceof String ? (String) rawTaskId : null;
          if (taskId == null) {
            Guards.throwFailure("PHONE_SCOPE_INVALID");
            return false;
          }
          long generation =
              requirePositiveLong(map.get("generation"), "PHONE_SCOPE_INVALID", 9007199254740991L);
          long accountEpoch =
              requirePositiveLong(map.get("accountEpoch"), "PHONE_SCOPE_INVALID", 9007199254740991L);
          Object rawAccountScopeId = map.get("accountScopeId");
          String accountScopeId =
              rawAccountScopeId instanceof String ? (String) rawAccountScopeId : null;
          if (accountScopeId == null) {
            Guards.throwFailure("PHONE_SCOPE_INVALID");
            return false;
          }
          // Unlike phoneTask.begin, both ids are checked here against matchesIdFormat, after the
          // request object is built.
          PhoneTaskEndRequest scope = new PhoneTaskEndRequest(taskId, generation, accountEpoch, accountScopeId);
          if (!matchesIdFormat(taskId) || !matchesIdFormat(accountScopeId)) {
            Guards.throwFailure("PHONE_SCOPE_INVALID");
            return false;
          }
          submitCommand(result, new PhoneTaskCallable(this, scope, 1));
          return true;
        }
        case "phoneHost.status":
          submitCommand(result, new AdbTaskRunner(this, 5));
          return true;
        case "phoneHost.disconnect":
          submitCommand(result, new AdbTaskRunner(this, 3));
          return true;
        default:
          break;
      }
      // Unknown method names fall through to false, and no reply is sent.
      return false;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Clears the sink set by onAttach.
   */
  @Override
  public final void onCancel() {
    eventSink = null;
  }

  /**
   * Validates a launch request in full. Then, holding the monitor of this, it refuses to start
   * while the previous session is neither exited nor failed_known, or while the session store
   * refuses; otherwise it installs the new session, registers its handler by stream id and starts
   * it on sessionExecutor. The reply is immediate, with state starting and resultKnown false.
   */
  public final void startTask(Object arguments, MethodResult result)
      throws IOException, NoSuchAlgorithmException, JSONException {
    Map map = requireMap(arguments, launchKeys);
    ExecutionIntent scope = parseStreamScope(map, true);
    Object rawWorkspace = map.get("workspaceRoot");
    String workspace = rawWorkspace instanceof String ? (String) rawWorkspace : null;
    // The workspace must be absolute and contain no NUL. A ".." segment anywhere fails, so
    // /data/ws/../x is rejected while /data/ws/.x passes.
    if (workspace == null
        || !workspace.startsWith("/")
        || StringUtils.containsChar(workspace, '\0')) {
      Guards.throwFailure("WORKSPACE_INVALID");
      return;
    }
    for (Object segment : StringUtils.split(workspace, new char[] {'/'})) {
      if (Checks.areEqual((String) segment, "..")) {
        Guards.throwFailure("WORKSPACE_INVALID");
        return;
      }
    }
    Object rawCapabilities = map.get("capabilities");
    Map capabilityValue = rawCapabilities instanceof Map ? (Map) rawCapabilities : null;
    // capabilities must have exactly the Capabilities.KEYS set, and every value must be a Boolean.
    if (capabilityValue == null || !Checks.areEqual(capabilityValue.keySet(), Capabilities.KEYS)) {
      Guards.throwFailure("CAPABILITIES_INVALID");
      return;
    }
    for (Object value : capabilityValue.values()) {
      if (!(value instanceof Boolean)) {
        Guards.throwFailure("CAPABILITIES_INVALID");
        return;
      }
    }
    Capabilities capabilities =
        new Capabilities(
            (Boolean) capabilityValue.get("files"),
            (Boolean) capabilityValue.get("execute"),
            (Boolean) capabilityValue.get("dependencyInstall"),
            (Boolean) capabilityValue.get("projectRun"),
            (Boolean) capabilityValue.get("apkBuild"),
            (Boolean) capabilityValue.get("deviceControl"));
    Object rawLaunchMode = map.get("launchMode");
    String launchMode = rawLaunchMode instanceof String ? (String) rawLaunchMode : null;
    if (launchMode == null
        || !SetUtils.setOf(new String[] {"builtinMcp", "userStdio"}).contains(launchMode)) {
      Guards.throwFailure("LAUNCH_MODE_INVALID");
      return;
    }
    Object rawStdio = map.get("userStdio");
    StdioConfig stdio = null;
    // userStdio is optional at this point; the check after this block ties its presence to
    // launchMode.
    if (rawStdio != null) {
      Map stdioValue = rawStdio instanceof Map ? (Map) rawStdio : null;
      if (stdioValue == null || !Checks.areEqual(stdioValue.keySet(), StdioConfig.KEYS)) {
        Guards.throwFailure("USER_STDIO_INVALID");
        return;
      }
      Object rawProgram = stdioValue.get("program");
      String program = rawProgram instanceof String ? (String) rawProgram : null;
      Object rawCwd = stdioValue.get("cwdRelative");
      String cwdRelative = rawCwd instanceof String ? (String) rawCwd : null;
      Object rawArgList = stdioValue.get("arguments");
      List rawArgs = rawArgList instanceof List ? (List) rawArgList : null;
      Object rawEnvironment = stdioValue.get("environment");
      Map environment = rawEnvironment instanceof Map ? (Map) rawEnvironment : null;
      if (program == null || cwdRelative == null || rawArgs == null || environment == null) {
        Guards.throwFailure("USER_STDIO_INVALID");
        return;
      }
      ArrayList<String> stdioArguments = new ArrayList<>(CollectionUtils.sizeOrDefault(rawArgs));
      for (Object value : rawArgs) {
        if (!(value instanceof String)) {
          Guards.throwFailure("USER_STDIO_INVALID");
          return;
        }
        stdioArguments.add((String) value);
      }
      LinkedHashMap<String, String> validatedEnvironment = new LinkedHashMap<>();
      // Environment names must look like identifiers, so PATH and _X1 pass while 1A and A-B fail;
      // values must be strings.
      for (Object item : environment.entrySet()) {
        Map.Entry entry = (Map.Entry) item;
        Object key = entry.getKey();
        Object value = entry.getValue();
        if (key instanceof String
            && value instanceof String
            && Pattern.compile("[A-Za-z_][A-Za-z0-9_]*").matcher((CharSequence) key).matches()) {
          validatedEnvironment.put((String) key, (String) value);
          continue;
        }
        Guards.throwFailure("USER_STDIO_INVALID");
        return;
      }
      List cwdSegments = StringUtils.split(cwdRelative, new char[] {'/'});
      // Counts the UTF-8 bytes of names plus values; for example A=xyz adds 1 + 3 = 4. The total
      // is checked against 65536 further down.
      int environmentBytes = 0;
      for (Map.Entry<String, String> entry : validatedEnvironment.entrySet()) {
        environmentBytes +=
            entry.getKey().getBytes(Encodings.UTF_8).length
                + entry.getValue().getBytes(Encodings.UTF_8).length;
      }
      if (!program.startsWith("/")
          || program.length() > 4096
          || StringUtils.containsChar(program, '\0')) {
        Guards.throwFailure("USER_STDIO_INVALID");
        return;
      }
      // cwdRelative must be 1 to 4096 characters with no line terminator, since the dot does not
      // match one. It must also be relative and free of backslashes and NUL.
      if (!Pattern.compile(".{1,4096}").matcher(cwdRelative).matches()
          || cwdRelative.startsWith("/")
          || StringUtils.containsChar(cwdRelative, '\\')
          || StringUtils.containsChar(cwdRelative, '\0')) {
        Guards.throwFailure("USER_STDIO_INVALID");
        return;
      }
      // Apart from the lone ".", every segment must be a real name; ./src and a/../b fail.
      if (!cwdRelative.equals(".")) {
        for (Object item : cwdSegments) {
          String segment = (String) item;
          if (segment.length() == 0 || segment.equals(".") || segment.equals("..")) {
            Guards.throwFailure("USER_STDIO_INVALID");
            return;
          }
        }
      }
      // At most 256 arguments are allowed, each at most 8192 characters with no NUL, and at most
      // 65536 UTF-8 bytes in total. For example, 256 arguments of 300 ASCII characters come to
      // 76800 bytes and fail.
      if (stdioArguments.size() > 256) {
        Guards.throwFailure("USER_STDIO_INVALID");
        return;
      }
      for (String value : stdioArguments) {
        if (StringUtils.containsChar(value, '\0') || value.length() > 8192) {
          Guards.throwFailure("USER_STDIO_INVALID");
          return;
        }
      }
      int argumentBytes = 0;
      for (String value : stdioArguments) {
        argumentBytes += value.getBytes(Encodings.UTF_8).length;
      }
      // The same check also caps the environment at 128 entries.
      if (argumentBytes > 65536 || validatedEnvironment.size() > 128) {
        Guards.throwFailure("USER_STDIO_INVALID");
        return;
      }
      // Each environment value is capped at 16384 characters and may hold no NUL, and names plus
      // values together must stay within 65536 bytes.
      for (String value : validatedEnvironment.values()) {
        if (StringUtils.containsChar(value, '\0') || value.length() > 16384) {
          Guards.throwFailure("USER_STDIO_INVALID");
          return;
        }
      }
      if (environmentBytes > 65536) {
        Guards.throwFailure("USER_STDIO_INVALID");
        return;
      }
      // The environment is wrapped as unmodifiable before it is stored.
      stdio =
          new StdioConfig(
              program,
              stdioArguments,
              cwdRelative,
              Collections.unmodifiableMap(validatedEnvironment));
    }
    // userStdio needs a stdio block, and builtinMcp must not have one.
    if (launchMode.equals("userStdio") != (stdio != null)) {
      Guards.throwFailure("LAUNCH_CONFIG_INVALID");
      return;
    }
    // A user program needs execute and may not have deviceControl, so device control stays with
    // builtinMcp sessions.
    if (launchMode.equals("userStdio")
        && (!capabilities.execute || capabilities.deviceControl)) {
      Guards.throwFailure("EXECUTE_NOT_AUTHORIZED");
      return;
    }
    // The permission is checked after all request checks, so a malformed request reports its own
    // error even without the permission.
    if (this.activity.checkSelfPermission("com.termux.permission.RUN_COMMAND")
        != PackageManager.PERMISSION_GRANTED) {
      Guards.throwFailure("RUN_COMMAND_PERMISSION_REQUIRED");
      return;
    }
    // The grant is parsed against the new scope before the monitor is taken, and whatever it
    // returns is stored on the session.
    LocalInvocationGrant grant = GrantParser.parse(map.get("invocationGrant"), scope);
    // The previous-session check, the store update and the swap of activeSession happen under one
    // monitor, so two launches cannot both pass.
    synchronized (this) {
      BridgeSession previous = this.activeSession;
      if (previous != null
          && !SetUtils.setOf(new String[] {"exited", "failed_known"}).contains(previous.state)) {
        throw new DetailedIOException("PRIOR_SESSION_NOT_CLEAN");
      }
      if (!BridgeSessionStore.instance.beginSession(this.activity, scope)) {
        throw new DetailedIOException("PRIOR_SESSION_NOT_CLEAN");
      }
      JSONObject stdioJson = stdio != null ? stdio.toJson() : null;
      BridgeSession session =
          new BridgeSession(
              scope,
              workspace,
              capabilities,
              launchMode,
              grant,
              stdioJson);
      this.activeSession = session;
      // The handler is registered before the session task is queued.
      PendingTasks.byStreamId.put(scope.streamId, new ExternalAppsResultHandler(this, session));
      this.sessionExecutor.execute(new DispatchRunnable(7, this, session));
    }
    result.success(
        MapUtils.mapOf(
            new Pair("accepted", Boolean.TRUE),
            new Pair("streamId", scope.streamId),
            new Pair(
                "scope",
                MapUtils.mapOf(
                    new Pair("streamId", scope.streamId),
                    new Pair("taskId", scope.taskId),
                    new Pair("sessionId", scope.sessionId),
                    new Pair("generation", scope.generation),
                    new Pair("accountEpoch", scope.accountEpoch),
                    new Pair("accountScopeId", scope.accountScopeId),
                    new Pair("workspaceGrantId", scope.workspaceGrantId))),
            new Pair("state", "starting"),
            new Pair("resultKnown", Boolean.FALSE)));
  }

  /**
   * Order matters. A global cleanupUnknown or pendingCleanup wins for every session; after that
   * the shared scopes are matched in active, pending, starting order. Otherwise the session's own
   * value is returned, with pending mapped to not_bound.
   */
  public final String cleanupState(BridgeSession session) {
    synchronized (this.stateLock) {
      if (cleanupUnknown) {
        return "cleanupUnknown";
      }
      if (pendingCleanup) {
        return "pending";
      }
      PhoneTaskScope active = this.activeScope;
      if (active != null && sameScope(active, session.scope)) {
        return "active";
      }
      PhoneTaskScope pending = this.pendingScope;
      if (pending != null && sameScope(pending, session.scope)) {
        return "pending";
      }
      PhoneTaskScope starting = this.startingScope;
      if (starting != null && sameScope(starting, session.scope)) {
        return "starting";
      }
      return Checks.areEqual(session.phoneCleanupState, "pending")
          ? "not_bound"
          : session.phoneCleanupState;
    }
  }

  /**
   * Reports whether a session could be opened now. It checks, in order, that the package is
   * installed, its version is supported, the RUN_COMMAND service resolves to com.termux, the
   * permission is granted and the persisted previous session is clean. status names the first
   * check that fails, and canOpen is true only when all of them pass.
   */
  public final Map probeTermux() {
    JSONObject sessionSnapshot = BridgeSessionStore.instance.snapshotJson(this.activity);
    String activeSessionState = sessionSnapshot.optString("state", "idle");
    boolean cleanupClean =
        StreamUtils.isStateAllowed(
            activeSessionState,
            sessionSnapshot.optBoolean("cleanupConfirmed"),
            sessionSnapshot.optBoolean("processTerminated"));
    Map termux;
    try {
      PackageInfo info = this.activity.getPackageManager().getPackageInfo("com.termux", 0);
      long versionCode;
      // getLongVersionCode exists from API 28; older releases only have the int versionCode.
      if (Build.VERSION.SDK_INT >= 28) {
        versionCode = info.getLongVersionCode();
      } else {
        versionCode = info.versionCode;
      }
      // The explicit component must resolve to a service in that same package for
      // serviceResolvable to be true.
      ResolveInfo service =
          this.activity
              .getPackageManager()
              .resolveService(
                  new Intent("com.termux.RUN_COMMAND").setClassName(
                      "com.termux",
                      "com.termux.app.RunCommandService"),
                  PackageManager.MATCH_DEFAULT_ONLY);
      ServiceInfo serviceInfo;
      String packageName;
      if (service != null && (serviceInfo = service.serviceInfo) != null) {
        packageName = serviceInfo.packageName;
      } else {
        packageName = null;
      }
      termux =
          MapUtils.mapOf(
              new Pair("installed", Boolean.TRUE),
              new Pair("versionCode", versionCode),
              new Pair("versionName", info.versionName),
              new Pair("serviceResolvable", Checks.areEqual(packageName, "com.termux")));
    } catch (Exception failure) {
      // Any failure, such as the package not being found, is reported as not installed with
      // version code 0.
      termux =
          MapUtils.mapOf(
              new Pair("installed", Boolean.FALSE),
              new Pair("versionCode", 0L),
              new Pair("versionName", null),
              new Pair("serviceResolvable", Boolean.FALSE));
    }
    boolean grantedValue =
        this.activity.checkSelfPermission("com.termux.permission.RUN_COMMAND")
            == PackageManager.PERMISSION_GRANTED;
    boolean installed = Checks.areEqual(termux.get("installed"), Boolean.TRUE);
    boolean serviceResolvable = Checks.areEqual(termux.get("serviceResolvable"), Boolean.TRUE);
    Object rawVersion = termux.get("versionName");
    String version = rawVersion instanceof String ? (String) rawVersion : null;
    // Needs at least "major.minor" with every part numeric.
    boolean versionSupported = false;
    if (version != null) {
      List rawParts = StringUtils.split(version, new char[] {'.'});
      ArrayList<Integer> parts = new ArrayList<>(CollectionUtils.sizeOrDefault(rawParts));
      boolean allNumeric = true;
      // Each dot-separated part is parsed as a signed decimal int. An empty part, a lone sign, a
      // non-digit or an overflow gives null and makes the version unsupported; for example,
      // 0.118.0-beta fails on its last part.
      for (Object item : rawParts) {
        String rawPart = (String) item;
        int length = rawPart.length();
        Integer number = null;
        parse:
        if (length != 0) {
          char first = rawPart.charAt(0);
          // Digits are accumulated as a negative number so that Integer.MIN_VALUE can be reached.
          // limit is MIN_VALUE after a leading minus and -Integer.MAX_VALUE otherwise.
          int limit = -2147483647;
          int start;
          boolean negative;
          if (first < '0') {
            if (length == 1) {
              break parse;
            }
            if (first == '-') {
              negative = true;
              limit = Integer.MIN_VALUE;
            } else if (first == '+') {
              negative = false;
            } else {
              break parse;
            }
            start = 1;
          } else {
            negative = false;
            start = 0;
          }
          // A loose first bound, tightened to limit / 10 the first time the value drops below it;
          // only after that does dropping below it mean overflow.
          int limitBeforeMultiply = -59652323;
          int accumulated = 0;
          for (int index = start; index < length; index++) {
            int digit = Character.digit((int) rawPart.charAt(index), 10);
            if (digit < 0) {
              break parse;
            }
            if (accumulated < limitBeforeMultiply) {
              if (limitBeforeMultiply != -59652323) {
                break parse;
              }
              limitBeforeMultiply = limit / 10;
              if (accumulated < limitBeforeMultiply) {
                break parse;
              }
            }
            int multiplied = accumulated * 10;
            // multiplied - digit must not pass limit. For example, "109" goes 0, -1, -10, -109 and
            // is then negated to 109.
            if (multiplied < limit + digit) {
              break parse;
            }
            accumulated = multiplied - digit;
          }
          number = negative ? accumulated : -accumulated;
        }
        if (number == null) {
          allNumeric = false;
          break;
        }
        parts.add(number);
      }
      if (allNumeric && parts.size() >= 2) {
        int major = parts.get(0);
        int minor = parts.get(1);
        int patch = 2 < parts.size() ? parts.get(2) : 0;
        // Unsupported means major 0 or below with a minor under 109, or minor 109 with a negative
        // patch. So 0.108.5 fails, while 0.109 (patch 0), 0.118.0 and 1.0 pass.
        versionSupported = !(major <= 0 && minor <= 109 && (minor != 109 || patch < 0));
      }
    }
    // The first failing check decides the status, so a missing package hides every later problem.
    String status;
    if (!installed) {
      status = "termux_missing";
    } else if (!versionSupported) {
      status = "termux_version_unsupported";
    } else if (!serviceResolvable) {
      status = "run_command_service_unavailable";
    } else if (!grantedValue) {
      status = "run_command_permission_required";
    } else if (!cleanupClean) {
      status = "prior_session_not_clean";
    } else {
      status = "available";
    }
    // externalAppsPolicy and pythonAvailable are fixed values here and are not probed.
    return MapUtils.mapOf(
        new Pair("status", status),
        new Pair("termuxInstalled", installed),
        new Pair("versionCode", termux.get("versionCode")),
        new Pair("versionName", version),
        new Pair("serviceResolvable", serviceResolvable),
        new Pair("runCommandPermissionGranted", grantedValue),
        new Pair("permissionRequestPending", permissionRequestPending),
        new Pair("externalAppsPolicy", "unknown"),
        new Pair("pythonAvailable", null),
        new Pair(
            "canOpen",
            installed
                && serviceResolvable
                && versionSupported
                && grantedValue
                && cleanupClean),
        new Pair("activeState", activeSessionState));
  }

  /**
   * Reads newline-terminated JSON frames until the session turns terminal, the stream ends, an
   * exit frame arrives or a check fails. Each frame must pass, in order, size and encoding checks,
   * an exact key set for its kind, the full scope identity, the expected inbound sequence and
   * kind-specific rules. Only then is its base64 payload decoded and acted on.
   */
  public final void readFrames(BridgeSession session, BufferedInputStream input)
      throws IOException, NoSuchAlgorithmException, JSONException {
    while (!session.terminal.get()) {
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      JSONObject frame;
      while (true) {
        int read = input.read();
        // End of stream between frames ends reading normally; inside a frame it fails with
        // PARTIAL_FRAME.
        if (read < 0) {
          if (line.size() != 0) {
            Guards.throwFailure("PARTIAL_FRAME");
            return;
          }
          frame = null;
          break;
        }
        if (read != '\n') {
          // A carriage return anywhere fails, so CRLF line endings are not accepted. The line may
          // hold at most 1048575 bytes, which with the newline makes 1048576.
          if (read != '\r' && line.size() < 1048575) {
            line.write(read);
            continue;
          }
          Guards.throwFailure("FRAME_TOO_LARGE_OR_INVALID_LINE_ENDING");
          return;
        }
        byte[] bytes = line.toByteArray();
        // An empty line fails with FRAME_SIZE_INVALID rather than being skipped.
        if (bytes.length == 0 || bytes.length + 1 > 1048576) {
          Guards.throwFailure("FRAME_SIZE_INVALID");
          return;
        }
        String text;
        try {
          // A fresh decoder set to REPORT turns malformed or unmappable bytes into a failure
          // instead of replacement characters.
          CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
          CodingErrorAction action = CodingErrorAction.REPORT;
          text =
              decoder.onMalformedInput(action).onUnmappableCharacter(action)
                  .decode(ByteBuffer.wrap(bytes)).toString();
        } catch (Exception failure) {
          Guards.throwFailure("FRAME_UTF8_INVALID");
          return;
        }
        try {
          frame = new JSONObject(text);
        } catch (JSONException failure) {
          Guards.throwFailure("FRAME_JSON_INVALID");
          return;
        }
        break;
      }
      if (frame == null) {
        return;
      }
      ExecutionIntent scope = session.scope;
      long expectedSeq = session.nextInboundSeq;
      // Starts from the common frame keys. exit and error add their own keys, and any other kind
      // empties the set so the frame fails.
      Set allowedKeys = FrameProtocol.FRAME_KEYS;
      String kind = frame.optString("kind");
      if (kind != null) {
        switch (kind) {
          case "deviceCancel":
          case "stderr":
          case "stdout":
          case "deviceRequest":
            break;
          case "exit":
            allowedKeys =
                SetUtils.union(
                    allowedKeys,
                    SetUtils.setOf(new String[] {"exitCode", "cleanupState", "cleanupConfirmed"}));
            break;
          case "error":
            allowedKeys =
                SetUtils.union(allowedKeys, SetUtils.setOf(new String[] {"errorCode", "resultKnown"}));
            break;
          default:
            allowedKeys = EmptySet.INSTANCE;
            break;
        }
      } else {
        allowedKeys = EmptySet.INSTANCE;
      }
      if (allowedKeys.isEmpty()) {
        Guards.throwFailure("FRAME_INVALID");
        return;
      }
      Iterator<String> keys = frame.keys();
      // The frame's keys must equal the allowed set exactly, so an exit frame without
      // cleanupConfirmed, or a stdout frame with an extra field, fails.
      if (!CollectionHelpers.toSet(CollectionHelpers.asSequence(keys)).equals(allowedKeys)) {
        Guards.throwFailure("FRAME_INVALID");
        return;
      }
      // The version must be exactly 1 and every identity field must equal the session scope; the
      // numbers are read through exactLong.
      Long version = FrameProtocol.exactLong(frame.opt("v"));
      if (version == null
          || version.longValue() != 1L
          || !Checks.areEqual(frame.optString("streamId"), scope.streamId)
          || !Checks.areEqual(frame.optString("taskId"), scope.taskId)
          || !Checks.areEqual(frame.optString("sessionId"), scope.sessionId)) {
        Guards.throwFailure("SCOPE_MISMATCH");
        return;
      }
      Long generation = FrameProtocol.exactLong(frame.opt("generation"));
      if (generation == null || generation.longValue() != scope.generation) {
        Guards.throwFailure("SCOPE_MISMATCH");
        return;
      }
      Long accountEpoch = FrameProtocol.exactLong(frame.opt("accountEpoch"));
      if (accountEpoch == null
          || accountEpoch.longValue() != scope.accountEpoch
          || !Checks.areEqual(frame.optString("accountScopeId"), scope.accountScopeId)
          || !Checks.areEqual(frame.optString("workspaceGrantId"), scope.workspaceGrantId)) {
        Guards.throwFailure("SCOPE_MISMATCH");
        return;
      }
      Long seq = FrameProtocol.exactLong(frame.opt("seq"));
      // The inbound seq must equal nextInboundSeq, so a skipped, repeated or reordered frame ends
      // reading with SEQUENCE_MISMATCH.
      if (seq == null || seq.longValue() != expectedSeq) {
        Guards.throwFailure("SEQUENCE_MISMATCH");
        return;
      }
      if (Checks.areEqual(kind, "error")) {
        String errorCode = frame.optString("errorCode");
        // The peer's error code must be an upper-case code of at most 64 characters, and
        // resultKnown must be false.
        if (!Pattern.compile("[A-Z][A-Z0-9_]{0,63}").matcher(errorCode).matches()
            || !Checks.areEqual(frame.opt("resultKnown"), Boolean.FALSE)) {
          Guards.throwFailure("FRAME_INVALID");
          return;
        }
      } else if (Checks.areEqual(kind, "exit")) {
        String cleanupState = frame.optString("cleanupState");
        boolean cleanupConfirmed = Checks.areEqual(frame.opt("cleanupConfirmed"), Boolean.TRUE);
        // cleanupConfirmed must be true exactly when cleanupState is confirmed; for example,
        // unknown with cleanupConfirmed true fails.
        if (FrameProtocol.exactLong(frame.opt("exitCode")) == null
            || !SetUtils.setOf(new String[] {"confirmed", "unknown"}).contains(cleanupState)
            || cleanupConfirmed != Checks.areEqual(cleanupState, "confirmed")) {
          Guards.throwFailure("FRAME_INVALID");
          return;
        }
      }
      // The counter advances before the payload checks, so a frame that fails later has still used
      // its number.
      session.nextInboundSeq += 1L;
      String payloadText = frame.optString("payloadBase64", "");
      // The payload must be canonical padded base64 of at most 955736 characters, which is
      // ceil(716800 / 3) * 4. A missing payloadBase64 yields an empty payload.
      if (!Pattern.compile("(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?").matcher(payloadText).matches() || payloadText.length() > 955736) {
        Guards.throwFailure("PAYLOAD_BASE64_INVALID");
        return;
      }
      byte[] payload;
      try {
        payload = Base64.decode(payloadText, Base64.NO_WRAP);
        // 955736 characters can decode to 716802 bytes, so the decoded length is checked against
        // the 716800-byte cap again.
        if (payload.length > 716800) {
          throw new DetailedIOException("PAYLOAD_TOO_LARGE");
        }
      } catch (IllegalArgumentException failure) {
        Guards.throwFailure("PAYLOAD_BASE64_INVALID");
        return;
      }
      if (kind == null) {
        continue;
      }
      switch (kind) {
        // The payload must be a JSON object with exactly kind, callId and argumentsSha256, where
        // kind is cancel, callId has the id format and the hash is 64 lower-case hex digits. The
        // cancel is applied only when the hash matches the pending call's; either way a
        // deviceCancel event reports whether it was accepted.
        case "deviceCancel": {
          JSONObject request;
          try {
            request = new JSONObject(new String(payload, Encodings.UTF_8));
          } catch (Exception failure) {
            Guards.throwFailure("DEVICE_CANCEL_INVALID");
            return;
          }
          Iterator<String> requestKeys = request.keys();
          if (!CollectionHelpers.toSet(CollectionHelpers.asSequence(requestKeys)).equals(deviceCancelKeys)
              || !Checks.areEqual(request.optString("kind"), "cancel")) {
            Guards.throwFailure("DEVICE_CANCEL_INVALID");
            return;
          }
          String callId = request.optString("callId");
          String argumentsSha256 = request.optString("argumentsSha256");
          if (!matchesIdFormat(callId)
              || !Pattern.compile("[0-9a-f]{64}").matcher(argumentsSha256).matches()) {
            Guards.throwFailure("DEVICE_CANCEL_INVALID");
            return;
          }
          PendingCall pendingCall = (PendingCall) session.pendingCalls.get(callId);
          if (pendingCall != null && pendingCall.call.argumentsSha256.equals(argumentsSha256)) {
            pendingCall.cancel(cancelExecutor);
            postEvent(
                session,
                MapUtils.mapOf(
                    new Pair("event", "deviceCancel"),
                    new Pair("callId", callId),
                    new Pair("accepted", pendingCall.cancelAccepted())));
            continue;
          }
          postEvent(
              session,
              MapUtils.mapOf(
                  new Pair("event", "deviceCancel"),
                  new Pair("callId", callId),
                  new Pair("accepted", Boolean.FALSE)));
          continue;
        }
        case "stderr":
        case "stdout":
          break;
        // A device request runs only after an outstanding grant that validates against it has been
        // consumed. Otherwise a CALL_NOT_AUTHORIZED result is sent back and nothing runs.
        case "deviceRequest": {
          JSONObject request;
          try {
            request = new JSONObject(new String(payload, Encodings.UTF_8));
          } catch (Exception failure) {
            Guards.throwFailure("DEVICE_REQUEST_INVALID");
            return;
          }
          // The outstanding grant is consumed only by a request it authorizes.
          LocalInvocationGrant grant;
          synchronized (session.grantLock) {
            grant = session.grant;
            if (grant != null && grant.isValidFor(session.scope, request, session.capabilities)) {
              ReplayGuard guard = session.grantReplayGuard;
              // The replay guard must still name this grant's call id. Both are cleared together,
              // so the grant cannot serve a second request.
              if (Checks.areEqual(guard.current, grant.callId)) {
                guard.current = null;
                session.grant = null;
              } else {
                grant = null;
              }
            } else {
              grant = null;
            }
          }
          if (grant == null) {
            JSONObject authorization = request.optJSONObject("authorization");
            // The denial echoes the request's authorization callId, or an empty string when there
            // is no authorization object.
            String callId = authorization != null ? authorization.optString("callId") : null;
            if (callId == null) {
              callId = "";
            }
            String argumentsSha256 = request.optString("argumentsSha256");
            JSONObject denied =
                new JSONObject()
                    .put("isError", true)
                    .put(
                        "content",
                        new JSONArray()
                            .put(new JSONObject().put("type", "text")
                                .put("text", "CALL_NOT_AUTHORIZED")));
            sendDeviceResult(session, callId, argumentsSha256, denied);
            continue;
          }
          PhoneTaskScope taskScope;
          // The phone scope is read once under stateLock. Only a builtinMcp session whose scope
          // equals the bound phone scope may run a call.
          synchronized (this.stateLock) {
            taskScope = this.activeScope;
          }
          if (session.launchMode.equals("builtinMcp")
              && taskScope != null
              && sameScope(taskScope, session.scope)) {
            ToolCall call;
            try {
              JSONObject callArguments = request.getJSONObject("arguments");
              // The call is built from the grant's fields and takes only its arguments from the
              // request, so the tool and identity are those the grant carried.
              call =
                  ToolCall.create(
                      grant.callId,
                      grant.tool,
                      grant.taskId,
                      session.scope.sessionId,
                      grant.generation,
                      grant.accountEpoch,
                      grant.accountScopeId,
                      grant.argumentsSha256,
                      grant.expiresAtMs,
                      callArguments);
            } catch (Exception failure) {
              failCall(session, grant.callId, grant.argumentsSha256, "PHONE_INVOCATION_INVALID");
              continue;
            }
            PendingCall pendingCall = new PendingCall(call, taskScope);
            // Only one phone call may run at a time.
            if (session.pendingCalls.isEmpty()
                && session.pendingCalls.putIfAbsent(grant.callId, pendingCall) == null) {
              try {
                // The stream executor has no queue, so this is rejected while another call still
                // holds its thread. The entry is then removed, only if it is still this call,
                // before a busy reply is sent.
                streamExecutor.execute(new CleanupTask(this, session, pendingCall, 5));
                continue;
              } catch (RejectedExecutionException failure) {
                session.pendingCalls.remove(grant.callId, pendingCall);
                failCall(session, grant.callId, grant.argumentsSha256, "PHONE_CALL_BUSY");
                continue;
              }
            }
            failCall(session, grant.callId, grant.argumentsSha256, "PHONE_CALL_BUSY");
            continue;
          }
          failCall(session, grant.callId, grant.argumentsSha256, "PHONE_TASK_SCOPE_REQUIRED");
          continue;
        }
        case "exit": {
          // exitCode was checked above to be integral. The session becomes exited only when
          // cleanup is confirmed and unknown otherwise, and reading stops after the event.
          int exitCode = frame.optInt("exitCode");
          boolean confirmed =
              Checks.areEqual(frame.optString("cleanupState"), "confirmed")
                  && frame.optBoolean("cleanupConfirmed");
          session.terminal.set(true);
          session.state = confirmed ? "exited" : "unknown";
          BridgeSessionStore.instance.transitionState(
              this.activity, session.scope, session.state, true, exitCode, confirmed);
          postEvent(
              session,
              MapUtils.mapOf(
                  new Pair("event", "exit"),
                  new Pair("exitCode", exitCode),
                  new Pair("cleanupState", frame.optString("cleanupState")),
                  new Pair("cleanupConfirmed", confirmed)));
          return;
        }
        case "error":
          // A peer error is reported with resultKnown false, and reading continues.
          postEvent(
              session,
              MapUtils.mapOf(
                  new Pair("event", "error"),
                  new Pair("errorCode", frame.optString("errorCode")),
                  new Pair("resultKnown", Boolean.FALSE)));
          continue;
        default:
          continue;
      }
      // Reached only for stdout and stderr: the decoded bytes and the frame's seq go into the
      // event.
      postEvent(
          session,
          MapUtils.mapOf(
              new Pair("event", frame.optString("kind")),
              new Pair("data", payload),
              new Pair("seq", frame.optLong("seq"))));
    }
  }

  /**
   * Answers at once when the permission is already granted. Otherwise it requires the package to
   * be installed, the service resolvable and the version not unsupported, and it refuses while a
   * request is pending. It replies requested true before asking the system, so the reply does not
   * wait for the user's choice.
   */
  public final void requestRunCommandPermission(MethodResult result) {
    if (activity.checkSelfPermission("com.termux.permission.RUN_COMMAND")
        == PackageManager.PERMISSION_GRANTED) {
      result.success(
          MapUtils.mapOf(
              new Pair("granted", Boolean.TRUE),
              new Pair("requested", Boolean.FALSE)));
      return;
    }
    Map availability = probeTermux();
    if (!(Checks.areEqual(availability.get("termuxInstalled"), Boolean.TRUE)
        && Checks.areEqual(availability.get("serviceResolvable"), Boolean.TRUE)
        && !Checks.areEqual(availability.get("status"), "termux_version_unsupported"))) {
      Guards.throwFailure("TERMUX_UNAVAILABLE");
      return;
    }
    if (permissionRequestPending) {
      Guards.throwFailure("PERMISSION_REQUEST_PENDING");
      return;
    }
    permissionRequestPending = true;
    result.success(
        MapUtils.mapOf(
            new Pair("granted", Boolean.FALSE),
            new Pair("requested", Boolean.TRUE)));
    activity.requestPermissions(
        new String[] {"com.termux.permission.RUN_COMMAND"},
        PERMISSION_REQUEST_CODE);
  }

  /**
   * Parses the stream identity with the stream id required, then requires the active session to
   * have the same identity and not be terminal. Each of the three failures has its own code.
   */
  public final BridgeSession findSession(Map map) {
    ExecutionIntent requested = parseStreamScope(map, false);
    BridgeSession session = this.activeSession;
    if (session == null) {
      Guards.throwFailure("SESSION_NOT_FOUND");
      return null;
    }
    if (!FrameProtocol.sameStreamIdentity(session.scope, requested)) {
      Guards.throwFailure("SCOPE_MISMATCH");
      return null;
    }
    if (session.terminal.get()) {
      Guards.throwFailure("SESSION_TERMINAL");
      return null;
    }
    return session;
  }

  /**
   * Marks the session pending before queuing, so status reads see pending at once. If the cleanup
   * executor refuses, because eight tasks are already waiting or it is shut down, the release is
   * abandoned: pendingCleanup is cleared and cleanupUnknown is set, which cleanupState then
   * reports for every session.
   */
  public final void scheduleCleanup(
      PhoneTaskScope scope,
      BridgeSession session) {
    if (session != null) {
      session.phoneCleanupState = "pending";
    }
    try {
      cleanupExecutor.execute(new CleanupTask(this, scope, session, 6));
    } catch (RejectedExecutionException failure) {
      synchronized (stateLock) {
        pendingCleanup = false;
        cleanupUnknown = true;
      }
      if (session != null) {
        session.phoneCleanupState = "cleanupUnknown";
      }
    }
  }

  /**
   * The unchecked cast to T is erased, so any Throwable, checked or not, is thrown as it is. The
   * RuntimeException return type lets callers write throw sneakyThrow(t) so the compiler sees the
   * branch end.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}

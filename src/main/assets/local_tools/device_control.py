# Sends phone calls from the tools process to the app. Each call goes out as a device request
# envelope (authorization, tool, arguments, canonicalArgumentsJson, argumentsSha256) on the pipe
# that the bootstrap names in XIXU_DEVICE_FDS ("read,write"), which relays it as a deviceRequest
# frame; the app's deviceResult {callId, argumentsSha256, result} comes back on the other pipe.
import hashlib, json, os, threading

_lock = threading.Lock()
_waiting = {}
_out = None


def available():
    return "XIXU_DEVICE_FDS" in os.environ


def canonical_json(arguments):
    return json.dumps(arguments, sort_keys=True, separators=(",", ":"), ensure_ascii=False)


def _read(results):
    for line in results:
        message = json.loads(line)
        with _lock:
            slot = _waiting.get(message.get("callId"))
        if slot is not None:
            slot[1] = message.get("result")
            slot[0].set()


def _send(message):
    global _out
    with _lock:
        if _out is None:
            read_fd, write_fd = (int(fd) for fd in os.environ["XIXU_DEVICE_FDS"].split(","))
            _out = os.fdopen(write_fd, "w")
            threading.Thread(target=_read, args=(os.fdopen(read_fd, "rb"),), daemon=True).start()
        _out.write(json.dumps(message) + "\n")
        _out.flush()


def call(tool, arguments, authorization):
    """Returns the call's result, an MCP tool result (content, isError)."""
    canonical = canonical_json(arguments)
    sha = hashlib.sha256(canonical.encode("utf-8")).hexdigest()
    call_id = authorization.get("callId", "") if isinstance(authorization, dict) else ""
    slot = [threading.Event(), None]
    with _lock:
        _waiting[call_id] = slot
    try:
        _send({"authorization": authorization, "tool": tool, "arguments": arguments,
               "canonicalArgumentsJson": canonical, "argumentsSha256": sha})
        slot[0].wait()
        return slot[1]
    finally:
        with _lock:
            _waiting.pop(call_id, None)


def cancel(call_id, arguments_sha256):
    _send({"kind": "cancel", "callId": call_id, "argumentsSha256": arguments_sha256})

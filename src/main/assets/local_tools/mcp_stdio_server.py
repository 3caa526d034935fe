# MCP server over stdio (one JSON-RPC message a line). It serves the five phone tools when the
# session has device control; each tools/call carries the authorization the app accepted for it in
# params._meta.authorization and runs through device_control.
import hashlib, json, sys, threading

import device_control

VERSIONS = ("2024-11-05", "2025-03-26", "2025-06-18")
TOOLS = {
    "phone.observe": "Observe the phone: the foreground app, the display and, when the task allows, a screenshot.",
    "phone.open_app": "Open one of the task's apps on the phone.",
    "phone.act": "Act on the phone screen; text input only when the task allows it.",
    "phone.status": "The state of phone control for the current task.",
    "phone.command": "Run a shell command on the phone, when the task allows it.",
}
_write_lock = threading.Lock()
_running = {}


def send(message):
    with _write_lock:
        sys.stdout.write(json.dumps(message) + "\n")
        sys.stdout.flush()


def reply(request_id, result=None, error=None):
    message = {"jsonrpc": "2.0", "id": request_id}
    if error is None:
        message["result"] = result
    else:
        message["error"] = {"code": error[0], "message": error[1]}
    send(message)


def tools():
    if not device_control.available():
        return []
    return [{"name": name, "description": text, "inputSchema": {"type": "object"}} for name, text in TOOLS.items()]


def call_tool(request_id, params):
    name, arguments = params.get("name"), params.get("arguments") or {}
    authorization = (params.get("_meta") or {}).get("authorization")
    if name not in TOOLS or not device_control.available() or not isinstance(arguments, dict):
        return reply(request_id, error=(-32602, "Unknown tool or invalid arguments"))
    call_id = authorization.get("callId", "") if isinstance(authorization, dict) else ""
    sha = hashlib.sha256(device_control.canonical_json(arguments).encode("utf-8")).hexdigest()
    _running[json.dumps(request_id)] = (call_id, sha)
    try:
        reply(request_id, device_control.call(name, arguments, authorization))
    finally:
        _running.pop(json.dumps(request_id), None)


def handle(message):
    method, params, request_id = message.get("method"), message.get("params") or {}, message.get("id")
    if method == "initialize":
        version = params.get("protocolVersion")
        reply(request_id, {"protocolVersion": version if version in VERSIONS else VERSIONS[-1],
                           "capabilities": {"tools": {}},
                           "serverInfo": {"name": "xixu-local-tools", "version": "1"}})
    elif method == "ping":
        reply(request_id, {})
    elif method == "tools/list":
        reply(request_id, {"tools": tools()})
    elif method == "tools/call":
        threading.Thread(target=call_tool, args=(request_id, params), daemon=True).start()
    elif method == "notifications/cancelled":
        running = _running.get(json.dumps(params.get("requestId")))
        if running is not None:
            device_control.cancel(*running)
    elif request_id is not None:
        reply(request_id, error=(-32601, "Method not found"))


def main():
    for line in sys.stdin.buffer:
        if not line.strip():
            continue
        try:
            message = json.loads(line)
        except ValueError:
            reply(None, error=(-32700, "Parse error"))
            continue
        if isinstance(message, dict):
            handle(message)
        else:
            reply(None, error=(-32600, "Invalid request"))


if __name__ == "__main__":
    main()

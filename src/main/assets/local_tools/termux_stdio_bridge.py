# Local tools bootstrap, run by Termux as: python3 -c SOURCE PORT TOKEN
# It connects back to the app on 127.0.0.1:PORT, proves TOKEN, reads the start frame (the launch
# config), starts the tools process in its own process group and relays its stdin, stdout and
# stderr as frames until it ends; then it confirms that the group is gone and sends the exit frame.
import base64, hashlib, json, os, queue, shutil, signal, socket, subprocess, sys, tempfile, threading, time

SCOPE_KEYS = ("streamId", "taskId", "sessionId", "generation", "accountEpoch", "accountScopeId", "workspaceGrantId")


class Link:
    def __init__(self, sock, scope):
        self.sock, self.scope, self.seq, self.lock, self.done = sock, scope, 0, threading.Lock(), False

    def send(self, kind, data=b"", last=False, **extra):
        with self.lock:
            if self.done:
                return
            self.seq += 1
            frame = dict(self.scope, v=1, seq=self.seq, kind=kind, payloadBase64=base64.b64encode(data).decode("ascii"), **extra)
            self.done = last
            try:
                self.sock.sendall((json.dumps(frame, separators=(",", ":")) + "\n").encode("ascii"))
            except OSError:
                self.done = True


def signal_group(pgid, sig):
    try:
        os.killpg(pgid, sig)
        return True
    except ProcessLookupError:
        return False
    except OSError:
        return True


def group_gone(pgid, seconds):
    end = time.monotonic() + seconds
    while signal_group(pgid, 0):
        if time.monotonic() > end:
            return False
        time.sleep(0.05)
    return True


def pump(link, kind, stream):
    while True:
        data = os.read(stream.fileno(), 65536)
        if not data:
            return
        link.send(kind, data)


def feed_stdin(child, inbox):
    try:
        while True:
            data = inbox.get()
            if data is None:
                break
            child.stdin.write(data)
            child.stdin.flush()
    except OSError:
        pass
    try:
        child.stdin.close()
    except OSError:
        pass


def relay_device(link, requests):
    # Lines from device_control.py: a cancel object or a device request envelope.
    for line in requests:
        line = line.strip()
        if line:
            link.send("deviceCancel" if json.loads(line).get("kind") == "cancel" else "deviceRequest", line)


def read_frames(reader, child, inbox, device_out, state):
    expected = 2
    try:
        for line in reader:
            frame = json.loads(line)
            if frame.get("v") != 1 or frame.get("seq") != expected:
                break
            expected += 1
            kind, data = frame.get("kind"), base64.b64decode(frame.get("payloadBase64", ""), validate=True)
            if kind == "stdin":
                inbox.put(data)
            elif kind == "close":
                inbox.put(None)
            elif kind == "cancel":
                signal_group(child.pid, signal.SIGTERM)
            elif kind == "deviceResult" and device_out is not None:
                try:
                    device_out.write(data + b"\n")
                    device_out.flush()
                except OSError:
                    pass
    except (OSError, ValueError):
        pass
    # The app is gone or spoke out of turn: nobody can be told the result, so the group is ended.
    state["lost"] = True
    signal_group(child.pid, signal.SIGKILL)
    inbox.put(None)


def main():
    port, token = int(sys.argv[1]), sys.argv[2]
    sock = socket.create_connection(("127.0.0.1", port), 15)
    sock.sendall((token + "\n").encode("ascii"))
    reader = sock.makefile("rb")
    if reader.readline() != b"OK\n":
        return 1
    sock.settimeout(None)
    start = json.loads(reader.readline())
    if start.get("kind") != "start" or start.get("seq") != 1:
        return 1
    link = Link(sock, {key: start[key] for key in SCOPE_KEYS})
    config = json.loads(base64.b64decode(start["payloadBase64"]))
    folder = tempfile.mkdtemp(prefix="xixu-local-tools-")
    try:
        for row in config["assetManifest"]:
            data = base64.b64decode(config["assets"][row["assetPath"]])
            if len(data) != row["bytes"] or hashlib.sha256(data).hexdigest() != row["sha256"]:
                raise ValueError("asset " + row["assetPath"])
            with open(os.path.join(folder, row["assetPath"]), "wb") as f:
                f.write(data)
        return run(link, reader, config, folder)
    finally:
        shutil.rmtree(folder, ignore_errors=True)


def run(link, reader, config, folder):
    env, fds, device_in, device_out = dict(os.environ), (), None, None
    root = config["workspaceRoot"]
    if config["launchMode"] == "builtinMcp":
        # Run as a file, so the checked modules beside it come first on sys.path, before the workspace.
        argv, cwd = [sys.executable, os.path.join(folder, config["entryModule"] + ".py")], root
        if config["capabilities"].get("deviceControl"):
            request_r, request_w = os.pipe()
            result_r, result_w = os.pipe()
            fds = (request_w, result_r)
            env["XIXU_DEVICE_FDS"] = "%d,%d" % (result_r, request_w)
    else:
        stdio = config["userStdio"]
        argv = [sys.executable, os.path.join(folder, "process_guard.py"), stdio["program"]] + stdio["arguments"]
        cwd = os.path.normpath(os.path.join(root, stdio["cwdRelative"]))
        env.update(stdio["environment"])
    try:
        child = subprocess.Popen(argv, cwd=cwd, env=env, stdin=subprocess.PIPE, stdout=subprocess.PIPE,
                                 stderr=subprocess.PIPE, start_new_session=True, pass_fds=fds)
    except OSError:
        link.send("error", errorCode="CHILD_START_FAILED", resultKnown=False)
        link.send("exit", last=True, exitCode=127, cleanupState="confirmed", cleanupConfirmed=True)
        return 0
    if fds:
        os.close(request_w)
        os.close(result_r)
        device_in, device_out = os.fdopen(request_r, "rb"), os.fdopen(result_w, "wb")
        threading.Thread(target=relay_device, args=(link, device_in), daemon=True).start()
    inbox, state = queue.Queue(), {}
    pumps = [threading.Thread(target=pump, args=(link, kind, stream), daemon=True)
             for kind, stream in (("stdout", child.stdout), ("stderr", child.stderr))]
    for thread in pumps + [threading.Thread(target=feed_stdin, args=(child, inbox), daemon=True),
                           threading.Thread(target=read_frames, args=(reader, child, inbox, device_out, state), daemon=True)]:
        thread.start()
    code = child.wait()
    for thread in pumps:
        thread.join(2)
    confirmed = group_gone(child.pid, 2)
    if not confirmed:
        signal_group(child.pid, signal.SIGKILL)
        confirmed = group_gone(child.pid, 2)
    if not state.get("lost"):
        link.send("exit", last=True, exitCode=128 - code if code < 0 else code,
                  cleanupState="confirmed" if confirmed else "unknown", cleanupConfirmed=confirmed)
    return 0


if __name__ == "__main__":
    sys.exit(main())

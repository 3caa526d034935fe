# Runs the user's program in place of this process: python3 process_guard.py PROGRAM [ARGUMENTS...]
# The bootstrap starts it as the leader of a new process group, so after the exec the program
# itself leads the group that the bootstrap ends and confirms gone.
import os, signal, sys


def main():
    # Python ignores SIGPIPE and handles SIGINT itself; the program gets the default dispositions.
    for sig in (signal.SIGPIPE, signal.SIGINT, signal.SIGTERM):
        signal.signal(sig, signal.SIG_DFL)
    if len(sys.argv) < 2:
        sys.stderr.write("process_guard: no program\n")
        return 127
    try:
        os.execv(sys.argv[1], sys.argv[1:])
    except OSError as error:
        sys.stderr.write("process_guard: %s: %s\n" % (sys.argv[1], error.strerror))
        return 127


if __name__ == "__main__":
    sys.exit(main())

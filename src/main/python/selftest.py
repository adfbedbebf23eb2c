"""Checks that the backend can run here; run() returns the result as JSON text."""
import json
import sys
import tempfile


def _check(name, test):
    try:
        return {"name": name, "passed": True, "detail": str(test())}
    except Exception as error:
        return {"name": name, "passed": False, "detail": "%s: %s" % (type(error).__name__, error)}


def _flask():
    import flask
    return getattr(flask, "__version__", "installed")


def _temp_dir():
    with tempfile.TemporaryFile() as handle:
        handle.write(b"ok")
        handle.seek(0)
        return handle.read().decode()


def run():
    checks = [
        _check("python", lambda: sys.version.split()[0]),
        _check("flask", _flask),
        _check("temp_dir", _temp_dir),
    ]
    return json.dumps({"overall_passed": all(c["passed"] for c in checks), "checks": checks}, indent=2)

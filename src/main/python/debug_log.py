"""Sends the backend's log records to <logDir>/python_<suffix>.log."""
import logging
import os


def configure(log_dir, suffix):
    os.makedirs(log_dir, exist_ok=True)
    path = os.path.join(log_dir, "python_%s.log" % suffix)
    handler = logging.FileHandler(path, encoding="utf-8")
    handler.setFormatter(logging.Formatter("%(asctime)s %(levelname)s %(name)s: %(message)s"))
    root = logging.getLogger()
    root.setLevel(logging.DEBUG)
    root.addHandler(handler)
    logging.getLogger("debug_log").info("logging to %s", path)
    return path

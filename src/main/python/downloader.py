"""The local backend: Flask on 127.0.0.1:5000 serving the page that the app's WebView shows."""
import html
import logging
import os
import threading

from flask import Flask
from werkzeug.serving import make_server

_server = None
_log = logging.getLogger("downloader")

_PAGE = """<!doctype html>
<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">
<title>下载管理</title>
<style>body{background:#090D16;color:#E5E7EB;font-family:sans-serif;margin:16px}
button{margin:4px 8px 12px 0;padding:8px 12px}li{margin:6px 0}</style></head>
<body><h2>下载内容</h2>
<button onclick="window.AndroidStorage.chooseDirectory()">选择公共文件夹</button>
<button onclick="share()">分享所选</button>
<ul>%s</ul>
<script>
function share() {
  var paths = [];
  document.querySelectorAll("input[name=file]:checked").forEach(function (box) { paths.push(box.value); });
  if (paths.length) { window.AndroidStorage.shareFiles(JSON.stringify(paths)); }
}
</script></body></html>
"""


def _page(downloads):
    names = sorted(n for n in os.listdir(downloads) if os.path.isfile(os.path.join(downloads, n)))
    items = "".join(
        '<li><label><input type="checkbox" name="file" value="%s"> %s (%d 字节)</label></li>'
        % (html.escape(os.path.join(downloads, n), quote=True), html.escape(n), os.path.getsize(os.path.join(downloads, n)))
        for n in names
    )
    return _PAGE % (items or "<li>暂无下载内容</li>")


def start(work_dir):
    """Starts the server once; downloads live in <work_dir>/downloads."""
    global _server
    downloads = os.path.join(work_dir, "downloads")
    os.makedirs(downloads, exist_ok=True)
    if _server is not None:
        return "running"
    app = Flask(__name__)
    app.add_url_rule("/", "index", lambda: _page(downloads))
    _server = make_server("127.0.0.1", 5000, app, threaded=True)
    threading.Thread(target=_server.serve_forever, name="flask", daemon=True).start()
    _log.info("serving %s on http://127.0.0.1:5000", downloads)
    return "started"

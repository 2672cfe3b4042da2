#!/usr/bin/env python3
"""Stand-in for the upload server of the XJ client's background upload (XJClient.getUserAllLocationData(userId,
spaceTime, uploadUrl) -> BackgroundDataUploader.startUpload -> POST of the device's Background records as JSON).
The real upload URL is the app's own server, which can't be had here.

  POST <any path>      body kept as received (JSON parsed when it is JSON) -> 200 {"ok": true}
  GET  /_stub/received -> 200 JSON list of {"path", "contentType", "body"} for every POST so far
  DELETE /_stub/received -> clears the list

Start:  python3 stubs/upload_server.py [--port 18090] [--host 127.0.0.1]
        (the first line printed is "listening on http://HOST:PORT")
"""

import argparse
import json
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

RECEIVED = []
LOCK = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def _send(self, code, obj):
        data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length).decode("utf-8", "replace")
        try:
            body = json.loads(raw)
        except ValueError:
            body = raw
        with LOCK:
            RECEIVED.append({"path": self.path, "contentType": self.headers.get("Content-Type"), "body": body})
        self._send(200, {"ok": True})

    def do_GET(self):
        if self.path.startswith("/_stub/received"):
            with LOCK:
                self._send(200, list(RECEIVED))
        else:
            self._send(404, {"error": "not found"})

    def do_DELETE(self):
        if self.path.startswith("/_stub/received"):
            with LOCK:
                RECEIVED.clear()
            self._send(200, {"ok": True})
        else:
            self._send(404, {"error": "not found"})

    def log_message(self, fmt, *args):
        pass


def main():
    p = argparse.ArgumentParser()
    p.add_argument("--port", type=int, default=18090)
    p.add_argument("--host", default="127.0.0.1")
    args = p.parse_args()
    srv = ThreadingHTTPServer((args.host, args.port), Handler)
    print("listening on http://%s:%d" % srv.server_address[:2], flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()

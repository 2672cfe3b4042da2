#!/usr/bin/env python3
"""Stand-in for two outside servers the SAILS SDK talks to (the maker's servers can't be had):

1. the SAILS cloud map server (jobs-and-formats.md section 3), as CloudClient / BuildingLoader /
   MapApiClient / SAILSCloudClient call it:
     GET /building/read/<id>            headers Authorization (token), Verifier, Version
                                          -> 200 {"name","_id","desc","upfloor","downfloor","pub","mapzip","mapzipUpdateTime"}
                                          -> 302 + message body when the token is not the building's token
     GET /building/getMapzip?mapzip=<n> same headers -> 200 zip (with Content-Length) of the building's map package
     GET /sdk/globalVersion/read        -> 200 {"android": "<version>"}
     GET /files/<id>.zip                -> 200 the same zip, no headers needed (a plain "map zip URL")
   Buildings come from a JSON config file (re-read on every request, so a test can change it while the
   server runs), e.g. {"globalVersion": "1.0",
                       "buildings": {"B001": {"token": "t0k3n", "package": "../src/main/assets/sample/B001",
                                              "mapzipUpdateTime": "2026-01-01T00:00:00", "name": "Sample"}}}
   "package" is a map package folder on disk (relative paths are relative to the config file); it is zipped
   so that index.xml lies at the top of the zip.
   Without --config the server serves every folder under --maps (default src/main/assets/sample) with token
   "sample-token" and the folder's modification time as update time.

2. the position tracking server (LocationMonitor / ServerUploader / LocationUploader):
     POST /sails/gps/receive  form userId, x, y, floorId, timestamp -> 200 "ok"; the form is kept
     GET  /sails/gps/list     -> 200 JSON list of every form received so far

   GET /_stub/requests lists every request served (method, path, headers) for checks.

Start:  python3 stubs/cloud_server.py [--port 18080] [--host 127.0.0.1] [--config FILE] [--maps DIR]
        (--port 0 picks a free port; the first line printed is "listening on http://HOST:PORT")
Point the SDK at it with -Dsails.server.url=http://127.0.0.1:18080 and
-Dsails.tracking.url=http://127.0.0.1:18080/sails/gps/receive .
"""

import argparse
import io
import json
import re
import os
import sys
import threading
import time
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse, unquote

DEFAULT_TOKEN = "sample-token"

state_lock = threading.Lock()
requests_log = []
positions = []


def load_config(args):
    """Return (globalVersion, {id: building}) with absolute package paths."""
    if args.config:
        with open(args.config, encoding="utf-8") as f:
            cfg = json.load(f)
        base = os.path.dirname(os.path.abspath(args.config))
        buildings = {}
        for bid, b in cfg.get("buildings", {}).items():
            b = dict(b)
            b["package"] = os.path.normpath(os.path.join(base, b["package"]))
            buildings[bid] = b
        return str(cfg.get("globalVersion", "1.0")), buildings
    buildings = {}
    if os.path.isdir(args.maps):
        for name in sorted(os.listdir(args.maps)):
            path = os.path.join(args.maps, name)
            if os.path.isfile(os.path.join(path, "index.xml")):
                buildings[name] = {"token": DEFAULT_TOKEN, "package": os.path.abspath(path),
                                   "mapzipUpdateTime": str(int(os.path.getmtime(path)))}
    return "1.0", buildings


def zip_name(bid, b):
    # a name that needs no escaping in the ?mapzip= query (the clients put it in the URL as it is)
    return re.sub(r"[^A-Za-z0-9._-]", "_", "%s-%s.zip" % (bid, b.get("mapzipUpdateTime", "0")))


def make_zip(folder):
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
        for root, dirs, files in os.walk(folder):
            dirs.sort()
            for fn in sorted(files):
                full = os.path.join(root, fn)
                z.write(full, os.path.relpath(full, folder))
    return buf.getvalue()


class Handler(BaseHTTPRequestHandler):
    server_version = "SAILSCloudStandIn/1.0"

    def log_message(self, fmt, *a):
        if self.server.verbose:
            sys.stderr.write("%s - %s\n" % (self.address_string(), fmt % a))

    def record(self):
        with state_lock:
            requests_log.append({"method": self.command, "path": self.path,
                                 "headers": {k: v for k, v in self.headers.items()},
                                 "time": time.time()})

    def send(self, status, body, ctype="application/json; charset=utf-8"):
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def refuse(self, message):
        # the clients expect 302 + a message body when the server refuses a request
        self.send(302, message, "text/plain; charset=utf-8")

    def check_token(self, bid, b):
        token = self.headers.get("Authorization")
        if not token or token != b.get("token"):
            self.refuse("token is not valid for building %s" % bid)
            return False
        if not self.headers.get("Version", "").startswith("android;"):
            self.refuse("unknown sdk version")
            return False
        return True

    def do_GET(self):
        self.record()
        url = urlparse(self.path)
        path = url.path
        gv, buildings = load_config(self.server.args)
        if path == "/sdk/globalVersion/read":
            return self.send(200, json.dumps({"android": gv}))
        if path.startswith("/building/read/"):
            bid = unquote(path[len("/building/read/"):])
            b = buildings.get(bid)
            if b is None:
                return self.refuse("building %s not found" % bid)
            if not self.check_token(bid, b):
                return
            return self.send(200, json.dumps({
                "name": b.get("name", bid), "_id": bid, "desc": b.get("desc", ""),
                "upfloor": int(b.get("upfloor", 2)), "downfloor": int(b.get("downfloor", 0)),
                "pub": bool(b.get("pub", True)), "mapzip": zip_name(bid, b),
                "mapzipUpdateTime": b.get("mapzipUpdateTime")}))
        if path == "/building/getMapzip":
            name = parse_qs(url.query).get("mapzip", [""])[0]
            for bid, b in buildings.items():
                if zip_name(bid, b) == name:
                    if not self.check_token(bid, b):
                        return
                    return self.send(200, make_zip(b["package"]), "application/zip")
            return self.refuse("map zip %s not found" % name)
        if path.startswith("/files/") and path.endswith(".zip"):
            bid = unquote(path[len("/files/"):-len(".zip")])
            b = buildings.get(bid)
            if b is None:
                return self.send(404, "not found", "text/plain")
            return self.send(200, make_zip(b["package"]), "application/zip")
        if path == "/sails/gps/list":
            with state_lock:
                return self.send(200, json.dumps(positions))
        if path == "/_stub/requests":
            with state_lock:
                return self.send(200, json.dumps(requests_log))
        self.send(404, "not found", "text/plain")

    def do_POST(self):
        self.record()
        path = urlparse(self.path).path
        length = int(self.headers.get("Content-Length", "0") or 0)
        body = self.rfile.read(length).decode("utf-8") if length > 0 else ""
        if path == "/sails/gps/receive":
            form = {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()}
            form["receivedAt"] = time.time()
            with state_lock:
                positions.append(form)
            return self.send(200, "ok", "text/plain")
        self.send(404, "not found", "text/plain")


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    p = argparse.ArgumentParser(description="SAILS cloud map server + tracking server stand-in")
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--port", type=int, default=18080)
    p.add_argument("--config", default=None, help="JSON file with the buildings (see top of this file)")
    p.add_argument("--maps", default=os.path.join(here, "..", "src", "main", "assets", "sample"),
                   help="folder of map packages (used without --config)")
    p.add_argument("--verbose", action="store_true")
    args = p.parse_args()
    srv = ThreadingHTTPServer((args.host, args.port), Handler)
    srv.daemon_threads = True
    srv.args = args
    srv.verbose = args.verbose
    print("listening on http://%s:%d" % (args.host, srv.server_address[1]), flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()

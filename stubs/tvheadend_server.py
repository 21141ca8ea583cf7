#!/usr/bin/env python3
"""Stand-in for the tvheadend server (not the real one): serves, on 127.0.0.1:9981, the two requests that
tvheadend manager makes, from the tvheadend folder given as argument.

  POST /api/channel/grid            {"entries": [...]}: each file of channel/config/ with "uuid", its file name
  GET  /play/stream/channel/<uuid>  200 and prints the channel it serves, 404 for an unknown channel

Usage: python3 stubs/tvheadend_server.py FOLDER
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FOLDER = sys.argv[1]


def channels():
    folder = os.path.join(FOLDER, "channel", "config")
    entries = []
    for name in sorted(os.listdir(folder)):
        with open(os.path.join(folder, name), encoding="utf-8") as f:
            entry = json.load(f)
        entry["uuid"] = name
        entries.append(entry)
    return entries


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body):
        data = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json" if code == 200 else "text/plain")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if self.path.split("?")[0] == "/api/channel/grid":
            self.answer(200, json.dumps({"entries": channels()}))
        else:
            self.answer(404, "not found")

    def do_GET(self):
        prefix = "/play/stream/channel/"
        if self.path.startswith(prefix):
            uuid = self.path[len(prefix):]
            channel = next((c for c in channels() if c["uuid"] == uuid), None)
            if channel is not None:
                print("play " + uuid + " " + json.dumps(channel.get("services", [])), flush=True)
                self.answer(200, "stream " + uuid)
                return
        self.answer(404, "not found")

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", 9981), Handler)
    print("listening on 127.0.0.1:9981", flush=True)
    server.serve_forever()

#!/usr/bin/env python3
"""Stand-in for the app's three API hosts (www.admin-api.example, www.status-api.example and
apps.video-api.example), which can't be had here. The app reaches it as the JVM's HTTP proxy
(-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so each request names its full URL.

    python3 stubs/server.py PORT [STATUS]

STATUS is what the admin API answers as "status": true or false (the default) as booleans, any
other word as that string. The videos come from videos.json beside this file."""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
VIDEOS = json.load(open(os.path.join(HERE, "videos.json")))
THUMB = open(os.path.join(HERE, "thumb.png"), "rb").read()
VIDEOS_URL = "http://apps.video-api.example/VideoStatus/videos.php"
LOVE_STATUS_URL = "http://www.status-api.example/videostatus/love_status.php"
CATEGORY_LIST_URL = "http://www.admin-api.example/AtoZ_admin/api/common_manage/categoryslist"
PAGE_SIZE = 15
SETTING = sys.argv[2] if len(sys.argv) > 2 else "false"
STATUS = {"true": True, "false": False}.get(SETTING, SETTING)


def video_bytes(url):
    """A video's bytes, made from its name."""
    return ("video " + url.rsplit("/", 1)[-1] + "\n").encode() * 256


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.route({})

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        self.route(parse_qs(self.rfile.read(length).decode()))

    def route(self, form):
        parts = urlsplit(self.path)
        address = f"{parts.scheme}://{parts.netloc}{parts.path}"
        if address == VIDEOS_URL and form:
            page = int(parse_qs(parts.query).get("page", ["1"])[0])
            category = form.get("category", [""])[0]
            found = [v for v in VIDEOS if v["category"] == category]
            answer = found[(page - 1) * PAGE_SIZE:page * PAGE_SIZE]
            if page * PAGE_SIZE < len(found):
                answer.append({"next": f"{VIDEOS_URL}?page={page + 1}"})
            self.send_json(answer)
        elif address == LOVE_STATUS_URL:
            self.send_json([v for v in VIDEOS if v["category"] == "Love"])
        elif address == CATEGORY_LIST_URL:
            self.send_json({"status": STATUS})
        elif any(v["thum"] == address for v in VIDEOS):
            self.send(200, THUMB, "image/png")
        elif any(v["url"] == address for v in VIDEOS):
            self.send(200, video_bytes(address), "video/mp4")
        else:
            self.send(404, b"not found", "text/plain")

    def send_json(self, data):
        self.send(200, json.dumps(data).encode(), "application/json; charset=utf-8")

    def send(self, code, body, content_type):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, format, *args):
        sys.stdout.write("%s %s\n" % (self.command, self.path))
        sys.stdout.flush()


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()

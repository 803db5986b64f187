#!/usr/bin/env python3
"""Stand-in for the app's API server, which can't be had here.

Serves the six calls of ApiService (src/main/java/.../api/ApiService.java) from data.json beside
this file, on this machine only: python3 stubs/api_server.py [port] (8000 by default, the app's
default api.url). Pages hold PAGE_SIZE rows counted from page 0; an empty or "0" language means
every language; an unknown user gets an empty list.
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PAGE_SIZE = 10
ORDERS = ("created", "downloads")

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8") as data_file:
    DATA = json.load(data_file)
USERS = {user["id"]: user for user in DATA["users"]}


def follows(user_id):
    return USERS.get(user_id, {}).get("follows", [])


def videos(order, language="", users=None):
    """The videos in one language (or all), of the given users (or all), most first by order."""
    if order not in ORDERS:
        raise ValueError("unknown order " + order)
    rows = [dict(video, userid=video["user"], user=USERS[video["user"]]["name"]) for video in DATA["videos"]
            if language in ("", "0", video["language"]) and (users is None or video["user"] in users)]
    return sorted(rows, key=lambda video: video[order], reverse=True)


def answer(path, query):
    page = int(query.get("page", "0"))
    if page < 0:
        raise ValueError("negative page")
    user = int(query["user"]) if query.get("user") else None
    language = query.get("language", "")
    order = query.get("order", "created")
    if path == "/statuses":
        return sorted(DATA["statuses"], key=lambda status: status["created"], reverse=True)
    if path == "/followings":
        return [{"id": followed, "name": USERS[followed]["name"]} for followed in follows(user)]
    if path == "/videos":
        rows = videos(order, language)
    elif path == "/videos/following":
        rows = videos("created", language, set(follows(user)))
    elif path == "/videos/mine":
        rows = videos("created", users={user})
    elif path == "/videos/user":
        rows = videos(order, language, {user})
    else:
        return None
    return rows[page * PAGE_SIZE:(page + 1) * PAGE_SIZE]


class Handler(BaseHTTPRequestHandler):

    def do_GET(self):
        url = urlparse(self.path)
        query = {key: values[0] for key, values in parse_qs(url.query, keep_blank_values=True).items()}
        try:
            body = answer(url.path, query)
        except ValueError as error:
            self.send_error(400, str(error))
            return
        if body is None:
            self.send_error(404)
            return
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8000
    print("API stub on http://127.0.0.1:%d/" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()

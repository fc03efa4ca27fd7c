#!/usr/bin/env python3
# A stand-in for the app's own server, which is not in the project: a small working replacement
# that keeps users, items, likes and activation codes in DATA/server.db (sqlite3) and the uploaded
# images as files under DATA/images, served back by GET /images/<path>.
# Every POST is dispatched on its "type" form field, whatever the path (the app posts to /api and
# uploads to /upload), with an application/x-www-form-urlencoded or multipart/form-data body.
# Activation codes are read from DATA/codes.txt, one per line.
#
# Start: python3 stubs/server/server.py --data DIR [--host 127.0.0.1] [--port 8080]

import argparse
import hashlib
import json
import mimetypes
import os
import re
import shutil
import sqlite3
import time
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, unquote, urlparse

NEW_USER_CAPACITY = 20

SCHEMA = """
CREATE TABLE IF NOT EXISTS users (id INTEGER PRIMARY KEY AUTOINCREMENT, email TEXT UNIQUE,
    password TEXT, name TEXT, folder TEXT, headshot TEXT, capacity INTEGER, remaining INTEGER,
    show_top INTEGER DEFAULT 0, activated INTEGER DEFAULT 0);
CREATE TABLE IF NOT EXISTS items (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER,
    vr_folder TEXT, vr_path TEXT, vr_id TEXT, vr_nums TEXT, vr_title TEXT, vr_desc TEXT,
    view_cnt INTEGER DEFAULT 0, created_at TEXT);
CREATE TABLE IF NOT EXISTS likes (user_id TEXT, vr_id TEXT, UNIQUE (user_id, vr_id));
CREATE TABLE IF NOT EXISTS used_codes (code TEXT PRIMARY KEY, user_id INTEGER);
"""


def pw_hash(password):
    return hashlib.sha256(password.encode("utf-8")).hexdigest()


def safe_name(name):
    """A single path component that stays inside its folder."""
    return bool(name) and "/" not in name and "\\" not in name and name not in (".", "..")


def parse_multipart(body, content_type):
    """Splits a multipart/form-data body into text fields and file parts (name -> (filename, bytes))."""
    fields, files = {}, {}
    m = re.search(r'boundary="?([^";]+)"?', content_type)
    if not m:
        return fields, files
    for part in body.split(b"--" + m.group(1).encode())[1:]:
        if part.startswith(b"--"):
            break
        head, _, content = part.partition(b"\r\n\r\n")
        if content.endswith(b"\r\n"):
            content = content[:-2]
        head = head.decode("utf-8", "replace")
        name = re.search(r'\bname="([^"]*)"', head)
        filename = re.search(r'\bfilename="([^"]*)"', head)
        if not name:
            continue
        if filename:
            files[name.group(1)] = (filename.group(1), content)
        else:
            fields[name.group(1)] = content.decode("utf-8")
    return fields, files


class Store:
    def __init__(self, data):
        self.data = data
        self.images = os.path.join(data, "images")
        os.makedirs(self.images, exist_ok=True)
        codes = os.path.join(data, "codes.txt")
        if not os.path.exists(codes):
            open(codes, "w").close()
        self.codes_file = codes
        self.db = sqlite3.connect(os.path.join(data, "server.db"))
        self.db.row_factory = sqlite3.Row
        self.db.executescript(SCHEMA)

    def one(self, sql, *args):
        return self.db.execute(sql, args).fetchone()

    def run(self, sql, *args):
        cur = self.db.execute(sql, args)
        self.db.commit()
        return cur

    def codes(self):
        with open(self.codes_file, encoding="utf-8") as f:
            return {line.strip() for line in f if line.strip()}


def user_json(u):
    return {"user_id": u["id"], "user_name": u["name"], "user_folder": u["folder"],
            "user_headshot": u["headshot"], "user_capacity": u["capacity"], "remaining": u["remaining"]}


def item_json(it):
    return {"id": it["id"], "vr_folder": it["vr_folder"], "vr_path": it["vr_path"],
            "view_cnt": it["view_cnt"], "vr_nums": it["vr_nums"], "created_at": it["created_at"],
            "vr_title": it["vr_title"], "vr_id": it["vr_id"], "vr_desc": it["vr_desc"]}


def handle(store, f, files, image_base):
    """Does what the "type" field asks and returns the reply as a dict."""
    t = f.get("type", "")
    s = store

    if t == "fbLogin":
        name, email = f.get("name", "").strip(), f.get("email", "").strip()
        if not name or not email:
            return {"success": 0, "error_msg": "Name and email are required", "user": {}}
        if s.one("SELECT id FROM users WHERE email = ?", email):
            return {"success": 2, "user": {}}
        uid = s.run("INSERT INTO users (email, password, name, headshot, capacity, remaining) "
                    "VALUES (?, ?, ?, ?, ?, ?)", email, pw_hash(f.get("password", "")), name,
                    f.get("headshot", ""), NEW_USER_CAPACITY, NEW_USER_CAPACITY).lastrowid
        s.run("UPDATE users SET folder = ? WHERE id = ?", "u%d" % uid, uid)
        os.makedirs(os.path.join(s.images, "u%d" % uid), exist_ok=True)
        return {"success": 1, "user": user_json(s.one("SELECT * FROM users WHERE id = ?", uid))}

    if t == "login":
        u = s.one("SELECT * FROM users WHERE email = ? AND password = ?",
                  f.get("email", "").strip(), pw_hash(f.get("password", "")))
        if not u:
            return {"success": 0, "error_msg": "Wrong email or password", "user": {}}
        return {"success": 1, "user": user_json(u)}

    if t == "getUserInfo":
        u = s.one("SELECT * FROM users WHERE id = ?", f.get("userID"))
        if not u:
            return {"success": 0, "error_msg": "Unknown user", "user": {}}
        views = s.one("SELECT COALESCE(SUM(view_cnt), 0) AS v FROM items WHERE user_id = ?", u["id"])["v"]
        return {"success": 1, "user": {"view_cnt": views, "user_capacity": u["capacity"],
                                       "remaining": u["remaining"], "name": u["name"],
                                       "headshot": u["headshot"]}}

    if t == "changeName":
        n = s.run("UPDATE users SET name = ? WHERE id = ?", f.get("name", ""), f.get("userID")).rowcount
        return {"success": 1 if n else 0}

    if t == "changePwd":
        n = s.run("UPDATE users SET password = ? WHERE id = ? AND password = ?", pw_hash(f.get("newPwd", "")),
                  f.get("userID"), pw_hash(f.get("oldPwd", ""))).rowcount
        return {"success": 1 if n else 0}

    if t == "matchUUID":
        u = s.one("SELECT * FROM users WHERE id = ?", f.get("userID"))
        code = f.get("match_uuid", "").strip()
        if u and u["activated"]:
            return {"success": -1}
        if s.one("SELECT code FROM used_codes WHERE code = ?", code):
            return {"success": -2}
        if not u or code not in s.codes():
            return {"success": 0}
        s.run("INSERT INTO used_codes (code, user_id) VALUES (?, ?)", code, u["id"])
        s.run("UPDATE users SET activated = 1 WHERE id = ?", u["id"])
        return {"success": 1}

    if t == "getshowAtTop":
        u = s.one("SELECT show_top FROM users WHERE id = ?", f.get("user_id"))
        return {"getshowAtTop": u["show_top"] if u else 0}

    if t == "showAtTop":
        n = s.run("UPDATE users SET show_top = ? WHERE id = ?",
                  1 if f.get("showTop") == "1" else 0, f.get("user_id")).rowcount
        return {"success": 1 if n else 0}

    if t == "headshot_image":
        u = s.one("SELECT * FROM users WHERE id = ? AND folder = ?", f.get("user_id"), f.get("user_folder"))
        filename, content = files.get("uploaded_file", ("", b""))
        filename = os.path.basename(filename) or str(int(time.time()))
        if not u or not content or not safe_name(filename):
            return {"success": 0, "user_headshot": ""}
        folder = os.path.join(s.images, u["folder"], "headshot")
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, filename), "wb") as out:
            out.write(content)
        s.run("UPDATE users SET headshot = ? WHERE id = ?", filename, u["id"])
        return {"success": 1, "user_headshot": filename}

    if t == "checkSpace":
        u = s.one("SELECT remaining FROM users WHERE id = ?", f.get("user_id"))
        return {"remaining": u["remaining"] if u else 0}

    if t == "checkVRUploaded":
        it = s.one("SELECT id FROM items WHERE user_id = ? AND (vr_folder = ? OR vr_id = ?)",
                   f.get("user_id"), f.get("vr_folder"), f.get("vr_id"))
        return {"success": 1 if it else 0}

    if t == "vr_image":
        user_folder, vr_folder = f.get("user_folder", ""), f.get("vr_folder_name", "")
        filename, content = files.get("uploaded_file", ("", b""))
        filename = os.path.basename(filename)
        if not (safe_name(user_folder) and safe_name(vr_folder) and safe_name(filename) and content):
            return {"value": "fail"}
        folder = os.path.join(s.images, user_folder, vr_folder)
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, filename), "wb") as out:
            out.write(content)
        return {"value": "success"}

    if t == "addVRItem":
        u = s.one("SELECT * FROM users WHERE id = ?", f.get("user_id"))
        if not u or u["remaining"] < 1:
            return {"success": 0}
        vr_folder = f.get("vr_folder", "")
        s.run("INSERT INTO items (user_id, vr_folder, vr_path, vr_id, vr_nums, vr_title, vr_desc, created_at) "
              "VALUES (?, ?, ?, ?, ?, ?, ?, ?)", u["id"], vr_folder, u["folder"] + "/" + vr_folder,
              f.get("vr_id", ""), f.get("vr_nums", ""), f.get("vr_title", ""), f.get("vr_desc", ""),
              time.strftime("%Y-%m-%d %H:%M:%S"))
        s.run("UPDATE users SET remaining = remaining - 1 WHERE id = ?", u["id"])
        return {"success": 1}

    if t == "getTopVRItems":
        order = {"1": "items.created_at DESC, items.id DESC", "2": "RANDOM()"}.get(
            f.get("mode", "0"), "items.view_cnt DESC, items.id DESC")
        rows = s.db.execute("SELECT items.*, users.folder, users.headshot FROM items "
                            "JOIN users ON users.id = items.user_id ORDER BY " + order).fetchall()
        result = []
        for r in rows:
            it = item_json(r)
            it["user_id"] = r["user_id"]
            headshot = r["headshot"] or ""
            it["user_headshot"] = headshot if "://" in headshot or not headshot \
                else image_base + r["folder"] + "/headshot/" + headshot
            result.append(it)
        return {"all_items": result}

    if t == "getThumbVRItems":
        rows = s.db.execute("SELECT * FROM items WHERE user_id = ? ORDER BY id DESC",
                            (f.get("user_id"),)).fetchall()
        return {"all_items": [item_json(r) for r in rows]}

    if t == "getOneVRItems":
        s.run("UPDATE items SET view_cnt = view_cnt + 1 WHERE vr_id = ?", f.get("vr_id"))
        it = s.one("SELECT * FROM items WHERE vr_id = ?", f.get("vr_id"))
        if not it:
            return {"success": 0, "error_msg": "Unknown item"}
        return dict(item_json(it), success=1)

    if t == "updateVRItem":
        n = s.run("UPDATE items SET vr_title = ?, vr_desc = ? WHERE vr_id = ?",
                  f.get("vr_title", ""), f.get("vr_desc", ""), f.get("vr_id")).rowcount
        return {"success": 1 if n else 0}

    if t == "deleteVRItem":
        it = s.one("SELECT * FROM items WHERE user_id = ? AND vr_id = ?", f.get("user_id"), f.get("vr_id"))
        if not it:
            return {"success": "0"}
        s.run("DELETE FROM items WHERE id = ?", it["id"])
        s.run("DELETE FROM likes WHERE vr_id = ?", it["vr_id"])
        s.run("UPDATE users SET remaining = MIN(capacity, remaining + 1) WHERE id = ?", it["user_id"])
        if all(safe_name(p) for p in it["vr_path"].split("/")):
            shutil.rmtree(os.path.join(s.images, *it["vr_path"].split("/")), ignore_errors=True)
        return {"success": "1"}

    if t in ("GetTotalLikes", "AddLikes", "DeleteLikes"):
        # The shared viewer sends the item's "id" as vr_id, the cloud viewer its vr_id: likes are kept by vr_id
        it = s.one("SELECT vr_id FROM items WHERE id = ? OR vr_id = ?", f.get("vr_id"), f.get("vr_id"))
        f = dict(f, vr_id=it["vr_id"] if it else f.get("vr_id"))

    if t == "GetTotalLikes":
        n = s.one("SELECT COUNT(*) AS n FROM likes WHERE vr_id = ?", f.get("vr_id"))["n"]
        liked = s.one("SELECT 1 FROM likes WHERE user_id = ? AND vr_id = ?", f.get("user_id"), f.get("vr_id"))
        return {"totallikes": n, "liked": 1 if liked else 0}

    if t == "AddLikes":
        s.run("INSERT OR IGNORE INTO likes (user_id, vr_id) VALUES (?, ?)", f.get("user_id"), f.get("vr_id"))
        return {"success": 1}

    if t == "DeleteLikes":
        s.run("DELETE FROM likes WHERE user_id = ? AND vr_id = ?", f.get("user_id"), f.get("vr_id"))
        return {"success": 1}

    if t == "getUsername":
        u = s.one("SELECT name FROM users WHERE id = ?", f.get("user_id"))
        return {"success": 1, "username": u["name"]} if u else {"success": 0, "error_msg": "Unknown user"}

    return {"success": 0, "error_msg": "Unknown type: " + t}


class Handler(BaseHTTPRequestHandler):
    store = None

    def reply(self, code, body, content_type):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        content_type = self.headers.get("Content-Type", "")
        if content_type.startswith("multipart/form-data"):
            fields, files = parse_multipart(body, content_type)
        else:
            fields = {k: v[0] for k, v in parse_qs(body.decode("utf-8"), keep_blank_values=True).items()}
            files = {}
        image_base = "http://%s/images/" % (self.headers.get("Host") or "%s:%d" % self.server.server_address)
        answer = handle(self.store, fields, files, image_base)
        self.reply(200, json.dumps(answer).encode("utf-8"), "application/json; charset=utf-8")

    def do_GET(self):
        path = unquote(urlparse(self.path).path)
        parts = path.split("/")[2:] if path.startswith("/images/") else []
        if not parts or not all(safe_name(p) for p in parts):
            return self.reply(404, b"Not found", "text/plain")
        file = os.path.join(self.store.images, *parts)
        if not os.path.isfile(file):
            return self.reply(404, b"Not found", "text/plain")
        with open(file, "rb") as img:
            self.reply(200, img.read(), mimetypes.guess_type(file)[0] or "image/jpeg")


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the app's server")
    parser.add_argument("--data", required=True, help="folder for the database, codes.txt and images")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=8080)
    args = parser.parse_args()
    os.makedirs(args.data, exist_ok=True)
    Handler.store = Store(args.data)
    server = HTTPServer((args.host, args.port), Handler)
    print("Serving on http://%s:%d/ with data in %s" % (args.host, args.port, args.data), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()

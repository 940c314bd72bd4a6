#!/usr/bin/env python3
"""Small working replacement for the app's cloud API server (the real service can't be had).

It serves, on loopback only, the POST endpoints that cloud.ApiCaller calls: register, login,
version, sync and upload. Accounts (salted PBKDF2 password hashes), login tokens, the entries
that syncs send and each account's sleep state live in cloud.db, an SQLite file in the data
folder; uploaded files are kept in its uploads/<account id>/ folder.

    python3 stubs/cloud-server/server.py --port 8080 --data cloud-data --latest-version 62

and start the app with -Dsleepbot.api=http://127.0.0.1:8080/ . --port 0 takes a free port; the
first line printed names the address.
"""
import argparse
import calendar
import hashlib
import hmac
import json
import os
import secrets
import sqlite3
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

SCHEMA = """
CREATE TABLE IF NOT EXISTS accounts (id INTEGER PRIMARY KEY, email TEXT UNIQUE NOT NULL,
    salt BLOB NOT NULL, hash BLOB NOT NULL, category_start INTEGER NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS tokens (token TEXT PRIMARY KEY, account INTEGER NOT NULL);
CREATE TABLE IF NOT EXISTS entries (account INTEGER NOT NULL, created TEXT NOT NULL,
    modified TEXT NOT NULL, entry TEXT NOT NULL, changed REAL NOT NULL,
    PRIMARY KEY (account, created));
"""
# Ids of the extra kinds, sent in "extras" and used in each entry's "eids".
EXTRA_IDS = {"movement": 1, "voice": 2}


def password_hash(password, salt):
    return hashlib.pbkdf2_hmac("sha256", password.encode("utf-8"), salt, 100000)


def new_session(db, account):
    token = secrets.token_hex(16)
    db.execute("INSERT INTO tokens VALUES (?, ?)", (token, account))
    return {"id": account, "token": token}


def register(db, req):
    if "@" not in req["email"] or not req["password"]:
        return {"error": "An email address and a password are needed"}
    salt = secrets.token_bytes(16)
    try:
        cur = db.execute("INSERT INTO accounts (email, salt, hash) VALUES (?, ?, ?)",
                                (req["email"], salt, password_hash(req["password"], salt)))
    except sqlite3.IntegrityError:
        return {"error": "An account with this email already exists"}
    return new_session(db, cur.lastrowid)


def login(db, req):
    row = db.execute("SELECT id, salt, hash FROM accounts WHERE email = ?",
                     (req["email"],)).fetchone()
    if row is None or not hmac.compare_digest(password_hash(req["password"], row[1]), row[2]):
        return {"error": "Wrong email or password"}
    return new_session(db, row[0])


def version(db, req, latest):
    # The newest version when it is newer than the one the app says it runs, else 0.
    return {"version": latest if latest > int(req.get("version", 0)) else 0}


def account_of(db, account_id, token):
    row = db.execute("SELECT account FROM tokens WHERE token = ?", (token,)).fetchone()
    return row[0] if row is not None and str(row[0]) == str(account_id) else None


def seconds(stamp):
    return calendar.timegm(time.strptime(stamp, "%Y-%m-%d %H:%M:%S"))


def stored_entry(row):
    """An hourEntries row as the app sends it, in the form that the app restores from a sync."""
    extras = row.get("extras") if isinstance(row.get("extras"), list) else []
    return {"end": row["awake"], "duration": seconds(row["awake"]) - seconds(row["sleep"]),
            "created": row["createdDate"], "modified": row["modifiedDate"],
            "note": row.get("note", ""), "rating": int(row.get("rating") or -1),
            "utc_offset": int(row.get("utc_offset") or 0), "deleted": int(row.get("deleted") or 0),
            "eids": [EXTRA_IDS[extra["category"]] for extra in extras],
            "extras": [extra["value"] for extra in extras]}


def sync(db, req):
    account = account_of(db, req.get("id"), req.get("token"))
    if account is None:
        return {"error": "Not signed in, please log in again"}
    data = req["data"]
    now = time.time()
    taken = set()
    for row in data.get("hourEntries", []):
        entry = stored_entry(row)
        old = db.execute("SELECT modified FROM entries WHERE account = ? AND created = ?",
                         (account, entry["created"])).fetchone()
        # A change older than the one kept is refused; the kept one goes back to the app.
        if old is None or entry["modified"] >= old[0]:
            db.execute("INSERT OR REPLACE INTO entries VALUES (?, ?, ?, ?, ?)",
                       (account, entry["created"], entry["modified"], json.dumps(entry), now))
            taken.add(entry["created"])
    # The sleep state is signed seconds; the later punch, the larger magnitude, wins as in the app.
    start = db.execute("SELECT category_start FROM accounts WHERE id = ?", (account,)).fetchone()[0]
    if abs(int(data.get("categoryStart", 0))) > abs(start):
        start = int(data["categoryStart"])
        db.execute("UPDATE accounts SET category_start = ? WHERE id = ?", (start, account))
    rows = db.execute("SELECT created, entry FROM entries WHERE account = ? AND changed >= ? "
                      "ORDER BY created", (account, data.get("last_sync", 0))).fetchall()
    # "extras" has to come before "data": the app needs the extra ids to restore the rows.
    return {"status": 200, "extras": EXTRA_IDS, "softwareSettings": {"categoryStart": str(start)},
            "data": [json.loads(entry) for created, entry in rows if created not in taken]}


def upload(db, query, body, data):
    account = account_of(db, query.get("id", [""])[0], query.get("token", [""])[0])
    if account is None:
        return {"error": "Not signed in, please log in again"}
    name = os.path.basename(query.get("name", [""])[0])
    if not name:
        return {"error": "The file has no name"}
    folder = os.path.join(data, "uploads", str(account))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, name), "wb") as f:
        f.write(body)
    return {"file": "%d/%s" % (account, name)}


METHODS = {"register": register, "login": login, "sync": sync}


class Api(BaseHTTPRequestHandler):
    def do_POST(self):
        url = urlsplit(self.path)
        method = url.path.rstrip("/").rsplit("/", 1)[-1]
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        status = 200
        # Requests are served at once, each with its own connection: the app uploads a voice file
        # while its sync request is still open.
        db = sqlite3.connect(os.path.join(self.server.data, "cloud.db"), timeout=30)
        try:
            with db:
                if method == "upload":
                    answer = upload(db, parse_qs(url.query), body, self.server.data)
                elif method == "version":
                    answer = version(db, json.loads(body or b"{}"), self.server.latest)
                elif method in METHODS:
                    answer = METHODS[method](db, json.loads(body or b"{}"))
                else:
                    status, answer = 404, {"error": "No such method: " + method}
        except (KeyError, TypeError, ValueError, AttributeError) as e:
            status, answer = 400, {"error": "Bad request: %r" % e}
        finally:
            db.close()
        out = json.dumps(answer).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)


def main():
    parser = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    parser.add_argument("--port", type=int, default=8080, help="loopback port; 0 takes a free one")
    parser.add_argument("--data", default="cloud-data", help="folder of cloud.db and uploads/")
    parser.add_argument("--latest-version", type=int, default=62,
                        help="newest app version code that the update check offers")
    args = parser.parse_args()
    os.makedirs(args.data, exist_ok=True)
    with sqlite3.connect(os.path.join(args.data, "cloud.db")) as db:
        db.executescript(SCHEMA)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Api)
    server.data, server.latest = args.data, args.latest_version
    print("listening on http://127.0.0.1:%d/" % server.server_port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()

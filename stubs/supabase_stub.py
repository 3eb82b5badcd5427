#!/usr/bin/env python3
"""STAND-IN for the app's Supabase project (Auth, PostgREST RPCs, Edge Functions, Storage).

A small working replacement for local runs and tests: python3 standard library only, all state
in memory, serving 127.0.0.1. Only the endpoints the app calls are here, each doing its work from
the request. The sign-in page approves at once one stand-in account per provider. Billing is a
stand-in that is always unpaid: nobody becomes premium here, checkout only answers a stand-in URL,
and the Grad AI function refuses free accounts (limit 0). Storage serves the files of a folder.

    python3 stubs/supabase_stub.py [--port 0] [--disable-provider apple] [--storage DIR]

The first line printed is the base URL (SUPABASE_URL); any non-empty anon key is accepted.
"""
import argparse
import base64
import hashlib
import json
import os
import secrets
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlparse

FREE_DAILY_GRAD_AI = 0
lock = threading.Lock()
codes = {}          # auth code -> (code_challenge, user id)
access_tokens = {}  # access token -> user id
refresh_tokens = {} # refresh token -> user id
users = {}          # user id -> user object
progress = {}       # user id -> set of done ids
profiles = {}       # user id -> school profile row
scores = {}         # user id -> leaderboard row


def standin_user(provider):
    user_id = str(uuid.uuid5(uuid.NAMESPACE_URL, "stand-in/" + provider))
    name = provider.capitalize() + " Tester"
    return {"id": user_id, "email": provider + ".tester@example.test",
            "user_metadata": {"full_name": name}, "app_metadata": {"provider": provider}}


def session_for(user_id):
    access, refresh = secrets.token_urlsafe(24), secrets.token_urlsafe(24)
    access_tokens[access] = user_id
    refresh_tokens[refresh] = user_id
    return {"access_token": access, "token_type": "bearer", "expires_in": 3600,
            "refresh_token": refresh, "user": users[user_id]}


def billing_row():
    return {"is_premium": False, "plan": "free", "premium_until": None, "trial_until": None,
            "lifetime": False, "cancel_at_period_end": False, "trial_used": False,
            "has_billing_portal": False, "stripe_status": None}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def send(self, code, body=None, headers=None):
        data = b"" if body is None else json.dumps(body).encode("utf-8")
        self.send_response(code)
        for key, value in (headers or {}).items():
            self.send_header(key, value)
        if body is not None:
            self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def json_body(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        try:
            return json.loads(raw or b"{}")
        except ValueError:
            return None

    def bearer_user(self):
        """(sent, user id): whether a bearer token came, and whose it is (None when unknown)."""
        auth = self.headers.get("Authorization", "")
        if not auth.startswith("Bearer "):
            return False, None
        return True, access_tokens.get(auth[len("Bearer "):])

    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path.startswith("/storage/v1/object/public/video-audio/v1/"):
            return self.storage(os.path.basename(url.path))
        if not self.headers.get("apikey") and url.path != "/auth/v1/authorize":
            return self.send(401, {"message": "No API key found in request"})
        with lock:
            if url.path == "/auth/v1/settings":
                providers = {p: p not in self.server.disabled for p in ("google", "apple")}
                return self.send(200, {"external": providers})
            if url.path == "/auth/v1/authorize":
                return self.authorize(query)
            if url.path == "/auth/v1/user":
                sent, user_id = self.bearer_user()
                if user_id is None:
                    return self.send(401, {"msg": "invalid JWT"})
                return self.send(200, users[user_id])
        self.send(404, {"message": "not found"})

    def authorize(self, query):
        provider, redirect = query.get("provider", ""), query.get("redirect_to", "")
        challenge = query.get("code_challenge", "")
        if provider not in ("google", "apple") or not redirect or not challenge:
            return self.send(400, {"error": "invalid_request"})
        if provider in self.server.disabled:
            return self.send(400, {"error": "provider_disabled"})
        user = standin_user(provider)
        users[user["id"]] = user
        code = secrets.token_urlsafe(16)
        codes[code] = (challenge, user["id"])
        sep = "&" if "?" in redirect else "?"
        self.send(302, headers={"Location": redirect + sep + urlencode({"code": code})})

    def storage(self, name):
        path = os.path.join(self.server.storage or "", name)
        if not self.server.storage or not os.path.isfile(path):
            return self.send(404, {"error": "not_found"})
        with open(path, "rb") as f:
            data = f.read()
        self.send_response(200)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        body = self.json_body()
        if not self.headers.get("apikey"):
            return self.send(401, {"message": "No API key found in request"})
        if body is None:
            return self.send(400, {"message": "invalid JSON"})
        with lock:
            if url.path == "/auth/v1/token":
                return self.token(query.get("grant_type"), body)
            sent, user_id = self.bearer_user()
            if url.path == "/rest/v1/rpc/get_leaderboard" and not sent:
                return self.send(200, self.leaderboard(body))
            if user_id is None:
                return self.send(401, {"message": "JWT expired or invalid"})
            if url.path == "/auth/v1/logout":
                access_tokens.pop(self.headers["Authorization"][len("Bearer "):], None)
                for token in [t for t, u in refresh_tokens.items() if u == user_id]:
                    del refresh_tokens[token]
                return self.send(204)
            if url.path.startswith("/rest/v1/rpc/"):
                return self.rpc(url.path[len("/rest/v1/rpc/"):], user_id, body)
            if url.path == "/functions/v1/stripe-checkout":
                plan = str(body.get("plan", ""))
                if plan not in ("monthly", "yearly", "lifetime", "trial"):
                    return self.send(400, {"error": "invalid_plan"})
                base = "http://%s:%d" % self.server.server_address[:2]
                return self.send(200, {"url": base + "/checkout/" + plan + "?session=" + secrets.token_urlsafe(8)})
            if url.path == "/functions/v1/stripe-portal":
                return self.send(404, {"error": "no_billing_account"})
            if url.path == "/functions/v1/grad-ai":
                if not billing_row()["is_premium"]:
                    return self.send(403, {"error": "premium_required", "remaining": 0, "limit": FREE_DAILY_GRAD_AI})
        self.send(404, {"message": "not found"})

    def token(self, grant, body):
        if grant == "pkce":
            entry = codes.pop(str(body.get("auth_code", "")), None)
            verifier = str(body.get("code_verifier", ""))
            digest = hashlib.sha256(verifier.encode("ascii", "replace")).digest()
            if entry is None or base64.urlsafe_b64encode(digest).rstrip(b"=").decode() != entry[0]:
                return self.send(400, {"error": "invalid_grant", "error_description": "bad code or verifier"})
            return self.send(200, session_for(entry[1]))
        if grant == "refresh_token":
            user_id = refresh_tokens.pop(str(body.get("refresh_token", "")), None)
            if user_id is None:
                return self.send(400, {"error": "invalid_grant", "error_description": "unknown refresh token"})
            return self.send(200, session_for(user_id))
        self.send(400, {"error": "unsupported_grant_type"})

    def leaderboard(self, body):
        limit = max(0, int(body.get("p_limit", 50)))
        rows = sorted(scores.values(), key=lambda r: (-r["xp"], -r["streak"]))
        return rows[:limit]

    def rpc(self, name, user_id, body):
        if name == "sync_progress":
            done = progress.setdefault(user_id, set())
            done.update(str(x) for x in body.get("client_done", []) if str(x).strip())
            return self.send(200, sorted(done))
        if name == "get_school_profile":
            return self.send(200, [profiles[user_id]] if user_id in profiles else [])
        if name == "set_school_profile":
            profiles[user_id] = {"school_type": body.get("p_school_type"),
                                 "custom_subjects": list(body.get("p_custom_subjects", []))}
            return self.send(204)
        if name == "get_my_billing_status":
            return self.send(200, [billing_row()])
        if name == "upsert_leaderboard_score":
            exercises = max(0, int(body.get("p_exercises_done", 0)))
            streak = max(0, int(body.get("p_streak", 0)))
            best = max(streak, int(body.get("p_best_streak", 0)))
            scores[user_id] = {"user_id": user_id, "display_name": str(body.get("p_display_name", ""))[:32],
                               "exercises_done": exercises, "streak": streak, "best_streak": best,
                               "xp": exercises * 10 + best * 15, "is_premium": billing_row()["is_premium"]}
            return self.send(204)
        if name == "get_leaderboard":
            return self.send(200, self.leaderboard(body))
        self.send(404, {"message": "function %s not found" % name})


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=0, help="port on 127.0.0.1; 0 picks a free one")
    parser.add_argument("--disable-provider", action="append", default=[], choices=["google", "apple"])
    parser.add_argument("--storage", help="folder served as the video-audio bucket's v1/ files")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.disabled = set(args.disable_provider)
    server.storage = args.storage
    print("http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()

#!/usr/bin/env python3
"""A stand-in for the backend server that CloudApi's requests go to; the real one can't be had here.

Run: python3 stubs/backend.py [PORT]   (8080 when no port is given; it listens on 127.0.0.1)
The client reaches it through the JVM's proxy setting (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT):
it asks for a tunnel (CONNECT), and this answers inside it over TLS with a certificate for the API host,
made at start with openssl and written to CERT (the client is to trust it); this routes on the path.
A success is 200 with the result object; a failure is a 4xx with {"code": n, "error": "text"}.
Users are kept in memory: a new authData signs up a user, a known one logs that user in.
Mails and pushes are printed, not sent.
"""
import json
import os
import re
import ssl
import subprocess
import sys
import tempfile
import time
import uuid
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import urlsplit

users = {}  # authData as sorted JSON text -> user


class Refused(Exception):
    def __init__(self, status, error):
        super().__init__(error)
        self.status = status


def login_or_signup(data):
    auth = data.get("authData")
    if not isinstance(auth, dict) or not auth:
        raise Refused(400, "authData must be a non-empty object")
    key = json.dumps(auth, sort_keys=True)
    if key not in users:
        users[key] = {"objectId": uuid.uuid4().hex[:10], "authData": auth,
                      "createdAt": time.strftime("%Y-%m-%d %H:%M:%S")}
    return dict(users[key], sessionToken=uuid.uuid4().hex)


def mail(subject):
    def send(data):
        email = data.get("email")
        if not isinstance(email, str) or not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email):
            raise Refused(400, "email must be an address")
        print(f"mail to {email}: {subject}", flush=True)
        return {"msg": "ok"}
    return send


def push(data):
    if not isinstance(data.get("data"), dict):
        raise Refused(400, "data must be an object")
    print(f"push {json.dumps(data['data'])} to {json.dumps(data.get('where', {}))}", flush=True)
    return {"msg": "ok"}


routes = {
    "/7/login_or_signup": login_or_signup,
    "/7/email_verify": mail("verify your email"),
    "/7/reset": mail("reset your password"),
    "/7/timestamp": lambda data: {"S": int(time.time())},
    "/7/push": push,
}


CERT = os.path.join(tempfile.gettempdir(), "backend-stand-in.pem")
KEY = os.path.join(tempfile.gettempdir(), "backend-stand-in.key")


class Handler(BaseHTTPRequestHandler):
    def do_CONNECT(self):
        self.send_response(200, "Connection established")
        self.end_headers()
        self.connection = tls.wrap_socket(self.connection, server_side=True)
        self.rfile = self.connection.makefile("rb")
        self.wfile = self.connection.makefile("wb")
        self.close_connection = False

    def do_POST(self):
        path = urlsplit(self.path).path
        try:
            if path not in routes:
                raise Refused(404, "no such path: " + path)
            try:
                body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            except ValueError:
                raise Refused(400, "the body is not JSON")
            data = body.get("data", {}) if isinstance(body, dict) else None
            if not isinstance(data, dict):
                raise Refused(400, "data must be an object")
            status, answer = 200, routes[path](data)
        except Refused as e:
            status, answer = e.status, {"code": e.status, "error": str(e)}
        out = json.dumps(answer).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1", "-subj",
                    "/CN=open.bmob.cn", "-addext", "subjectAltName=DNS:open.bmob.cn", "-keyout", KEY, "-out", CERT],
                   check=True, capture_output=True)
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(CERT, KEY)
    print(f"backend stand-in on 127.0.0.1:{port}, its certificate in {CERT}", flush=True)
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()

#!/usr/bin/env python3
"""Stand-in for the lighting service on the PC that the app remote-controls (HTTPS, port 8765).

The real PC program drives the stage's fixtures; this stand-in drives none. It keeps the show's
state in memory, loaded at start from show.json, changes it as the app's requests ask and answers
from it, so that the app can be paired, logged in and used. Setting (environment):
STUDIO_PASSWORD (default "buehne"). The show is show.json, and the certificate cert.pem and key.pem
beside this file, made by start.sh.
"""
import json, os, secrets, ssl, struct, sys, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
PASSWORD = os.environ.get("STUDIO_PASSWORD", "buehne")
with open(os.path.join(HERE, "show.json"), encoding="utf-8") as show:
    STATE = json.load(show)
TOKENS = set()
CHANNELS = {"pan": ("pan_min", "pan_max"), "tilt": ("tilt_min", "tilt_max"), "zoom": None, "dimmer": None}


def stage_png(width=320, height=180, colour=(92, 74, 48)):
    """A plain 16:9 picture of the stage, one solid colour."""
    rows = (b"\0" + bytes(colour) * width) * height
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    header = struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header) + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b"")


STAGE = stage_png()


class Failure(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code


def limits(channel):
    """The range a channel is kept in: its limits for pan and tilt, else 0 to 255."""
    names, given = CHANNELS[channel], STATE["wash"].get("limits", {})
    return (given.get(names[0], 0), given.get(names[1], 255)) if names else (0, 255)


def set_channel(channel, value):
    low, high = limits(channel)
    STATE["wash"][channel] = max(low, min(high, int(round(value))))


def scene(body):
    names = [item["name"] for item in STATE["scenes"]]
    if body.get("name") not in names:
        raise Failure(404, "Unbekannte Szene.")
    for item in STATE["scenes"]:
        item["active"] = item["name"] == body["name"]


def channel(body):
    if body.get("channel") not in CHANNELS or not isinstance(body.get("value"), (int, float)):
        raise Failure(400, "Unbekannter Kanal oder Wert.")
    set_channel(body["channel"], body["value"])


def target(body):
    x, y = body.get("x"), body.get("y")
    if not isinstance(x, (int, float)) or not isinstance(y, (int, float)):
        raise Failure(400, "Ziel braucht x und y.")
    x, y = max(0.0, min(1.0, x)), max(0.0, min(1.0, y))
    STATE["wash"]["target"] = {"x": x, "y": y}
    for name, fraction in (("pan", x), ("tilt", y)):
        low, high = limits(name)
        set_channel(name, low + fraction * (high - low))


def blackout(body):
    STATE["blackout"] = not STATE["blackout"]


COMMANDS = {"/api/scene": scene, "/api/wash/channel": channel, "/api/wash/target": target, "/api/blackout": blackout}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def answer(self, code, body, kind="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_call(self, method):
        try:
            length = int(self.headers.get("Content-Length") or 0)
            try:
                body = json.loads(self.rfile.read(length) or b"{}") if length or method == "POST" else {}
            except ValueError:
                raise Failure(400, "Ungültiges JSON.")
            if not isinstance(body, dict):
                raise Failure(400, "Ungültiges JSON.")
            call = (method, self.path)
            if call == ("GET", "/api/hello"):
                return self.answer(200, {"protocol": 1, "app": "Bühnenlicht Studio"})
            if call == ("POST", "/api/login"):
                if body.get("password") != PASSWORD:
                    raise Failure(401, "Falsches Passwort.")
                token = secrets.token_urlsafe(24)
                TOKENS.add(token)
                return self.answer(200, {"token": token})
            auth = self.headers.get("Authorization", "")
            if not auth.startswith("Bearer ") or auth[7:] not in TOKENS:
                raise Failure(401, "Nicht angemeldet.")
            if call == ("GET", "/api/status"):
                return self.answer(200, STATE)
            if call == ("GET", "/api/stage"):
                return self.answer(200, STAGE, "image/png")
            if method == "POST" and self.path in COMMANDS:
                COMMANDS[self.path](body)
                return self.answer(200, {"ok": True})
            raise Failure(404, "Unbekannter Aufruf.")
        except Failure as failure:
            self.answer(failure.code, {"error": str(failure)})

    def do_GET(self):
        self.handle_call("GET")

    def do_POST(self):
        self.handle_call("POST")


if __name__ == "__main__":
    server = ThreadingHTTPServer(("", 8765), Handler)
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(os.path.join(HERE, "cert.pem"), os.path.join(HERE, "key.pem"))
    server.socket = tls.wrap_socket(server.socket, server_side=True)
    print("Stand-in studio listening on port 8765", file=sys.stderr, flush=True)
    server.serve_forever()

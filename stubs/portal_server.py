#!/usr/bin/env python3
"""Stand-in for the portal server m.portal.example, which can't be had here.

Serves the two requests that ApkUtil sends, from a JSON data file:
  /index.php/tools/latest_version.php      newest release of a package for a locale
  /index.php/tools/fetch_notifications.php notifications newer than lastNotificationID

Usage: python3 stubs/portal_server.py [DATA.json] [PORT]   (defaults: stubs/portal.json, 80)
It listens on 127.0.0.1 only; point m.portal.example there with stubs/hosts
(java -Djdk.net.hosts.file=stubs/hosts).
"""
import hashlib, hmac, json, os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

VERSION_SECRET = "YOUR_VERSION_SECRET_KEY"
NOTIFICATION_SECRET = "YOUR_NOTIFICATION_SECRET_KEY"
RELEASE_FIELDS = ("release_date", "ver_name", "ver_change", "apk_url", "pack_name", "pack_size", "locale")
NOTIFICATION_FIELDS = ("bID", "locale", "strAppPackName", "strTitle", "strDescription", "urlDetails", "updateTime", "urlIcon")
ERROR = {"status": "error"}


def signed(data, secret):
	return hmac.new(secret.encode(), data.encode(), hashlib.md5).hexdigest()


def version_key(name):
	return tuple(int(part) for part in name.split("."))


def latest_version(data, q):
	if q.get("secretKey") != signed(q.get("channelID", ""), VERSION_SECRET):
		return ERROR
	releases = [r for r in data["releases"] if r["pack_name"] == q.get("packName") and r["locale"] == q.get("locale")]
	if not releases:
		return ERROR
	newest = max(releases, key=lambda r: version_key(r["ver_name"]))
	return {"status": "ok", "latest_ver_info": {f: str(newest[f]) for f in RELEASE_FIELDS}}


def fetch_notifications(data, q):
	if q.get("secretKey") != signed(q.get("packName", ""), NOTIFICATION_SECRET):
		return ERROR
	try:
		last = int(q.get("lastNotificationID") or 0)
	except ValueError:
		return ERROR
	found = [{f: str(n[f]) for f in NOTIFICATION_FIELDS} for n in data["notifications"]
		if int(n["bID"]) > last and n["locale"] == q.get("locale")]
	return {"status": "ok", "latest_notification_info": found}


ROUTES = {
	"/index.php/tools/latest_version.php": latest_version,
	"/index.php/tools/fetch_notifications.php": fetch_notifications,
}


class Handler(BaseHTTPRequestHandler):
	def do_GET(self):
		url = urlparse(self.path)
		route = ROUTES.get(url.path)
		if route is None:
			self.send_error(404)
			return
		query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
		body = json.dumps(route(self.server.data, query)).encode()
		self.send_response(200)
		self.send_header("Content-Type", "application/json")
		self.send_header("Content-Length", str(len(body)))
		self.end_headers()
		self.wfile.write(body)


def main():
	path = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), "portal.json")
	port = int(sys.argv[2]) if len(sys.argv) > 2 else 80
	server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
	with open(path, encoding="utf-8") as f:
		server.data = json.load(f)
	print("portal stand-in on 127.0.0.1:%d" % port, flush=True)
	server.serve_forever()


if __name__ == "__main__":
	main()

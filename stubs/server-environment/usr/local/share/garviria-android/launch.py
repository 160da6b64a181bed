# Stand-in for the server environment's core: an HTTP server on 127.0.0.1:8123. The status API
# answers 401 (it needs a login), and other paths get a page built from the config folder.
import argparse
import html
import http.server
import os

parser = argparse.ArgumentParser()
parser.add_argument("--config", required=True)
config = parser.parse_args().config


class Core(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path.startswith("/api/"):
            self.send_response(401)
            self.end_headers()
            return
        with open(os.path.join(config, "configuration.yaml"), encoding="utf-8") as source:
            body = "<h1>Home</h1><p>%s</p><pre>%s</pre>" % (
                html.escape(", ".join(sorted(os.listdir(config)))), html.escape(source.read()))
        data = body.encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "text/html; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


print("core: serving", config, "on http://127.0.0.1:8123", flush=True)
http.server.HTTPServer(("127.0.0.1", 8123), Core).serve_forever()

"""Stand-in for the licence server: listens on loopback at the port given as its argument and refuses
every request with a JSON "hata". It never grants a licence."""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Ret(BaseHTTPRequestHandler):
    def do_POST(self):
        self.rfile.read(int(self.headers.get("Content-Length") or 0))
        govde = json.dumps({"hata": "Bu lisans anahtarı geçerli değil."}, ensure_ascii=False).encode()
        self.send_response(403)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(govde)))
        self.end_headers()
        self.wfile.write(govde)

    do_GET = do_POST


HTTPServer(("127.0.0.1", int(sys.argv[1])), Ret).serve_forever()

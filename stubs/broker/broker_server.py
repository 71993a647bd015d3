#!/usr/bin/env python3
"""Stand-in for the broker's API server, which cannot be reached here.

It serves the four paths the widget calls, answering from a JSON data file that it reads again on
every request, so a price changed in the file shows on the widget's next refresh.

    python3 stubs/broker/broker_server.py [--port 8080] [--data stubs/broker/broker_data.json]

It prints the address it listens on (port 0 picks a free one). Point the app at it with
-Dbroker.api.url=http://127.0.0.1:PORT -Dbroker.feed.url=http://127.0.0.1:PORT.
Each request is logged to stderr with the Authorization scheme it carried (Bearer or none).
"""
import argparse
import json
import os
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

INDICES = '/ms-feed-service/content/get/indiceInfo'
PIPE_FEED = '/ms-watchlist-service/watchlist/pipe/feed'
GUEST_WATCHLIST = '/ms-trading-guestuser/watchlist/feed/'
USER_WATCHLIST = '/ms-feed-service/custom/watchlist/feed/'


class BrokerHandler(BaseHTTPRequestHandler):
    data_file = None

    def load(self):
        with open(self.data_file, encoding='utf-8') as f:
            return json.load(f)

    def reply(self, code, success):
        body = json.dumps({'data': {'success': success}}).encode()
        self.send_response(code)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def bearer(self):
        auth = self.headers.get('Authorization', '')
        return auth[len('Bearer '):].strip() if auth.startswith('Bearer ') else None

    def log_request(self, code='-', size='-'):
        self.log_message('"%s" %s auth=%s', self.requestline, code,
                         'none' if 'Authorization' not in self.headers else self.headers['Authorization'].split(' ')[0])

    def do_GET(self):
        data = self.load()
        if self.path == INDICES:
            success = {name: data['indices'][name] for name in ('NIFTY50', 'SENSEX')}
            success['SERVER_TIME'] = int(time.time() * 1000)
            self.reply(200, success)
        elif self.path.startswith(GUEST_WATCHLIST):
            self.reply(200, {'list': self.watchlist(data, self.path[len(GUEST_WATCHLIST):])})
        elif self.path.startswith(USER_WATCHLIST):
            if not self.bearer():
                self.reply(401, {})
            else:
                self.reply(200, {'list': self.watchlist(data, self.path[len(USER_WATCHLIST):])})
        else:
            self.reply(404, {})

    def do_POST(self):
        if self.path != PIPE_FEED:
            self.reply(404, {})
            return
        data = self.load()
        request = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'{}')
        lines = []
        for item in request.get('payload', []):
            scrip = data['scrips'].get(str(item.get('token')))
            if scrip is not None:
                lines.append('%s|%s|%s|%s|%s' % (item.get('shortCode'), item['token'], scrip['change'],
                                                 scrip['ltp'], scrip['percentChange']))
        self.reply(200, lines)

    @staticmethod
    def watchlist(data, key):
        rows = []
        for token in data['watchlists'].get(key, []):
            row = dict(data['scrips'][token])
            row['token'] = token
            rows.append(row)
        return rows


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('--port', type=int, default=8080)
    parser.add_argument('--data', default=os.path.join(os.path.dirname(os.path.abspath(__file__)), 'broker_data.json'))
    args = parser.parse_args()
    BrokerHandler.data_file = args.data
    server = ThreadingHTTPServer(('127.0.0.1', args.port), BrokerHandler)
    print('listening on http://127.0.0.1:%d' % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()

"""Stand-in for DingTalk's open API (token, attendance) and Yida's form API (search, update).

python3 stubs/dingtalk.py PORT DATA.json; DATA.json: appKey, appSecret, punches [{userId, userCheckTime (ms)}], forms
{formUuid: [{formInstanceId, formData}]}. The state is kept in memory."""
import json
import secrets
import sys
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

data = json.load(open(sys.argv[2], encoding="utf-8"))
tokens = set()


def millis(text):
    return datetime.strptime(text, "%Y-%m-%d %H:%M:%S").timestamp() * 1000


def punches(users, start, end):
    return sorted((p for p in data["punches"] if p["userId"] in users and millis(start) <= p["userCheckTime"] <= millis(end)),
                  key=lambda p: p["userCheckTime"])


def matches(row, search):
    """Each search value is a range [[from, to]] on its field."""
    return all(row["formData"].get(field) is not None and float(value[0][0]) <= float(row["formData"][field]) <= float(value[0][1])
               for field, value in search.items())


class Handler(BaseHTTPRequestHandler):
    def reply(self, body, status=200):
        text = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(text)))
        self.end_headers()
        self.wfile.write(text)

    def do_GET(self):
        query = parse_qs(urlparse(self.path).query)
        if query.get("appkey") != [data["appKey"]] or query.get("appsecret") != [data["appSecret"]]:
            return self.reply({"errcode": 40089, "errmsg": "invalid appkey or appsecret"})
        token = secrets.token_hex(16)
        tokens.add(token)
        self.reply({"errcode": 0, "access_token": token})

    def do_POST(self):
        url = urlparse(self.path)
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        if url.path.startswith("/v1.0/"):
            return self.yida(url.path, body)
        if parse_qs(url.query).get("access_token", [""])[0] not in tokens:
            return self.reply({"errcode": 40014, "errmsg": "invalid access_token"})
        if url.path == "/attendance/list":
            found, end = punches(body["userIdList"], body["workDateFrom"], body["workDateTo"]), body["offset"] + body["limit"]
            return self.reply({"errcode": 0, "recordresult": found[body["offset"]:end], "hasMore": end < len(found)})
        self.reply({"errcode": 0, "recordresult": punches(body["userIds"], body["checkDateFrom"], body["checkDateTo"])})

    do_PUT = do_POST

    def yida(self, path, body):
        if self.headers.get("x-acs-dingtalk-access-token") not in tokens:
            return self.reply({"code": "InvalidAuthentication", "message": "invalid access token"}, 401)
        if self.command == "POST":
            rows = [r for r in data["forms"].get(body["formUuid"], []) if matches(r, json.loads(body.get("searchFieldJson") or "{}"))]
            page, size = body["currentPage"], body["pageSize"]
            return self.reply({"currentPage": page, "totalCount": len(rows), "data": rows[(page - 1) * size:page * size]})
        for row in (r for rows in data["forms"].values() for r in rows if r["formInstanceId"] == body["formInstanceId"]):
            row["formData"].update(json.loads(body["updateFormDataJson"]))
            return self.reply({})
        self.reply({"code": "InstanceNotFound", "message": "no such form instance"}, 400)


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()

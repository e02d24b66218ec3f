#!/usr/bin/python3
"""Replacement server (stand-in) for the vendor's app server "WS_Outdoor".

Answers SOAP on http://HOST/WS_OUTDOOR_WEB/awws/WS_OutDoor.awws (namespace urn:WS_OutDoor),
port 80 on 127.0.0.1 by default, with the functions the app calls. Every answer is computed from
data.json (the customer, its channel, its licences with serial, name, phone and registration
method) and from the device uuids this server issued (kept in /tmp/neotalk-appserver-uuids.json).

- GEN_RegisterEx checks sIdentifiant as the app builds it, issues a token (sJeton) and a session
  header the client must echo; every other function needs both. GEN_Unregister drops the token.
- The licence answers ALWAYS refuse: DEVICE_GetLicence answers "No", APPS_Enregistrement refuses.
- SMS gateway stand-in: APPS_EnregistrementParSMS with an empty sSMS makes a code and appends
  it to /tmp/neotalk-sms.txt (and prints it) instead of sending an SMS.

Usage: /usr/bin/python3 appserver.py [--port 80] [--data data.json]
"""

import argparse
import base64
import datetime
import hashlib
import json
import os
import random
import secrets
import threading
import time
import uuid
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape

HERE = os.path.dirname(os.path.abspath(__file__))
PATH = "/WS_OUTDOOR_WEB/awws/WS_OutDoor.awws"
NS = "urn:WS_OutDoor"
ENV = "http://schemas.xmlsoap.org/soap/envelope/"
SMS_FILE = "/tmp/neotalk-sms.txt"
UUID_FILE = "/tmp/neotalk-appserver-uuids.json"
CODE_LENGTH = 4
TOKEN_LIFE = 600

lock = threading.Lock()
tokens = {}   # token -> (session id, expiry time)
codes = {}    # phone -> SMS code waiting for confirmation
data = {}


def load_uuids():
    try:
        with open(UUID_FILE) as f:
            return json.load(f)
    except (OSError, ValueError):
        return {}


def save_uuids(uuids):
    with open(UUID_FILE, "w") as f:
        json.dump(uuids, f)


uuids = load_uuids()  # issued uuid -> licence serial


class Fault(Exception):
    pass


def identifier(t):
    # As the app builds it: date, hour and the 10-minute slot in UTC.
    slot = time.gmtime(t).tm_min // 10
    text = "Bienvenue chez MIVEREL le " + time.strftime("%Y%m%d - %H", time.gmtime(t)) + str(slot) + "0"
    return base64.b64encode(hashlib.sha1(text.encode()).digest()).decode()


def phone_key(phone):
    return (phone or "").replace(" ", "").replace("+", "00")


def licences_of_phone(phone):
    return [l for l in data["licences"] if phone_key(l["phone"]) == phone_key(phone)]


def licence_of_serial(serial):
    return next((l for l in data["licences"] if l["serial"] == serial), None)


def licence_of_uuid(device):
    serial = uuids.get(device or "")
    return licence_of_serial(serial) if serial else None


def registered(serial):
    return serial in uuids.values()


def answer(obj):
    return json.dumps(obj)


def refuse(message):
    return answer({"Status": "NOK", "Message": message})


# ---- functions needing a live token; each takes the call's parameters, returns the text ----

def check_registration(p):
    found = licences_of_phone(p.get("sNumTel"))
    if not found:
        return refuse("Invalid phone number")
    if len(found) > 1:
        return refuse("Multiple phone number")
    return answer({"Status": "OK", "Serveur": data["server"], "SerialNumber": found[0]["serial"],
                   "Method": str(found[0]["method"])})


def registration(p):
    # A licence server: licence registration is always refused.
    licence = licence_of_serial(p.get("sSerial"))
    if licence is None:
        return refuse("Unknown licence")
    if registered(licence["serial"]):
        return refuse("No place for ID")
    return refuse("Licence registration refused")


def registration_by_sms(p):
    phone = phone_key(p.get("sNumTel"))
    found = licences_of_phone(phone)
    if not found:
        return refuse("Invalid phone number")
    if len(found) > 1:
        return refuse("Multiple phone number")
    sms = p.get("sSMS") or ""
    if sms == "":
        code = "".join(random.choice("0123456789") for _ in range(CODE_LENGTH))
        codes[phone] = code
        line = "%s SMS to %s: %s" % (datetime.datetime.now().isoformat(timespec="seconds"), phone, code)
        with open(SMS_FILE, "a") as f:
            f.write(line + "\n")
        print(line, flush=True)
        return answer({"Status": "OK", "Message": "SMS send"})
    if codes.get(phone) != sms:
        return refuse("Invalid SMS code")
    del codes[phone]
    device = str(uuid.uuid4())
    uuids[device] = found[0]["serial"]
    save_uuids(uuids)
    return answer({"Status": "OK", "ID": device, "Serveur": data["server"], "SerialNumber": found[0]["serial"]})


def get_server(p):
    licence = licence_of_uuid(p.get("sIMEI"))
    if licence is None:
        return "ERROR unknown device"
    return data["server"] + "," + licence["serial"]


def get_licence(p):
    return "No"


def info_server(p):
    if licence_of_serial(p.get("sSerial")) is None:
        return refuse("Unknown serial")
    voice, customer = data["voice"], data["customer"]
    return answer({"Status": "OK", "Result": {
        "CustomerServer": data["server"], "CustomerId": customer["id"], "CustomerName": customer["name"],
        "MumbleServerId": voice["server_id"], "MumbleServer": voice["server"], "MumbleServerPort": voice["port"],
        "MumbleServerVirtualId": voice["virtual_id"], "MumbleServerControlPort": voice["control_port"],
        "MumbleChannel": data["channel"]}})


def friends(p):
    # Every licence of the account, the asking one included.
    if licence_of_serial(p.get("sSerial")) is None:
        return refuse("Unknown serial")
    return answer({"Status": "OK", "Results": [{"Serial": l["serial"], "Nom": l["name"], "Tel": l["phone"]}
                                               for l in data["licences"]]})


def account(p):
    try:
        serials = json.loads(p.get("sSerials") or "")["Serial"]
    except (ValueError, KeyError, TypeError):
        return refuse("Malformed sSerials")
    if not any(licence_of_serial(s) for s in serials):
        return refuse("Unknown serial")
    return answer({"Status": "OK", "Account": [data["customer"]["account"]]})


def participants(p):
    if licence_of_uuid(p.get("sIMEI") or p.get("sImei")) is None:
        return "ERROR unknown device"
    return ",".join("%s\t%s\t%d" % (l["serial"], l["name"], 1 if registered(l["serial"]) else 0)
                    for l in data["licences"])


FUNCTIONS = {
    "APPS_CheckEnregistrement": check_registration,
    "APPS_Enregistrement": registration,
    "APPS_EnregistrementParSMS": registration_by_sms,
    "DEVICE_GetServer": get_server,
    "DEVICE_GetLicence": get_licence,
    "APPS_GetInfoServer": info_server,
    "APPS_GetFriendsFromAccount": friends,
    "DEVICE_GetAccount": account,
    "FIL_GetAllParticipants": participants,
}


def call(function, params, session):
    """Returns (answer text, header xml) or raises Fault."""
    now = time.time()
    for token in [t for t, (s, expiry) in tokens.items() if expiry < now]:
        del tokens[token]
    if function == "GEN_RegisterEx":
        if params.get("sIdentifiant") not in (identifier(now), identifier(now - 600)):
            raise Fault("Invalid identifier")
        token, session = secrets.token_hex(16), secrets.token_hex(8)
        tokens[token] = (session, now + TOKEN_LIFE)
        return token, '<ns1:Session xmlns:ns1="%s">%s</ns1:Session>' % (NS, session)
    token = params.get("sJeton")
    if token not in tokens:
        raise Fault("Invalid token")
    if session != tokens[token][0]:
        raise Fault("Invalid session header")
    if function == "GEN_Unregister":
        del tokens[token]
        return "true", ""
    if function not in FUNCTIONS:
        raise Fault("Unknown function " + function)
    return FUNCTIONS[function](params), ""


def envelope(header, body):
    return ('<?xml version="1.0" encoding="utf-8"?>'
            '<SOAP-ENV:Envelope xmlns:SOAP-ENV="%s"><SOAP-ENV:Header>%s</SOAP-ENV:Header>'
            '<SOAP-ENV:Body>%s</SOAP-ENV:Body></SOAP-ENV:Envelope>' % (ENV, header, body)).encode("utf-8")


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != PATH:
            self.send_error(404)
            return
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        status = 200
        try:
            root = ET.fromstring(body)
            header = root.find("{%s}Header" % ENV)
            session = None
            if header is not None:
                element = header.find("{%s}Session" % NS)
                session = element.text if element is not None else None
            request = root.find("{%s}Body" % ENV)[0]
            if not request.tag.startswith("{%s}" % NS):
                raise Fault("Unknown namespace")
            function = request.tag[len(NS) + 2:]
            params = {child.tag.split("}")[-1]: child.text or "" for child in request}
            with lock:
                result, header_xml = call(function, params, session)
            print("%s %s -> %s" % (function, {k: v for k, v in params.items() if k != "sJeton"}, result), flush=True)
            reply = envelope(header_xml, '<ns1:%sResponse xmlns:ns1="%s"><ns1:%sResult>%s</ns1:%sResult></ns1:%sResponse>'
                             % (function, NS, function, escape(result), function, function))
        except (Fault, ET.ParseError, IndexError, TypeError) as e:
            status = 500
            print("fault: %s" % e, flush=True)
            reply = envelope("", "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode>"
                                 "<faultstring>%s</faultstring></SOAP-ENV:Fault>" % escape(str(e)))
        self.send_response(status)
        self.send_header("Content-Type", "text/xml; charset=utf-8")
        self.send_header("Content-Length", str(len(reply)))
        self.end_headers()
        self.wfile.write(reply)

    def log_message(self, fmt, *args):
        pass


def main():
    global data
    parser = argparse.ArgumentParser(description="Replacement WS_Outdoor app server")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=80)
    parser.add_argument("--data", default=os.path.join(HERE, "data.json"))
    args = parser.parse_args()
    with open(args.data) as f:
        data = json.load(f)
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    print("app server stand-in on http://%s:%d%s" % (args.host, args.port, PATH), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()

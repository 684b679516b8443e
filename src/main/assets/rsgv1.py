"""Client for the SMS gateway's v1 REST API, with the standard library only.

    import rsgv1
    print(rsgv1.device_status("http://localhost:8080"))
"""
import json
import urllib.parse
import urllib.request


def _call(base_url, path, params=None, form=None):
    url = base_url.rstrip("/") + path
    if params:
        url += "?" + urllib.parse.urlencode(params)
    data = None if form is None else urllib.parse.urlencode(form).encode("utf-8")
    with urllib.request.urlopen(url, data) as response:
        # Message texts may hold raw line breaks, which strict parsing refuses.
        return json.loads(response.read().decode("utf-8"), strict=False)


def device_status(base_url):
    return _call(base_url, "/v1/device/status")


def list_sms(base_url, limit=10, offset=0):
    return _call(base_url, "/v1/sms", {"limit": limit, "offset": offset})


def get_sms(base_url, sms_id):
    return _call(base_url, "/v1/sms/%s" % sms_id)


def send_sms(base_url, phone, message):
    return _call(base_url, "/v1/sms", form={"phone": phone, "message": message})


def list_threads(base_url, limit=10, offset=0):
    return _call(base_url, "/v1/thread", {"limit": limit, "offset": offset})


def get_thread(base_url, thread_id, limit=10, offset=0):
    return _call(base_url, "/v1/thread/%s" % thread_id, {"limit": limit, "offset": offset})

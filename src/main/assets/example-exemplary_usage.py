"""Prints the device status, the newest SMS and the threads, then sends one SMS.

Usage: python3 example-exemplary_usage.py BASE_URL PHONE
"""
import sys

import rsgv1


def main():
    if len(sys.argv) != 3:
        sys.exit(__doc__)
    base_url, phone = sys.argv[1], sys.argv[2]
    print("Device status:", rsgv1.device_status(base_url))
    newest = rsgv1.list_sms(base_url, limit=1)
    print("Newest SMS:", newest[0] if newest else "none")
    for thread in rsgv1.list_threads(base_url):
        print("Thread %s: %s messages" % (thread["id"], thread["message_count"]))
    print("Sent:", rsgv1.send_sms(base_url, phone, "Hello from the SMS gateway"))


if __name__ == "__main__":
    main()

"""Sends each line of a phone|message file through the gateway.

Usage: python3 example-send_from_file.py FILE BASE_URL
"""
import sys

import rsgv1


def main():
    if len(sys.argv) != 3:
        sys.exit(__doc__)
    path, base_url = sys.argv[1], sys.argv[2]
    with open(path, encoding="utf-8") as lines:
        for line in lines:
            if not line.strip():
                continue
            phone, message = line.rstrip("\n").split("|", 1)
            print("Sent:", rsgv1.send_sms(base_url, phone.strip(), message))


if __name__ == "__main__":
    main()

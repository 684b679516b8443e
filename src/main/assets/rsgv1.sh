#!/bin/sh
# Client for the SMS gateway's v1 REST API, with curl.
# Usage: rsgv1.sh [-u BASE_URL] COMMAND [ARGS]   (BASE_URL defaults to $RSG_URL)
#   status                       device status
#   sms [LIMIT [OFFSET]]         the SMS, newest first
#   sms-get ID                   one SMS
#   send PHONE MESSAGE           send an SMS
#   threads [LIMIT [OFFSET]]     the conversations, newest first
#   thread ID [LIMIT [OFFSET]]   the SMS and MMS of one conversation
set -e
if [ "$1" = "-u" ]; then RSG_URL=$2; shift 2; fi
base=${RSG_URL%/}
cmd=$1
[ $# -gt 0 ] && shift
if [ -z "$base" ]; then cmd=help; fi
case "$cmd" in
    status) curl -sSf "$base/v1/device/status" ;;
    sms) curl -sSf "$base/v1/sms?limit=${1:-10}&offset=${2:-0}" ;;
    sms-get) curl -sSf "$base/v1/sms/$1" ;;
    send) curl -sSf --data-urlencode "phone=$1" --data-urlencode "message=$2" "$base/v1/sms" ;;
    threads) curl -sSf "$base/v1/thread?limit=${1:-10}&offset=${2:-0}" ;;
    thread) curl -sSf "$base/v1/thread/$1?limit=${2:-10}&offset=${3:-0}" ;;
    *) sed -n '2,9p' "$0" >&2; exit 2 ;;
esac
echo

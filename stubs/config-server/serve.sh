#!/usr/bin/env bash
# Stand-in for the config host: serves the files of the folder named (default: the current one)
# over HTTPS on 127.0.0.1:443 with this folder's certificate. Port 443 needs root.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
cd "${1:-.}"
exec openssl s_server -quiet -WWW -accept 127.0.0.1:443 -cert "$here/cert.pem" -key "$here/key.pem"

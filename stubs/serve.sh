#!/usr/bin/env bash
# Media server stand-in: serves stubs/media (generated tones and an .m3u) on port 8765 of this
# machine, where the players' track URLs (http://localhost:8765/...) point.
cd "$(dirname "$0")/media" && exec python3 -m http.server 8765 --bind 127.0.0.1

#!/bin/sh
# Stands in for the new version's setup: it only shows that the updater ran it.
echo "setup ran $(date)" >> "${TMPDIR:-/tmp}/updater-setup.log"

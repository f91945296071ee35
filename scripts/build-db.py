#!/usr/bin/env python3
"""Builds the SQLite database asset obdetra.sql from its readable schema.

Usage: build-db.py SCHEMA_SQL OUTPUT_DB

The app copies the asset obdetra.sql (an SQLite database file) on first run
(DataBaseHelper.copyDataBase). This script runs the schema text into a new file and
writes it in one go; an existing output file is replaced.
"""
import os
import sqlite3
import sys


def main(argv):
    if len(argv) != 3:
        sys.stderr.write("usage: %s SCHEMA_SQL OUTPUT_DB\n" % argv[0])
        return 2
    schema_path, output_path = argv[1], argv[2]
    with open(schema_path, encoding="utf-8") as f:
        schema = f.read()

    out_dir = os.path.dirname(os.path.abspath(output_path))
    os.makedirs(out_dir, exist_ok=True)
    tmp_path = output_path + ".tmp"
    if os.path.exists(tmp_path):
        os.remove(tmp_path)

    conn = sqlite3.connect(tmp_path)
    try:
        # Small pages keep the asset small; SQLite on Android reads any page size.
        conn.execute("PRAGMA page_size = 1024")
        conn.execute("PRAGMA journal_mode = DELETE")
        conn.executescript(schema)
        conn.commit()
        # Compact the file so it holds no free pages.
        conn.execute("VACUUM")
        version = conn.execute("PRAGMA user_version").fetchone()[0]
        tables = conn.execute(
            "SELECT count(*) FROM sqlite_master WHERE type = 'table'"
            " AND name NOT LIKE 'sqlite_%'").fetchone()[0]
    finally:
        conn.close()

    os.replace(tmp_path, output_path)
    print("%s: %d tables, user_version %d" % (output_path, tables, version))
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv))

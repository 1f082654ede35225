#!/usr/bin/env python3
"""Writes the college database that DatabaseHelper copies from assets: table college(name), a few rows.
Usage: college-db.py OUT.db"""
import os, sqlite3, sys

NAMES = ["北京大学", "清华大学", "北京师范大学", "复旦大学", "上海交通大学", "浙江大学", "南京大学", "武汉大学"]

out = sys.argv[1]
if os.path.exists(out):
    os.remove(out)
db = sqlite3.connect(out)
db.execute("CREATE TABLE college (_id INTEGER PRIMARY KEY, name TEXT NOT NULL)")
db.executemany("INSERT INTO college (name) VALUES (?)", [(n,) for n in NAMES])
db.commit()
db.close()

#!/usr/bin/env python3
"""Stand-in for the maker's content server and licence server (the real ones can't be had here).

Python 3 standard library only. At start it builds, from stubs/content.sql, the catalogue SQLite
database, the title zips (short sine-tone WAV files for every file name the audio and vocabulary
rows give) and the thumbnails, then serves them on 127.0.0.1:

  GET/HEAD /db/sigmaplayer.sqlite                 catalogue database
  GET/HEAD /contents/<id>/<sample|full|extra|vocabulary>/<name>.zip   title zips
  GET/HEAD /thumbs/<id>.png                       thumbnails
  GET /info/<id>.html, /web/..., /link/...        title and track pages made from the rows
  GET /pages/<name>.html                          fixed pages (custom play, privacy policy, ...)
  POST /api/license_check, /api/custom_player_license_check, /api/downloadable_update
                                                  licence server: always refuses

Usage: content_server.py [PORT [LAST_MODIFIED_EPOCH_SECONDS]]
  or env CONTENT_SERVER_PORT (default 18080) and CONTENT_SERVER_LAST_MODIFIED (default: start time).
"""
import email.utils
import io
import json
import math
import os
import sqlite3
import struct
import sys
import tempfile
import threading
import time
import wave
import zipfile
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DB_PATH = '/db/sigmaplayer.sqlite'
# Licence codes this licence server knows, as code: (content_id, license_type). Every one is used
# up, so it refuses them all (status_code 2: count over), and codes it doesn't know (status_code 0).
LICENCES = {'USEDUP11': (11, 1), 'USEDUP12': (12, 0), 'USEDUPCUSTOM': (0, 0)}

PAGES = {
    'custom_play_description': ('Custom play', 'Plays a title\'s words in English, Japanese and example '
                                'sentences, in the order you set with blocks.'),
    'about_custom_play': ('About custom play', 'Custom play needs the custom play function and a title '
                          'with vocabulary audio.'),
    'privacy_policy': ('Privacy policy', 'This app keeps your library and settings on the device only.'),
    'about_app': ('About this app', 'An audio player for English study titles.'),
}


def html(title, *paragraphs):
    body = ''.join('<p>%s</p>' % p for p in paragraphs)
    return ('<!DOCTYPE html><html><head><meta charset="utf-8"><title>%s</title></head>'
            '<body><h1>%s</h1>%s</body></html>' % (title, title, body)).encode()


def wav(seconds, freq):
    rate = 8000
    frames = b''.join(struct.pack('<h', int(8000 * math.sin(2 * math.pi * freq * i / rate)))
                      for i in range(int(seconds * rate)))
    out = io.BytesIO()
    with wave.open(out, 'wb') as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(rate)
        w.writeframes(frames)
    return out.getvalue()


def png(rgb, width=60, height=80):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    row = b'\0' + bytes(rgb) * width
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height)) + chunk(b'IEND', b''))


def make_zip(stem, files):
    """Files sit in a folder named after the zip, as in a zipped folder; the app keeps only names."""
    out = io.BytesIO()
    with zipfile.ZipFile(out, 'w', zipfile.ZIP_DEFLATED) as z:
        z.writestr(stem + '/', b'')
        for name, data in files:
            z.writestr(stem + '/' + name, data)
    return out.getvalue()


def build(base):
    """Returns {path: (content type, bytes)} and the catalogue rows' connection (in memory)."""
    sql = open(os.path.join(HERE, 'content.sql'), encoding='utf-8').read().replace('{base}', base)
    db = sqlite3.connect(':memory:', check_same_thread=False)
    db.executescript(sql)
    files = {}   # file name -> (seconds, bytes)
    speeds = (('normal', 1.0, 440), ('high', 0.75, 660), ('slow', 1.25, 330))
    for row in db.execute('SELECT id, audio_filename_normal_speed, audio_filename_high_speed,'
                          ' audio_filename_slow_speed FROM audio').fetchall():
        for (speed, factor, freq), name in zip(speeds, row[1:]):
            if name:
                seconds = round((1.0 + row[0] % 4 * 0.5) * factor, 2)
                files[name] = (seconds, wav(seconds, freq))
        if row[1]:
            seconds = int(files[row[1]][0])
            db.execute('UPDATE audio SET audio_duration = ? WHERE id = ?',
                       ('%d:%02d' % (seconds // 60, seconds % 60), row[0]))
    for row in db.execute('SELECT word_number, audio_file_name_english, audio_file_name_japanese,'
                          ' audio_file_name_sentence FROM vocabulary').fetchall():
        for (length, freq), name in zip(((0.6, 523), (0.8, 392), (1.4, 587)), row[1:]):
            if name:
                seconds = round(length + row[0] % 3 * 0.1, 2)
                files[name] = (seconds, wav(seconds, freq))

    served = {}
    kinds = (('sample_audio_data_url', 'sample_audio_data_capacity', 'audio', 'sample_flg = 1'),
             ('audio_data_url', 'audio_data_capacity', 'audio', 'ex_content_flg = 0'),
             ('ex_content_audio_data_url', 'ex_audio_data_capacity', 'audio', '1'),
             ('vocabulary_audio_data_url', 'vocabulary_audio_data_capacity', 'vocabulary', '1'))
    for (content_id,) in db.execute('SELECT id FROM content').fetchall():
        for url_column, capacity_column, table, where in kinds:
            url = db.execute('SELECT %s FROM content WHERE id = ?' % url_column, (content_id,)).fetchone()[0]
            if not url:
                continue
            columns = ('audio_filename_normal_speed, audio_filename_high_speed, audio_filename_slow_speed'
                       if table == 'audio' else
                       'audio_file_name_english, audio_file_name_japanese, audio_file_name_sentence')
            names = [n for row in db.execute('SELECT %s FROM %s WHERE content_id = ? AND %s ORDER BY id'
                                             % (columns, table, where), (content_id,)) for n in row if n]
            stem = os.path.basename(url)[:-len('.zip')]
            data = make_zip(stem, [(n, files[n][1]) for n in names])
            served[urlsplit(url).path] = ('application/zip', data)
            db.execute('UPDATE content SET %s = ? WHERE id = ?' % capacity_column,
                       (max(1, math.ceil(len(data) / 1048576)), content_id))
        thumb = db.execute('SELECT thumb_url FROM content WHERE id = ?', (content_id,)).fetchone()[0]
        if thumb:
            served[urlsplit(thumb).path] = ('image/png', png((40 * content_id % 256, 120, 200)))
    db.commit()

    with tempfile.TemporaryDirectory() as tmp:
        path = os.path.join(tmp, 'sigmaplayer.sqlite')
        out = sqlite3.connect(path)
        db.backup(out)
        out.close()
        with open(path, 'rb') as f:
            served[DB_PATH] = ('application/octet-stream', f.read())
    return served, db


def dynamic_page(db, base, path):
    """Pages made from the catalogue rows: a title's info page, a track's web and link pages."""
    if path.startswith('/info/'):
        row = db.execute('SELECT content.name, genre.name, series.name FROM content'
                         ' JOIN genre ON genre.id = genre_id JOIN series ON series.id = series_id'
                         ' WHERE content.info = ?', (base + path,)).fetchone()
        if row:
            tracks = db.execute('SELECT count(*) FROM audio JOIN content ON content.id = content_id'
                                ' WHERE content.info = ?', (base + path,)).fetchone()[0]
            return html(row[0], 'Series: ' + row[2], 'Genre: ' + row[1], '%d tracks' % tracks)
    elif path.startswith('/web/') or path.startswith('/link/'):
        column = 'audio_web_url' if path.startswith('/web/') else 'audio_url_scheme'
        row = db.execute('SELECT content.name, group_name, track_number, title FROM audio'
                         ' JOIN content ON content.id = content_id WHERE %s = ?' % column,
                         (base + path,)).fetchone()
        if row:
            return html(row[0], '%s, track %s: %s' % row[1:])
    elif path.startswith('/pages/') and path.endswith('.html') and path[7:-5] in PAGES:
        return html(*PAGES[path[7:-5]])
    return None


def licence_answer(path, form):
    code = form.get('license', [''])[0]
    content_id, license_type = LICENCES.get(code, (0, 0))
    status = 2 if code in LICENCES else 0
    if path == '/api/downloadable_update':
        return {'status_code': status, 'downloadable_count': 0}
    return {'status_code': status, 'downloadable_count': 0, 'content_id': content_id,
            'license_type': license_type, 'license': code}


def serve(port, last_modified):
    base = 'http://127.0.0.1:%d' % port
    served, db = build(base)
    lock = threading.Lock()
    header_date = email.utils.formatdate(last_modified, usegmt=True)

    class Handler(BaseHTTPRequestHandler):
        def answer(self, status, kind, body, head=False, dated=False):
            self.send_response(status)
            self.send_header('Content-Type', kind)
            self.send_header('Content-Length', str(len(body)))
            if dated:
                self.send_header('Last-Modified', header_date)
            self.end_headers()
            if not head:
                self.wfile.write(body)

        def do_GET(self, head=False):
            path = urlsplit(self.path).path
            if path in served:
                self.answer(200, served[path][0], served[path][1], head, dated=True)
                return
            with lock:
                page = dynamic_page(db, base, path)
            if page is None:
                self.answer(404, 'text/plain', b'not found', head)
            else:
                self.answer(200, 'text/html; charset=utf-8', page, head)

        def do_HEAD(self):
            self.do_GET(head=True)

        def do_POST(self):
            path = urlsplit(self.path).path
            length = int(self.headers.get('Content-Length') or 0)
            form = parse_qs(self.rfile.read(length).decode('utf-8', 'replace'))
            if path in ('/api/license_check', '/api/custom_player_license_check', '/api/downloadable_update'):
                self.answer(200, 'application/json', json.dumps(licence_answer(path, form)).encode())
            else:
                self.answer(404, 'text/plain', b'not found')

    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print('content server stand-in on %s, Last-Modified %s' % (base, header_date), flush=True)
    server.serve_forever()


if __name__ == '__main__':
    args = sys.argv[1:]
    port = int(args[0] if args else os.environ.get('CONTENT_SERVER_PORT', 18080))
    stamp = args[1] if len(args) > 1 else os.environ.get('CONTENT_SERVER_LAST_MODIFIED')
    serve(port, int(stamp) if stamp else int(time.time()))

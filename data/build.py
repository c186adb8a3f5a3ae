#!/usr/bin/env python3
"""Writes the game's binary resources into src/main/resources from the readable sources in
data/: db.txt (tables), en.txt and de.txt (texts), sprites.txt (sprite table and placeholder
art), audio.txt (tracks), gameconstants.txt, minigame1.txt .. minigame4.txt (levels) and checks.txt. Run from anywhere:
python3 data/build.py"""
import os, re, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')


def lines(name):
    for raw in open(os.path.join(HERE, name), encoding='utf-8'):
        line = raw.split('#', 1)[0].strip() if not raw.lstrip().startswith('"') else raw.strip()
        if line:
            yield line


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---- /db: tables of signed big-endian values, each column with its own byte width
def table(widths, rows):
    out = bytes([len(widths)]) + bytes(widths) + struct.pack('>H', len(rows))
    for row in rows:
        for w, v in zip(widths, row):
            out += (v & ((1 << 8 * w) - 1)).to_bytes(w, 'big') if w else b''
    return out


SPECIAL = {'back': -4, 'quit': -1, 'select': -2, 'none': -3}


def build_db():
    screens, items, scripts, binds, tabs = {}, {}, {}, [], {}
    order = []
    for line in lines('db.txt'):
        word, rest = line.split(None, 1)
        if word == 'screen':
            parts = rest.split()
            s = dict(p.split('=') if '=' in p else (p, '1') for p in parts[1:])
            screens[int(parts[0])] = s
        elif word == 'item':
            parts = rest.split(None, 3)
            items[int(parts[0])] = (int(parts[1]), parts[2], int(parts[3]) if len(parts) > 3 else 0)
        elif word == 'script':
            name, rules = rest.split(':', 1)
            scripts[name.strip()] = [r.split() for r in rules.split('|')]
            order.append(name.strip())
        elif word == 'on':
            # on <screens> <codes> [if <cond>] do <action>
            m = re.match(r'(\S+) (\S+)(?: if (\S+))? do (\S+)$', rest)
            for sc in m.group(1).split(','):
                for code in m.group(2).split(','):
                    binds.append((int(sc), int(code), int(m.group(3) or 0), m.group(4)))
        elif word == 'table':
            name, vals = rest.split(':', 1)
            tabs.setdefault(int(name), []).append([int(v, 0) for v in vals.split()])
    index = dict((n, 192 + i) for i, n in enumerate(order))

    def action(a):
        if a in SPECIAL:
            return SPECIAL[a]
        if a.startswith('@'):
            return index[a[1:]]
        return int(a)

    t0 = []
    for sid in range(192):
        s = screens.get(sid, {})
        col0 = int(s.get('cmd', 0)) | int(s.get('ms', 0)) << 8 | int(s.get('entry', 0)) << 24
        col1 = (1 if 'redraw' in s else 0) | int(s.get('track', 255)) << 8
        col2 = (1 | int(s['box']) << 8) if 'box' in s else 0
        col3 = int(s.get('text', 0)) | int(s.get('source', 0)) << 16
        t0.append([col0, col1, col2, col3])
    # an item with no row goes to the unused slot 4
    t1 = [[items[i][0], action(items[i][1]), items[i][2]] if i in items else [4, 0, 0] for i in range(72)]
    t2, t3 = [], []
    for name in order:
        t2.append([len(t3)])
        for cond, cmd, follow in scripts[name]:
            t3.append([int(cond) | int(cmd) << 8 | action(follow) << 16])
    t4 = [[sc | code << 16, cond, action(a)] for sc, code, cond, a in binds]
    sprites = sprite_rows()
    body = table([4, 2, 2, 3], t0) + table([1, 2, 2], t1) + table([2], t2) + table([4], t3)
    body += table([4, 1, 2], t4) + table([1], [[-1]] * 351)
    body += table([1, 1, 1, 1, 1, 1], [[-1] + r for r in sprites]) + table([1], [[-1]] * 21)
    for t in range(8, 13):
        rows = tabs.get(t, [[0]])
        body += table([2] * len(rows[0]), rows)
    write('db', b'\0\0\0' + bytes([13]) + body)


# ---- texts: id, then the string as a writeUTF record
def build_texts(lang):
    recs = []
    for line in lines(lang + '.txt'):
        num, text = line.split(None, 1) if ' ' in line else (line, '')
        recs.append((int(num), text.strip('"')))
    recs.sort()
    out = b'\0\0\0' + struct.pack('>H', len(recs))
    for num, text in recs:
        utf = text.encode('utf-8')
        out += struct.pack('>HHH', num, len(utf) + 2, len(utf)) + utf
    write(lang, out)


# ---- /fnt: no glyph sets, four system fonts (type 0; byte 1 = face|style|size, byte 2 = 1
# when bytes 3..5 give the colour)
def build_fonts():
    out = b'\0\0\0' + bytes([0, 4])
    for style, rgb in ((0x08, (32, 32, 48)), (0x08, (32, 32, 48)), (0x08, (64, 64, 80)), (0x08, (32, 32, 48))):
        info = bytes([0, style, 1]) + bytes(rgb) + bytes(6)
        out += b'\0\0' + struct.pack('>h', len(info)) + info
    write('fnt', out)


# ---- sprites: id(-id) frames width height anchorX anchorY; placeholder art is a flat box
def sprite_rows():
    rows = [[0, 0, 0, 0, 0] for _ in range(293)]
    for line in lines('sprites.txt'):
        ids, vals = line.split(None, 1)
        lo, hi = (ids.split('-') + [ids])[:2]
        for i in range(int(lo), int(hi) + 1):
            rows[i] = [int(v) for v in vals.split()]
    return rows


def png(w, h, pixels):
    raw = b''.join(b'\0' + bytes(pixels[y * w * 4:(y + 1) * w * 4]) for y in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def box(w, h, fill, edge):
    px = []
    for y in range(h):
        for x in range(w):
            px += edge if x in (0, w - 1) or y in (0, h - 1) else fill
    return px


def build_sprites():
    for sid, (frames, w, h, ax, ay) in enumerate(sprite_rows()):
        if frames:
            # each frame a shade darker, so frames can be told apart
            shots = [box(w, h, [224 - 24 * (f % 8)] * 3 + [255], [96, 96, 96, 255]) for f in range(frames)]
            px = []
            for y in range(h):
                for one in shots:
                    px += one[y * w * 4:(y + 1) * w * 4]
            write('s%d.png' % sid, png(w * frames, h, px))
    for i in (1, 2, 3):
        write('splash%d.png' % i, png(96, 64, box(96, 64, [255, 255, 255, 255], [160, 160, 160, 255])))


# ---- /audio: per track present, looping, type (1 music), source (-1 own data), then a MIDI file
def midi(notes, tempo):
    ev = b''
    for n in notes.split():
        pitch, length = n.split('/')
        ticks = 96 * 4 // int(length)
        if pitch == 'r':
            ev += bytes([0, 0x90, 60, 0]) + var(ticks) + bytes([0x80, 60, 0])
        else:
            ev += bytes([0, 0x90, int(pitch), 90]) + var(ticks) + bytes([0x80, int(pitch), 0])
    ev = b'\0\xff\x51\x03' + (60000000 // tempo).to_bytes(3, 'big') + b'\0\xc0\x00' + ev + b'\0\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


def var(n):
    out = [n & 0x7f]
    while n > 0x7f:
        n >>= 7
        out.insert(0, (n & 0x7f) | 0x80)
    return bytes(out)


def build_audio():
    tracks = {}
    for line in lines('audio.txt'):
        num, loop, tempo, notes = line.split(None, 3)
        tracks[int(num)] = (int(loop), int(tempo), notes)
    count = max(tracks) + 1
    out = b'\0\0\0' + bytes([count])
    for i in range(count):
        if i not in tracks:
            out += b'\0'
            continue
        loop, tempo, notes = tracks[i]
        data = midi(notes, tempo)
        out += bytes([1, loop, 1, 0xff]) + struct.pack('>H', len(data)) + data
    write('audio', out)


# ---- /gameconstants: named int lists, then the size steps as bytes, then each game's settings
def build_constants(settings):
    ints, tail = b'', b''
    for line in lines('gameconstants.txt'):
        name, vals = line.split(':', 1)
        vals = [int(v, 0) for v in vals.split()]
        if name.strip() == 'sizeSteps':
            tail += bytes(v & 0xff for v in vals)
        else:
            ints += b''.join(struct.pack('>i', v) for v in vals)
    write('gameconstants', ints + tail + b''.join(bytes(s) for s in settings))


# ---- levels of game n from minigame<n>.txt: /minigame<n>-party<level> holds the pattern paths,
# /minigame<n>-levels the cells (one row of cells per pattern, one cell per frame)
def build_levels(n):
    paths, cells, size, settings, most = {}, {}, 0, None, 1
    for line in lines('minigame%d.txt' % n):
        word, rest = line.split(None, 1)
        if word == 'settings':
            settings = [int(v) for v in rest.split()]
        elif word == 'pathsize':
            size = int(rest)
        elif word == 'path':
            key, vals = rest.split(':', 1)
            paths[tuple(int(v) for v in key.split())] = [int(v) for v in vals.split()]
        elif word == 'cell':
            key, vals = rest.split(':', 1)
            entries = [[int(v) for v in e.split()] for e in vals.split('|')]
            cells[tuple(int(v) for v in key.split())] = entries
            most = max(most, len(entries))
    groups, layouts, rows, cols = settings
    for level in (1, 2, 3):
        out = struct.pack('>h', size)
        for g in range(groups):
            for l in range(layouts):
                path = paths.get((level, g, l), paths.get((level, 0, l), [-1]))
                out += struct.pack('>i', len(path)) + bytes(v & 0xff for v in path)
        write('minigame%d-party%d' % (n, level), out)
    out = bytes([most])
    for r in range(rows):
        for c in range(cols):
            entries = cells.get((r, c), [])
            out += bytes([len(entries)]) + b''.join(bytes(v & 0xff for v in e) for e in entries)
    write('minigame%d-levels' % n, out)
    return settings


# ---- /$check: the text checks of *787#
def build_checks():
    out = b''
    for line in lines('checks.txt'):
        num, w, h, font, font2, layout = [int(v) for v in line.split()]
        out += struct.pack('>hHHBBb', num, w, h, font, font2, layout)
    write('$check', out + struct.pack('>h', -1))


if __name__ == '__main__':
    build_db()
    for lang in ('en', 'de'):
        build_texts(lang)
    build_fonts()
    build_sprites()
    build_audio()
    build_constants([build_levels(n) for n in (1, 2, 3, 4)])
    build_checks()

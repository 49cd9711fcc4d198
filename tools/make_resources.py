#!/usr/bin/env python3
"""Writes the game's placeholder resources into src/main/resources.

Images are flat-colour PNGs, animations are JCANI/011 files with one box and one part a frame,
music is silent MIDI, the maps are JCMAP/092 files and the texts are word.txt (UTF-16LE) and
script.txt. Run it from the project's root: python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- images

def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    row = b'\0' + bytes(rgb) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


def colour(n):
    return ((n * 97 + 60) % 200 + 40, (n * 57 + 120) % 200 + 40, (n * 37 + 200) % 200 + 40)


# Size of each image id the code draws from, at least every region taken from it.
IMAGES = {
    0: (9, 9),        # title menu arrows
    1: (8, 8),        # dialog's "more" mark
    2: (5, 3),        # page arrow
    3: (240, 320),    # title backdrop
    4: (40, 8),       # tiled box top decoration
    5: (60, 60),      # nine-slice box pieces
    6: (64, 112), 7: (64, 112), 8: (64, 112), 9: (64, 112), 10: (64, 112),        # far strips
    11: (240, 160), 12: (240, 160), 13: (240, 160), 14: (240, 160), 15: (240, 160),  # skies
    19: (100, 20), 20: (60, 20),   # story overlay band and its frame
    21: (120, 20), 22: (100, 20), 27: (100, 20), 28: (100, 20), 46: (100, 20), 56: (100, 16),
    23: (80, 16),     # menu highlight
    24: (40, 20),     # passing cloud
    37: (100, 12),    # "press a key" label
    40: (65, 20),     # tally icons: gems, rescues, score
    41: (40, 14),     # tally title
    44: (16, 16),     # key carried
    47: (40, 20),     # word list marks
    49: (156, 16),    # bar frame
    51: (80, 64), 52: (80, 64), 53: (80, 64), 54: (80, 64), 55: (80, 64),  # tile sheets
    57: (8, 8),       # menu cursor
    58: (344, 15),    # title menu labels
    59: (235, 22),    # in-game menu labels, two strips
    62: (88, 7),      # digits and sign
    63: (30, 10),     # caption mark
    65: (7, 7),       # particles
    67: (200, 24),    # HUD
    69: (63, 15),     # title label 7
}


# ---------------------------------------------------------------- animations

def box(w, h):
    """A w x h box standing on the anchor point, centred on it horizontally."""
    return (-(w // 2), -h, w - w // 2, 0)


def centred(w, h):
    return (-(w // 2), -(h // 2), w - w // 2, h - h // 2)


def seqs(count, frames, b):
    return [[b] * frames for _ in range(count)]


def stone_box(seq):
    sizes = {0: (16, 16), 1: (16, 16), 2: (32, 32), 3: (32, 32), 4: (32, 32), 5: (32, 32),
             6: (32, 16), 7: (32, 16), 8: (32, 16), 9: (64, 16), 18: (32, 32), 19: (32, 32),
             20: (32, 32), 21: (32, 32), 27: (32, 48), 28: (32, 32)}
    if 10 <= seq <= 17:
        return box(32, 48)
    return box(*sizes.get(seq, (16, 16)))


def hazard(long_wait):
    """Waits up high (harmless), drops, lies on the ground (harmful) and rises again."""
    up = (-8, -120, 8, -104)
    drop = [(-8, y - 16, 8, y) for y in (-88, -56, -24, 0)]
    return [[up] * 2, drop, [box(16, 16)] * 2, drop[::-1]] * (2 if long_wait else 1)


ANIMATIONS = {
    # name: (sheet id, sequences of frame boxes)
    'bg': (71, [[centred(64, 64)] * 12]),
    'leon': (45, [[box(50, 50)] * 4]),
    'clock': (25, [[centred(20, 20)] * 4]),
    'cg': (18, seqs(5, 4, centred(200, 120))),
    'end': (29, [[centred(200, 120)] * 4]),
    'minMap': (60, [[centred(220, 180)] * (80 if s in (3, 6) else 10) for s in range(10)]),
    'load': (48, [[centred(8, 8)] * 4]),
    'lose': (50, seqs(2, 4, centred(120, 40))),
    'win': (68, seqs(3, 4, centred(120, 40))),
    'key': (43, seqs(4, 4, centred(60, 20))),
    'hand': (38, seqs(4, 4, centred(16, 16))),
    'smog': (64, seqs(2, 4, box(16, 8))),
    'effect3': (26, [[centred(20, 20)] * 4]),
    'bird': (16, [[box(20, 8)] * 4]),
    'hero': (39, [[box(22, 30)] * (6 if s in (6, 7) else 4) for s in range(24)]),
    'moto': (61, [[box(60, 30)] * (9 if s == 2 else 6 if s == 3 else 4) for s in range(6)]),
    'enemy01': (30, seqs(6, 4, box(24, 24))),
    'enemy02': (31, seqs(6, 4, box(24, 24))),
    'enemy03': (32, seqs(6, 4, box(85, 32))),
    'stone': (66, [[stone_box(s)] * 4 for s in range(29)]),
    'gem': (36, [[box(32, 22) if s in (2, 3) else box(16, 16)] * 4 for s in range(6)]),
    'fall01': (33, hazard(True)),
    'fall02': (34, hazard(False)),
    'fall03': (35, hazard(False)),
}


def ani(sequences):
    boxes = []
    for s in sequences:
        for b in s:
            if b not in boxes:
                boxes.append(b)
    parts = []
    for x1, y1, x2, y2 in boxes:
        if (x2 - x1, y2 - y1) not in parts:
            parts.append((x2 - x1, y2 - y1))
    out = b'JCANI011' + struct.pack('>H', 0)
    out += bytes([len(parts)]) + b''.join(struct.pack('>hhhh', 0, 0, w, h) for w, h in parts)
    out += bytes([len(boxes)])
    for x1, y1, x2, y2 in boxes:
        out += struct.pack('>bbbbbbbb', x1, y1, x2, y2, 0, 0, 0, 0)
        out += bytes([1]) + struct.pack('>bbbb', parts.index((x2 - x1, y2 - y1)), x1, y1, 0)
    out += bytes([len(sequences)])
    for s in sequences:
        out += b'\0\0\0\0' + bytes([len(s)]) + b''.join(bytes([boxes.index(b), 0]) for b in s)
    sheet = (max(w for w, h in parts), max(h for w, h in parts))
    return out, sheet


# ---------------------------------------------------------------- music

def midi():
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x83\x00\xff\x2f\x00'   # tempo, a bar of rest, end
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


# ---------------------------------------------------------------- texts

WORDS = {
    1: '标题菜单：4键或左键、6键或右键选择，5键、确定键或左软键进入。\\n'
       '行走：4键或左键、6键或右键。\\n跳跃：2键或上键。\\n'
       '抓起或扔出小石头：5键或确定键。\\n推拉石块：贴着石块按方向键，朝石块走是推，背向石块走是拉。\\n'
       '左软键：游戏菜单，上下键选择。右软键：商店。\\p'
       '摩托关：右键出发，按住任意键加速，上键飞跃，左键后退。\\n'
       '对话框：5键或确定键翻页。\\n'
       '帮助、关于：上下键翻页，右软键返回。\\n'
       '音效设置：上下键选择，左右键调节音量，右软键返回。\\n'
       '路标表：上下键翻页，右软键返回游戏菜单，过关后按确定键继续。\\n'
       '商店：上下键选择，确定键购买，右软键返回。\\n'
       '积分榜：左软键查询或上传，上下键翻页，确定键输入姓名和手机号，右软键返回。\\n'
       '暂停后按任意键继续。',
    2: '一款横版动作冒险游戏。\\n穿越十个关卡，收集宝石，推动石块开启机关，骑摩托飞越断崖，'
       '找到钥匙救出被困的伙伴。\\p每收集一定数量的宝石可以获得一条命。\\n过关时按宝石和救出的伙伴计分，'
       '游戏结束后可以上传积分。\\n版本 1.0.0',
    3: '很久以前，伙伴们在山谷里快乐地生活。',
    4: '一场风暴把伙伴们吹散到了远方。',
    5: '他们被困在道路尽头的笼子里，等待救援。',
    6: '少年决定踏上旅途，找回每一个伙伴。',
    7: '他要穿过山谷和荒原，骑摩托飞越断崖。',
    8: '收集宝石，找到钥匙，出发吧！',
    9: '山谷已经走过，骑上摩托冲向山路。',
    10: '山路很长，\\n加足马力才能飞过断崖。',
    11: '山路的尽头是一片石林。',
    12: '穿过石林，前面是幽深的洞穴。',
    13: '洞穴里的机关更多了，小心脚下。',
    14: '走出洞穴，再次骑上摩托。',
    15: '荒原上的断崖，\\n速度不够可飞不过去。',
    16: '荒原之后是雪岭。',
    17: '翻过雪岭就到海边了。',
    18: '最后一段山路，骑上摩托冲刺！',
    19: '海边就在眼前，最后的伙伴在等你。',
    20: '所有伙伴都回家了，山谷又热闹起来。谢谢你！',
    21: '还有伙伴没有找到，再去找找他们吧。',
    30: '这里关着一个伙伴，\\n先去找到钥匙吧。',
    31: '伙伴得救了！获得路标：',
    32: '按2键或上键跳跃，\\n可以跳上两格高的台阶。',
    33: '这一关的路标已经找到了，\\n来看看路标表吧。',
    34: '贴着石块推进凹槽，\\n石门就会打开。',
    35: '踩下开关，\\n浮板会载你过去。',
    40: '青石小路林间小道山谷古道溪边小径荒原大道洞穴暗道雪岭山路海边长堤',
    41: '按任意键继续前进',
}


def word_txt():
    text = '\ufeff'
    for key, value in sorted(WORDS.items()):
        text += '</D%d>%s</D%d>\r\n' % (key, value, key, )
    return text.encode('utf-16-le')


SCRIPT = ('<script>\n<rolemove>8</rolemove>\n<jumpmove>4</jumpmove>\n<waittime>30</waittime>\n'
          '<organspeed>4</organspeed>\n<x>0</x>\n<y>0</y>\n</script>\n')


# ---------------------------------------------------------------- maps

SOLID = 0x10
LEDGE = 0xC0


class Level:
    """A map of 16 px cells. Objects are (code, x, y, a, b): the record's first byte a and last
    byte b mean, by code, limit and partner lane (0-3), subtype and lane (4-9, 19), wait (11,
    15-18), lane (12-14) or key hint and message (21)."""

    def __init__(self, cols, rows=20):
        self.cols, self.rows = cols, rows
        self.cells = [[0] * cols for _ in range(rows)]
        self.objects = []
        self.paths = []

    def fill(self, c0, c1, r0, r1=None, kind=SOLID):
        for r in range(r0, self.rows if r1 is None else r1):
            for c in range(c0, c1):
                self.cells[r][c] = kind

    def clear(self, c0, c1, r0=0, r1=None):
        self.fill(c0, c1, r0, r1, 0)

    def put(self, code, x, y, a=0, b=0):
        self.objects.append((code, x, y, a, b))

    def path(self, start, end):
        self.paths.append((start, end))
        return len(self.paths) - 1

    def data(self):
        out = b'JCMAP092' + struct.pack('>ihh', 0, self.cols * 16, self.rows * 16)
        out += b'\0' + struct.pack('>ibbhhbb', 0, 16, 16, self.cols, self.rows, 0, 0)
        out += struct.pack('>H', 5) + b'tiles' + b'\x01\x00\x00'
        for row in self.cells:
            out += bytes(0 if c == SOLID else 1 if c == LEDGE else 0xff for c in row)
        out += b'\0' + struct.pack('>ib', 0, 0) + struct.pack('>bbhh', 16, 16, self.cols, self.rows)
        for row in self.cells:
            out += bytes(row)
        out += b'\0' + struct.pack('>i', 0) + bytes([len(self.objects)])
        for code, x, y, a, b in self.objects:
            name = b'thing%02d' % code
            out += struct.pack('>b', a) + struct.pack('>H', len(name)) + name + struct.pack('>hhb', x, y, b)
        out += b'\0' + struct.pack('>ib', 0, len(self.paths))
        for group in self.paths:
            out += bytes([len(group)]) + b''.join(struct.pack('>hhh', *p) for p in group)
        return out


G = 272   # top of the floor: rows 17 to 19


def foot_level(cols, road, enemies=((12, 30),)):
    """A plain on-foot level: floor, two steps, gems, enemies on lanes, the key and a rescue."""
    m = Level(cols)
    m.fill(0, cols, 17)
    m.fill(30, 33, 15)
    m.fill(60, 62, 15)
    m.put(20, 8, G)
    m.put(20, cols * 8 + 48, G)   # past the second step
    m.put(20, cols * 16 - 40, G)
    for i in range(6):
        m.put(11, 120 + i * 24, G)
    for i, (kind, col) in enumerate(enemies):
        m.put(kind, col * 16 + 256, G, 0, m.path((col * 16 + 256, G, 20), (col * 16 + 400, G, 20)))
    m.put(18, cols * 12, G, 0)
    m.put(19, cols * 16 - 120, G, 0, road)
    return m


def moto_level(cols, gap):
    """A road to ride with a gap to jump; an enemy to run down on either side."""
    m = Level(cols)
    m.fill(0, cols, 17)
    m.clear(gap, gap + 8)
    m.put(20, 8, G)
    m.put(20, gap * 16 - 400, G)
    m.put(20, cols * 16 - 60, G)
    m.put(12, gap * 16 - 240, G, 0, -1)
    m.put(14, gap * 16 + 400, G, 0, -1)
    return m


def level0():
    """The first level holds every kind of object, in the order a new player meets them."""
    m = Level(200)
    m.fill(0, 200, 17)
    # start: a key hint, gems and a two-tile step
    m.put(20, 8, G)
    m.put(21, 72, G, 2, -1)
    m.put(21, 200, G, 5, 32)
    for x in (112, 136, 160):
        m.put(11, x, G)
    m.fill(16, 19, 15)
    m.put(11, 272, 240)
    # a small stone to grab and throw at a wolf walking its lane
    m.put(0, 368, G, 1, -1)
    m.put(12, 480, G, 0, m.path((480, G, 10), (576, G, 10)))
    # three falling hazards
    m.put(20, 680, G)
    m.put(16, 752, G, 20)
    m.put(17, 816, G, 30)
    m.put(15, 880, G, 25)
    # a stone gate opened by pushing the matching stone into it
    m.put(21, 912, G, 4, 34)
    m.fill(62, 64, 0, 14)
    gate = m.path((1008, G, 60), (1008, 320, 0))
    m.put(1, 944, G, 1, gate)
    m.put(6, 1008, G, 1, gate)
    # a switch and the float it moves across a pit
    m.put(20, 1088, G)
    m.put(21, 1168, G, 6, 35)
    m.put(9, 1232, G, 5, -1)
    m.clear(80, 90, 17)
    m.put(5, 1296, 288, 5, m.path((1296, 288, 40), (1424, 288, 0)))
    # a lift up to the ledge where the key lies
    lift = m.path((1488, 288, 20), (1488, 192, 0))
    m.put(4, 1488, 288, 0, lift)
    m.fill(94, 102, 11, 13)
    m.put(18, 1568, 176, 0)
    # two more gates, for the tall and the flat stone
    m.put(20, 1664, G)
    m.fill(114, 116, 0, 14)
    gate7 = m.path((1840, G, 60), (1840, 320, 0))
    m.put(2, 1760, G, 1, gate7)
    m.put(7, 1840, G, 2, gate7)
    m.fill(130, 132, 0, 15)
    gate8 = m.path((2096, G, 60), (2096, 304, 0))
    m.put(3, 2016, G, 1, gate8)
    m.put(8, 2096, G, 3, gate8)
    # a standing wolf, then a bridge over the big one's lane, which opens onto the floor
    m.put(20, 2160, G)
    m.put(13, 2272, G, 0, -1)
    m.fill(148, 150, 15)
    m.fill(150, 168, 13, 14)
    m.put(14, 2480, G, 0, m.path((2448, G, 30), (2640, G, 30)))
    for x in (2464, 2528, 2592):
        m.put(11, x, 208)
    # the rescue, the word list and the end
    m.put(20, 2784, G)
    m.put(19, 2880, G, 0, 0)
    m.put(21, 2960, G, 0, 33)
    m.put(20, 3150, G)
    return m


def main():
    for image, (w, h) in IMAGES.items():
        write('%d.png' % image, png(w, h, colour(image)))
    for name, (sheet, sequences) in ANIMATIONS.items():
        data, size = ani(sequences)
        write(name + '.ani', data)
        old = IMAGES.get(sheet, (0, 0))
        write('%d.png' % sheet, png(max(old[0], size[0]), max(old[1], size[1]), colour(sheet)))
    write('logomenu.png', png(160, 60, colour(100)))
    write('modli.png', png(120, 40, colour(101)))
    write('moback.png', png(200, 120, colour(102)))
    for track in ('open', 'game', 'moto', 'win', 'lose', 'logosound'):
        write('mid/%s.mid' % track, midi())
    write('word.txt', word_txt())
    write('script.txt', SCRIPT.encode('utf-8'))
    levels = {0: level0(), 1: moto_level(150, 90), 2: foot_level(120, 1), 3: foot_level(120, 2),
              4: foot_level(120, 3, ((12, 30), (13, 70))), 5: moto_level(160, 100),
              6: foot_level(130, 4), 7: foot_level(130, 5, ((13, 30), (12, 60))),
              8: moto_level(170, 110), 9: foot_level(140, 6)}
    levels[9].put(19, 140 * 16 - 200, G, 0, 7)
    levels[9].put(18, 140 * 16 - 160, G, 0)   # a second key, between the two cages
    for n, level in levels.items():
        write('map%d.jmp' % n, level.data())


if __name__ == '__main__':
    main()

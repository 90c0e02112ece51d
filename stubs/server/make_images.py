# Writes the placeholder images (solid shapes) and an empty placeholder MP4 into img/ beside this file.
# They stand in for the art the app's own backend served; run: python3 stubs/server/make_images.py
import struct, zlib, os
def png(path, w, h, bg, fg=None, shape=None):
    rows = []
    for y in range(h):
        row = bytearray([0])
        for x in range(w):
            c = bg
            if shape == 'circle' and (x - w/2 + .5)**2 + (y - h/2 + .5)**2 <= (min(w, h)*0.38)**2: c = fg
            if shape == 'square' and w*0.25 <= x < w*0.75 and h*0.25 <= y < h*0.75: c = fg
            if shape == 'bar' and h*0.4 <= y < h*0.6: c = fg
            row += bytes(c)
        rows.append(bytes(row))
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(b''.join(rows), 9)) + chunk(b'IEND', b'')
    open(path, 'wb').write(data)
R, B, G, Y, W, K, O, P = (200,40,40), (30,60,160), (40,150,70), (230,200,40), (245,245,245), (30,30,30), (240,130,30), (140,60,170)
imgs = {
 'wcmx_icon.png': (64, 64, B, W, 'circle'), 'kbez_icon.png': (64, 64, G, W, 'square'),
 'wcmx_titlebg.png': (320, 48, B, W, 'bar'), 'kbez_titlebg.png': (320, 48, G, Y, 'bar'),
 'wcmx_logo.png': (128, 128, W, B, 'circle'), 'kbez_logo.png': (128, 128, W, G, 'square'),
 'splash1.png': (240, 400, K, O, 'circle'), 'splash2.png': (240, 400, K, P, 'square'),
 'art1.png': (100, 100, R, Y, 'circle'), 'art2.png': (100, 100, P, W, 'square'), 'art3.png': (100, 100, O, K, 'circle'),
 'avatar1.png': (64, 64, Y, K, 'circle'), 'avatar2.png': (64, 64, O, W, 'circle'),
 'ad1.png': (300, 100, Y, R, 'bar'), 'ad2.png': (300, 100, W, B, 'bar'),
 'artist1.png': (200, 200, K, R, 'circle'), 'artist2.png': (200, 200, K, G, 'square'),
 'twitter_normal.png': (48, 48, (72,150,204), W, 'circle'), 'twitter_bigger.png': (73, 73, (72,150,204), W, 'circle'),
}
os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), "img"))
for name, (w, h, bg, fg, shape) in imgs.items(): png(name, w, h, bg, fg, shape)
# An MP4 holding only ftyp and a movie header (no tracks): a placeholder for the video links.
def box(t, d): return struct.pack('>I', 8 + len(d)) + t + d
mvhd = box(b'mvhd', struct.pack('>B3xIIII', 0, 0, 0, 1000, 0) + struct.pack('>IH10x', 0x10000, 0x100)
    + struct.pack('>9I', 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000) + bytes(24) + struct.pack('>I', 2))
open('clip.mp4', 'wb').write(box(b'ftyp', b'isom' + struct.pack('>I', 512) + b'isomiso2mp41') + box(b'moov', mvhd))

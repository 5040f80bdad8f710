#!/usr/bin/env python3
"""Writes the player screens' sample assets into src/main/assets/<screen>/: short tones as
8 kHz mono 8-bit WAV files with a title/artist INFO chunk, and the .m3u lists of the screens
whose track arrays have one. Run from the project's root."""
import math, os, struct

ARTIST = "AVB Samples"
# screen folder -> [(file, title, frequency in Hz)], [(m3u file, [(#EXTINF seconds, title, path)])]
SCREENS = {
    "Audio507571": ([("morning.wav", "Morning Tone", 440), ("chime.wav", "Chime", 660), ("bell.wav", "Bell", 880)],
                    [("tones.m3u", [(1, "Chime", "chime.wav"), (1, "Bell", "bell.wav"),
                                    (-1, "Night Radio", "http://night.example.com:8000/stream")])]),
    "Audioplayer_1615470256_5c85b2cb78": ([("low.wav", "Low Tone", 330), ("high.wav", "High Tone", 990)],
                                          [("pair.m3u", [(1, "High Tone", "high.wav")])]),
    "Audioplayer_1615472250_2bc919cce0": ([("first.wav", "First Tone", 392), ("second.wav", "Second Tone", 523)], []),
    "Audioplayer_1615473228_e6a8542974": ([("dawn.wav", "Dawn", 349), ("dusk.wav", "Dusk", 587)],
                                          [("day.m3u", [(1, "Dawn", "dawn.wav"), (1, "Dusk", "dusk.wav")])]),
    "Audioplayer_1615473975_4c13bb00b8": ([("rain.wav", "Rain", 294), ("wind.wav", "Wind", 698)], []),
    "Audioplayer_1615554759_b8d6a2de7f": ([("north.wav", "North", 262), ("south.wav", "South", 784)],
                                          [("compass.m3u", [(1, "South", "south.wav")])]),
    "Audioplayer_1615555664_6d52c500d6": ([("red.wav", "Red", 415), ("blue.wav", "Blue", 622)], []),
}


def chunk(tag, data):
    return tag + struct.pack("<I", len(data)) + data + (b"\0" if len(data) % 2 else b"")


def info(tag, text):
    return chunk(tag, text.encode() + b"\0")


def tone(title, freq, rate=8000, seconds=1.0):
    n = int(rate * seconds)
    samples = bytes(int(128 + 100 * min(1, i / 400, (n - i) / 400) * math.sin(2 * math.pi * freq * i / rate))
                    for i in range(n))
    fmt = struct.pack("<HHIIHH", 1, 1, rate, rate, 1, 8)
    body = b"WAVE" + chunk(b"fmt ", fmt) + chunk(b"LIST", b"INFO" + info(b"INAM", title) + info(b"IART", ARTIST)) \
        + chunk(b"data", samples)
    return chunk(b"RIFF", body)


for folder, (tones, lists) in SCREENS.items():
    path = os.path.join("src", "main", "assets", folder)
    os.makedirs(path, exist_ok=True)
    for name, title, freq in tones:
        with open(os.path.join(path, name), "wb") as f:
            f.write(tone(title, freq))
    for name, entries in lists:
        with open(os.path.join(path, name), "w") as f:
            f.write("#EXTM3U\n" + "".join("#EXTINF:%d,%s\n%s\n" % e for e in entries))

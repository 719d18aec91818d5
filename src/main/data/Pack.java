/*
 * Reads the six text sources in the source folder and writes the game's binary data files into the
 * output folder, stopping with an IllegalStateException at the first failed check. main runs the
 * section readers in a fixed order; each writes its own file and also fills parts of the shared
 * types, shorts and ints arrays. Every short goes through put, which marks set[], so an index
 * filled by two sections or by none is rejected. The "i" file is written last, once every section
 * has filled its part.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Packs the readable data sources of this folder into the game's binary data files, which the game
 * reads from the class path root: "i" (tables), "l" (strings), "p" (palettes), "g0".."g9"
 * (sprites), "s" (sounds) and "b0" (byte tables). All numbers are big-endian.
 *
 * Usage: java Pack.java SOURCE_FOLDER OUTPUT_FOLDER
 */
public class Pack {
    /**
     * Set by main before any section runs; lines, raw and save resolve file names against them.
     */
    static Path src, out;
    static byte[] types = new byte[27]; // "i": sound entry types
    static short[] shorts = new short[521]; // "i": keys, groups, sprite slots, sounds, menus
    static int[] ints = new int[86]; // "i": string offsets, sound offsets, durations, sizes
    /**
     * set[i] is true once put has stored shorts[i]; it rejects a second write and, at the end, any
     * gap.
     */
    static boolean[] set = new boolean[521];

    public static void main(String[] args) throws IOException {
        src = Path.of(args[0]);
        out = Path.of(args[1]);
        Files.createDirectories(out);
        keys();
        strings();
        sprites();
        sounds();
        menus();
        tables();
        // "i" has no default shorts, so all 521 indices must be set by keys.txt, strings.txt,
        // sprites.txt, sounds.txt or menus.txt.
        for (int i = 0; i < 521; i++)
            check(set[i], "\"i\": short " + i + " is set by no source file");
        Data d = new Data();
        // Layout of "i", big-endian through DataOutputStream: 27 type bytes, 521 shorts (1042
        // bytes) and 86 ints (344 bytes), 1413 bytes in all.
        d.write(types);
        for (short s : shorts) d.writeShort(s);
        for (int v : ints) d.writeInt(v);
        save("i", d);
    }

    // --- keys.txt: S[0..29], lists of key indices ---

    static void keys() throws IOException {
        // A word missing from this map is read as a number by num, so "fire" stores 15, "num3"
        // stores 71 and "42" stores 42.
        Map<String, Integer> names = new HashMap<>();
        String[] words = {"soft-right", "soft-left", "fire", "right", "left", "down", "up"};
        for (int i = 0; i < words.length; i++) names.put(words[i], 13 + i); // keyCode + 20
        for (int d = 0; d < 10; d++) names.put("num" + d, 68 + d); // '0'..'9' are 48..57
        names.put("none", 0);
        // w[0] is not read; w[1] is the first short index and the remaining words fill consecutive
        // shorts, so "k 4 fire up" puts 15 at 4 and 19 at 5.
        for (String[] w : lines("keys.txt")) {
            int at = num(w[1]);
            for (int k = 2; k < w.length; k++) {
                Integer key = names.get(w[k]);
                put(at + k - 2, key != null ? key : num(w[k]));
            }
        }
        // put already rejects overlaps, so this only catches places in 0..29 that no line filled.
        for (int i = 0; i < 30; i++) check(set[i], "keys.txt: key place " + i + " is empty");
    }

    // --- strings.txt: "l", S[30..35], I[0..4] ---

    static void strings() throws IOException {
        // Uses raw rather than lines because string text may contain " #". A group line's start
        // must equal the number of strings read so far; its index goes in short 30 + g and its
        // byte offset in "l" goes in ints[g]. Each string is written by writeUTF as a two-byte
        // length followed by the text.
        Data d = new Data();
        int next = 0;
        for (String line : raw("strings.txt")) {
            String[] w = line.trim().split("\\s+", 3);
            if (w[0].equals("group")) {
                int g = num(w[1]);
                check(num(w[2]) == next, "strings.txt: group " + g + " must start at " + next);
                put(30 + g, next);
                ints[g] = d.size();
            } else if (w[0].equals("end")) {
                check(next == 98 && num(w[1]) == 98, "strings.txt: 98 strings are needed");
                put(35, 98);
            } else {
                // Splits at the first single white-space character only, so the text keeps its
                // inner spacing; a literal backslash-n becomes a newline, and a line holding only
                // the number writes an empty string.
                String[] iw = line.trim().split("\\s", 2);
                check(num(iw[0]) == next, "strings.txt: string " + next + " expected, not " + iw[0]);
                d.writeUTF(iw.length > 1 ? iw[1].trim().replace("\\n", "\n") : "");
                next++;
            }
        }
        save("l", d);
    }

    // --- sprites.txt: "p", "g0".."g9", S[36..229] ---

    static void sprites() throws IOException {
        // Each colour name maps to its 1-based palette position: the first colour line gives 1,
        // the second 2.
        Map<String, Integer> colours = new HashMap<>();
        List<Integer> palette = new ArrayList<>();
        List<TreeMap<Integer, String[]>> groups = new ArrayList<>();
        for (int g = 0; g < 10; g++) groups.add(new TreeMap<>());
        for (String[] w : lines("sprites.txt")) {
            if (w[0].equals("colour")) {
                palette.add(num(w[2]));
                colours.put(w[1], palette.size()); // palette entry 0 is transparent
            } else {
                // Sprite line: id or id range, group, WxH size, colour name, then one byte per
                // variant. Each id in a range shares the line; the TreeMap keeps a group's sprites
                // in id order, and put at 47 + id catches an id repeated in another group.
                int[] ids = range(w[1]);
                for (int id = ids[0]; id <= ids[1]; id++)
                    check(groups.get(num(w[2])).put(id, w) == null, "sprites.txt: sprite " + id + " twice");
            }
        }
        // l counts the transparent entry as well, although only the named colours are written. For
        // example, 0xFF8040 packs to 31 << 11 | 32 << 5 | 8 = 0xFC08.
        int l = palette.size() + 1;
        Data p = new Data();
        p.writeByte(1); // one palette
        p.writeByte(l);
        for (int c : palette)
            p.writeShort((c >> 19 & 31) << 11 | (c >> 10 & 63) << 5 | (c >> 3 & 31)); // RGB565
        save("p", p);

        // A sprite takes one slot plus one per variant, so a sprite with two variants at slot 5
        // puts the next sprite at slot 8. Short 36 + g holds a group's first slot, and short 47 +
        // id holds a sprite's slot.
        int slot = 0;
        for (int g = 0; g < 10; g++) {
            put(36 + g, slot);
            Data d = new Data();
            for (Map.Entry<Integer, String[]> e : groups.get(g).entrySet()) {
                String[] w = e.getValue();
                String[] size = w[3].split("x");
                int width = num(size[0]), height = num(size[1]);
                Integer colour = colours.get(w[4]);
                check(colour != null, "sprites.txt: unknown colour " + w[4]);
                // The game builds each PNG in a 4906-byte buffer (GameScreen.java, encodeImage).
                int rows = (width + 1) * height;
                check(103 + 3 * l + 17 * ((rows + 4086) / 4087) + rows <= 4906,
                        "sprites.txt: sprite " + e.getKey() + " is too big for the PNG buffer");
                d.writeShort(width);
                d.writeShort(height);
                d.writeByte(0); // palette 0
                // Every one of the width * height pixel bytes holds the same palette index.
                for (int i = 0; i < width * height; i++) d.writeByte(colour);
                d.writeByte(w.length - 5); // transformed variants, each in the next slot
                for (int k = 5; k < w.length; k++) d.writeByte(num(w[k]));
                put(47 + e.getKey(), slot);
                slot += 1 + w.length - 5;
            }
            save("g" + g, d);
        }
        // Short 46 holds the total slot count after the last group; ids 0..182 must all have a
        // slot.
        put(46, slot);
        check(slot <= 195, "sprites.txt: " + slot + " slots, the game has 195");
        for (int id = 0; id < 183; id++) check(set[47 + id], "sprites.txt: sprite " + id + " missing");
    }

    // --- sounds.txt: "s", T[0..26], S[230..260], I[5..85] ---

    static void sounds() throws IOException {
        // "data" lines give hex bytes, possibly spread over several words, and must come before
        // the entries that name them; an odd trailing hex digit is dropped. Group g stores its
        // first entry at 232 + g and its count at 230 + g. Entry e fills short 234 + e, its offset
        // in "s" at ints[5 + e], w[4] at ints[32 + e] and its length at ints[59 + e]. An entry of
        // 10 bytes at offset 0 puts the next entry at offset 10.
        Map<String, byte[]> data = new HashMap<>();
        Data d = new Data();
        int next = 0;
        for (String[] w : lines("sounds.txt")) {
            if (w[0].equals("data")) {
                StringBuilder hex = new StringBuilder();
                for (int k = 2; k < w.length; k++) hex.append(w[k]);
                byte[] b = new byte[hex.length() / 2];
                for (int i = 0; i < b.length; i++)
                    b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                data.put(w[1], b);
            } else if (w[0].equals("group")) {
                int g = num(w[1]);
                put(232 + g, num(w[2])); // first entry
                put(230 + g, num(w[3])); // entry count
            } else {
                int e = num(w[1]);
                check(e == next++, "sounds.txt: entries must come in order 0 to 26");
                // An unknown type gives indexOf -1, which the next check rejects.
                types[e] = (byte) List.of("none", "midi", "tone").indexOf(w[2]);
                check(types[e] >= 0, "sounds.txt: unknown type " + w[2]);
                put(234 + e, num(w[3]));
                byte[] b = data.get(w[5]);
                check(b != null, "sounds.txt: unknown data " + w[5]);
                ints[5 + e] = d.size();
                ints[32 + e] = num(w[4]);
                ints[59 + e] = b.length;
                d.write(b);
            }
        }
        check(next == 27, "sounds.txt: 27 entries are needed");
        save("s", d);
    }

    // --- menus.txt: S[261..520] ---

    static void menus() throws IOException {
        // "item n a b c d" lines fill shorts 377 + 4n to 380 + 4n. Every other line is a menu
        // header packed from short 261 on, and each comma-separated id gets the header's offset at
        // 358 + id. For example, "m 1,2 list 50 7 8" writes 0, 50, 2, 7, 8 into shorts 261..265
        // and 0 into shorts 359 and 360.
        int base = 0;
        for (String[] w : lines("menus.txt")) {
            if (w[0].equals("item")) {
                int item = num(w[1]);
                for (int k = 0; k < 4; k++) put(377 + 4 * item + k, num(w[2 + k]));
                continue;
            }
            List<Integer> h = new ArrayList<>();
            h.add(List.of("list", "text", "custom", "names").indexOf(w[2]));
            check(h.get(0) >= 0, "menus.txt: unknown menu type " + w[2]);
            h.add(num(w[3])); // title label
            if (w[2].equals("list")) h.add(w.length - 4); // item count, then the items
            if (w[2].equals("names")) { h.add(num(w[4])); h.add(0); h.add(num(w[5])); }
            else for (int k = 4; k < w.length; k++) h.add(num(w[k]));
            for (String id : w[1].split(",")) put(358 + num(id), base);
            for (int v : h) put(261 + base++, v);
        }
        // Headers occupy shorts 261..357; unused ones are padded with 0 so that all of them are
        // set.
        check(base <= 97, "menus.txt: menu headers take " + base + " shorts, there is room for 97");
        while (base < 97) put(261 + base++, 0);
    }

    // --- tables.txt: "b0" ---

    static void tables() throws IOException {
        // The "size" line allocates b0, so it must come before any line that writes into it.
        // "chars" and "ints" lines open the region [at, end), and the previous region must be
        // filled exactly. Each value line writes 4-byte big-endian ints: "ints 0 8" then "5 -1"
        // gives 00 00 00 05 FF FF FF FF.
        byte[] b0 = null;
        int at = 0, end = 0;
        for (String[] w : lines("tables.txt")) {
            if (w[0].equals("size")) {
                b0 = new byte[num(w[1])];
            } else if (w[0].equals("chars") || w[0].equals("ints")) {
                check(at == end, "tables.txt: the values before " + w[0] + " " + w[1] + " end short");
                at = num(w[1]);
                end = at + num(w[2]);
            } else if (w[0].equals("key")) {
                // The key's characters go on from at; byte end + digit marks where they start.
                int digit = num(w[1]);
                b0[end + digit] = (byte) at;
                for (char c : w[2].replace("\\s", " ").toCharArray()) b0[at++] = (byte) c;
                // Byte end + 10 is overwritten after every key, so it ends up marking the end of
                // the last key's characters. With at = 100 and end = 140, key 0 "ab" sets b0[140]
                // = 100 and b0[150] = 102. Positions are cast to byte, so only their low 8 bits
                // are kept.
                b0[end + 10] = (byte) at;
                check(at <= end, "tables.txt: too many key characters");
                if (digit == 9) at = end; // the rest of the character space stays 0
            } else {
                for (String v : w) {
                    check(at + 4 <= end, "tables.txt: too many values before " + end);
                    int x = num(v);
                    for (int k = 0; k < 4; k++) b0[at++] = (byte) (x >> 24 - 8 * k);
                }
            }
        }
        // b0 is written as it stands, with no Data wrapper.
        check(at == end, "tables.txt: the last values end short");
        Files.write(out.resolve("b0"), b0);
    }

    // --- helpers ---

    static void put(int index, int value) {
        // Values must fit in -32768..32767: -1 passes, while 0xFFFF read by num as 65535 is
        // rejected.
        check(!set[index], "\"i\": short " + index + " set twice");
        check(value == (short) value, "\"i\": short " + index + " out of range: " + value);
        set[index] = true;
        shorts[index] = (short) value;
    }

    static int num(String s) {
        // Hex goes through a long and is cast to int, so "0xFFFFFFFF" gives -1.
        return s.startsWith("0x") ? (int) Long.parseLong(s.substring(2), 16) : Integer.parseInt(s);
    }

    static int[] range(String s) {
        String[] r = s.split("-");
        // "3-7" gives {3, 7}; "5" gives {5, 5}.
        return new int[] {num(r[0]), num(r[r.length - 1])};
    }

    /**
     * Drops blank lines and whole-line "#" comments, leaving the remaining lines untrimmed.
     */
    static List<String> raw(String name) throws IOException {
        List<String> kept = new ArrayList<>();
        for (String line : Files.readAllLines(src.resolve(name), StandardCharsets.UTF_8))
            if (!line.isBlank() && !line.trim().startsWith("#")) kept.add(line);
        return kept;
    }

    /** Lines without comments (from " #" on), split on white space. */
    static List<String[]> lines(String name) throws IOException {
        List<String[]> kept = new ArrayList<>();
        for (String line : raw(name)) {
            // Only a "#" preceded by a space starts a trailing comment, so a "#" inside a word is
            // kept.
            int hash = line.indexOf(" #");
            kept.add((hash < 0 ? line : line.substring(0, hash)).trim().split("\\s+"));
        }
        return kept;
    }

    static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    static void save(String name, Data d) throws IOException {
        // Flushing first makes sure every byte written so far is in the buffer before it is
        // copied.
        d.flush();
        Files.write(out.resolve(name), d.bytes.toByteArray());
    }

    /**
     * Keeps the underlying buffer so save can read it back; size() gives the running byte offsets
     * used for "l" and "s".
     */
    static class Data extends DataOutputStream {
        final ByteArrayOutputStream bytes;

        Data() { this(new ByteArrayOutputStream()); }

        private Data(ByteArrayOutputStream b) { super(b); bytes = b; }
    }
}

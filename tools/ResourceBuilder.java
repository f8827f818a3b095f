/*
 * Build tool, not game code: the Maven build runs it before packaging to write the MIDlet's
 * resource files (art, texts, sounds, levels) into the build output, in the formats that Game and
 * BitmapFont read. All art is a blank placeholder: flat colour boxes and plain fills.
 * Usage: java tools/ResourceBuilder.java OUTPUT_DIR
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public class ResourceBuilder {
    /** RGB565 colours; the last one is the format's fully transparent entry. */
    static final int WHITE = 0xFFFF, BLUE = 0x2A7F, RED = 0xE8A4, ORANGE = 0xFC00, YELLOW = 0xFFE0,
            GREEN = 0x2E65, GREY = 0x5B0D, NAVY = 0x1089, TRANSPARENT = 0xF81F;

    /** Text bank 0: menus, labels, titles and screen texts, by the index Game reads. */
    static final String[] MENU_TEXTS = {
        "LOADING...", "ENABLE SOUND?", "PRESS 5 TO START", "NEW GAME", "CONTINUE", "MISSIONS",
        "SOUND", "ABOUT", "HELP", "EXIT",
        "RESUME", "RESTART", "MAIN MENU", "QUIT GAME", "RETRY", "", "YES", "NO", "", "ON",
        "OFF", "BACK", "SELECT", "NEXT", "", "", "", "MISSION 1", "MISSION 2", "MISSION 3",
        "MISSION 4", "MISSION 5",
        "A SMALL TOP-DOWN ACTION GAME IN FIVE MISSIONS. STRIKE DOWN THE GUARDS, PICK UP SUPPLIES"
            + " AND REACH THE EXIT OF EACH DISTRICT. ALL ART IN THIS BUILD IS PLAIN PLACEHOLDER.",
        "", "RESULTS", "", "", "", "TIME", "KILLS", "HITS", "SCORE", "RANK", "MISSION COMPLETE",
        "MISSION", "DEATHS", "EASY", "NORMAL", "HARD", "",
        "THE CITY HAS GONE QUIET. ONE AGENT IS SENT IN TO CLEAR FIVE DISTRICTS, ONE MISSION AT A"
            + " TIME.",
        "ARE YOU SURE?",
        "ALL FIVE MISSIONS ARE COMPLETE. THE CITY IS SAFE AGAIN. THANK YOU FOR PLAYING.",
        "MISSION", "COMPLETE", "FAILED", "START OVER?\nTHE SAVED GAME\nWILL BE LOST.",
        "FULL VERSION", "FULL VERSION 2", "FULL VERSION 3",
        "THANK YOU FOR PLAYING THE FULL VERSION.",
    };

    /** Text bank 1: mission hints 0-4, then the hints that zones show as 5 + their index. */
    static final String[] HINT_TEXTS = {
        "REACH THE EXIT.", "REACH THE EXIT.", "REACH THE EXIT.", "REACH THE EXIT.",
        "REACH THE EXIT.", "STAND STILL TO HEAL.", "PRESS * TO AIM,\n5 TO THROW.",
        "CHECKPOINT REACHED.", "THE GUARD HOLDS\nTHE EXIT SHUT.", "THE EXIT IS OPEN.",
    };

    /** Text bank 2: the briefings of missions 0-4, then their subtitles. */
    static final String[] BRIEFING_TEXTS = {
        "SLIP INTO THE DOCKS. A GUARD KEEPS THE EXIT SHUT: STRIKE HIM DOWN TO OPEN IT.",
        "THE MARKET IS WATCHED. TAKE THE SUPPLIES AND CLEAR THE WAY TO THE EXIT.",
        "THE STATION HOLDS ONE GUARD AT THE GATE. DEAL WITH HIM AND MOVE ON.",
        "CLIMB INTO THE TOWER. THROW WHAT YOU FIND IF YOU CANNOT GET CLOSE.",
        "THE PALACE IS THE LAST DISTRICT. END IT HERE.",
        "THE DOCKS", "THE MARKET", "THE STATION", "THE TOWER", "THE PALACE",
    };

    /** Text bank 3: the help pages, joined; the first ^ becomes the MIDlet version. */
    static final String[] HELP_TEXTS = {
        "HELP - VERSION^\n",
        "MOVE WITH THE ARROWS OR 2, 4, 6 AND 8. 1, 3, 7 AND 9 MOVE ON THE DIAGONALS.\n",
        "PRESS 5 OR FIRE TO STRIKE A GUARD IN REACH. ",
        "STAND STILL A WHILE TO HEAL.\n",
        "PRESS * TO AIM, MOVE THE CURSOR AND PRESS 5 TO THROW. EACH THROW NEEDS AN ITEM.\n",
        "PICKUPS GIVE HEALTH OR ITEMS TO THROW.\n",
        "REACH THE EXIT TO COMPLETE A MISSION. ",
        "SOME EXITS OPEN ONLY ONCE THEIR GUARD IS DOWN.\n",
        "CHECKPOINTS SAVE YOUR PLACE: RETRY STARTS FROM THE LAST ONE.\n",
        "THE RIGHT SOFT KEY PAUSES THE GAME.\n",
        "GOOD LUCK.",
    };

    static File out;

    public static void main(String[] args) throws IOException {
        out = new File(args[0]);
        out.mkdirs();
        png("logo.png", 96, 48, 0x404040);
        png("ubi.png", 80, 40, 0x2060a0);
        png("wb.png", 80, 40, 0xa02020);
        write("font_spr", container(font()));
        write("mm", container(backdrop(), icon()));
        write("Game_text", container(bank(MENU_TEXTS), bank(HINT_TEXTS), bank(BRIEFING_TEXTS),
                bank(HELP_TEXTS)));
        write("sound", container(
                midi(0, 8, 60, 64, 67, 72, 67, 64, 60, 67), // 0: menu and mission success
                midi(0, 12, 67, 63, 60, 55),              // 1: death
                midi(115, 2, 76),                         // 2: throw
                midi(118, 4, 36, 31)));                   // 3: explosion
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(data);
        }
    }

    /** A plain filled PNG. */
    static void png(String name, int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                image.setRGB(x, y, rgb);
        ImageIO.write(image, "png", new File(out, name));
    }

    /** Packed file: u16 offset count, u32 offsets (the first 0), then the entries back to back. */
    static byte[] container(byte[]... entries) {
        Bytes b = new Bytes();
        b.u16(entries.length + 1);
        int offset = 0;
        b.u32(offset);
        for (byte[] e : entries)
            b.u32(offset += e.length);
        for (byte[] e : entries)
            b.raw(e);
        return b.toByteArray();
    }

    /** Text bank: u32 count, u32 end offset of each string, then the UTF-8 strings. */
    static byte[] bank(String[] texts) {
        Bytes b = new Bytes();
        b.u32(texts.length);
        int end = 0;
        for (String t : texts)
            b.u32(end += t.getBytes(StandardCharsets.UTF_8).length);
        for (String t : texts)
            b.raw(t.getBytes(StandardCharsets.UTF_8));
        return b.toByteArray();
    }

    /**
     * Font: glyph 0 only sets the line height (9) and is blank; every character group draws
     * glyph 1, a plain 5x7 box.
     */
    static byte[] font() {
        int[][] groups = new int[99][];
        for (int i = 0; i < groups.length; i++)
            groups[i] = new int[] {0, 0, 0, 5, 7};
        return sprite(new int[] {TRANSPARENT, WHITE},
                new int[][] {{0, 0, 2, 9, 0}, {2, 0, 5, 7, 1}},
                new int[][] {{1, 0, 0}}, groups, new int[0][], new int[0][]);
    }

    /** Title backdrop: group 0, drawn at y 64, covers the 128x160 screen with a plain fill. */
    static byte[] backdrop() {
        return sprite(new int[] {TRANSPARENT, NAVY}, new int[][] {{0, 0, 128, 160, 1}},
                new int[][] {{0, 0, -64}}, new int[][] {{0, 0, -64, 128, 160}}, new int[0][],
                new int[0][]);
    }

    /** Menu icon: groups 0 and 1, one plain box. */
    static byte[] icon() {
        return sprite(new int[] {TRANSPARENT, YELLOW}, new int[][] {{0, 0, 8, 8, 1}},
                new int[][] {{0, 0, 0}}, new int[][] {{0, 0, 0, 8, 8}, {0, 0, 0, 8, 8}},
                new int[0][], new int[0][]);
    }

    /**
     * Sprite as BitmapFont.load reads it, with flag 2 (glyphs carry atlas positions), one
     * palette and 8-bit pixels; every glyph is filled with one palette index.
     * glyphs {atlasX, atlasY, w, h, colour index}; pieces {glyph, dx, dy}; groups {piece,
     * relX, relY, w, h} (one piece each, the box around it); frames {group, duration};
     * animations {first frame, frame count}.
     */
    static byte[] sprite(int[] palette, int[][] glyphs, int[][] pieces, int[][] groups,
            int[][] frames, int[][] animations) {
        Bytes b = new Bytes();
        b.u16(0);
        b.u32(2);
        b.u16(glyphs.length);
        for (int[] g : glyphs)
            b.u8(g[0]).u8(g[1]).u8(g[2]).u8(g[3]);
        b.u16(pieces.length);
        for (int[] p : pieces)
            b.u8(p[0]).u8(p[1]).u8(p[2]).u8(0);
        b.u16(groups.length);
        for (int[] g : groups)
            b.u8(1).u8(0).u16(g[0]);
        for (int[] g : groups)
            b.u8(g[1]).u8(g[2]).u8(g[3]).u8(g[4]);
        b.u16(frames.length);
        for (int[] f : frames)
            b.u8(f[0]).u8(f[1]).u8(0).u8(0).u8(0);
        b.u16(animations.length);
        for (int[] a : animations)
            b.u8(a[1]).u8(0).u16(a[0]);
        b.u16(0x6505).u8(1).u8(palette.length);
        for (int c : palette)
            b.u16(c);
        b.u16(0x5602);
        for (int[] g : glyphs) {
            b.u16(g[2] * g[3]);
            for (int i = 0; i < g[2] * g[3]; i++)
                b.u8(g[4]);
        }
        return b.toByteArray();
    }

    /** Standard MIDI file, format 0: one instrument playing the notes one after another. */
    static byte[] midi(int program, int length, int... notes) {
        Bytes track = new Bytes();
        track.u8(0).u8(0xC0).u8(program);
        for (int note : notes)
            track.u8(0).u8(0x90).u8(note).u8(100).vlq(length * 12).u8(0x80).u8(note).u8(64);
        track.u8(0).u8(0xFF).u8(0x2F).u8(0);
        Bytes b = new Bytes();
        b.raw("MThd".getBytes(StandardCharsets.US_ASCII)).be32(6).be16(0).be16(1).be16(96);
        b.raw("MTrk".getBytes(StandardCharsets.US_ASCII)).be32(track.size()).raw(track.toByteArray());
        return b.toByteArray();
    }

    /** Little-endian writer, with big-endian helpers for the MIDI header. */
    static final class Bytes extends ByteArrayOutputStream {
        Bytes u8(int v) {
            write(v);
            return this;
        }

        Bytes u16(int v) {
            return u8(v).u8(v >> 8);
        }

        Bytes u32(int v) {
            return u16(v).u16(v >> 16);
        }

        /** MIDI variable-length quantity, 7 bits a byte, most significant first. */
        Bytes vlq(int v) {
            if (v >= 0x80)
                vlq0(v >> 7);
            return u8(v & 0x7F);
        }

        private void vlq0(int v) {
            if (v >= 0x80)
                vlq0(v >> 7);
            u8(v & 0x7F | 0x80);
        }

        Bytes be16(int v) {
            return u8(v >> 8).u8(v);
        }

        Bytes be32(int v) {
            return be16(v >> 16).be16(v);
        }

        Bytes raw(byte[] data) {
            write(data, 0, data.length);
            return this;
        }
    }
}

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
        write("c", container(tiles(GREY_GREEN), new byte[] {0, 0x0C}, tiles(BROWN),
                new byte[] {0, 0x0C}, blankTiles(), new byte[] {0}, blankTiles(), new byte[] {0}));
        write("a", container());
        write("a1", container(concat(map(), map())));
        write("a2", container(concat(map(), map())));
        write("a3", container(map()));
        write("spr", container(actor(BLUE, 8, 12), actor(RED, 8, 12), actor(ORANGE, 10, 10),
                pickups(), actor(WHITE, 3, 3), marks(), actor(WHITE, 4, 4)));
        byte[][] levels = new byte[10][];
        for (int stage = 0; stage < 5; stage++) {
            levels[stage * 2] = objects();
            levels[stage * 2 + 1] = script();
        }
        write("b", container(levels));
    }

    static final int GREY_GREEN = 0x3A48, BROWN = 0x6A44, LIGHT_GREY = 0xAD55;
    static final int MAP_W = 40, MAP_H = 24;

    /** Tile sheet 0 of a mission: glyph 0 the floor, glyph 1 the wall, 8x8 each. */
    static byte[] tiles(int floor) {
        return sprite(new int[] {TRANSPARENT, floor, LIGHT_GREY},
                new int[][] {{0, 0, 8, 8, 1}, {8, 0, 8, 8, 2}}, new int[0][], new int[0][],
                new int[0][], new int[0][]);
    }

    /** Tile sheet 1: one transparent tile, used by no cell. */
    static byte[] blankTiles() {
        return sprite(new int[] {TRANSPARENT}, new int[][] {{0, 0, 8, 8, 0}}, new int[0][],
                new int[0][], new int[0][], new int[0][]);
    }

    /**
     * The two map layers of one mission, three entries each (header, cells, mirror bits): layer 0
     * has walls round the border and two inner walls that make the path turn, layer 1 is empty
     * (its only lookup entry is -1). Both are 40 by 24 tiles.
     */
    static byte[][] map() {
        byte[] walls = new byte[MAP_W * MAP_H];
        for (int y = 0; y < MAP_H; y++)
            for (int x = 0; x < MAP_W; x++)
                if (x == 0 || y == 0 || x == MAP_W - 1 || y == MAP_H - 1 || (x == 12 && y < 15)
                        || (x == 26 && y > 8))
                    walls[y * MAP_W + x] = 1;
        Bytes layer0 = new Bytes().u16(MAP_W).u16(MAP_H).u8(2).u16(0).u16(1);
        Bytes layer1 = new Bytes().u16(MAP_W).u16(MAP_H).u8(1).u16(-1);
        return new byte[][] {layer0.toByteArray(), walls, new byte[MAP_W * MAP_H],
                layer1.toByteArray(), new byte[MAP_W * MAP_H], new byte[MAP_W * MAP_H]};
    }

    static byte[][] concat(byte[][] a, byte[][] b) {
        byte[][] all = new byte[a.length + b.length][];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /**
     * Object records of a mission: u8 field count, then that many s16 fields (record type, id,
     * x, y in pixels, typeId, flag digits, health, direction, animation base, parameters).
     */
    static byte[] objects() {
        int[][] records = {
            {0, 0, 32, 160, 1, 1, 100, 2, 0, 0, 0, 0, 0, 0, 0},   // the player
            {1, 2, 260, 40, 100, 1, 30, 6, 0, 0, 0, 0, -1, 0, 0, 0, 0, 10}, // guard, sees 10 tiles
            {3, 3, 60, 160, 25, 1, 1, 0, 0, 0},                  // health pickup
            {3, 4, 80, 160, 22, 1, 1, 0, 0, 0},                  // ammo pickup
            {13, 5, 90, 140, 13, 1, 1, 0, 0, 3, 16, 40, 0, 1, 40}, // hint zone: hint 6
            {13, 6, 150, 120, 13, 1, 1, 0, 0, 9, 16, 60, 0, 2, 24}, // checkpoint: hint 7
            {13, 7, 180, 120, 13, 1, 1, 0, 0, 2, 16, 60, 0, 0},  // player enters: script 0
            {12, 8, 260, 40, 12, 1, 1, 0, 0, 0, 2, -1, 9},       // guard down: goal on
            {13, 9, 280, 150, 13, 0, 1, 0, 0, 10, 24, 24},       // goal, off until then
        };
        Bytes b = new Bytes();
        for (int[] r : records) {
            b.u8(r.length);
            for (int f : r)
                b.u16(f);
        }
        return b.toByteArray();
    }

    /**
     * Script: an unread byte, then length-prefixed blocks. Block 0 shows the guard's side of
     * the map: camera mode 1 (command 2), a scroll over 8 frames (op 11), a 16-frame wait
     * (op 42), then back to following the player.
     */
    static byte[] script() {
        return new Bytes().u8(0).u16(14).u8(43).u8(2).u8(1).u8(11).u16(192).u16(0).u8(8)
                .u8(42).u8(16).u8(43).u8(2).u8(0).toByteArray();
    }

    /**
     * Object sprite: one box, 33 groups that all draw it standing on the actor's position, and
     * 82 one-step animations of 8 ticks, enough for every group and animation the game asks.
     */
    static byte[] actor(int colour, int w, int h) {
        return sprite(new int[] {TRANSPARENT, colour}, new int[][] {{0, 0, w, h, 1}},
                new int[][] {{0, -w / 2, -h}}, boxGroups(33, 0, w, h, new int[0][]),
                new int[][] {{0, 8}}, animations(new int[0][]));
    }

    /**
     * Slot 3 (pickups and explosions): animation 0 has four short steps, so an explosion drops
     * one trail at step 1 and hurts once at step 2.
     */
    static byte[] pickups() {
        int[][] animations = animations(new int[][] {{0, 0, 4}});
        for (int i = 1; i < animations.length; i++)
            animations[i] = new int[] {3, 1};
        return sprite(new int[] {TRANSPARENT, YELLOW}, new int[][] {{0, 0, 6, 6, 1}},
                new int[][] {{0, -3, -6}}, boxGroups(33, 0, 6, 6, new int[0][]),
                new int[][] {{0, 1}, {0, 1}, {0, 1}, {0, 5}}, animations);
    }

    /**
     * Slot 5 (cursors, markers and the HUD): a small box for every animation, but group 32 is
     * the HUD's corner mark, animation 43 a rank star and 44 the 128x18 HUD panel.
     */
    static byte[] marks() {
        return sprite(new int[] {TRANSPARENT, GREEN, GREY, YELLOW},
                new int[][] {{0, 0, 6, 6, 1}, {0, 8, 128, 18, 2}, {8, 0, 7, 7, 3}},
                new int[][] {{0, -3, -6}, {1, 0, 0}, {2, 0, 0}, {0, -6, -6}},
                boxGroups(35, 0, 6, 6, new int[][] {{32, 3, -6, -6, 6, 6},
                        {33, 1, 0, 0, 128, 18}, {34, 2, 0, 0, 7, 7}}),
                new int[][] {{0, 8}, {34, 8}, {33, 8}},
                animations(new int[][] {{43, 1, 1}, {44, 2, 1}}));
    }

    /** count groups drawing the box piece, with the given {group, piece, box} exceptions. */
    static int[][] boxGroups(int count, int piece, int w, int h, int[][] exceptions) {
        int[][] groups = new int[count][];
        for (int i = 0; i < count; i++)
            groups[i] = new int[] {piece, -w / 2, -h, w, h};
        for (int[] e : exceptions)
            groups[e[0]] = new int[] {e[1], e[2], e[3], e[4], e[5]};
        return groups;
    }

    /** 82 animations of frame 0, with the given {animation, first frame, count} exceptions. */
    static int[][] animations(int[][] exceptions) {
        int[][] animations = new int[82][];
        for (int i = 0; i < animations.length; i++)
            animations[i] = new int[] {0, 1};
        for (int[] e : exceptions)
            animations[e[0]] = new int[] {e[1], e[2]};
        return animations;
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

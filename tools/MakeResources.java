import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes every resource the game opens into the folder given as the first argument: the packs
 * /1 to /7, the six levels, the texts and the placeholder images and music. The build runs it
 * (java tools/MakeResources.java target/res) and the JAR takes the folder at its root.
 *
 * The art and music are missing, so sprites are plain coloured rectangles, images one colour and
 * music short plain MIDI tunes. The layouts are the ones GameCanvas and Animation read; see
 * ../shared/RESOURCES.md.
 */
public class MakeResources {

    static File out;

    public static void main(String[] args) throws IOException {
        out = new File(args[0]);
        out.mkdirs();
        write("1", pack(font(), hud(), hero()));
        write("2", pack(doors(), guards(), blocks(), pickups(), triggers(), exits()));
        write("3", pack(levelPack(0)));
        write("4", pack(levelPack(3)));
        write("5", pack(strings(MENU), strings(LEVEL1), strings(LEVEL2), strings(LEVEL3),
                strings(LEVEL4), strings(LEVEL5), strings(LEVEL6)));
        write("6", pack(tiles(FRONT_COLOURS), tiles(BACK_COLOURS), tiles(FRONT_COLOURS2), tiles(BACK_COLOURS2)));
        byte[][] music = new byte[10][];
        for (int i = 0; i < 10; i++) {
            music[i] = midi(i);
        }
        write("7", pack(music));
        png("logo.png", 120, 60, 0x802020);
        png("u.png", 60, 30, 0x2050a0);
        png("splash.png", 150, 70, 0x604020);
        png("venice_top.png", 176, 23, 0x303060);
        png("florece_top.png", 176, 23, 0x603030);
        png("venice_bottom.png", 176, 23, 0x303030);
    }

    // ---------------------------------------------------------------- pack format

    /**
     * u16 item count, u16 part count (1), u16 first item of the part (0), then (items + 1) u32
     * offsets absolute in the file; each item is one skipped byte followed by its data.
     */
    static byte[] pack(byte[]... items) {
        Bytes b = new Bytes();
        b.u16(items.length).u16(1).u16(0);
        int offset = 6 + 4 * (items.length + 1);
        for (byte[] item : items) {
            b.u32(offset);
            offset += item.length + 1;
        }
        b.u32(offset);
        for (byte[] item : items) {
            b.u8(0).raw(item);
        }
        return b.toArray();
    }

    static byte[][] concat(List<byte[]> list) {
        return list.toArray(new byte[0][]);
    }

    // ---------------------------------------------------------------- strings (/5)

    /** 6 skipped bytes, a big-endian short count, then DataOutput.writeUTF strings. */
    static byte[] strings(String[] table) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.write(new byte[6]);
        data.writeShort(table.length);
        for (String s : table) {
            data.writeUTF(s);
        }
        return bytes.toByteArray();
    }

    static final String[] MENU = {
        /* 0 intro */ "The city sleeps under a pale moon.^^A hooded figure moves across the rooftops. The council that took"
            + " the city has guards on every street and a price on your head.^^Climb, hide and strike where they do not"
            + " look. Reach the far gate of each quarter and the city will be free again.",
        /* 1-5 credits */ "{Credits}^^Design and code^The Assassin team",
        "{Art}^^Placeholder blocks^in plain colours",
        "{Music}^^Short plain tunes",
        "{Testing}^^Everyone who fell off a roof",
        "{Thank you for playing}^^The city is free.",
        /* 6 copyright */ "A game by the Assassin team.^^All rights reserved.^^Made for phones that run MIDP 2.0.",
        /* 7 */ "presents",
        /* 8 */ "Main menu", "New game", "Continue", "Select level", "High scores", "Help", "About", "Quit",
        /* 16 */ "Press 5", "Level ", "Resume", "Restart", "Are you sure?", "Yes", "No", "OK", "Back", "",
        /* 26 */ "Enable sound?", "On", "Off", "Sound", "Total", "",
        /* 32 */ "Continue from the last checkpoint?",
        /* 33 */ "{Assassin}^^Version X.X.X^^A platform game of climbing, sneaking and sword fights.",
        /* 34 */ "Items", "Restarts", "Hits", "Time", "Score",
        /* 39 help */ "{Moving}^Left and right (4 and 6) walk. Up (2) jumps, climbs and opens doors. Down (8) crouches,"
            + " crawls and drops.^^{Fighting}^5 or fire swings the sword; press again for a combo. Hold up to block."
            + " Strike from behind to stab, or drop onto a guard from above.^^{The city}^Push blocks, hang from poles"
            + " and hooks, step on plates to open doors and mind the traps. Checkpoints keep your place.^^{Keys}^The"
            + " left soft key pauses the game.",
        /* 40 */ "You died", "Level complete", "",
        /* 43 */ "Guard:", "Note:",
        /* 45 */ "Easy", "Normal", "Hard", "Select", "Difficulty", "Paused", "(none)", "", "", "",
        /* 55 */ "A new game erases your progress.", "Sound", "", "New game", "Friend:", "Letter:", "(nothing)"
    };

    // ---------------------------------------------------------------- sprites

    /**
     * One sprite in Animation's layout: colours, modules (w, h, colour), frames (parts and two
     * boxes) and animations (frame index and duration).
     */
    static class Sprite {
        List<Integer> colours = new ArrayList<>();
        List<int[]> modules = new ArrayList<>();
        List<int[]> frameParts = new ArrayList<>();
        List<int[]> frameBoxes = new ArrayList<>();
        List<int[]> anims = new ArrayList<>();

        int colour(int rgb) {
            colours.add(rgb);
            return colours.size() - 1;
        }

        int module(int w, int h, int rgb) {
            modules.add(new int[] {w, h, colour(rgb)});
            return modules.size() - 1;
        }

        /** parts: module, x, y triples; body and attack: left, top, right, bottom (null for none). */
        int frame(int[] parts, int[] body, int[] attack) {
            int[] boxes = new int[8];
            System.arraycopy(body, 0, boxes, 0, 4);
            if (attack != null) {
                System.arraycopy(attack, 0, boxes, 4, 4);
            }
            frameParts.add(parts);
            frameBoxes.add(boxes);
            return frameParts.size() - 1;
        }

        /** An animation of count frames of ticks each; attackFrame (or -1) gets the attack box. */
        void anim(int count, int ticks, int[] parts, int[] body, int[] attack, int attackFrame) {
            int[] a = new int[count * 2];
            for (int i = 0; i < count; i++) {
                a[i * 2] = frame(parts, body, i == attackFrame ? attack : null);
                a[i * 2 + 1] = ticks;
            }
            anims.add(a);
        }

        byte[] bytes() {
            Bytes b = new Bytes();
            b.u8(colours.size());
            for (int c : colours) {
                b.u8(c >> 16).u8(c >> 8).u8(c);
            }
            b.u8(modules.size());
            for (int[] m : modules) {
                b.u8(m[0]).u8(m[1]).u8(m[2]);
            }
            b.u16(frameParts.size());
            for (int i = 0; i < frameParts.size(); i++) {
                int[] p = frameParts.get(i);
                b.u8(p.length / 3);
                for (int k = 0; k < p.length; k += 3) {
                    b.u8(p[k]).u16(p[k + 1]).u16(p[k + 2]);
                }
                for (int v : frameBoxes.get(i)) {
                    b.u16(v);
                }
            }
            b.u8(anims.size());
            for (int[] a : anims) {
                b.u8(a.length / 2);
                for (int k = 0; k < a.length; k += 2) {
                    b.u16(a[k]).u8(a[k + 1]);
                }
            }
            return b.toArray();
        }
    }

    static int[] box(int l, int t, int r, int b) {
        return new int[] {l, t, r, b};
    }

    static boolean in(int s, int... states) {
        for (int x : states) {
            if (x == s) {
                return true;
            }
        }
        return false;
    }

    /** The font: palette 0 dark text, 1 highlight, 2 light text. */
    static byte[] font() {
        Sprite s = new Sprite();
        s.colour(0x202020);
        s.colour(0xb01010);
        s.colour(0xf0f0f0);
        return s.bytes();
    }

    /** HUD and menu sprite, animations 0-5: HUD mark, spare, bottom-panel mark, spare, menu bars. */
    static byte[] hud() {
        Sprite s = new Sprite();
        int mark = s.module(10, 10, 0xe0c040);
        int bar = s.module(140, 3, 0x8a2b2b);
        int dot = s.module(6, 6, 0xe0c040);
        s.anim(1, 0, new int[] {mark, 4, 6}, box(4, 6, 14, 16), null, -1);
        s.anim(1, 0, new int[] {dot, 0, 0}, box(0, 0, 6, 6), null, -1);
        s.anim(1, 0, new int[] {mark, 0, -12}, box(0, -12, 10, -2), null, -1);
        s.anim(1, 0, new int[] {dot, 0, 0}, box(0, 0, 6, 6), null, -1);
        s.anim(1, 0, new int[] {bar, -70, -6}, box(-70, -6, 70, -3), null, -1);
        s.anim(1, 0, new int[] {bar, -70, 0}, box(-70, 0, 70, 3), null, -1);
        return s.bytes();
    }

    /**
     * The hero, states 0-70: a blue body and a head; crouched states are half height. The body
     * reaches further behind the feet point than ahead of it, so that a step up (half the body's
     * width forward) lands on the step.
     */
    static byte[] hero() {
        Sprite s = new Sprite();
        int body = s.module(14, 22, 0x2040c0);
        int head = s.module(8, 8, 0xe0b090);
        int low = s.module(14, 6, 0x2040c0);
        int sword = s.module(28, 2, 0xd0d0d0);
        int hurt = s.module(14, 22, 0xc02020);
        for (int st = 0; st <= 70; st++) {
            boolean crouched = in(st, 14, 15, 40, 41);
            int[] parts = crouched ? new int[] {low, -9, -6, head, -5, -14}
                : new int[] {in(st, 6, 22) ? hurt : body, -9, -22, head, -5, -30};
            int[] bodyBox = crouched ? box(-9, -14, 5, 0) : box(-9, -30, 5, 0);
            int count = 2;
            int ticks = 2;
            int[] attack = null;
            if (in(st, 33, 34, 35)) {
                parts = new int[] {body, -9, -22, head, -5, -30, sword, 5, -18};
                attack = box(5, -24, 34, -10);
                count = 3;
            } else if (st == 41) {
                parts = new int[] {low, -9, -6, head, -5, -14, sword, 5, -6};
                attack = box(5, -12, 34, 0);
                count = 3;
            } else if (st == 32) {
                count = 12;
            } else if (st == 54) {
                count = 6;
            } else if (in(st, 2, 3, 6, 15, 22, 28, 44, 45, 67)) {
                ticks = 3;
            } else if (in(st, 25, 62)) {
                count = 1;
                ticks = 120;
            }
            s.anim(count, ticks, parts, bodyBox, attack, 1);
        }
        return s.bytes();
    }

    /** Guards, states 0-38: red; heavy guards (25 and up) dark red; attacks in 10, 32 and 33. */
    static byte[] guards() {
        Sprite s = new Sprite();
        int body = s.module(14, 22, 0xb03030);
        int heavy = s.module(16, 22, 0x601818);
        int head = s.module(8, 8, 0xe0b090);
        int lying = s.module(28, 6, 0x803030);
        int sword = s.module(20, 2, 0xd0d0d0);
        for (int st = 0; st <= 38; st++) {
            int b = st >= 25 ? heavy : body;
            int[] parts = new int[] {b, -7, -22, head, -4, -30};
            int[] bodyBox = box(-7, -30, 7, 0);
            int count = 2;
            int ticks = 3;
            int[] attack = null;
            if (in(st, 0, 38)) {
                parts = new int[] {lying, -14, -6};
                bodyBox = box(-14, -6, 14, 0);
                count = 1;
                ticks = 0;
            } else if (in(st, 10, 32, 33)) {
                parts = new int[] {b, -7, -22, head, -4, -30, sword, 7, -18};
                attack = box(7, -24, 30, -10);
                count = 3;
            } else if (in(st, 9, 12)) {
                count = 6;
                ticks = 2;
            }
            s.anim(count, ticks, parts, bodyBox, attack, 1);
        }
        return s.bytes();
    }

    /** Doors (0-3, 7-13), the crumbling floor (4-6) and the collapsing beam (17-21). */
    static byte[] doors() {
        Sprite s = new Sprite();
        int door = s.module(16, 32, 0x6a4a2a);
        int open = s.module(16, 32, 0x202020);
        int floor = s.module(24, 8, 0x9a8a6a);
        int crack = s.module(24, 8, 0x5a4a3a);
        int beam = s.module(20, 4, 0xa07040);
        int post = s.module(4, 26, 0xa07040);
        for (int st = 0; st <= 21; st++) {
            if (in(st, 4, 5, 6)) {
                s.anim(st == 4 ? 1 : 3, st == 4 ? 0 : 3, new int[] {st == 4 ? floor : crack, -12, -8}, box(-12, -9, 12, 0), null, -1);
            } else if (st >= 14 && st <= 21) {
                s.anim(st == 18 || st == 19 ? 3 : 2, 3, new int[] {beam, -10, -30, post, -2, -26}, box(-10, -30, 10, 0), null, -1);
            } else {
                s.anim(2, 3, new int[] {st == 2 ? open : door, -8, -32}, box(-8, -32, 8, 0), null, -1);
            }
        }
        return s.bytes();
    }

    /** Blocks (0-2, 7, 8), poles (3), hooks (4), breakables (5, 6), plates (9, 10), traps (12). */
    static byte[] blocks() {
        Sprite s = new Sprite();
        int block = s.module(16, 16, 0x8a7a5a);
        int pole = s.module(6, 48, 0x7a5a3a);
        int hook = s.module(8, 8, 0xb0b0b0);
        int jar = s.module(16, 24, 0xa06040);
        int plate = s.module(16, 2, 0xd0c040);
        int trap = s.module(10, 8, 0x606060);
        for (int st = 0; st <= 12; st++) {
            if (st == 3) {
                s.anim(2, 3, new int[] {pole, -3, -48}, box(-3, -48, 3, 0), null, -1);
            } else if (st == 4) {
                s.anim(2, 3, new int[] {hook, -4, -40}, box(-8, -40, 8, 0), null, -1);
            } else if (st == 5 || st == 6) {
                s.anim(st == 5 ? 1 : 3, st == 5 ? 0 : 3, new int[] {jar, -8, -24}, box(-8, -24, 8, 0), null, -1);
            } else if (st == 9 || st == 10 || st == 11) {
                s.anim(2, 2, new int[] {plate, -8, -2}, box(-8, -2, 8, 0), null, -1);
            } else if (st == 12) {
                // Narrower than the 15 pixels the hero jumps out by, or it would catch him again.
                s.anim(2, 3, new int[] {trap, -5, -8}, box(-5, -16, 5, 0), null, -1);
            } else {
                s.anim(2, 3, new int[] {block, -8, -16}, box(-8, -16, 8, 0), null, -1);
            }
        }
        return s.bytes();
    }

    /** Health pickups (0), hazards (1, attack box), their ends (2-4). */
    static byte[] pickups() {
        Sprite s = new Sprite();
        int heart = s.module(10, 10, 0x20c040);
        int spike = s.module(12, 16, 0xc06000);
        for (int st = 0; st <= 4; st++) {
            if (st == 0 || st == 4) {
                s.anim(2, 3, new int[] {heart, -5, -10}, box(-5, -10, 5, 0), null, -1);
            } else {
                s.anim(st == 1 ? 1 : 2, st == 1 ? 0 : 3, new int[] {spike, -6, -16}, box(-6, -16, 6, 0), box(-12, -12, 12, -4), st == 1 ? 0 : -1);
            }
        }
        return s.bytes();
    }

    /** Triggers and the minions the hero and guards spawn (states 0-16). */
    static byte[] triggers() {
        Sprite s = new Sprite();
        int spark = s.module(6, 6, 0xffffff);
        for (int st = 0; st <= 16; st++) {
            s.anim(2, 3, new int[] {spark, -3, -40}, box(-3, -40, 3, -34), null, -1);
        }
        return s.bytes();
    }

    /** Exits and death zones (type 6) and checkpoints (type 7, state 0), states 0-10. */
    static byte[] exits() {
        Sprite s = new Sprite();
        int flag = s.module(8, 32, 0x40a0a0);
        for (int st = 0; st <= 10; st++) {
            s.anim(2, 3, new int[] {flag, -4, -32}, box(-8, -32, 8, 0), null, -1);
        }
        return s.bytes();
    }

    // ---------------------------------------------------------------- tile sets (/6)

    static final int[] FRONT_COLOURS = {0x807060, 0xd02020, 0x806020, 0x907050, 0xa09070, 0x706050, 0x908070};
    static final int[] BACK_COLOURS = {0x404858, 0x505a6a, 0x182040};
    static final int[] FRONT_COLOURS2 = {0x7a6a7a, 0xd02020, 0x806020, 0x8a7070, 0xa08a8a, 0x6a5a6a, 0x8a7a8a};
    static final int[] BACK_COLOURS2 = {0x584040, 0x6a5050, 0x301828};

    /** A tile set: one 8 x 8 module a colour, no frames. */
    static byte[] tiles(int[] colours) {
        Sprite s = new Sprite();
        for (int c : colours) {
            s.module(8, 8, c);
        }
        return s.bytes();
    }

    // ---------------------------------------------------------------- levels (/3, /4)

    static final int W = 64;
    static final int H = 50;

    /**
     * A level: the collision layer (values as Actor reads them) and the actors. The front tile
     * layer is drawn from the collision layer.
     */
    static class Level {
        byte[] c = new byte[W * H];
        List<short[]> actors = new ArrayList<>();

        Level fill(int x0, int y0, int x1, int y1, int value) {
            for (int y = y0; y <= y1; y++) {
                for (int x = x0; x <= x1; x++) {
                    c[x + y * W] = (byte) value;
                }
            }
            return this;
        }

        Level add(int... values) {
            short[] a = new short[values.length];
            for (int i = 0; i < a.length; i++) {
                a[i] = (short) values[i];
            }
            actors.add(a);
            return this;
        }

        byte[] collision() {
            return section(c);
        }

        /** Front tiles: 255 empty, else the module of the collision value's kind. */
        byte[] front() {
            byte[] t = new byte[W * H];
            for (int i = 0; i < t.length; i++) {
                int v = c[i];
                t[i] = (byte) (v == 0 ? 255 : v == 2 ? 1 : v == 6 ? 2 : v >= 12 && v <= 17 || v >= 24 ? 3
                    : v == 19 || v == 21 ? 4 : v == 18 || v == 10 ? 5 : (i / W) % 2 == 0 ? 0 : 6);
            }
            return section(t);
        }

        byte[] actorBytes() {
            Bytes b = new Bytes();
            for (short[] a : actors) {
                b.u8(a.length);
                for (short v : a) {
                    b.u16(v);
                }
            }
            return b.toArray();
        }
    }

    static byte[] section(byte[] layer) {
        return new Bytes().u8(W).u8(H).raw(layer).toArray();
    }

    /** Back layer, shared by a pack: sky above windows on a wall; it covers every cell. */
    static byte[] backLayer() {
        byte[] t = new byte[W * H];
        for (int i = 0; i < t.length; i++) {
            int x = i % W;
            int y = i / W;
            t[i] = (byte) (y < 12 ? 2 : (x % 6 == 2 && y % 5 == 1) ? 1 : 0);
        }
        return section(t);
    }

    /** Item 0 the back layer; for k = level % 3: 1+3k actors, 2+3k collision, 3+3k front tiles. */
    static byte[][] levelPack(int first) {
        List<byte[]> items = new ArrayList<>();
        items.add(backLayer());
        for (int k = 0; k < 3; k++) {
            Level l = level(first + k);
            items.add(l.actorBytes());
            items.add(l.collision());
            items.add(l.front());
        }
        return concat(items);
    }

    // Ground is row 28: a figure standing on it has its feet at y 223.
    static final int G = 28;
    static final int FEET = G * 8 - 1;

    static int x(int col) {
        return col * 8 + 4;
    }

    /** Actor records, by type: values 0 type, 1 id, 2-3 feet position, 4, 5 state, 6 flags, 7 on. */
    static void hero(Level l, int col) {
        l.add(0, 1, x(col), FEET, 0, 0, 0);
    }

    static void guard(Level l, int id, int col, int state, boolean left) {
        l.add(2, id, x(col), FEET, 0, state, left ? 1 : 0, 0);
    }

    /** A door: mode 0 takes the hero to target (a marker or door), mode 1 with the fade. */
    static void door(Level l, int id, int col, int y, int state, int target, int mode) {
        l.add(1, id, x(col), y, 0, state, 0, target, -1, mode);
    }

    /** Crumbling floor: fills its three columns of row `row` with wall until it breaks. */
    static void crumble(Level l, int id, int col, int row, int ticks) {
        l.add(1, id, x(col), row * 8 + 7, 0, 4, 0, -1, -1, ticks);
    }

    static void marker(Level l, int id, int col, int feet) {
        l.add(42, id, x(col), feet - 15, 0, 0, 0);
    }

    /** Type 3: 0 block, 3 pole, 4 hook, 5 breakable, 9 plate, 12 trap; target in value 9. */
    static void object(Level l, int id, int col, int feet, int state, int target) {
        l.add(3, id, x(col), feet, 0, state, 0, 0, 0, target, -1);
    }

    /** Type 4: 0 health pickup, 1 hazard; flag 32 hides it until a breakable reveals it. */
    static void item(Level l, int id, int col, int feet, int state, int flags) {
        l.add(4, id, x(col), feet, 0, state, flags);
    }

    /** Type 5 box trigger: 13 message (first text, texts in the chain), 4 drop spot, 14 removal. */
    static void trigger(Level l, int id, int col, int variant, int state, int first, int count) {
        l.add(5, id, x(col), FEET, variant, state, 16, -8, -32, 16, 32, first, count);
    }

    /** Type 6: 4 exit, 10 death zone; the box runs from (x, y) over w by h. */
    static void zone(Level l, int id, int col, int y, int state, int w, int h) {
        l.add(6, id, x(col), y, 0, state, 0, -1, -1, 0, 0, 0, w, h);
    }

    static void exit(Level l, int id, int col) {
        zone(l, id, col, FEET - 32, 4, 16, 32);
    }

    static void checkpoint(Level l, int id, int col) {
        l.add(7, id, x(col), FEET, 0, 0, 0);
    }

    /** Camera marker: box from the feet point, offset box (ox, oy), mode in value 13. */
    static void camera(Level l, int id, int col, int bx, int by, int bw, int bh, int ox, int oy, int mode) {
        l.add(38, id, x(col), FEET, 0, 0, 0, bx, by, bw, bh, ox, oy, mode, -1);
    }

    /**
     * Zip line over the box (x, y, w, h) from its top left down to its bottom right. Value 6 (w)
     * is also read as the flags: 0x10 keeps it updated, and 0x20 (not updated) must stay clear.
     */
    static void zipLine(Level l, int id, int x, int y, int w, int h) {
        l.add(41, id, x, y, 0, 0, w, h, 0);
    }

    static void beam(Level l, int id, int col) {
        l.add(43, id, x(col), FEET, 0, 19, 0);
    }

    static Level ground() {
        return new Level().fill(0, G, W - 1, H - 1, 20).fill(0, 0, 0, G - 1, 20).fill(W - 1, 0, W - 1, G - 1, 20);
    }

    static Level level(int n) {
        Level l = ground();
        switch (n) {
        case 0:
            // Level 1, the basics, left to right: a message, a two-row step, a chained message, a
            // wall with a ledge to climb, a pickup, a checkpoint, a guard, a door past a tall wall
            // to a marker, and the exit.
            hero(l, 4);
            trigger(l, 10, 8, 0, 13, 1, 0);
            l.fill(13, G - 2, 16, G - 1, 20);
            trigger(l, 11, 20, 0, 13, 2, 2);
            l.fill(24, G - 4, 27, G - 1, 20);
            item(l, 12, 31, FEET, 0, 0);
            checkpoint(l, 13, 34);
            guard(l, 14, 42, 2, true);
            door(l, 15, 49, FEET, 0, 16, 0);
            l.fill(52, 10, 53, G - 1, 20);
            marker(l, 16, 56, FEET);
            exit(l, 17, 60);
            break;
        case 1:
            // Level 2, the floor: a guard's shout and a letter (a chain of two texts), a crumbling
            // floor over a pit, a block to push and climb, a ramp to slide down, a hazard, a drop
            // spot through a thin floor into a cellar, a removal trigger, a deadly tile and a deep
            // shaft with a death zone at its bottom.
            hero(l, 3);
            trigger(l, 17, 6, 0, 13, 1, 2);
            l.fill(9, G, 11, G + 3, 0);
            crumble(l, 10, 10, G, 10);
            object(l, 11, 16, FEET, 0, -1);
            l.fill(20, G - 2, 24, G - 1, 20).fill(24, G - 2, 24, G - 2, 12).fill(25, G - 1, 25, G - 1, 12);
            item(l, 12, 29, FEET, 1, 0);
            l.fill(31, G + 1, 36, G + 4, 0).fill(34, G, 36, G, 0);
            trigger(l, 13, 32, 1, 4, 0, 0);
            trigger(l, 14, 40, 0, 14, 0, 0);
            l.fill(42, G, 42, G, 2);
            l.fill(54, G, 56, H - 1, 0);
            zone(l, 15, 55, H * 8 - 24, 10, 16, 16);
            exit(l, 16, 60);
            break;
        case 2:
            // Level 3, the mechanisms: a breakable hiding a pickup, a plate beside the door it
            // opens (to a marker past a tall wall), a trap, two doors joined by the fade, a heavy
            // guard.
            hero(l, 3);
            object(l, 10, 9, FEET, 5, 11);
            item(l, 11, 9, FEET, 0, 32);
            object(l, 12, 16, FEET, 9, 13);
            door(l, 13, 18, FEET, 1, 14, 0);
            l.fill(21, 10, 22, G - 1, 20);
            marker(l, 14, 25, FEET);
            object(l, 15, 30, FEET, 12, -1);
            door(l, 16, 35, FEET, 0, 17, 1);
            l.fill(38, 10, 39, G - 1, 20);
            door(l, 17, 42, FEET, 2, 16, 1);
            guard(l, 18, 50, 25, true);
            exit(l, 19, 60);
            break;
        case 3:
            // Level 4, the heights: a tower to climb and a zip line down from it, a pole, camera
            // markers of every mode, a wall with a hook on top to swing down from.
            hero(l, 3);
            l.fill(6, G - 4, 9, G - 1, 20);
            zipLine(l, 10, 80, 150, 88, 30);
            object(l, 11, 28, FEET, 3, -1);
            camera(l, 12, 32, -8, -40, 16, 48, 60, 100, 0);
            camera(l, 13, 36, -8, -40, 16, 48, 1, 0, 2);
            camera(l, 14, 40, -8, -40, 16, 48, 50, 0, 3);
            camera(l, 15, 2, 4, -200, 16, 210, 0, 0, 10);
            camera(l, 16, 60, -8, -200, 16, 210, 0, 0, 11);
            camera(l, 17, 30, -8, -200, 16, 8, 0, 0, 12);
            camera(l, 18, 30, -8, -8, 16, 40, 0, 0, 13);
            l.fill(44, G - 4, 47, G - 1, 20);
            object(l, 19, 47, FEET - 32, 4, -1);
            exit(l, 20, 60);
            break;
        case 4:
            // Level 5, the roofs: collapsing beams, a guard, a checkpoint, a pickup.
            hero(l, 3);
            checkpoint(l, 10, 8);
            beam(l, 11, 16);
            guard(l, 12, 30, 2, true);
            item(l, 13, 36, FEET, 0, 0);
            beam(l, 14, 44);
            exit(l, 15, 60);
            break;
        default:
            // Level 6, the gate: two guards and a heavy guard before the exit.
            hero(l, 3);
            checkpoint(l, 10, 8);
            guard(l, 11, 20, 2, true);
            item(l, 12, 28, FEET, 0, 0);
            guard(l, 13, 38, 2, true);
            guard(l, 14, 50, 25, true);
            exit(l, 15, 60);
            break;
        }
        return l;
    }

    static final String[] LEVEL1 = {
        "The Harbour",
        "Walk with left and right. Press 5 to close this note.",
        "4Welcome back. The guards are out tonight.",
        "0Climb walls by walking into them, and press up to jump.",
    };
    static final String[] LEVEL2 = {
        "The Market",
        "3Halt! Nobody crosses the market after dark.",
        "5Meet me past the stalls. The floor there is rotten, mind your step.",
    };
    static final String[] LEVEL3 = {"The Workshops"};
    static final String[] LEVEL4 = {"The Towers"};
    static final String[] LEVEL5 = {"The Roofs"};
    static final String[] LEVEL6 = {"The Gate"};

    // ---------------------------------------------------------------- music (/7) and images

    /** A short plain MIDI tune, one track: four notes from a scale, a different start per track. */
    static byte[] midi(int n) {
        Bytes track = new Bytes();
        track.u8(0).u8(0xc0).u8(n % 8);
        int[] scale = {60, 62, 64, 65, 67, 69, 71, 72};
        for (int i = 0; i < 4; i++) {
            int note = scale[(n + i * 2) % 8];
            track.u8(0).u8(0x90).u8(note).u8(80);
            track.u8(0x60).u8(0x80).u8(note).u8(0);
        }
        track.u8(0).u8(0xff).u8(0x2f).u8(0);
        byte[] t = track.toArray();
        Bytes b = new Bytes();
        b.raw("MThd".getBytes()).be32(6).be16(0).be16(1).be16(96);
        b.raw("MTrk".getBytes()).be32(t.length).raw(t);
        return b.toArray();
    }

    static void png(String name, int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ImageIO.write(image, "png", new File(out, name));
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(data);
        }
    }

    /** Little-endian byte writer (big-endian for MIDI). */
    static class Bytes {
        ByteArrayOutputStream b = new ByteArrayOutputStream();

        Bytes u8(int v) {
            b.write(v);
            return this;
        }

        Bytes u16(int v) {
            return u8(v).u8(v >> 8);
        }

        Bytes u32(int v) {
            return u16(v).u16(v >> 16);
        }

        Bytes be16(int v) {
            return u8(v >> 8).u8(v);
        }

        Bytes be32(int v) {
            return be16(v >> 16).be16(v);
        }

        Bytes raw(byte[] data) {
            b.write(data, 0, data.length);
            return this;
        }

        byte[] toArray() {
            return b.toByteArray();
        }
    }
}

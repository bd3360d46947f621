import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A sprite or the font, read from one pack item. The art is missing, so every module is drawn as
 * a filled rectangle in its colour, and text is drawn with the platform font in the colour that
 * palette picks from the font's colours.
 *
 * Layout, shorts little-endian:
 * u8 colour count, then 3 bytes R, G, B per colour;
 * u8 module count, then per module u8 width, u8 height, u8 colour index;
 * u16 frame count, then per frame u8 part count, per part u8 module, s16 x, s16 y (the module's
 * top-left from the feet point), then 8 s16: body box 0 and attack box 1 as left, top, right,
 * bottom from the feet point (all zero for no box);
 * u8 animation count, then per animation u8 frame count, per frame u16 frame index and u8
 * duration in ticks (0 for a frame that stays).
 */
final class Animation {

    /**
     * Text layout shared by all fonts: the wrap width, the page window that drawWrapped draws
     * when linesPerPage is above 0, and the number of lines of the last text it laid out.
     */
    static int wrapWidth = 166;
    static int linesPerPage;
    static int firstLine;
    static int lineCount;

    /**
     * The font colour: 0 dark text, 1 highlight, 2 light text.
     */
    int palette;

    private int colours[];
    private byte moduleSizes[];
    private short frameParts[][];
    private short frameBoxes[][];
    private short animFrames[][];
    private byte animTicks[][];
    private boolean mirrors;
    private int pos;

    private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static String lines[] = new String[64];

    /**
     * orientations is the number of facings the sprite is built in; only a sprite built in 2 is
     * drawn mirrored.
     */
    void load(byte data[], int offset, byte orientations) {
        pos = offset;
        mirrors = orientations > 1;
        colours = new int[data[pos++] & 0xff];
        for (int i = 0; i < colours.length; i++) {
            colours[i] = (data[pos] & 0xff) << 16 | (data[pos + 1] & 0xff) << 8 | data[pos + 2] & 0xff;
            pos += 3;
        }
        moduleSizes = new byte[(data[pos++] & 0xff) * 3];
        System.arraycopy(data, pos, moduleSizes, 0, moduleSizes.length);
        pos += moduleSizes.length;
        int count = readShort(data);
        frameParts = new short[count][];
        frameBoxes = new short[count][8];
        for (int i = 0; i < count; i++) {
            frameParts[i] = new short[(data[pos++] & 0xff) * 3];
            for (int k = 0; k < frameParts[i].length; k += 3) {
                frameParts[i][k] = (short)(data[pos++] & 0xff);
                frameParts[i][k + 1] = (short)readShort(data);
                frameParts[i][k + 2] = (short)readShort(data);
            }
            for (int k = 0; k < 8; k++) {
                frameBoxes[i][k] = (short)readShort(data);
            }
        }
        count = data[pos++] & 0xff;
        animFrames = new short[count][];
        animTicks = new byte[count][];
        for (int i = 0; i < count; i++) {
            animFrames[i] = new short[data[pos++] & 0xff];
            animTicks[i] = new byte[animFrames[i].length];
            for (int k = 0; k < animFrames[i].length; k++) {
                animFrames[i][k] = (short)readShort(data);
                animTicks[i][k] = data[pos++];
            }
        }
    }

    private int readShort(byte data[]) {
        int value = (short)((data[pos] & 0xff) | data[pos + 1] << 8);
        pos += 2;
        return value;
    }

    void free() {
        colours = null;
        moduleSizes = null;
        frameParts = null;
        frameBoxes = null;
        animFrames = null;
        animTicks = null;
    }

    int frameCount(int anim) {
        return animFrames[anim].length;
    }

    int frameDuration(int anim, int frame) {
        return animTicks[anim][frame];
    }

    void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags, int offsetX, int offsetY) {
        drawIndexed(g, animFrames[anim][frame], x, y, flags, offsetX, offsetY);
    }

    void drawState(Graphics g, int state, int x, int y, int flags) {
        drawFrame(g, state, 0, x, y, flags, 0, 0);
    }

    /**
     * Draws frame index of the sprite's frame table, mirrored about x when flags & 1.
     */
    void drawIndexed(Graphics g, int index, int x, int y, int flags, int offsetX, int offsetY) {
        short parts[] = frameParts[index];
        for (int k = 0; k < parts.length; k += 3) {
            int module = parts[k] * 3;
            int left = parts[k + 1];
            if (mirrors && (flags & 1) != 0) {
                left = -left - moduleSizes[module];
            }
            g.setColor(colours[moduleSizes[module + 2]]);
            g.fillRect(x - offsetX + left, y - offsetY + parts[k + 2], moduleSizes[module], moduleSizes[module + 1]);
        }
    }

    /**
     * Sets the clip to the module's rectangle, as cutting a module out of a sheet does: the tile
     * buffer is drawn with no clip of its own.
     */
    void drawModule(Graphics g, int module, int x, int y, int flip) {
        g.setClip(x, y, moduleSizes[module * 3], moduleSizes[module * 3 + 1]);
        g.setColor(colours[moduleSizes[module * 3 + 2]]);
        g.fillRect(x, y, moduleSizes[module * 3], moduleSizes[module * 3 + 1]);
    }

    void getFrameBox(int box[], int anim, int frame, int boxIndex, int flags, int offsetX, int offsetY) {
        getIndexedBox(box, animFrames[anim][frame], boxIndex, flags, offsetX, offsetY);
    }

    void getStateBox(int box[], int state) {
        getFrameBox(box, state, 0, 0, 0, 0, 0);
    }

    /**
     * Box boxIndex of frame index as left, top, right, bottom from the feet point, mirrored when
     * flags & 1.
     */
    void getIndexedBox(int box[], int index, int boxIndex, int flags, int offsetX, int offsetY) {
        short values[] = frameBoxes[index];
        int k = boxIndex * 4;
        if (mirrors && (flags & 1) != 0) {
            box[0] = -values[k + 2] - offsetX;
            box[2] = -values[k] - offsetX;
        } else {
            box[0] = values[k] - offsetX;
            box[2] = values[k + 2] - offsetX;
        }
        box[1] = values[k + 1] - offsetY;
        box[3] = values[k + 3] - offsetY;
    }

    void drawString(Graphics g, String text, int x, int y, int anchor) {
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= font.getHeight();
        }
        drawLine(g, text, x, y, anchor, colours[palette]);
    }

    /**
     * Breaks text at '^' and between words past wrapWidth, sets lineCount, and draws the lines of
     * the page window (all lines when linesPerPage is 0). The block is centred on y for a VCENTER
     * anchor and ends at y for a BOTTOM anchor. Returns the block's height; with a null Graphics
     * it only measures.
     */
    int drawWrapped(Graphics g, String text, int x, int y, int anchor) {
        lineCount = 0;
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('^', start);
            if (end < 0) {
                end = text.length();
            }
            int lineStart = start;
            int lastBreak = -1;
            for (int i = start; i <= end; i++) {
                if (i == end || text.charAt(i) == ' ') {
                    if (lastBreak > lineStart && textWidth(text.substring(lineStart, i)) > wrapWidth) {
                        addLine(text.substring(lineStart, lastBreak));
                        lineStart = lastBreak + 1;
                    }
                    lastBreak = i;
                }
            }
            addLine(text.substring(lineStart, end));
            start = end + 1;
        }
        int first = 0;
        int count = lineCount;
        if (linesPerPage > 0) {
            first = firstLine;
            count = Math.max(0, Math.min(linesPerPage, lineCount - firstLine));
        }
        int height = count * font.getHeight();
        if (g == null) {
            return height;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        // The highlight carries from one line into the next, so it is followed from line 0.
        int colour = colours[palette];
        for (int i = 0; i < first + count; i++) {
            if (i >= first) {
                drawLine(g, lines[i], x, y + (i - first) * font.getHeight(), anchor, colour);
            }
            for (int k = 0; k < lines[i].length(); k++) {
                if (lines[i].charAt(k) == '{') {
                    colour = colours[1];
                } else if (lines[i].charAt(k) == '}') {
                    colour = colours[palette];
                }
            }
        }
        return height;
    }

    private static void addLine(String line) {
        if (lineCount == lines.length) {
            String grown[] = new String[lineCount * 2];
            System.arraycopy(lines, 0, grown, 0, lineCount);
            lines = grown;
        }
        lines[lineCount++] = line;
    }

    private static int textWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '{' && c != '}') {
                width += font.charWidth(c);
            }
        }
        return width;
    }

    // Draws one line with its top at y, switching to colour 1 inside '{' ... '}'.
    private void drawLine(Graphics g, String text, int x, int y, int anchor, int colour) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth(text) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth(text);
        }
        g.setFont(font);
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '{' || text.charAt(i) == '}') {
                String piece = text.substring(start, i);
                g.setColor(colour);
                g.drawString(piece, x, y, Graphics.TOP | Graphics.LEFT);
                x += font.stringWidth(piece);
                if (i < text.length()) {
                    colour = text.charAt(i) == '{' ? colours[1] : colours[palette];
                }
                start = i + 1;
            }
        }
    }
}

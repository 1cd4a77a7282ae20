import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws frames, animations, map tiles and the bitmap font out of one image.
 *
 * The bytes load() reads, numbers little-endian:
 *   u16 width, u16 height          the image size
 *   u8 palettes, u8 colours        then palettes * colours ints, ARGB; alpha 0 is see-through
 *   width * height bytes           the image, one colour index a pixel, row by row
 *   u16 frames                     then a frame each: u16 x, y, w, h, a rectangle of the image,
 *                                  and s16 dx, dy, its top left seen from the anchor point
 *   u16 animations                 then an animation each: u16 count, then count pairs of u16
 *                                  frame and u16 duration in game frames
 * A frame's box is its rectangle at its offset. Tiles are the image's 10 x 10 cells, row by row.
 * For the font, frame i draws the character charMap[i].
 */
final class Sprite {
    // Paint flags 0 to 7 (1 mirrors left-right, 2 up-down, 4 then turns a quarter clockwise) as
    // MIDP transforms.
    private static final int[] TRANSFORMS = {0, 2, 1, 3, 5, 7, 4, 6};
    private static final int LINE_SPACING = 3;

    static short[] lastWrap;
    static int lastTextWidth;

    private int width;
    private int height;
    private int[][] palettes;
    private byte[] pixels;
    private short[] frames;
    private short[][] animations;
    private Image[] images;
    private int palette;
    private short[] glyphs;
    private int charSpacing = -1;
    private final int[] box = new int[4];

    void load(byte[] data, int offset) {
        width = GameCanvas.getShort(data, offset);
        height = GameCanvas.getShort(data, offset + 2);
        // Byte 4 is the palette count and byte 5 the colour count.
        int colours = data[offset + 5] & 0xFF;
        palettes = new int[data[offset + 4] & 0xFF][colours];
        offset += 6;
        for (int p = 0; p < palettes.length; p++) {
            for (int c = 0; c < colours; c++, offset += 4) {
                palettes[p][c] = GameCanvas.readIntAt(data, offset);
            }
        }
        pixels = new byte[width * height];
        System.arraycopy(data, offset, pixels, 0, pixels.length);
        offset += pixels.length;
        // Six shorts a frame: x, y, w, h, dx, dy.
        frames = new short[GameCanvas.getShort(data, offset) * 6];
        offset += 2;
        for (int i = 0; i < frames.length; i++, offset += 2) {
            frames[i] = GameCanvas.getShort(data, offset);
        }
        animations = new short[GameCanvas.getShort(data, offset)][];
        offset += 2;
        for (int a = 0; a < animations.length; a++) {
            animations[a] = new short[GameCanvas.getShort(data, offset) * 2];
            offset += 2;
            for (int i = 0; i < animations[a].length; i++, offset += 2) {
                animations[a][i] = GameCanvas.getShort(data, offset);
            }
        }
    }

    /**
     * Makes one image for each palette out of the colour indexes.
     */
    void buildCache() {
        images = new Image[palettes.length];
        // One buffer serves every palette, refilled on each pass.
        int[] argb = new int[pixels.length];
        for (int p = 0; p < palettes.length; p++) {
            for (int i = 0; i < argb.length; i++) {
                argb[i] = palettes[p][pixels[i] & 0xFF];
            }
            images[p] = Image.createRGBImage(argb, width, height, true);
        }
        // Dropped once the images are made, so buildCache can run only once per load.
        pixels = null;
    }

    /**
     * palettes stay; drawing needs load and buildCache again.
     */
    void release() {
        images = null;
        frames = null;
        animations = null;
    }

    /**
     * Puts a frame's box, as offset and size, into box, turned by the paint flags.
     */
    private void place(int frame, int flags, int[] box) {
        int f = frame * 6;
        int dx = frames[f + 4];
        int dy = frames[f + 5];
        int w = frames[f + 2];
        int h = frames[f + 3];
        if ((flags & 1) != 0) {
            // Mirrored about the anchor: dx -2 with w 8, spanning -2 to 6, becomes -6 to 2.
            dx = -dx - w;
        }
        if ((flags & 2) != 0) {
            dy = -dy - h;
        }
        // The turn comes after the mirrors, as in TRANSFORMS: (x, y) goes to (-y, x), so an 8 x 4
        // box at 0, 0 becomes a 4 x 8 box at -4, 0.
        if ((flags & 4) != 0) {
            int t = dx;
            dx = -dy - h;
            dy = t;
            t = w;
            w = h;
            h = t;
        }
        box[0] = dx;
        box[1] = dy;
        box[2] = w;
        box[3] = h;
    }

    void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        int f = frame * 6;
        // Frames of zero width or height draw nothing.
        if (frames[f + 2] <= 0 || frames[f + 3] <= 0) {
            return;
        }
        flags &= 7;
        place(frame, flags, box);
        // The source rectangle is the unturned one; drawRegion turns it, and box gives where it
        // lands.
        g.drawRegion(images[palette], frames[f], frames[f + 1], frames[f + 2], frames[f + 3],
                TRANSFORMS[flags], x + box[0], y + box[1], Graphics.TOP | Graphics.LEFT);
    }

    void drawAnimFrame(Graphics g, int anim, int frame, int x, int y, int flags) {
        drawFrame(g, animations[anim][frame << 1], x, y, flags);
    }

    void paintFrame(Graphics g, int anim, int frame, int x, int y, int flags, int dx, int dy) {
        drawAnimFrame(g, anim, frame, x + dx, y + dy, flags);
    }

    int getFrameCount(int anim) {
        return animations[anim].length >> 1;
    }

    int getFrameDuration(int anim, int frame) {
        return animations[anim][(frame << 1) + 1];
    }

    /**
     * The box of an animation frame, mirrored by flag bit 0; n picks the box, and a frame has one.
     */
    void getFrameBox(int anim, int frame, int n, int[] box, int flags) {
        place(animations[anim][frame << 1], flags & 1, box);
    }

    /**
     * Tiles are always drawn straight from the image.
     */
    int getTileMode() {
        return 0;
    }

    void drawTile(Graphics g, int tile, int x, int y, int flags) {
        drawTileDirect(g, tile, x, y, flags);
    }

    void drawTileDirect(Graphics g, int tile, int x, int y, int flags) {
        // Tiles run row by row, width / 10 to a row, always in palette 0: in a 40-wide image tile
        // 5 is at 10, 10.
        int columns = width / 10;
        g.drawRegion(images[0], tile % columns * 10, tile / columns * 10, 10, 10,
                TRANSFORMS[flags & 7], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Makes the lookup from a character to its frame, for the characters of the char map.
     */
    void setCharMap(short[] charMap) {
        int last = 0;
        for (int i = 0; i < charMap.length; i++) {
            last = Math.max(last, charMap[i] & 0xFFFF);
        }
        glyphs = new short[last + 1];
        for (int i = 0; i < charMap.length; i++) {
            // Stored as i + 1 so 0 marks a character without a frame; charMap {32, 65} sets
            // glyphs[32] to 1 and glyphs[65] to 2.
            glyphs[charMap[i] & 0xFFFF] = (short) (i + 1);
        }
    }

    void setPalette(int palette) {
        this.palette = palette;
    }

    int getLineHeight() {
        return frames[3];
    }

    int getLineSpacing() {
        return LINE_SPACING;
    }

    /**
     * From now on every character takes at least the given width, as on a typewriter.
     */
    void setCharSpacing(int spacing) {
        charSpacing = spacing;
    }

    void resetCharSpacing() {
        charSpacing = -1;
    }

    static int getLastLineWidth() {
        return lastTextWidth;
    }

    private int glyph(char c) {
        // -1 for a character past the table or without a frame.
        return c < glyphs.length ? glyphs[c] - 1 : -1;
    }

    private int advance(char c) {
        int frame = glyph(c);
        // A character without a frame takes charSpacing, or 0 when none is set.
        return Math.max(charSpacing, frame < 0 ? 0 : frames[frame * 6 + 2]);
    }

    private int textWidth(String text, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            w += advance(text.charAt(i));
        }
        return w;
    }

    private static int alignX(int x, int w, int anchor) {
        // RIGHT wins over HCENTER; any other anchor is left-aligned.
        if ((anchor & Graphics.RIGHT) != 0) {
            return x - w;
        }
        return (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : x;
    }

    private static int alignY(int y, int h, int anchor) {
        // VCENTER wins over BOTTOM; TOP and BASELINE both leave y as it is.
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - h / 2;
        }
        return (anchor & Graphics.BOTTOM) != 0 ? y - h : y;
    }

    void drawString(Graphics g, String text, int x, int y, int anchor) {
        drawLine(g, text, 0, text.length(), x, y, anchor);
    }

    private void drawLine(Graphics g, String text, int start, int end, int x, int y, int anchor) {
        // Kept for getLastLineWidth: the width of the line drawn last.
        lastTextWidth = textWidth(text, start, end);
        x = alignX(x, lastTextWidth, anchor);
        y = alignY(y, getLineHeight(), anchor);
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            int frame = glyph(c);
            if (frame >= 0) {
                // A glyph narrower than its advance is centred in it: advance 8 and a frame 5 wide
                // draw it 1 pixel in.
                drawFrame(g, frame, x + (advance(c) - frames[frame * 6 + 2]) / 2, y, 0);
            }
            x += advance(c);
        }
    }

    /**
     * Breaks text into lines no wider than width, at spaces where it can and at line feeds.
     * lines[0] is the count; for line k from 1, lines[2k - 1] is where it ends in the text, spaces
     * after it included, and lines[2k] its width. The result is kept in lastWrap.
     */
    short[] wrapText(String text, int width) {
        // Every line takes at least one character, so text.length() lines fit after the count;
        // empty text gives a count of 0.
        short[] lines = new short[2 * text.length() + 3];
        int count = 0;
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int w = 0;
            int breakAt = -1;
            while (end < text.length() && text.charAt(end) != '\n') {
                int a = advance(text.charAt(end));
                // end > start lets a line take one character even when that one alone is wider
                // than width.
                if (w + a > width && end > start) {
                    break;
                }
                if (text.charAt(end) == ' ') {
                    breakAt = end;
                }
                w += a;
                end++;
            }
            // Stopped inside a word, the line goes back to its last space after the start; a word
            // longer than the line is cut where it stopped.
            if (end < text.length() && text.charAt(end) != '\n' && text.charAt(end) != ' ' && breakAt > start) {
                end = breakAt;
            }
            int visible = end;
            // Spaces after the line and at most one line feed go with it.
            while (end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\n')) {
                end++;
                if (text.charAt(end - 1) == '\n') {
                    break;
                }
            }
            count++;
            lines[2 * count - 1] = (short) end;
            // "ab cd" at 5 pixels a character and width 20 gives {2, 3, 10, 5, 10}.
            lines[2 * count] = (short) textWidth(text, start, visible);
            start = end;
        }
        lines[0] = (short) count;
        // Overwritten by every wrapText call, including those from wrapString and drawMultiline.
        lastWrap = lines;
        return lines;
    }

    void drawWrappedText(Graphics g, String text, short[] lines, int x, int y, int firstLine, int lineCount, int anchor) {
        // Clamped to the lines left after firstLine.
        int count = Math.min(lineCount, lines[0] - firstLine);
        int pitch = getLineHeight() + LINE_SPACING;
        // The vertical anchor places the whole block: 3 lines of height 10 give pitch 13 and a
        // block 36 high. Each line is then drawn top-aligned.
        y = alignY(y, count * pitch - LINE_SPACING, anchor);
        for (int k = firstLine; k < firstLine + count; k++) {
            int start = k == 0 ? 0 : lines[2 * k - 1];
            int end = lines[2 * k + 1];
            // Trailing spaces and the line feed are not drawn, so right-aligned and centred lines
            // line up on their ink.
            while (end > start && (text.charAt(end - 1) == ' ' || text.charAt(end - 1) == '\n')) {
                end--;
            }
            drawLine(g, text, start, end, x, y, anchor & ~(Graphics.VCENTER | Graphics.BOTTOM));
            y += pitch;
        }
    }

    /**
     * The text with a line feed wherever wrapText breaks it.
     */
    String wrapString(String text, int width) {
        short[] lines = wrapText(text, width);
        StringBuffer wrapped = new StringBuffer();
        for (int k = 0; k < lines[0]; k++) {
            int start = k == 0 ? 0 : lines[2 * k - 1];
            // trim also drops spaces at the start of a line.
            String line = text.substring(start, lines[2 * k + 1]).trim();
            wrapped.append(k == 0 ? "" : "\n").append(line);
        }
        return wrapped.toString();
    }

    void drawMultiline(Graphics g, String text, int x, int y, int anchor) {
        // A width no text reaches, so only line feeds break, and every line is drawn.
        drawWrappedText(g, text, wrapText(text, Integer.MAX_VALUE >> 1), x, y, 0, Integer.MAX_VALUE >> 1, anchor);
    }
}

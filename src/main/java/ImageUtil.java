import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Pictures and the drawing the menus share: picture strips, panels, lists and wrapped text.
 */
public class ImageUtil {
    private static Random random = new Random();

    // Returns the picture at path, or old where it cannot be read.
    static Image loadImage(Image old, String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            return old;
        }
    }

    // Draws strip number frame of a picture made of strips of height h stacked top to bottom.
    static void drawFrame(Graphics graphics, Image image, int x, int y, int w, int h, int frame) {
        graphics.drawRegion(image, 0, frame * h, w, h, Sprite.TRANS_NONE, x, y, 0);
    }

    // A black border of the given width in pixels, on white when filled.
    static void drawPanel(Graphics graphics, int x, int y, int w, int h, boolean filled, int border) {
        if (filled) {
            graphics.setColor(16777215);
            graphics.fillRect(x, y, w, h);
        }
        graphics.setColor(0);
        for (int i = 0; i < border; i++) {
            graphics.drawRect(x + i, y + i, w - 1 - i * 2, h - 1 - i * 2);
        }
    }

    static void drawList(GameCanvas game, String[] items, Graphics graphics, int selected, int x, int y, int w, int h, boolean highlight) {
        drawRows(graphics, items, 0, highlight ? selected : -1, x, y, w, h);
    }

    // Draws the lines from top on and returns top held between 0 and the last top that still
    // fills the box, so callers may step it without bounds.
    static int drawScrollList(GameCanvas game, Graphics graphics, String[] lines, int top, int x, int y, int w, int h, boolean highlight) {
        top = Math.min(top, lines.length - h / rowHeight());
        top = Math.max(top, 0);
        drawRows(graphics, lines, top, highlight ? top : -1, x, y, w, h);
        return top;
    }

    private static int rowHeight() {
        return GameCanvas.fontHeight + 4;
    }

    // Rows in the current colour from lines[first] on, as many as fit in h; row marked is drawn on
    // a white bar.
    private static void drawRows(Graphics graphics, String[] lines, int first, int marked, int x, int y, int w, int h) {
        int color = graphics.getColor();
        for (int i = first; i < lines.length && (i - first + 1) * rowHeight() <= h; i++) {
            int rowY = y + (i - first) * rowHeight();
            if (i == marked) {
                graphics.setColor(16777215);
                graphics.fillRect(x, rowY, w, rowHeight());
                graphics.setColor(color);
            }
            graphics.drawString(lines[i], x + 2, rowY + 2, 0);
        }
    }

    // Breaks text at each newline and before each character that would make the line wider than
    // width in GameCanvas.font.
    static String[] wrapText(String text, int width, GameCanvas game) {
        Vector lines = new Vector();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
            } else if (i > start && GameCanvas.font.substringWidth(text, start, i + 1 - start) > width) {
                lines.addElement(text.substring(start, i));
                start = i;
            }
        }
        lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // A number from 0 to n - 1.
    static int random(int n) {
        return random.nextInt(n);
    }
}

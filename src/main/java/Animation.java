import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An animation read from a .ani file: a picture and, per action, its frames. The file is text of
 * whitespace-separated words: the picture's path, the number of actions, then for each action
 * its number of frames and for each frame six numbers: the rectangle x y w h in the picture and
 * the offset dx dy of its top left corner from the point it is drawn at.
 */
public class Animation {
    private Image image;
    private int[][][] frames;

    public Animation(String path) {
        String text = UiKit.canvas.readText(path);
        Vector words = new Vector();
        int start = -1;
        for (int i = 0; i <= text.length(); i++) {
            boolean space = i == text.length() || text.charAt(i) <= ' ';
            if (space && start >= 0) {
                words.addElement(text.substring(start, i));
                start = -1;
            } else if (!space && start < 0) {
                start = i;
            }
        }
        image = ImageUtil.loadImage(null, (String) words.elementAt(0));
        int next = 1;
        frames = new int[Integer.parseInt((String) words.elementAt(next++))][][];
        for (int action = 0; action < frames.length; action++) {
            frames[action] = new int[Integer.parseInt((String) words.elementAt(next++))][6];
            for (int frame = 0; frame < frames[action].length; frame++) {
                for (int k = 0; k < 6; k++) {
                    frames[action][frame][k] = Integer.parseInt((String) words.elementAt(next++));
                }
            }
        }
    }

    static int frameCount(Animation animation, int action) {
        return animation.frames[action].length;
    }

    // flip mirrors the frame left to right about x.
    static void draw(Animation animation, Graphics graphics, int x, int y, int action, int frame, boolean flip) {
        int[] f = animation.frames[action][frame];
        if (flip) {
            graphics.drawRegion(animation.image, f[0], f[1], f[2], f[3], Sprite.TRANS_MIRROR, x - f[4] - f[2], y + f[5], 0);
        } else {
            graphics.drawRegion(animation.image, f[0], f[1], f[2], f[3], Sprite.TRANS_NONE, x + f[4], y + f[5], 0);
        }
    }
}

import javax.microedition.lcdui.Graphics;

/**
 * What the screens share: the canvas, the sound and its setting, and the soft key labels.
 */
public class UiKit {
    static GameCanvas canvas;
    // Follows the mode last handed to sound: true while the music is meant to play.
    static boolean soundEnabled = false;
    static Sound sound = new Sound();

    // Type 0 labels both soft keys, type 1 only the right one, where fire does nothing.
    static void drawSoftKeys(Graphics graphics, int type) {
        int y = canvas.screenHeight - GameCanvas.fontHeight;
        graphics.setColor(0);
        if (type == 0) {
            graphics.drawString("确定", 0, y, 0);
        }
        graphics.drawString("返回", canvas.screenWidth - GameCanvas.font.stringWidth("返回"), y, 0);
    }
}

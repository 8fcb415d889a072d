/**
 * Switches the game state, and the screen the canvas shows when one is given; with null the
 * canvas keeps the screen it shows.
 */
public class ScreenSwitcher {
    private Screen screen;
    private GameCanvas canvas;

    public ScreenSwitcher(Screen screen, GameCanvas canvas) {
        this.screen = screen;
        this.canvas = canvas;
    }

    public void switchTo(int state) {
        if (screen != null) {
            canvas.screen = screen;
        }
        GameCanvas.gameState = state;
    }
}

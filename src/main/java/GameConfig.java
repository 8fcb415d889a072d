/**
 * Fixed settings of the game.
 */
public class GameConfig {
    // The volume, 0 to 100, that the sound and the options screen start on.
    static final int defaultVolume = 50;
}

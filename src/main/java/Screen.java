/**
 * A screen that the canvas shows. The canvas hands it its show, hide, key repeat and pointer drag
 * events.
 */
public interface Screen {
    void onResume();

    void onHide();

    void onKeyRepeat(int keyCode, int repeatState);

    void onPointerDragged(int x, int y);
}

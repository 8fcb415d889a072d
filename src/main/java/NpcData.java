/**
 * One NPC definition as NpcLoader reads it.
 */
public class NpcData {
    String name;
    int ani;
    String headImage;
}

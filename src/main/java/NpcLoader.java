public class NpcLoader {
    static NpcData[] npcs;

    public static void loadNpcs() {
        int count = 0;
        int aniValue = 0;
        String config = UiKit.canvas.readText("/option/npc.txt");

        int index = config.indexOf("@count");
        index = config.indexOf("=", index);
        // The count value must be followed by CRLF, and Integer.parseInt throws if it holds spaces
        // or other text.
        String countStr = config.substring(index + 1, config.indexOf("\r\n", index));
        count = Integer.parseInt(countStr);
        npcs = new NpcData[count];

        for (int i = 0; i < count; i++) {
            index = config.indexOf("@npc", index);
            index = config.indexOf("=", index);
            String name = config.substring(index + 1, config.indexOf("|", index));

            index = config.indexOf("@ani", index);
            index = config.indexOf("=", index);
            String aniStr = config.substring(index + 1, config.indexOf("|", index));
            aniValue = Integer.parseInt(aniStr);

            index = config.indexOf("@imgHead", index);
            index = config.indexOf("=", index);
            String imgName = config.substring(index + 1, config.indexOf("|", index));

            npcs[i] = new NpcData();
            npcs[i].name = name;
            npcs[i].ani = aniValue;
            npcs[i].headImage = imgName;
        }
    }
}

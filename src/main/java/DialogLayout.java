/**
 * Layout of the centred dialog box: its sheet, size, content corner and line counts. The
 * constructor starts every number at zero.
 */
final class DialogLayout {

    public SpriteSheet sheet;
    public int width;
    public int height;
    /**
     * contentX and contentY are the content's top-left corner; nothing here derives them from
     * width, height or the line counts, so they are set separately.
     */
    public int contentX;
    public int contentY;
    public int titleLines;
    public int footerLines;

    public DialogLayout(SpriteSheet sheet) {
        this.sheet = sheet;
        width = 0;
        height = 0;
        contentX = 0;
        contentY = 0;
        titleLines = 0;
        footerLines = 0;
    }
}

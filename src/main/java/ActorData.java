/**
 * Mutable holder with public fields. The constructor starts every number at zero.
 */
final class ActorData {

    public Sprite2 map;
    public int x;
    public int y;
    public int dx;
    public int dy;
    public int frame;
    public int timer;

    public ActorData(Sprite2 map) {
        this.map = map;
        x = 0;
        y = 0;
        dx = 0;
        dy = 0;
        frame = 0;
        timer = 0;
    }
}

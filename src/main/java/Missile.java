/**
 * Holds one projectile's position, per-update velocity, lifetime in updates, current age and dead
 * flag.
 */
public class Missile {
    public int x;
    public int y;
    public int dx;
    public int dy;
    public int life;
    public int age;
    public boolean dead;

    public Missile() {
    }

    public Missile(int x, int y, int dx, int dy, int life) {
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
        this.life = life;
    }
}

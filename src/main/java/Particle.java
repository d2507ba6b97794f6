/**
 * One script variable: the name that scripts use and its integer value.
 */
public class Particle {
    public String name;
    public int value;
}

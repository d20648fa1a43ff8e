/*
 * The four directions, up, down, left and right, that a pan can take.
 */
package ElraVio;

public enum PanDirection {
    UP,
    DOWN,
    LEFT,
    RIGHT
}

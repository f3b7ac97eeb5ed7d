/*
 * Stand-in for the maker's softphone library (not the maker's code): the sink for global mouse
 * samples. It keeps the latest sample; nothing in the project reads it back.
 */
package se.valtatix.phone;

public class MouseSampler
{
    private static final Object LOCK = new Object();
    private static int sX;
    private static int sY;
    private static boolean sLeftButtonPressed;

    private MouseSampler()
    {
    }

    /** Records one sample of the pointer position and the state of the left button. */
    public static void update(int x, int y, boolean leftButtonPressed)
    {
        synchronized (LOCK) {
            sX = x;
            sY = y;
            sLeftButtonPressed = leftButtonPressed;
        }
    }
}

package pub;

/**
 * Callback interface taking two integer values.
 */
public interface ChangeListener {

    void onChange(int xDiff, int yDiff);
}

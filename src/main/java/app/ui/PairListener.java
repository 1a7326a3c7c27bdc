package app.ui;

/**
 * Callback interface taking two integer values.
 */
public interface PairListener {

    void onChange(int xDiff, int yDiff);
}

package app.ui;

/**
 * Callback interface taking one integer value.
 */
public interface IntListener {

    void onValue(int delta);
}

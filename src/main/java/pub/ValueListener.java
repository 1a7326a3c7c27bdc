package pub;

/**
 * Callback interface taking one integer value.
 */
public interface ValueListener {

    void onValue(int delta);
}

/*
 * Callback interface passing a single integer index to its implementer.
 */
package app.fenrotec;

public interface IndexCallback {
    void onIndex(int index);
}

/*
 * Callback taking a selected index. WifiTask uses it as an index into its candidate list.
 */
package app.ui;

public interface OnSelectListener {
    void onSelect(int index);
}

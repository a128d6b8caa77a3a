/*
 * Callback interface whose single method receives an int index when invoked.
 */
package cn.e21.scroll;

public interface OnViewChangeListener {
	void OnViewChange(int index);
}

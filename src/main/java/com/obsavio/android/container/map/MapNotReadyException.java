/*
 * Checked exception thrown by MapUtil.requireMap when given a null GoogleMap.
 */
package com.obsavio.android.container.map;

public class MapNotReadyException extends Exception {

}

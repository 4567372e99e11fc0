/*
 * Contract for adapters that take a new batch of rows, either replacing the current rows or
 * appending to them.
 */
package com.drarovik.list.adapter;

import java.util.List;

public interface ContinuosAdapter {
	public void update(List data, boolean isAppend);
}

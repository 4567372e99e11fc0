/*
 * Contract for objects that fill their own fields from a parsed JSON object and signal failure by
 * throwing.
 */
package com.cs.network;

import org.json.JSONObject;

public interface JsonEntity {
  public void parse(JSONObject json) throws Exception;
}

package com.telnovik.push.models;

/**
 * A device registered for the time capsule, as the server's get_time_machine "data" array lists
 * it (read with Gson, so the fields carry the JSON keys).
 */
public class MyDevice {

  public String mac;
  public String name;
  public String time;
  public String type;

  public String getMac() {
    return this.mac;
  }

  public String getName() {
    return this.name;
  }

  public String getTime() {
    return this.time;
  }

  public String getType() {
    return this.type;
  }
}

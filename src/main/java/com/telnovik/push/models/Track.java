package com.telnovik.push.models;

/**
 * One stay of a device at an access point on one day, as the server's track list gives it (read
 * with Gson): the access point, from and to times, and its position when have is "yes".
 */
public class Track {

  public String ap;
  public String from;
  public String to;
  public String have;
  public String lat;
  public String lng;

  public String getAp() {
    return this.ap;
  }

  public String getFrom() {
    return this.from;
  }

  public String getTo() {
    return this.to;
  }

  public String getHave() {
    return this.have;
  }

  public String getLat() {
    return this.lat;
  }

  public String getLng() {
    return this.lng;
  }
}

package com.telnovik.push.models;

/**
 * One online IP of the account on the add-device screen: its address, log-on time and the
 * further details (device type, MAC) once they are known.
 */
public class addDevice {

  public String ip;
  public String time;
  public String more;

  public String getIp() {
    return this.ip;
  }

  public void setIp(String ip) {
    this.ip = ip;
  }

  public String getTime() {
    return this.time;
  }

  public void setTime(String time) {
    this.time = time;
  }

  public String getMore() {
    return this.more;
  }

  public void setMore(String more) {
    this.more = more;
  }
}

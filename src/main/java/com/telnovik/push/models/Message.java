package com.telnovik.push.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A received push message, kept in the "message" table for the push history.
 */
@DatabaseTable(tableName = "message")
public class Message {

  @DatabaseField(id = true)
  public String notificationId;
  @DatabaseField
  public String type;
  @DatabaseField
  public String apiKey;
  @DatabaseField
  public String title;
  @DatabaseField
  public String message;
  @DatabaseField
  public String uri;
  @DatabaseField
  public String date;
  @DatabaseField
  public String author;
  @DatabaseField
  public String packetid;

  public Message() {
    // ormlite core uses this
  }

  public String getnotificationId() {
    return this.notificationId;
  }

  public String gettype() {
    return this.type;
  }

  public String getapiKey() {
    return this.apiKey;
  }

  public String gettitle() {
    return this.title;
  }

  public String getmessage() {
    return this.message;
  }

  public String geturi() {
    return this.uri;
  }

  public String getdate() {
    return this.date;
  }

  public String getauthor() {
    return this.author;
  }

  public String getpacketid() {
    return this.packetid;
  }
}

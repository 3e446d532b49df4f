/*
 * ORMLite entity stored in the "collection" table, one row per notification, keyed by
 * notificationId. Columns are public fields, and the lower-case getters and setters are plain
 * pass-throughs to them. toString prints most columns for logging but leaves out packetid and
 * author.
 */
package com.telnovik.push.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "collection")
public class Collection {

  /**
   * Primary key: inserting a second object with the same notificationId targets the same row, and
   * a null id cannot be stored.
   */
  @DatabaseField(id = true)
  public String notificationId;
  @DatabaseField
  public String packetid;
  @DatabaseField
  public String apiKey;
  @DatabaseField
  public String type;
  @DatabaseField
  public String title;
  @DatabaseField
  public String message;
  @DatabaseField
  public String uri;
  /**
   * A boxed Long, so the column can hold null when no time was set.
   */
  @DatabaseField
  public Long createTime;
  @DatabaseField
  public String author;

  /**
   * The no-argument constructor is needed so ORMLite can build instances reflectively when reading
   * rows.
   */
  public Collection() {
    // ormlite core uses this
  }

  @Override
  public String toString() {
    return "notificationId=" + this.notificationId
        + ", apiKey=" + this.apiKey
        + ", title=" + this.title
        + ", message=" + this.message
        + ", uri=" + this.uri
        + ", type=" + this.type
        + " , createtime=" + this.createTime;
  }

  public String getnotificationId() {
    return this.notificationId;
  }

  public void setnotificationId(String notificationId) {
    this.notificationId = notificationId;
  }

  public String getpacketid() {
    return this.packetid;
  }

  public void setpacketid(String packetid) {
    this.packetid = packetid;
  }

  public String getapiKey() {
    return this.apiKey;
  }

  public void setapiKey(String apiKey) {
    this.apiKey = apiKey;
  }

  public String gettype() {
    return this.type;
  }

  public void settype(String type) {
    this.type = type;
  }

  public String gettitle() {
    return this.title;
  }

  public void settitle(String title) {
    this.title = title;
  }

  public String getmessage() {
    return this.message;
  }

  public void setmessage(String message) {
    this.message = message;
  }

  public String geturi() {
    return this.uri;
  }

  public void seturi(String uri) {
    this.uri = uri;
  }

  public Long getcreateTime() {
    return this.createTime;
  }

  public void setcreateTime(Long createTime) {
    this.createTime = createTime;
  }

  public String getauthor() {
    return this.author;
  }

  public void setauthor(String author) {
    this.author = author;
  }

}

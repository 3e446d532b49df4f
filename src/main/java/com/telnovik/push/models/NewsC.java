/*
 * ORMLite entity with the same columns, key and toString as News, but mapped to the "message"
 * table. Rows of the two tables are kept apart even though each holds the same fields. MyID is the
 * primary key, and every column, date included, is stored as text.
 */
package com.telnovik.push.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "message")
public class NewsC {

  /**
   * Primary key of the "message" table, compared as a string.
   */
  @DatabaseField(id = true)
  public String MyID;
  @DatabaseField
  public String date;
  @DatabaseField
  public String author;
  @DatabaseField
  public String title;
  @DatabaseField
  public String content;
  @DatabaseField
  public String newsabstract;
  @DatabaseField
  public String url;

  /**
   * ORMLite needs this no-argument constructor to build objects from query results.
   */
  public NewsC() {
    // ormlite core uses this
  }

  @Override
  public String toString() {
    // The output has the same layout as News.toString, so log lines alone cannot tell which table
    // an object came from.
    return "MyID=" + this.MyID
        + ", date=" + this.date
        + ", author=" + this.author
        + ", title=" + this.title
        + ", content=" + this.content
        + ", newsabstract=" + this.newsabstract
        + " , url=" + this.url;
  }


  public String getMyID() {
    return this.MyID;
  }

  public void setMyID(String MyID) {
    this.MyID = MyID;
  }

  public String getdate() {
    return this.date;
  }

  public void setdate(String date) {
    this.date = date;
  }

  public String getauthor() {
    return this.author;
  }

  public void setauthor(String author) {
    this.author = author;
  }

  public String gettitle() {
    return this.title;
  }

  public void settitle(String title) {
    this.title = title;
  }

  public String getcontent() {
    return this.content;
  }

  public void setcontent(String content) {
    this.content = content;
  }

  public String getnewsabstract() {
    return this.newsabstract;
  }

  public void setnewsabstract(String newsabstract) {
    this.newsabstract = newsabstract;
  }

  public String geturl() {
    return this.url;
  }

  public void seturl(String url) {
    this.url = url;
  }

}

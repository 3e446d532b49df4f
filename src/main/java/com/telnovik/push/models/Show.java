/*
 * Plain data holder for one show, with no ORMLite annotations, so it is never mapped to a table.
 * Most fields are public and have trivial accessors. imageFile is private and reached only through
 * getImageName and setImageName. toString leaves that image field out.
 */
package com.telnovik.push.models;

public class Show {

  public String MyID;
  public String date;
  public String place;
  public String title;
  public String price;
  public String status;
  public String url;
  /**
   * Reached only through the getImageName and setImageName accessors below.
   */
  private String imageFile;

  public Show() {
  }

  @Override
  public String toString() {
    return "MyID=" + this.MyID
        + ", date=" + this.date
        + ", place=" + this.place
        + ", title=" + this.title
        + ", price=" + this.price
        + ", status=" + this.status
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

  public String getplace() {
    return this.place;
  }

  public void setplace(String place) {
    this.place = place;
  }

  public String gettitle() {
    return this.title;
  }

  public void settitle(String title) {
    this.title = title;
  }

  public String getprice() {
    return this.price;
  }

  public void setprice(String price) {
    this.price = price;
  }

  public String getstatus() {
    return this.status;
  }

  public void setstatus(String status) {
    this.status = status;
  }

  public String geturl() {
    return this.url;
  }

  public void seturl(String url) {
    this.url = url;
  }

  public String getImageName() {
    return this.imageFile;
  }

  public void setImageName(String imageFile) {
    this.imageFile = imageFile;
  }

}

package com.telnovik.IMcampus;

/**
 * A chat user: a friend, a group member or the signed-in user.
 */
public class Person {

	private String userId = "";
	private String user_name = "";
	private String user_type = "";
	private String realname = "";
	private String nickname = "";
	private String phone_number = "";
	private String email = "";
	private String mood = "";
	private String token = "";
	private String group_tag = "";
	private String longtitude = "";
	private String latitude = "";
	private String update_time = "";
	private String position_string = "";

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public String getUser_type() {
		return user_type;
	}

	public void setUser_type(String user_type) {
		this.user_type = user_type;
	}

	public String getRealname() {
		return realname;
	}

	public void setRealname(String realname) {
		this.realname = realname;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getPhone_number() {
		return phone_number;
	}

	public void setPhone_number(String phone_number) {
		this.phone_number = phone_number;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMood() {
		return mood;
	}

	public void setMood(String mood) {
		this.mood = mood;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getGroup_tag() {
		return group_tag;
	}

	public void setGroup_tag(String group_tag) {
		this.group_tag = group_tag;
	}

	public String getLongtitude() {
		return longtitude;
	}

	public void setLongtitude(String longtitude) {
		this.longtitude = longtitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(String update_time) {
		this.update_time = update_time;
	}

	public String getPosition_string() {
		return position_string;
	}

	public void setPosition_string(String position_string) {
		this.position_string = position_string;
	}

}

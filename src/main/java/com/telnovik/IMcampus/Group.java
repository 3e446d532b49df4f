package com.telnovik.IMcampus;

/**
 * A chat group the user belongs to; is_rev is "1" while its messages are received.
 */
public class Group {

	private String group_id = "";
	private String group_name = "";
	private String create_time = "";
	private String main_type = "";
	private String sub_type = "";
	private String peopleNum = "";
	private String is_rev = "";

	public String getGroup_id() {
		return group_id;
	}

	public void setGroup_id(String group_id) {
		this.group_id = group_id;
	}

	public String getGroup_name() {
		return group_name;
	}

	public void setGroup_name(String group_name) {
		this.group_name = group_name;
	}

	public String getCreate_time() {
		return create_time;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public String getMain_type() {
		return main_type;
	}

	public void setMain_type(String main_type) {
		this.main_type = main_type;
	}

	public String getSub_type() {
		return sub_type;
	}

	public void setSub_type(String sub_type) {
		this.sub_type = sub_type;
	}

	public String getPeopleNum() {
		return peopleNum;
	}

	public void setPeopleNum(String peopleNum) {
		this.peopleNum = peopleNum;
	}

	public String getIs_rev() {
		return is_rev;
	}

	public void setIs_rev(String is_rev) {
		this.is_rev = is_rev;
	}

}

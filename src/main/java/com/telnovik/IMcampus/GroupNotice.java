package com.telnovik.IMcampus;

/**
 * A group announcement with its feedback counts; state is this user's own feedback.
 */
public class GroupNotice {

	private String notice_id = "";
	private String group_id = "";
	private String from_id = "";
	private String title = "";
	private String message = "";
	private String timeString = "";
	private String confirm_num = "";
	private String accept_num = "";
	private String reject_num = "";
	private String reply_num = "";
	private int state;

	public String getNotice_id() {
		return notice_id;
	}

	public void setNotice_id(String notice_id) {
		this.notice_id = notice_id;
	}

	public String getGroup_id() {
		return group_id;
	}

	public void setGroup_id(String group_id) {
		this.group_id = group_id;
	}

	public String getFrom_id() {
		return from_id;
	}

	public void setFrom_id(String from_id) {
		this.from_id = from_id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getTimeString() {
		return timeString;
	}

	public void setTimeString(String timeString) {
		this.timeString = timeString;
	}

	public String getConfirm_num() {
		return confirm_num;
	}

	public void setConfirm_num(String confirm_num) {
		this.confirm_num = confirm_num;
	}

	public String getAccept_num() {
		return accept_num;
	}

	public void setAccept_num(String accept_num) {
		this.accept_num = accept_num;
	}

	public String getReject_num() {
		return reject_num;
	}

	public void setReject_num(String reject_num) {
		this.reject_num = reject_num;
	}

	public String getReply_num() {
		return reply_num;
	}

	public void setReply_num(String reply_num) {
		this.reply_num = reply_num;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

}

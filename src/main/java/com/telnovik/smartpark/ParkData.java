/*
 * Plain holder for one parking record, with every field kept as a string; ParkingMainActivity
 * fills one for the current figures and one for each history entry.
 */
package com.telnovik.smartpark;

public class ParkData {
	private String sCheWei;/*S区进口停车位数量*/
	private String xCheWei;/*X区进口停车位数量*/
	private String zCheWei;/*总剩余车位数量*/
	private String sCheNum;/*S区空余车位数量*/
	private String xCheNum;/*X区空余车位数量*/
	private String id;
	private String rTime;
	
	public String getRTime() {
		return rTime;
	}
	public String getZCheWei() {
		return zCheWei;
	}
	public String getSCheWei() {
		return sCheWei;
	}
	public String getXCheWei() {
		return xCheWei;
	}
	public String getSCheNum() {
		return sCheNum;
	}
	public String getXCheNum() {
		return xCheNum;
	}
	public String getId() {
		return id;
	}
	public void setRTime(String rTime) {
		this.rTime = rTime;
	}
	public void setZCheWei(String zCheWei) {
		this.zCheWei = zCheWei;
	}
	public void setSCheWei(String sCheWei) {
		this.sCheWei = sCheWei;
	}
	public void setXCheWei(String xCheWei) {
		this.xCheWei = xCheWei;
	}
	/**
	 * ParkingMainActivity passes sCheWei minus the reply's sCheNum here, so 50 and 20 store "30"
	 * rather than the received value.
	 */
	public void setSCheNum(String sCheNum) {
		this.sCheNum = sCheNum;
	}
	public void setXCheNum(String xCheNum) {
		this.xCheNum = xCheNum;
	}
	public void setId(String id) {
		this.id = id;
	}

}

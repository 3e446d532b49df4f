/*
 * Holds a type label, its number and a picture resource id, all fixed at construction and exposed
 * through getters.
 */
package com.telnovik.campus.map;

class ChildItem { 
	private String mType;
	private int mTypeNum;
	private int mBuildingPic;
	
	public ChildItem( final String type, final int num, final int pic) 
	{ 
		mType = type;
		mTypeNum = num; 
		mBuildingPic = pic;
	} 
	
	public String getType( ) 
	{ 
		return mType; 
	} 
	
	public int getTypeNum( ) 
	{ 
		return mTypeNum; 
	} 
	
	public int getPicture( )
	{
		return mBuildingPic;
	}
}

/*
 * Plain data holder for one path segment: its nodes in order, reference strings and a few flags
 * and labels, read and written directly by getters and setters. action starts as "modify", visible
 * as true, and the vehicle-way flag as false. toString prints every field.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.List;

public class SegmentPath {

	private long id;
	private String action = "modify";
	private boolean visible = true;
	/**
	 * The list getters return these lists themselves, so a caller's changes alter the segment; the
	 * setters replace them and accept null.
	 */
	private List<PathNode> mPathNodeList = new ArrayList<>();
	private List<String> mRefList = new ArrayList<>();
	private String single = "";
	private boolean isvehicleway=false;
	/**
	 * null until set; any String is accepted.
	 */
	private String isOneWay =null;

    public void setIsvehicleway(boolean isvehicleway) {
        this.isvehicleway = isvehicleway;
    }

    public String getIsOneWay() {
		return isOneWay;
	}

	public void setIsOneWay(String isOneWay) {
		this.isOneWay = isOneWay;
	}


	public boolean isIsvehicleway() {
		return isvehicleway;
	}
 	

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}


 
    public List<String> getmRefList() {
        return mRefList;
    }

    public void setmRefList(List<String> mRefList) {
        this.mRefList = mRefList;
    }

    public String getSingle() {
		return single;
	}

	public void setSingle(String single) {
		this.single = single;
	}
 

	public List<PathNode> getmPathNodeList() {
		return mPathNodeList;
	}

	public void setmPathNodeList(List<PathNode> mPathNodeList) {
		this.mPathNodeList = mPathNodeList;
	}
   

	/**
	 * Writes the same field as setIsvehicleway.
	 */
	public void setVehicleWay(boolean vehicleWay) {
		this.isvehicleway = vehicleWay;
	}

	@Override
	public String toString() {
		return "SegmentPath{" +
				"id=" + id +
				", action='" + action + '\'' +
				", visible=" + visible +
				", mPathNodeList=" + mPathNodeList +
                ", mRefList=" + mRefList +
				", single='" + single + '\'' +
				", isvehicleway=" + isvehicleway +
				", isOneWay='" + isOneWay + '\'' +
				'}';
	}
}

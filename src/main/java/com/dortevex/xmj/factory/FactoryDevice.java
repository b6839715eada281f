/*
 * Holds one factory device record (jid, sn and four out fields) as plain strings, and lets it
 * travel between Android components as a Parcelable. writeToParcel and the Parcel constructor must
 * handle the six fields in the same order, and CREATOR is the entry point the framework uses to
 * rebuild instances.
 */
package com.dortevex.xmj.factory;

import android.os.Parcel;
import android.os.Parcelable;

public class FactoryDevice implements Parcelable {

	private String jid;
	private String sn;
	private String outNum;
	private String outTime;
	private String outName;
	private String outSn;
	
	
	public void setJid(String jid) {
		this.jid = jid;
	}
	public String getJid() {
		return jid;
	}
	public void setSn(String sn) {
		this.sn = sn;
	}
	public String getSn() {
		return sn;
	}
	public void setOutNum(String outNum) {
		this.outNum = outNum;
	}
	public String getOutNum() {
		return outNum;
	}
	public void setOutTime(String outTime) {
		this.outTime = outTime;
	}
	public String getOutTime() {
		return outTime;
	}
	public void setOutName(String outName) {
		this.outName = outName;
	}
	public String getOutName() {
		return outName;
	}
	public void setOutSN(String outSN) {
		this.outSn = outSN;
	}
	public String getOutSN() {
		return outSn;
	}
	
	/**
	 * Equality compares only outTime, so two devices with different jid or sn but the same outTime
	 * are equal. A null outTime is equal only to another null outTime.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof FactoryDevice) {
			FactoryDevice fd = (FactoryDevice)o;
			return outTime == null ? fd.getOutTime() == null : outTime.equals(fd.getOutTime());
		}
		return false;
	}
	
	@Override
	public int describeContents() {
		// Zero means the parcel carries no file descriptors.
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order is jid, sn, outName, outNum, outTime, outSn, not the declaration order; a new
		// field has to be written and read at the same position here and in the Parcel
		// constructor, or every later field shifts.
		dest.writeString(jid);
		dest.writeString(sn);
		dest.writeString(outName);
		dest.writeString(outNum);
		dest.writeString(outTime);
		dest.writeString(outSn);
	}
	
	public static final Creator<FactoryDevice> CREATOR = new Creator<FactoryDevice>() {
		
		@Override
		public FactoryDevice[] newArray(int size) {
			return new FactoryDevice[size];
		}
		
		@Override
		public FactoryDevice createFromParcel(Parcel source) {
			return new FactoryDevice(source);
		}
	};
	
	// Reads fields in the same order writeToParcel writes them
	public FactoryDevice(Parcel in) {
		jid = in.readString();
		sn = in.readString();
		outName = in.readString();
		outNum = in.readString();
		outTime = in.readString();
		outSn = in.readString();
	}
	
	/**
	 * Leaves all six fields null until the setters run.
	 */
	public FactoryDevice() {
		
	}
}

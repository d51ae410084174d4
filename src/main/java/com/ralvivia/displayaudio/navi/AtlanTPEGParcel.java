/*
 * Serializes a TPEG message of ID, parameter, size and optional bytes through a Parcel, and
 * CREATOR rebuilds it on the receiving side. Both directions use the order ID, parameter,
 * dataSize, then the array. Both skip the array when dataSize is zero or negative, so such a
 * message arrives with pDataArray left null.
 */
package com.ralvivia.displayaudio.navi;

import android.os.Parcel;
import android.os.Parcelable;

public class AtlanTPEGParcel implements Parcelable
{
	public int msgID;
	public int msgParam;
	/**
	 * Only its sign matters to serialization: a value above zero adds pDataArray, which Parcel
	 * writes with its own length.
	 */
	public int dataSize;
	
	public byte[] pDataArray;
	
	public AtlanTPEGParcel(Parcel in)
	{
		this.readFromParcel(in);
	}
	
	public AtlanTPEGParcel()
	{
		
	}

	private void readFromParcel(Parcel in)
	{
		msgID = in.readInt();
		msgParam = in.readInt();
		dataSize = in.readInt();

		if(dataSize > 0)
		{
		    pDataArray = in.createByteArray();
		}
	}
	
    public static final Parcelable.Creator<AtlanTPEGParcel> CREATOR = new Parcelable.Creator<AtlanTPEGParcel>() 
    {
        public AtlanTPEGParcel createFromParcel(Parcel in) 
        {
            return new AtlanTPEGParcel(in);
        }
 
        public AtlanTPEGParcel[] newArray(int size) 
        {
            return new AtlanTPEGParcel[size];
        }
    };	
		
	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(msgID);
		dest.writeInt(msgParam);
		dest.writeInt(dataSize);
				
		if(dataSize > 0)
		{
			dest.writeByteArray(pDataArray);
		}
		
	}	
	
	public int GetMsgID()
	{
		return msgID;
	}
	
	public int GetParam()
	{
		return msgParam;
	}
	
	public int GetDataSize()
	{
		return dataSize;
	}
	
	public byte[] GetDataArray()
	{
		return pDataArray;
	}
	
	public void SetMsgID(int mID)
	{
		msgID = mID;
	}
	
	public void SetParam(int param)
	{
		msgParam = param;
	}
	
	public void SetDataSize(int size)
	{
		dataSize = size;
	}
	
	public void SetDataArray(byte[] data)
	{
		pDataArray = data;
	}	
	
}

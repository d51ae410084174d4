/*
 * Carries one message across a Parcel: an ID, a parameter and an optional byte payload.
 * writeToParcel and readFromParcel use the same order, three ints then the byte array. Both
 * include the array only when dataSize is above zero, so a dataSize of zero or less sends no
 * payload and leaves pDataArray unset on the reading side.
 */
package com.ralvivia.displayaudio.navi;

import android.os.Parcel;
import android.os.Parcelable;

public class AtlanMsgParcel implements Parcelable
{
	public int msgID;
	public int msgParam;
	/**
	 * Decides whether pDataArray is written and read; it is never compared with the array's actual
	 * length.
	 */
	public int dataSize;
	
	public byte[] pDataArray;
	
	public AtlanMsgParcel(Parcel in)
	{
		this.readFromParcel(in);
	}
	
	public AtlanMsgParcel()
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
	
    public static final Parcelable.Creator<AtlanMsgParcel> CREATOR = new Parcelable.Creator<AtlanMsgParcel>() 
    {
        public AtlanMsgParcel createFromParcel(Parcel in) 
        {
            return new AtlanMsgParcel(in);
        }
 
        public AtlanMsgParcel[] newArray(int size) 
        {
            return new AtlanMsgParcel[size];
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

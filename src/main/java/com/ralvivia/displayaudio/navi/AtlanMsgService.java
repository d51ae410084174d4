/*
 * Exposes a message entry point that ignores all of its arguments.
 */
package com.ralvivia.displayaudio.navi;

import android.app.Activity;

public class AtlanMsgService extends Activity
{
	public void SendMsgFromAtlan(int mid, int param, int size, byte[] pData)
	{
	
	}
}

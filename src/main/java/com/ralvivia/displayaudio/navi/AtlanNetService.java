/*
 * Fetches a URL on a new background thread. It delivers the body, or an empty array, to native
 * setResult together with a status code and the caller's message ID. The timeout, capped at 13,000
 * ms, applies to both connecting and reading. Status 1 means a body was read, 4 a connect timeout,
 * and 0 a missing body or any other exception.
 */
package com.ralvivia.displayaudio.navi;

import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class AtlanNetService
{

	public void MgrPlusDataGet(final String strURL, final int iTimeout, final int iMsgID)
	{
    	final int timeout;
    	
    	// Example: a requested 20,000 ms becomes 13,000, while 5,000 is kept as is.
    	if(iTimeout > 13000)
    	{
    		timeout = 13000;
    	}
    	else
    	{
    		timeout = iTimeout;
    	}
    	
 		
		Thread thread = new Thread(new Runnable() 
		{
            public void run() 
            {
             	try 
             	{
             		Log.e("httpGet","httpGet !!!!!!!!!!!!!!!!!!!!!!");
					HttpClient client = new DefaultHttpClient();
					HttpParams params = client.getParams();
					HttpConnectionParams.setConnectionTimeout(params, timeout);
					HttpConnectionParams.setSoTimeout(params, timeout);
				 
	        		HttpGet get = new HttpGet(strURL);
	        		
	        		// execute blocks only this worker thread; MgrPlusDataGet itself returns as
	        		// soon as the thread has started.
	        		HttpResponse responseGet = client.execute(get);  
	        		HttpEntity resEntityGet = responseGet.getEntity();   
	        		if (resEntityGet != null) 
	        		{  
	        			byte[] byteArrayResult = EntityUtils.toByteArray(resEntityGet);			
		            	setResult(byteArrayResult, 1, iMsgID);
	        		}
	        		else
	        		{
		            	Log.e("HTTPGET", "resEntityGet = null");
	        			byte[] byteArrayResult = new byte[0];
	        			setResult(byteArrayResult, 0, iMsgID);
	        		}
				} 
             	catch (ConnectTimeoutException e) 
             	{
					e.printStackTrace();
	             	Log.e("HTTPGET","HTTPGET EXECPTION !!!!!!!!!!!!!!!!");
	             	Log.e("HTTPGET","HTTPGET EXECPTION !!!!!!!!!!!!!!!!");
	             	Log.e("HTTPGET","HTTPGET EXECPTION !!!!!!!!!!!!!!!!");
	             	Log.e("HTTPGET", e.toString());	  
	             	
	    			byte[] byteArrayResult = new byte[0];
					// Because this handler comes before the general one, a connect timeout reports
					// code 4 instead of 0; a read timeout is not a ConnectTimeoutException and
					// reports 0.
					setResult(byteArrayResult, 4, iMsgID);
				}
             	catch (Exception e) 
			    {
					e.printStackTrace();
	             	Log.e("HTTPGET","HTTPGET EXECPTION !!!!!!!!!!!!!!!!");
	             	Log.e("HTTPGET","HTTPGET EXECPTION !!!!!!!!!!!!!!!!");
	             	Log.e("HTTPGET","HTTPGET EXECPTION !!!!!!!!!!!!!!!!");
	             	Log.e("HTTPGET", e.toString());		             	
	             	
	    			byte[] byteArrayResult = new byte[0];
					setResult(byteArrayResult, 0, iMsgID);

				}
			}
		});
		
		thread.start();
	}

	/**
	 * Called from the worker thread, never from the thread that called MgrPlusDataGet.
	 */
	private static native void setResult(byte[] result, int retCode, int iMsgID);
}

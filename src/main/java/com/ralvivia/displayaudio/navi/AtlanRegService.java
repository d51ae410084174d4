/*
 * Reads, writes and clears JVM system properties, prefixing each name with "kr.mappers.Atlan.";
 * the values live only in this process.
 */
package com.ralvivia.displayaudio.navi;

public class AtlanRegService
{ 
	
	public String GetStringValue(String name)
	{
		return System.getProperty("kr.mappers.Atlan." + name);
	} 
	
	public void SetStringValue(String name, String value)
	{
		System.setProperty("kr.mappers.Atlan." + name, value);
	} 
	
	public void DeleteValue(String name)
	{
		System.clearProperty("kr.mappers.Atlan." + name);
	} 
}

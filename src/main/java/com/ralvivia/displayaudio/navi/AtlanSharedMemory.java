/*
 * Creates the given directory along with any missing parents, then passes its path to native code.
 */
package com.ralvivia.displayaudio.navi;

import java.io.File;

public class AtlanSharedMemory
{
    static public void Initialize(String ExternalFilesDir) 
    {
    	File file = new File(ExternalFilesDir);
        file.mkdirs();
        
    	setDirectory(ExternalFilesDir);
    }
  
    static private native void setDirectory(String directory);
	
}

/*
 * Shows full-screen dialogs around a navigation data upgrade, choosing the screen in onCreate from
 * the Title string, and in one mode runs the upgrade itself. In the in-progress mode the dialog
 * binds to the vehicle info service. Once it connects, StartCopyThread picks a USB root and starts
 * CountThread, which backs up the user folder, clears the destination tree, copies the USB data,
 * restores the user folder, verifies MD5 hashes and rewrites version.dat. The worker thread never
 * touches views: it sends what-coded messages carrying running step counts to SendMassgeHandler on
 * the main thread. That handler drives the progress bar and percentage, records the result in
 * status and dismisses the dialog. The paths and counters are static, so all instances share them,
 * and SetUpInProgressDlg creates the handler before the service is bound so it exists when the
 * thread reports.
 */
package com.ralvivia.displayaudio.navi;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvivia.displayaudio.system.vehicleinfo.IVehicleInfoService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One class serves several screens; onCreate calls equalsIgnoreCase on Title, so it needs a
 * non-null Title, and the timer task re-reads Title on every tick.
 */
public class UpgradeDialog extends Dialog {
	
	/**
	 * The left listener goes to btn_yes and the right to btn_no; every screen but the wait screen
	 * attaches them only when both were supplied.
	 */
	private View.OnClickListener mLeftClickListener;
	private View.OnClickListener mRightClickListener;
	public String Title;
	public TextView tw_title;
	public TextView tw_information1;
	public TextView tw_information2;
	public TextView tw_information3;
	public TextView tw_information4;
	public Button btn_yes;
	public Button btn_no;
	private Context mContext;
	/**
	 * Created on the thread that builds the dialog, so runnables posted from the timer thread run
	 * there and may update views.
	 */
	final Handler handler = new Handler();
    Timer timer;
    TimerTask timerTask;
    /**
     * Seconds left on the wait screen; set back to 30 when the countdown finishes.
     */
    private int timecnt=30;
    /**
     * Result of the in-progress screen: -1 until set, 1 after a normal finish, 2 after an error.
     */
    public int status=-1;
	public ProgressBar pb1;
	private SendMassgeHandler mMainHandler = null;
	/**
	 * What codes of the messages CountThread sends to SendMassgeHandler; for delete and copy
	 * messages arg1 is the running step count, for the total message it is the expected number of
	 * steps.
	 */
	private final static int SEND_THREAD_DELETE_INFORMATION = 0; //파일 삭제표시
	private final static int SEND_THREAD_TOTALCNT_INFOMATION = 1;
	private final static int SEND_THREAD_FILECOPY_INFOMATION = 2;
	private final static int SEND_THREAD_STOP_MESSAGE = 3;
	private final static int SEND_THREAD_COMPLETE_MESSAGE = 4;
	private final static int SEND_THREAD_ERROR_MESSAGE = 5;
	private static final String ALGORITHM = "MD5";
	
	/**
	 * Static and overwritten by StartCopyThread, so these defaults apply only if the service
	 * lookup fails or no USB root holds an Atlan folder.
	 */
	public static String STRSOURCEPATH = "/mnt/usb6/Atlan";
	public static String STRDESTINATIONPATH = "/mnt/navi/Atlan";
	public static String STRUSBPATH = "/mnt/usb6";

	/**
	 * Used two ways: the copy handler keeps the expected step total here, and the timer's
	 * in-progress branch uses it as a tick counter.
	 */
	public static int totalfilecnt = 0;
	public static int currfileindex = 0;
	
	private CountThread mCountThread = null;
	public static String msg="";
    /**
     * Performs one upgrade pass on a background thread and reports through mMainHandler; run loops
     * on isPlay, but every path through the body clears it or breaks, so the body runs at most
     * once.
     */
    class CountThread extends Thread {

		private boolean isPlay = false;   
	     public CountThread() {  
	          isPlay = true;     
	     } 
	     public void isThreadState(boolean isPlay){   
	          this.isPlay = isPlay;     
	     }
	     /**
	      * Toggles rather than clears the flag, so it stops the loop only while isPlay is true,
	      * and only before a new pass since run checks it at the top.
	      */
	     public void stopThread(){
	    	 isPlay = !isPlay;
	     }
	     
	     /**
	      * Returns the number of regular files below path, or 0 when path is not a directory, for
	      * example when it does not exist.
	      */
	     public int cntDir(String path){
	     	File fdir = new File(path);
	    	if (fdir != null&& fdir.isDirectory()) {
	    		return getFileCont(fdir,0);
	    	}
	    	return 0;
	     }
	     
	     /**
	      * The existence check uses path, but the lines counted come from the hash list under
	      * STRUSBPATH. That is the same file when STRSOURCEPATH is STRUSBPATH plus /Atlan, as
	      * StartCopyThread sets them. A missing list returns 0, and a read error returns the lines
	      * counted so far.
	      */
	     public int cntHashFiles(String path){
	    	  int totalcnt=0;
	    	  FileReader fr =null;
	    	  File fdir = new File(path);
	    	if(fdir.exists()) {  
	                     try {
	                    	 fr = new FileReader(STRUSBPATH+"/Atlan/Sys/hash.txt");
                     } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            return totalcnt;
                     }
	                     BufferedReader br = new BufferedReader(fr);
	                     String s;
	                     try {
	                             while((s = br.readLine()) != null) {
	                            	 totalcnt++;
	                             }
	                             br.close();
	                     } catch (IOException e) {
	                            e.printStackTrace();
	                     }
	                 }
	    	return totalcnt;
	    	 
	     }
	     /**
	      * Deletes the files under file depth first, leaving directories in place, and threads the
	      * running counter through the recursion. Each file adds one and posts a delete message
	      * whether or not delete succeeds, so progress advances once per file.
	      */
	     public int DeleteDir(File file, int totalcnt) { 
	    		if (file.isDirectory()) { 
	    		String[] children = file.list(); 
	    		         for (int i = 0; i < children.length; i++) { 
	    		         totalcnt = DeleteDir(new File(file, children[i]), totalcnt);     
	    		      }
	    		         return totalcnt;
	    		}else { 
			         totalcnt++;
			         file.delete();
			         
		             Message msg = mMainHandler.obtainMessage();
		             msg.what = SEND_THREAD_DELETE_INFORMATION;
		             msg.arg1 = totalcnt;
		             mMainHandler.sendMessage(msg);
			         return totalcnt;
	    		} 
	    	}
	     /**
	      * Checks each hash-list line of the form path, space, hex digest. The path is taken up to
	      * the first space, and the file's MD5 is compared with the listed digest, both
	      * upper-cased. Every line, even one without a space, advances cnt, and progress is
	      * reported as totalcnt+cnt. A mismatch sends an error message, but checking carries on
	      * through the rest of the list.
	      */
	     public void CheckHash(String Path, int totalcnt){
	    	 FileReader fr =null;
	    	 try {
                fr = new FileReader(Path);
             } catch (FileNotFoundException e) {
                e.printStackTrace();
             }
	    	 BufferedReader br = new BufferedReader(fr);
	    	 String s;
	    	 int cnt = 0;
             try {
                     while((s = br.readLine()) != null) {
                    	 cnt++;
                    	 int indexSPACE = s.indexOf(' ');
                    	 if(indexSPACE < 0)
                    		 continue;
                    	 // Example: with STRUSBPATH /mnt/usb6, the entry \Atlan\Sys\a.bin becomes
                    	 // /mnt/usb6/Atlan/Sys/a.bin.
                    	 String path = (STRUSBPATH + s.substring(0,indexSPACE)).replace("\\", "/");
                    	 String fileHash = s.substring(indexSPACE+1).toUpperCase();
                    	 
                    	 File ftmp = new File(path);
                    	 // A missing or non-regular file gives null, which never equals the listed
                    	 // digest and so is reported as an error.
                    	 String sHash = ftmp.isFile() ? getHashHexString(ftmp).toUpperCase() : null;
                    	 
                    	 if(fileHash.equals(sHash)){
                    		 Message msg = mMainHandler.obtainMessage();
                             msg.what = SEND_THREAD_FILECOPY_INFOMATION;
                             msg.arg1 = totalcnt+cnt;
                             mMainHandler.sendMessage(msg);
                             
                    	 }else{
                    		 Message msg = mMainHandler.obtainMessage();
                             msg.what = SEND_THREAD_ERROR_MESSAGE;
                             msg.arg1 = totalcnt+cnt;
                             mMainHandler.sendMessage(msg);
                    	 }
                     }
                     br.close();
             } catch (IOException e) {
                    e.printStackTrace();
             }
	     }
	     public void run() {  
	    	  super.run();
	          // isPlay is checked only here, at the start of a pass.
	          while(isPlay){
	        	  int currentcnt = 0;
	        	  int destFilecnt=0;
	        	  // Get the User Contacts File and Default File
	        	  int usercnt = cntDir(STRDESTINATIONPATH+"/user/");  
        	      int sourcecnt = cntDir(STRSOURCEPATH);
       
	        	 // No files in the USB source means nothing to install, so the else branch reports
	        	 // an error and ends the pass.
	        	 if(sourcecnt!=0){
	        		 int Hashcnt = cntHashFiles(STRSOURCEPATH+"/Sys/hash.txt");
		        	 destFilecnt = cntDir(STRDESTINATIONPATH);
		        	 // Expected steps: one per destination file deleted, one per source file
		        	 // copied, two per user file for backup and restore, and one per hash line.
		        	 // For example, 100 destination files, 120 source files, 5 user files and 120
		        	 // hash lines give 100+120+10+120 = 350, which becomes the progress bar's max.
		        	 int destcnt = destFilecnt+sourcecnt+usercnt*2+Hashcnt;

		             Message msg = mMainHandler.obtainMessage();
		             msg.what = SEND_THREAD_TOTALCNT_INFOMATION;
		             msg.arg1 = destcnt;
		             mMainHandler.sendMessage(msg);
		        	
		        	 // Here the destination's user folder is the copy source and the USB root's
		        	 // user folder the target, so the user data survives DeleteDir below.
		        	 File fSource = new File(STRDESTINATIONPATH+"/user/");
		        	 File fDir = new File(STRUSBPATH+"/user/");
		        	 
				    	if(fSource.exists()&&fSource.isDirectory()){
				    		try{
				    			currentcnt =copyDirectory(fSource,fDir,currentcnt);
	        				}catch(Exception e){
	        					msg = mMainHandler.obtainMessage();
	    		                msg.what = SEND_THREAD_ERROR_MESSAGE;
	    		                mMainHandler.sendMessage(msg);
	        					isPlay=false;
	        					break;
	        				}  	
				    	}
				    	// Deletes every file in the destination, including the user files just
				    	// backed up, continuing the same running count.
				    	currentcnt = DeleteDir(new File(STRDESTINATIONPATH),currentcnt);
				    	
			        	File fDir1 = new File(STRDESTINATIONPATH);
				    	File fSource1 = new File(STRSOURCEPATH);
				    	try{
				    		// An I/O failure other than a file that cannot be opened ends the pass
				    		// with an error, skipping the restore, hash check and version update.
				    		currentcnt =copyDirectory(fSource1,fDir1,currentcnt);
	    				}catch(Exception e){
	    					msg = mMainHandler.obtainMessage();
		                	msg.what = SEND_THREAD_ERROR_MESSAGE;
		                	mMainHandler.sendMessage(msg);
	    					break;
	    				}  	
				    	// Restores the backed-up user files into the freshly copied destination;
				    	// if the USB root has no user folder, nothing is restored.
				    	File fDir2 = new File(STRDESTINATIONPATH+"/user/");
				    	File fSource2 = new File(STRUSBPATH+"/user/");
				    	if(fSource2.exists()){
				    		try{
				    			currentcnt =copyDirectory(fSource2,fDir2,currentcnt);
	        				}catch(Exception e){
	        					msg = mMainHandler.obtainMessage();
	    		                msg.what = SEND_THREAD_ERROR_MESSAGE;
	    		                mMainHandler.sendMessage(msg);
	        					break;
	        				}  	
				    	}
				    	
				    	// Runs only when the hash list had lines, and reads the copy of the list
				    	// now in the destination.
				    	if(Hashcnt!=0)
				    		CheckHash(STRDESTINATIONPATH+"/Sys/hash.txt",currentcnt);
				    	try {
				    		// 기존 파일 삭제
				    		File VersionFile = new File(mVI.getNaviDataPath() + "/version.dat");
			    			if(VersionFile.exists()) {
					    		VersionFile.delete();
				    		}

				    		// USB 버전 가져다가 새로 만들기
					    	int iusbVersion = readVersion(STRUSBPATH+"/version.dat");		    	
					    	int iusbRunnableVersion = readRunnableVersion(STRUSBPATH+"/version.dat");
					    	// For example, a USB version.dat holding only 123456789 writes "12345
					    	// 123456789".
					    	WriteVersion(mVI.getNaviDataPath() + "/version.dat", iusbRunnableVersion + " " +iusbVersion);
					    	
		                 
						} catch (RemoteException | IOException e) {
							e.printStackTrace();
							// A remote or file error here posts an error, but the pass still goes
							// on to send the complete message.
							mMainHandler.sendEmptyMessage(SEND_THREAD_ERROR_MESSAGE);
						}
				    	
				    	// Clearing isPlay ends the while loop. The complete message is sent even
				    	// after an earlier error message.
				    	isPlay=false;
			             msg = mMainHandler.obtainMessage();
	                	 msg.what = SEND_THREAD_COMPLETE_MESSAGE;  // 작업완료
	                	 mMainHandler.sendMessage(msg);
				    	
	        		 	
	        	 }else{
	        		 Message msg = mMainHandler.obtainMessage();
	                 msg.what = SEND_THREAD_ERROR_MESSAGE;
	                 mMainHandler.sendMessage(msg);
		        	 isPlay=false;
		        	 break;
	        	 }
	          }   
	     } 
	}
	
	IVehicleInfoService mVI;
	
	/**
	 * Every constructor applies a translucent, full-screen, title-less theme and keeps the context
	 * for resource lookups and service binding.
	 */
	public UpgradeDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		mContext = context;
	}
	public UpgradeDialog(Context context, String _title) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		this.Title = _title;
		mContext = context;
	}
	
	public UpgradeDialog(Context context, String _title, View.OnClickListener leftListener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        Title = _title;
        mLeftClickListener = leftListener;
        mContext = context;
    }
	 public UpgradeDialog(Context context, String _title, View.OnClickListener leftListener, View.OnClickListener rightListener) {
	    	super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	        this.Title = _title;            
	        this.mLeftClickListener = leftListener;
	        this.mRightClickListener = rightListener;
	        mContext = context;
	    }
	 public UpgradeDialog(Context context, String _title, String _remain, View.OnClickListener leftListener, View.OnClickListener rightListener) {
	    	super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	        this.Title = _title; 
	        this.mLeftClickListener = leftListener;
	        this.mRightClickListener = rightListener;
	        mContext = context;
	    }
	@Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        if(Title.equalsIgnoreCase("Upgrade"))
	        	SetUpUpgradeDlg();
	        else if(Title.equalsIgnoreCase("UpgradeComplete"))
	        	SetUpUpgradeCompleteDlg();
	        else if(Title.equalsIgnoreCase("UpgradeError"))
	        	SetUpUpgradeErrorDlg();
	        else if(Title.equalsIgnoreCase("SetUpUpgradeWait"))
	        	SetUpUpgradeWaitDlg();
	        else if(Title.equalsIgnoreCase("SetUpInProgress")){
	 
	        	SetUpInProgressDlg();
	        	// Only the in-progress screen binds the vehicle info service; the copy begins in
	        	// viSvcConn once the binding connects, after SetUpInProgressDlg has created the
	        	// handler the thread reports to.
	        	Intent intent = new Intent("com.ralvivia.displayaudio.system.vehicleinfo.IVehicleInfoService");
	        	intent.setPackage("com.ralvivia.displayaudio.system");
	            mContext.bindService(intent, viSvcConn, Context.BIND_AUTO_CREATE);
	            
	        }else if(Title.equalsIgnoreCase("Splash"))
	        	SplashDlg();
	        else if(Title.equalsIgnoreCase("CautionSD"))
	        	CautionDlg(1);
	        else if(Title.equalsIgnoreCase("CautionDataversion"))
	        	CautionDlg(2);
		 }
	 private void SetUpUpgradeDlg() {
		 setContentView(R.layout.upgrade);
		 tw_title = (TextView)findViewById(R.id.textview_title);	
		 tw_title.setText(R.string.upgrade_title);
		 tw_information1 = (TextView)findViewById(R.id.textview_information1);
		 tw_information1.setText(R.string.upgrade_detected);
		 tw_information2 = (TextView)findViewById(R.id.textview_information2);
		 tw_information2.setText(R.string.upgrade_caution);
		 tw_information3 = (TextView)findViewById(R.id.textview_information3);
		 tw_information3.setText(R.string.upgrade_start);
		 btn_yes = (Button)findViewById(R.id.button_yes);
		 btn_no = (Button)findViewById(R.id.button_cancel);
		    
		 // Listeners are attached only when both were supplied.
		 if((this.mLeftClickListener != null) && (this.mRightClickListener != null)) {
		         btn_yes.setOnClickListener(this.mLeftClickListener);
		         btn_no.setOnClickListener(this.mRightClickListener);
		 }
	}
	 private void SetUpUpgradeCompleteDlg() {
		 setContentView(R.layout.upgrade_complete);
		 tw_title = (TextView)findViewById(R.id.textview_title);	
		 tw_title.setText(R.string.upgrade_complete);
		 tw_information1 = (TextView)findViewById(R.id.textview_information1);
		 tw_information1.setText(R.string.upgrade_complete_detail1);
		 tw_information2 = (TextView)findViewById(R.id.textview_information2);
		 tw_information2.setText(R.string.upgrade_complete_detail2);
		 btn_yes = (Button)findViewById(R.id.button_yes);
		    
		 // Only the left listener is used here, and it is attached only when both were supplied.
		 if((this.mLeftClickListener != null) && (this.mRightClickListener != null)) {
		         btn_yes.setOnClickListener(this.mLeftClickListener);
		 }
	}
	 private void SetUpUpgradeErrorDlg() {
		 setContentView(R.layout.upgrade_error);
		 tw_title = (TextView)findViewById(R.id.textview_title);	
		 tw_title.setText(R.string.upgrade_error);
		 tw_information1 = (TextView)findViewById(R.id.textview_information1);
		 tw_information1.setText(R.string.upgrade_error_detail1);
		 tw_information2 = (TextView)findViewById(R.id.textview_information2);
		 tw_information2.setText(R.string.upgrade_error_detail2);
		 tw_information3 = (TextView)findViewById(R.id.textview_information3);
		 tw_information3.setText(R.string.upgrade_error_detail3);
		 btn_yes = (Button)findViewById(R.id.button_yes);
		    
		 if((this.mLeftClickListener != null) && (this.mRightClickListener != null)) {
		         btn_yes.setOnClickListener(this.mLeftClickListener);
		 }
	}
		
	private void SetUpUpgradeWaitDlg() {
		 setContentView(R.layout.upgrade_wait_install);
		 tw_title = (TextView)findViewById(R.id.textview_title);	
		 tw_title.setText(R.string.upgrade_title);
		 tw_information1 = (TextView)findViewById(R.id.textview_information1);
		 // The countdown text is the remaining seconds placed between two resource strings; it
		 // first shows 30, before the timer's first tick.
		 String tmp = mContext.getResources().getString(R.string.upgrade_countdown1)+timecnt+mContext.getResources().getString(R.string.upgrade_countdown2);
		 tw_information1.setText(tmp);
		 tw_information2 = (TextView)findViewById(R.id.textview_information2);
		 tw_information2.setText(R.string.upgrade_caution);
		 tw_information3 = (TextView)findViewById(R.id.textview_information3);
		 tw_information3.setText(R.string.upgrade_start);
		 btn_yes = (Button)findViewById(R.id.button_yes);
		
		 if((this.mLeftClickListener != null)) {
			 btn_yes.setOnClickListener(this.mLeftClickListener);
		 }
		 // The timer keeps running until the countdown reaches zero or stoptimertask is called.
		 startTimer();
	}

	 
	
	/**
	 * Mirrors sourceLocation into targetLocation recursively, overwriting existing files, and
	 * returns the counter advanced by one per file copied. A file that cannot be opened for
	 * reading or writing posts an error message with the current count and is skipped without
	 * advancing it; other I/O errors propagate to the caller.
	 */
	public int copyDirectory(File sourceLocation , File targetLocation, int totalcnt)
    throws IOException {

        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                // mkdir creates one level only; for nested entries the parent already exists
                // because the recursion created it first.
                targetLocation.mkdir();
            }

            String[] children = sourceLocation.list();
            for (int i=0; i<children.length; i++) {
            	totalcnt = copyDirectory(new File(sourceLocation, children[i]),     		new File(targetLocation, children[i]),totalcnt);
            
            }
        }
        else{

			    	FileInputStream inputStream = null;
					try {
						inputStream = new FileInputStream(sourceLocation);
				    	FileOutputStream outputStream = new FileOutputStream(targetLocation);
				    	FileChannel fcin =  inputStream.getChannel();
				    	FileChannel fcout = outputStream.getChannel();
				      
				        long size = fcin.size();
				                    
				        long position = 0;
				        // 64 MiB minus 32 KiB, that is 67,076,096 bytes requested per transferTo
				        // call.
				        int BLOCKSIZE =  64 * 1024 * 1024 - 32 * 1024;
				        // transferTo may move fewer bytes than asked, so position advances by what
				        // was actually transferred until the whole size is copied.
				        while (position < size) {
				          position += fcin.transferTo(position,  BLOCKSIZE, fcout);
				        }
				             
				        fcout.close();
				        fcin.close();
				             
				        outputStream.close();
				        inputStream.close();
				        // Counted only after the channels and streams are closed, so each progress
				        // message stands for a finished file.
				        totalcnt++;
				        
				        Message msg = mMainHandler.obtainMessage();
			            msg.what = SEND_THREAD_FILECOPY_INFOMATION;  // 복사중 데이터 
			            msg.arg1 = totalcnt;
			            mMainHandler.sendMessage(msg);
			            
					} catch (FileNotFoundException e) {
						Message msg = mMainHandler.obtainMessage();
			            msg.what = SEND_THREAD_ERROR_MESSAGE;
			            msg.arg1 = totalcnt;
			            mMainHandler.sendMessage(msg);
					}
        }
        return totalcnt;
    }
	/**
	 * Counts existing regular files recursively, threading the running count; directories add
	 * nothing, so an empty tree gives 0.
	 */
	private int getFileCont(File fpath, int totalcnt){
		if(fpath.isDirectory()){
			String list[] = fpath.list();
			for (int i = 0; i < list.length; i++) {
				 totalcnt = getFileCont(new File(fpath, list[i]),totalcnt);
			}
			return totalcnt;
		}else {
			if(fpath.exists())
				totalcnt++;
			return totalcnt;
		} 
	}
	/**
	 * Returns the last integer before the first non-integer token, so "12345 123456789" gives
	 * 123456789; an absent file, or one that does not start with an integer, gives 0.
	 */
	private int readVersion(String filePath) throws IOException
	{
		int Version=0;
		File fVersion = new File(filePath);
		if(fVersion.exists())
		{
			Scanner scanner = new Scanner(fVersion);
			while (scanner.hasNextInt()) {
				Version = scanner.nextInt();
			}
			scanner.close();
		}
		return Version;
	}
	/**
	 * Returns the file's first integer; above 10,000,000 it is integer-divided by 10,000, so
	 * 123456789 becomes 12345 while 9999999 stays as it is. An absent file gives 0.
	 */
	private int readRunnableVersion(String filePath) throws IOException
	{
		int Version=0;
		File fVersion = new File(filePath);
		if(fVersion.exists())
		{
			Scanner scanner = new Scanner(fVersion);
			Version = scanner.nextInt();
			scanner.close();
		}
		if(Version>10000000) {
			Version /= 10000 ;	
		}
		return Version;
	}
	
	/**
	 * Creates or truncates the file and writes strBuf as UTF-8; an I/O failure is rethrown
	 * unchecked, so the method returns true whenever it returns normally.
	 */
	public boolean WriteVersion(String strFileName, String strBuf) {
	     try {
	    	 File file = new File(strFileName);
	    	 
	         FileOutputStream fos = new FileOutputStream(file);
	         Writer out = new OutputStreamWriter(fos, "UTF-8");
	         out.write(strBuf);
	         out.close();
	     } catch (IOException e) {
	         throw new RuntimeException(e);
	     }
	     return true;
	}
	
	/**
	 * Each call creates a new Timer and TimerTask; stoptimertask cancels only the timer stored
	 * last.
	 */
	public void startTimer() {
		timer = new Timer();

		      //initialize the TimerTask's job
		      initializeTimerTask();

		      //run the TimerTask immediately, then every second
		      timer.schedule(timerTask, 0, 1000);
	}
	/**
	 * Cancels ticks not yet run; a runnable that a tick has already posted to handler still runs.
	 */
	public void stoptimertask() {
	       //stop the timer, if it's not already null
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	public void initializeTimerTask() {


	      // The task runs on the Timer's own thread, so it only posts to handler, and every view
	      // and counter update happens on the handler's thread.
	      timerTask = new TimerTask() {
	          public void run() {
	              handler.post(new Runnable() {
	                public void run() {
	                	if(Title.equalsIgnoreCase("SetUpUpgradeWait")){
	    	   				            	
		                	// The first tick fires at once, so the text drops from 30 to 29
		                	// straight away and reaches 0 on the thirtieth tick, about 29 seconds
		                	// after start.
		                	timecnt = timecnt-1;
		                	String tmp = mContext.getResources().getString(R.string.upgrade_countdown1)+timecnt+mContext.getResources().getString(R.string.upgrade_countdown2);
		       		        tw_information1.setText(tmp);
		       		       
		       		        
		       		        if(timecnt==0){
		       		        	timer.cancel();
		       		        	timecnt = 30;
		       		        	UpgradeDialog.this.dismiss();
		       		        }
	                	}
	                	else if(Title.equalsIgnoreCase("SetUpInProgress")){
	                		// Ten ticks take the bar from 10 to 100 percent; status reads 2 until
	                		// the tenth tick sets it to 1 and closes the dialog.
	                		totalfilecnt++;
	    				    pb1.setProgress(totalfilecnt*10);
	    				    tw_information4.setText(totalfilecnt*10 + "%");
	    				    status = 2; //처음에는 error로 세팅 
	    				    if(totalfilecnt==10){
	    				    	timer.cancel();
	    			       		totalfilecnt = 0;
	    			       		status = 1; // 정상적인 종료
	    			       		UpgradeDialog.this.dismiss();
	    				    }
	                	}
	                }
	            });
	          }};
	}
	//============================Splash 화면
		public void SplashDlg() {
		  // The delayed message goes to a handler on the calling thread's looper, so the dismiss
		  // runs on that thread.
		  setContentView(R.layout.splash);
		   Handler splashHandler = new Handler() {
		      @Override
		      public void handleMessage(Message msg) {
		          // 7초 있다가 실행되요
		        UpgradeDialog.this.dismiss();
		      }
		   };
		   splashHandler.sendEmptyMessageDelayed(0, 7 * 1000);
		}

		/**
		 * Runs after the service connects. It picks the first USB root whose Atlan folder exists,
		 * trying root 1 and then root 2, and sets the static paths that CountThread reads. If the
		 * remote calls fail, both roots stay empty strings, so the checks look at /Atlan/. If
		 * neither folder exists, the previous paths are kept.
		 */
		public void StartCopyThread() {
			String sUSB1 = "";
			String sUSB2 = "";
			try{
				sUSB1 = mVI.getUSBMemPath(1);
				sUSB2 = mVI.getUSBMemPath(2);
				STRDESTINATIONPATH = mVI.getNaviDataPath() + "/Atlan";
			}catch (RemoteException e) {
				e.printStackTrace();
			}
			File usbPath1 = new File(sUSB1+ "/Atlan/");
			File usbPath2 = new File(sUSB2+ "/Atlan/");			
			
			if(usbPath1.exists()){
				STRSOURCEPATH = sUSB1+"/Atlan";
				STRUSBPATH = sUSB1;
			}else if(usbPath2.exists()){
				STRSOURCEPATH = sUSB2+"/Atlan";
				STRUSBPATH = sUSB2;
			}

			mCountThread = new CountThread();
		    mCountThread.start();
		    // Priority is set right after start, so the thread may begin at default priority;
		    // MAX_PRIORITY - 1 is 9.
		    mCountThread.setPriority(Thread.MAX_PRIORITY - 1);
		}
		/**
		 * Resets the shared counters and creates mMainHandler on the current thread; onCreate
		 * calls this before binding the service because the copy thread sends every report through
		 * that handler.
		 */
		private void SetUpInProgressDlg() {
				setContentView(R.layout.upgrade_inprogress);
				tw_title = (TextView)findViewById(R.id.textview_title);
				tw_title.setText(R.string.upgrade_title);
				tw_information1 = (TextView)findViewById(R.id.textview_information1);
				tw_information1.setText(R.string.upgrade_inprogress);
				tw_information2 = (TextView)findViewById(R.id.textview_information2);
				tw_information2.setText(R.string.upgrade_inprogress_caution1);
				tw_information3 = (TextView)findViewById(R.id.textview_information3);
				tw_information3.setText(R.string.upgrade_inprogress_caution2);
				pb1 = (ProgressBar)findViewById(R.id.progressBar);
				 
				tw_information4 = (TextView)findViewById(R.id.textview_information4);
				mMainHandler = new SendMassgeHandler();
				totalfilecnt = 0;
				currfileindex = 0;

				
		}
		
		/**
		 * Handles CountThread reports on the thread that created it; totalfilecnt holds the
		 * expected step count, so each count message becomes a percentage.
		 */
		class SendMassgeHandler extends Handler
		 {
		 	@Override
		 public void handleMessage(Message msg) {
		   super.handleMessage(msg);

		   switch(msg.what)
		   {
		   case SEND_THREAD_DELETE_INFORMATION:
			   if(totalfilecnt != 0){
				   pb1.setProgress(msg.arg1);
				   // Integer percentage of the expected steps, for example arg1 175 of 350 gives
				   // 17500/350 = 50; the guard avoids dividing by zero before the total arrives.
				   int percent = msg.arg1*100/totalfilecnt;
				   tw_information4.setText(percent + "%");
			   }
			   break;
		   case SEND_THREAD_TOTALCNT_INFOMATION:
				    pb1.setVisibility(View.VISIBLE);
				    // The bar's max is the raw step count, so later messages set progress with
				    // counts rather than percentages.
				    pb1.setMax(msg.arg1);
				    totalfilecnt = msg.arg1; 
		    	    break;
				   
		   case SEND_THREAD_FILECOPY_INFOMATION:
			    if(totalfilecnt != 0){
				   pb1.setProgress(msg.arg1);
				   int percent = msg.arg1*100/totalfilecnt;
				   tw_information4.setText(percent + "%");
			    }
			    break;
		   case SEND_THREAD_STOP_MESSAGE:
			   mCountThread.stopThread(); //Thread Exit()와 같당...
			   break;
		   case SEND_THREAD_COMPLETE_MESSAGE:
		    	 if(status == 2) break; // an earlier error stands
		    	 status = 1; //정상적인 종료.
		    	 tw_information4.setText("100%");
		  		 UpgradeDialog.this.dismiss();
			   break;
		   // The thread may keep sending messages after this, such as further hash results, and
		   // this handler still processes them.
		   case SEND_THREAD_ERROR_MESSAGE:
		    	  status = 2; //error로 세팅 
		  		  UpgradeDialog.this.dismiss();
			   break;
		   }
		  }
		 }
		/**
		 * Reuses the error layout with a caution title; i equal to 1 shows CautionData, and any
		 * other value shows CautionVersionData.
		 */
		private void CautionDlg(int i) {
			 setContentView(R.layout.upgrade_error);
			 
			 tw_title = (TextView)findViewById(R.id.textview_title);	
			 tw_title.setText(R.string.Caution);
			 tw_information1 = (TextView)findViewById(R.id.textview_information1);
			 if(i==1)
				 tw_information1.setText(R.string.CautionData);
			 else
				 tw_information1.setText(R.string.CautionVersionData);
			 tw_information2 = (TextView)findViewById(R.id.textview_information2);
			 tw_information2.setText(R.string.upgrade_error_detail2);
			 tw_information3 = (TextView)findViewById(R.id.textview_information3);
			 tw_information3.setText(R.string.upgrade_error_detail3);
			 btn_yes = (Button)findViewById(R.id.button_yes);
			    
			 if((this.mLeftClickListener != null) && (this.mRightClickListener != null)) {
			         btn_yes.setOnClickListener(this.mLeftClickListener);
			 }
		}
		
		/**
		 * Digests the whole array in one call with the algorithm in ALGORITHM; a missing algorithm
		 * is rethrown unchecked.
		 */
		public static byte[] getHash(final byte[] input) {
	        try {
	            MessageDigest md = MessageDigest.getInstance(ALGORITHM);
	            return md.digest(input);
	        } catch (NoSuchAlgorithmException e) {
	            throw new RuntimeException("MD5 Algorithm Not Found", e);
	        }
	    }
	
	    /**
	     * Feeds the stream through the digest in 1024-byte chunks until end of stream; the caller
	     * keeps the stream and closes it.
	     */
	    public static byte[] getHash(final InputStream input) throws IOException {
	        try {
	            MessageDigest md = MessageDigest.getInstance(ALGORITHM);
	    
	            byte[] buffer = new byte[1024];
	            int read;
	            while ((read = input.read(buffer)) != -1) {
	                md.update(buffer, 0, read);
	            }
	    
	            return md.digest();
	        } catch (NoSuchAlgorithmException e) {
	            throw new RuntimeException("MD5 Algorithm Not Found", e);
	        }
	    }
	    
	    /**
	     * Opens the file buffered and closes it in finally, ignoring close errors so they cannot
	     * replace the result or the original exception.
	     */
	    public static byte[] getHash(final File file) throws IOException {
	        
	        BufferedInputStream bis = null;
	        try {
	            bis = new BufferedInputStream(new FileInputStream(file));
	            return getHash(bis);
	        } finally {
	            if (bis != null) {
	                try {
	                    bis.close();
	                } catch (IOException ignorable) {
	                }
	            }
	        }
	        
	    }
	    
	    public static String getHashHexString(byte[] input) {
	        byte[] hash = getHash(input);
	        return byteToHexString(hash);
	    }
	    
	    /**
	     * Hashes the string's bytes in the platform default charset.
	     */
	    public static String getHashHexString(String input) {
	        return getHashHexString(input.getBytes());
	    }
	    
	    public static String getHashHexString(InputStream input) {
	        try {
	            byte[] hash = getHash(input);
	            return byteToHexString(hash);
	        } catch (IOException e) {
	            throw new RuntimeException(e);
	        }
	    }
	    
	    /**
	     * I/O errors are rethrown unchecked, wrapped in RuntimeException.
	     */
	    public static String getHashHexString(File file) {
	        try {
	            byte[] hash = getHash(file);
	            return byteToHexString(hash);
	        } catch (IOException e) {
	            throw new RuntimeException(e);
	        }
	    }
	    
	    /**
	     * Writes two lowercase hex digits per byte, high nibble first, masking so the sign is not
	     * extended: 0x0A gives "0a" and -1 gives "ff", so a 16-byte MD5 becomes 32 characters.
	     */
	    public static String byteToHexString(final byte[] hash) {
	        StringBuilder sb = new StringBuilder(hash.length * 2);
	        for (int i = 0; i < hash.length; i++) {
	        	
	        	String h1 = Integer.toString((hash[i] & 0xf0) >> 4, 16);
	        	String h2 = Integer.toString(hash[i] & 0xf, 16);
	        	
	        	sb.append(h1);
	            sb.append(h2);
	        }
	        
	        
	        
	        return sb.toString();
	    }
	
	
	/**
	 * The copy starts only after the binder has been converted, so mVI is set before CountThread
	 * and StartCopyThread call it; on disconnect mVI is cleared.
	 */
	ServiceConnection viSvcConn = new ServiceConnection() {
    	public void onServiceConnected(ComponentName className, IBinder binder) {
            mVI = IVehicleInfoService.Stub.asInterface(binder); 
            StartCopyThread();
        }
    	
    	public void onServiceDisconnected(ComponentName className) {
    		mVI = null;   		
    	}
    };
}

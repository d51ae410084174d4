/*
 * Runs a native navigation engine inside one activity and decides at startup whether its map data
 * must first be upgraded from USB. onCreate only binds the vehicle-info service;
 * onServiceConnected reads the data path, USB paths and VIN, starts day/night polling, and then
 * either opens the upgrade dialog chain or posts MSG_WHAT_START_NAVI_INIT so naviInitilize runs on
 * the main thread. naviInitilize checks the data version, starts the NMEA service, registers the
 * broadcast receiver, loads the native library and initialises the engine. Broadcasts, native
 * callbacks and helper threads all go through mHandler, so native receive calls happen on the main
 * thread. Most state is static and shared by the listeners, the threads and the lifecycle methods.
 */
package com.ralvivia.displayaudio.navi;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.StatFs;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ralvivia.displayaudio.system.vehicleinfo.IVehicleInfoService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Nearly all fields are static, so a second instance of this activity would overwrite mActivity,
 * mContext and the views used by the first one.
 */
public class MainActivity extends Activity  {

    /**
     * These are the what codes handled by mHandler. The what value 0 is used separately by
     * checkGLInit to hide the image overlay once GL is ready.
     */
    public final static int MSG_WHAT_REC_EXTERNAL  = 1;
    public final static int MSG_WHAT_REC_TPEG      = 2;
    public final static int MSG_WHAT_GVOICE_START      = 3;
    public final static int MSG_WHAT_GVOICE_END        = 4;
    public final static int MSG_WHAT_WIFIINI_STATUS    = 5;
    public final static int MSG_WHAT_DAYNIGHT          = 6;
    public final static int MSG_WHAT_START_NAVI_INIT   = 7;

    /**
     * SND ids arrive from the engine through SendMsgFromAtlan, and REC ids are passed into
     * nativeReceiveMsgData. STREAM_ADA_GUIDE is passed as the stream type of every audio focus
     * request.
     */
    public final static int ATLAN_SND_GVOICE_START     = 3;
    public final static int ATLAN_SND_GVOICE_END       = 4;
    public final static int ATLAN_SND_NAVI_INIT        = 17;
    public final static int ATLAN_REC_GUIDE_END        = 1010;
    public final static int ATLAN_REC_ONLINE_STATE     = 1065;
    public final static int STREAM_ADA_GUIDE = 15;

    /**
     * onDestroy and Quit treat a non-null mNMEAService or mfilter as proof that naviInitilize got
     * far enough to start the service or register the receiver.
     */
    private static Intent mNMEAService = null;
    private static IntentFilter mfilter = null;
    private static TelephonyManager mTelephonyManager = null;
    private static int mScreenWidth  = 0;
    private static int mScreenHeight = 0;


    /**
     * mbSendNaviStart turns true at the end of naviInitilize and is cleared by startUpgrade. Touch
     * forwarding, back, leave-hint, onStop and onResume do nothing engine-related while it is
     * false. mbStartResume makes the first start skip the resume message (id 1000, param 0).
     */
    private static boolean mbSendNaviStart  = false;
    private static boolean mbStartResume = true;

    /**
     * While mbTeleplonyStatus is true (ringing or off-hook), guidance voice start messages do not
     * request audio focus.
     */
    private static boolean mbAudioFocusGranted  = false;
    private static boolean mbTeleplonyStatus    = false;

    /**
     * Stage code of the current dialog, read by both click listeners. Values used: 1 Upgrade, 2
     * SetUpUpgradeWait, 3 SetUpInProgress, 4 UpgradeComplete, 5 UpgradeError, 6 close only, 7
     * Splash, 8 CautionSD, 9 CautionDataversion.
     */
    private static int indexUpgradedlg          = 0;

    /**
     * NaviPath and PrivateKey come from the vehicle-info service. USBPath is set only when a USB
     * root contains an Atlan directory and otherwise stays null. PrivateKey is null when the VIN
     * is missing or empty.
     */
    private String NaviPath;
    private String USBPath;
    private String PrivateKey;

    private UpgradeDialog mUpgradeDialog;
    /**
     * Reset to -1 by every Showdlg call and filled from the dialog's status when that dialog is
     * dismissed.
     */
    private int  dlgreturnStatus = -1;

    private static Activity mActivity;
    private static Context mContext;
    private static AtlanGLSurfaceView mGLView;
    private static AtlanImageView mImgView;

    /**
     * Set when the engine reports NAVI_INIT through SendMsgFromAtlan. Until then, connectivity
     * broadcasts are not forwarded to the engine.
     */
    private static boolean bNativeInit = false;

    /**
     * Binder proxy, set on connect and set back to null on disconnect. VehicleInfoThread copies it
     * before each use.
     */
    IVehicleInfoService mVI = null;
    private VehicleInfoThread mVehicleInfoThread = null;

    /**
     * Left button, by stage: Upgrade or SetUpUpgradeWait moves to SetUpInProgress (3);
     * UpgradeComplete closes the dialog and starts navigation; UpgradeError and both caution
     * dialogs quit the process.
     */
    private View.OnClickListener leftClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            switch (indexUpgradedlg) {
                case 1:
                case 2:
                    Showdlg("SetUpInProgress", 3);
                    break;
                case 4:
                    Showdlg("", 6);
                    naviInitilize();
                    break;
                case 5:
                case 8:
                case 9:
                    Quit();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Right button, by stage: UpgradeComplete starts navigation as the left button does. In the
     * Upgrade stage it skips the upgrade, quitting when the internal data has no version.dat and
     * starting navigation on the existing data otherwise.
     */
    private View.OnClickListener rightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (indexUpgradedlg) {

                case 4:
                    Showdlg("", 6);
                    naviInitilize();
                    break;

                case 1:
                    File sdVersion = new File(NaviPath + "/version.dat");
                    if (sdVersion.exists() == false) {
                        Showdlg("", 6);
                        Quit();
                    } else {
                        Showdlg("", 6);
                        naviInitilize();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Started once by naviInitilize. It asks the engine once per second whether to exit and calls
     * Quit from this background thread. Quit kills the process, so the loop never runs on
     * afterwards.
     */
    Thread mProgramExitMonitor = new Thread() {
        @Override
        public void run() {

            for(;;)
            {
                if(nativeIsProgramExit() == true) {
                    Quit();
                }
                else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * The handler is created on the main thread, so every case runs there, one message at a time.
     * This is why broadcast and helper-thread data is routed through it before reaching native
     * code.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public synchronized void handleMessage(Message msg) {
            super.handleMessage(msg);
            int iWifiState;
            AudioManager am;

            switch (msg.what) {
                // Posted by checkGLInit once the GL surface is ready. Hiding the image overlay
                // reveals the GL view that sits below it.
                case 0:
                    mImgView.setVisibility(View.INVISIBLE);
                    break;

                // The Bundle keys Param1 to Param4 carry message id, parameter, data size and data
                // bytes, in the order nativeReceiveMsgData takes them.
                case MSG_WHAT_REC_EXTERNAL:
                    Bundle bExt = msg.getData();
                    nativeReceiveMsgData(bExt.getInt("Param1"), bExt.getInt("Param2"), bExt.getInt("Param3"), bExt.getByteArray("Param4"));
                    break;

                case MSG_WHAT_REC_TPEG:
                    Bundle bTpeg = msg.getData();
                    nativeReceiveTPEGData(bTpeg.getInt("Param1"), bTpeg.getInt("Param2"), bTpeg.getInt("Param3"), bTpeg.getByteArray("Param4"));
                    break;

                case MSG_WHAT_GVOICE_START:
                    // Focus is requested only when no call is active and focus is not already
                    // held. Any result other than GRANTED leaves the flag false, so a later start
                    // message asks again.
                    if (mbTeleplonyStatus == false && mbAudioFocusGranted == false) {
                        am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                        int result = am.requestAudioFocus(myFocusListener, STREAM_ADA_GUIDE, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            mbAudioFocusGranted = true;
                        } else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                            mbAudioFocusGranted = false;
                        } else {
                            mbAudioFocusGranted = false;
                        }
                    }

                    break;

                case MSG_WHAT_GVOICE_END:
                    // Abandons focus unconditionally, whether or not it was granted, and clears
                    // the flag.
                    am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                    am.abandonAudioFocus(myFocusListener);
                    mbAudioFocusGranted = false;
                    break;

                case MSG_WHAT_WIFIINI_STATUS:
                    // Maps Wi-Fi state to the online-state message: connected gives param 1,
                    // anything else gives 0.
                    iWifiState = IsConnected();
                    if(iWifiState == 1) {
                        nativeReceiveMsgData(ATLAN_REC_ONLINE_STATE, 1, 0, null);
                    }
                    else {
                        nativeReceiveMsgData(ATLAN_REC_ONLINE_STATE, 0, 0, null);
                    }
                    break;

                case MSG_WHAT_START_NAVI_INIT:
                    naviInitilize();
                    break;

                default:
                    break;
            }
        }

    };

    /**
     * Turns each accepted broadcast into the same Bundle shape and queues it on mHandler, so
     * native receive calls never run on the receiver's thread. naviInitilize registers it with a
     * permission, so only senders holding that permission reach it.
     */
    BroadcastReceiver mBReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String Action = intent.getAction();

            if(Action.equals("kr.mappers.Atlan.RMSG_ATLAN")) {
                AtlanMsgParcel msgParcel = intent.getParcelableExtra("MSG_ATLAN");
                // A broadcast without the expected parcel extra is dropped silently.
                if(msgParcel == null)
                    return;

                Log.e("MainActivity", "[Receiver ExtMsg] MsgID = " + msgParcel.GetMsgID() + ",  Param = " + msgParcel.GetParam() + ", Size = " + msgParcel.GetDataSize());

                Bundle bundleExt = new Bundle();
                bundleExt.putInt("Param1", msgParcel.GetMsgID());
                bundleExt.putInt("Param2", msgParcel.GetParam());
                bundleExt.putInt("Param3", msgParcel.GetDataSize());
                bundleExt.putByteArray("Param4", msgParcel.GetDataArray());
                Message sndExtMsg = Message.obtain(null, MSG_WHAT_REC_EXTERNAL);
                sndExtMsg.setData(bundleExt);

                mHandler.sendMessage(sndExtMsg);
            }
            else if(Action.equals("kr.mappers.Atlan.RMSG_TPEGD")) {

                AtlanTPEGParcel msgTpegParcel = intent.getParcelableExtra("MSG_TPEGD");
                if(msgTpegParcel == null)
                    return;

                Bundle bundleTpeg = new Bundle();
                bundleTpeg.putInt("Param1", msgTpegParcel.GetMsgID());
                bundleTpeg.putInt("Param2", msgTpegParcel.GetParam());
                bundleTpeg.putInt("Param3", msgTpegParcel.GetDataSize());
                bundleTpeg.putByteArray("Param4", msgTpegParcel.GetDataArray());
                Message sndTpegMsg = Message.obtain(null, MSG_WHAT_REC_TPEG);
                sndTpegMsg.setData(bundleTpeg);

                mHandler.sendMessage(sndTpegMsg);
            }

            else if(Action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {

                // Changes that arrive before the engine has reported NAVI_INIT are ignored. At
                // NAVI_INIT, SendMsgFromAtlan posts MSG_WHAT_WIFIINI_STATUS, which sends the
                // current state instead.
                if(bNativeInit == true) {

                    int iWifiStatus = IsConnected();

                    Bundle bundleExt = new Bundle();
                    bundleExt.putInt("Param1", ATLAN_REC_ONLINE_STATE);
                    bundleExt.putInt("Param2", iWifiStatus);
                    bundleExt.putInt("Param3", 0);
                    bundleExt.putByteArray("Param4", null);
                    Message sndExtMsg = Message.obtain(null, MSG_WHAT_REC_EXTERNAL);
                    sndExtMsg.setData(bundleExt);

                    mHandler.sendMessage(sndExtMsg);
                }
            }

            else if(Action.equals("com.ralvivia.displayaudio.navi.action.REQ_DELETE_ROUTE")) {

                // A route-deletion request reaches the engine as GUIDE_END with param 1 and no
                // data.
                Bundle bundleExt = new Bundle();
                bundleExt.putInt("Param1", ATLAN_REC_GUIDE_END);
                bundleExt.putInt("Param2", 1);
                bundleExt.putInt("Param3", 0);
                bundleExt.putByteArray("Param4", null);
                Message sndExtMsg = Message.obtain(null, MSG_WHAT_REC_EXTERNAL);
                sndExtMsg.setData(bundleExt);

                mHandler.sendMessage(sndExtMsg);
            }

            else if(Action.equals("com.ralvivia.displayaudio.system.action.RES_CANCEL_ROUTE") ) {
            }
        }
    };

    /**
     * Every kind of focus loss, including duck-able loss, releases focus entirely. Gain events are
     * ignored.
     */
    private AudioManager.OnAudioFocusChangeListener myFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch(focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    ReleaseAudioFocus();
                    break;
            }
        }
    };


    ServiceConnection viSvcConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Runs on the main thread each time the binding connects, including a reconnect after
            // the service restarts.
            mVI = IVehicleInfoService.Stub.asInterface(binder);

            String sUSB1 = "";
            String sUSB2 = "";

            try {

                // If any remote call throws, the values read before it are kept and the rest keep
                // their previous or default values.
                NaviPath = mVI.getNaviDataPath().toString();
                sUSB1 = mVI.getUSBMemPath(1);
                sUSB2 = mVI.getUSBMemPath(2);

                if(mVI.getVinNumber() == null || mVI.getVinNumber().length() == 0)
                    PrivateKey = null;
                else
                    PrivateKey = mVI.getVinNumber();

            } catch (RemoteException e1) {
                e1.printStackTrace();
            }

            // USB2 is checked after USB1, so when both roots contain an Atlan directory, USBPath
            // ends up as the USB2 root.
            if(sUSB1 != null && sUSB1.length() != 0) {
                File usbPath1 = new File(sUSB1 + "/Atlan/");
                if (usbPath1.isDirectory() == true)
                    USBPath = sUSB1;

            }

            if(sUSB2 != null && sUSB2.length() != 0) {

                File usbPath2 = new File(sUSB2 + "/Atlan/");
                if (usbPath2.isDirectory() == true)
                    USBPath = sUSB2;
            }

            // A new polling thread is created on every connect. onServiceDisconnected stops the
            // previous one.
            mVehicleInfoThread = new VehicleInfoThread();
            mVehicleInfoThread.start();

            // A reconnect while navigation runs only restarts the day/night polling.
            if(mbSendNaviStart)
                return;

            // checkUpgrade returns 1 when USB data is newer and 2 when internal data has no
            // version file. Any exception is treated as 0, which means no upgrade.
            int iret = 0;
            try {
                iret = checkUpgrade();
            } catch (RemoteException | IOException e) {
            }

            if (iret > 0) {
                startUpgrade(iret);
            } else {
                Message msg = mHandler.obtainMessage();
                msg.what = MSG_WHAT_START_NAVI_INIT;
                mHandler.sendMessage(msg);
            }
        }

        // Stops the polling thread. mVI becomes null first, so a poll already in progress skips
        // the remote call.
        public void onServiceDisconnected(ComponentName className) {
            mVI = null;
            mVehicleInfoThread.stopThread();
        }
    };

    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Ringing and off-hook both drop guidance audio focus and block new requests; idle
            // lifts the block.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    mbTeleplonyStatus = false;
                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                    mbTeleplonyStatus = true;
                    ReleaseAudioFocus();
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    mbTeleplonyStatus = true;
                    ReleaseAudioFocus();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Only binds the vehicle-info service. Upgrade checks and engine start wait for
     * onServiceConnected, because they need the paths the service reports. The application context
     * is used here and again for unbind in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mContext = getApplicationContext();
        mActivity = this;

        Intent intent = new Intent("com.ralvivia.displayaudio.system.vehicleinfo.IVehicleInfoService");
        intent.setPackage("com.ralvivia.displayaudio.system");
        mContext.bindService(intent, viSvcConn, BIND_AUTO_CREATE);
    }

    private void ShowSplashDlg(){
        Showdlg( "Splash",7 );
    }

    /**
     * Closes any open dialog and then opens the dialog for the new stage. Stage 6 only closes.
     * Dismiss listeners drive the automatic chain: SetUpUpgradeWait goes to SetUpInProgress, and
     * SetUpInProgress goes to UpgradeComplete on status 1 or UpgradeError on status 2.
     */
    private void Showdlg(String dlgname,int indexdlg) {
    	
    	dlgreturnStatus = -1;

        indexUpgradedlg = indexdlg;

        if(mUpgradeDialog != null)
            mUpgradeDialog.dismiss();

        if(indexdlg != 6) {

            mUpgradeDialog = new UpgradeDialog(this, dlgname, "",
                    leftClickListener, rightClickListener);
            mUpgradeDialog.show();

            mUpgradeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    dlgreturnStatus = mUpgradeDialog.status;

                    if (mUpgradeDialog.Title.equalsIgnoreCase("SetUpInProgress")) {
                        if (dlgreturnStatus == 1) {
                            Showdlg("UpgradeComplete", 4);
                        } else if (dlgreturnStatus == 2) {
                            Showdlg("UpgradeError", 5);
                        }
                    } else if (mUpgradeDialog.Title.equalsIgnoreCase("SetUpUpgradeWait")) {
                        Showdlg("SetUpInProgress", 3);
                    }
                }
            });
        }
    }


    /**
     * Returns 0 unless USB has both version.dat and an Atlan directory and NaviPath exists. It
     * returns 2 when internal version.dat is missing, and 1 when the internal version is lower.
     * For example, USB 1240000 against internal 1230000 gives 1, and equal versions give 0.
     */
    public int checkUpgrade() throws IOException, RemoteException {
        int iRet = 0;

        File usbVersion = new File(USBPath + "/version.dat");
        File usbpath = new File(USBPath + "/Atlan");

        if (usbVersion.exists() && usbpath.exists()) {

            File sd = new File(NaviPath);
            if (sd.exists()) {
                File sdVersion = new File(NaviPath + "/version.dat");
                if (sdVersion.exists()) {

                    int iusbVersion = readVersion(USBPath + "/version.dat");
                    int isdVersion = readVersion(NaviPath + "/version.dat");

                    if (isdVersion < iusbVersion)
                        iRet = 1;
                } else {
                    iRet = 2;
                }
            }
        }
        return iRet;
    }

    /**
     * Returns 1 when internal version.dat is missing. It returns 2 when the stored version differs
     * from the app versionCode and the runnable parts also differ; otherwise it returns 0.
     * Example: versionCode 1230507 with a file value of 1230400 gives runnable 123 on both sides,
     * so 0; a file value of 1240000 gives 124 against 123, so 2.
     */
    public int checkInit() throws IOException, RemoteException {

        int iRet = 0;

        File sdVersion = new File(NaviPath + "/version.dat");

        if (sdVersion.exists()) {

            int isdVersion  = readVersion(NaviPath + "/version.dat");
            int isdRunnableVersion  = readRunnableVersion(NaviPath + "/version.dat");
            int MinimumDataVersion  = 0;

            try {
                PackageInfo i = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                MinimumDataVersion = i.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
            }

            if(isdVersion != MinimumDataVersion) {

                int RunnableMinimumDataVersion = MinimumDataVersion / 10000;

                if (RunnableMinimumDataVersion != isdRunnableVersion)
                    iRet = 2;
            }
        }

        else {
            iRet = 1;
        }

        return iRet;
    }



    /**
     * Clears mbSendNaviStart so touch and lifecycle hooks stop talking to the engine while an
     * upgrade dialog is shown. Stage 1 opens the Upgrade dialog; any other stage opens the wait
     * dialog.
     */
    public void startUpgrade(int Stage) {
    	
        mbSendNaviStart = false;
        if (Stage == 1) //upgrade
        {
            Showdlg("Upgrade", 1);
        }
        else
            Showdlg("SetUpUpgradeWait", 2);
    }

 
    /**
     * Reads integers from the start of the file while they last and returns the last one. A
     * missing file, or one that does not start with an integer, yields 0.
     */
    private int readVersion(String filePath) throws IOException {

        File fVersion = new File(filePath);
        int Version = 0;

        if (fVersion.exists()) {

            Scanner scanner = new Scanner(fVersion);
            while (scanner.hasNextInt()) {
                Version = scanner.nextInt();

            }
            scanner.close();
            return Version;

        } else {
            return 0;
        }
    }

    /**
     * Uses only the first integer. Values above 100000 are reduced to their leading part by
     * dividing by 10000 (1230400 becomes 123); smaller values are returned unchanged.
     */
    private int readRunnableVersion(String filePath) throws IOException {

        File fVersion = new File(filePath);
        int Version = 0;

        if (fVersion.exists()) {

            Scanner scanner = new Scanner(fVersion);
            Version = scanner.nextInt();
            scanner.close();
        }

        if(Version > 100000)
         Version = (Version / 10000);

        return Version;
    }

    /**
     * Overwrites the named file in the app's private files directory as UTF-8. It either returns
     * true or throws the IOException wrapped in a RuntimeException.
     */
    public boolean WriteVersion(String strFileName, String strBuf) {
        try {
            File file = getFileStreamPath(strFileName);
            FileOutputStream fos = new FileOutputStream(file);
            Writer out = new OutputStreamWriter(fos, "UTF-8");
            out.write(strBuf);
            out.close();
            return true;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Refuses to start on missing or mismatched data by showing a caution dialog whose buttons
     * quit. Exceptions from checkInit are logged, and startup continues as if the check had
     * passed.
     */
    protected void naviInitilize() {

        try {
            int iCheckInit = checkInit();

            if (iCheckInit == 1) {
                Showdlg("CautionSD", 8);
                return;
            } else if (iCheckInit == 2) {
                Showdlg("CautionDataversion", 9);
                return;
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Keeps the display on for the whole navigation session.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Stage 7 shows the splash dialog. No click handling exists for stage 7.
        Showdlg("Splash", 7);

        mNMEAService = new Intent(this, AtlanNMEAService.class);
        startService(mNMEAService);

        mTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        mTelephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        mfilter = new IntentFilter();
        mfilter.addAction("kr.mappers.Atlan.RMSG_ATLAN");
        mfilter.addAction("kr.mappers.Atlan.RMSG_TPEGD");
        mfilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mfilter.addAction("com.ralvivia.displayaudio.navi.action.REQ_DELETE_ROUTE");
        mfilter.addAction("com.ralvivia.displayaudio.system.action.RES_CANCEL_ROUTE");

        // Must run before the engine starts, so that engine replies and external messages sent
        // after init are caught. Only senders holding the named permission are delivered.
        registerReceiver(mBReceiver, mfilter, "com.ralvivia.displayaudio.navi.permission.NAVI_MESSAGE", null);

        // The library must be loaded before the first native method call, setSDRoot included, or
        // the call fails with UnsatisfiedLinkError.
        System.loadLibrary("atlan3dv4");
        setSDRoot();

        // With a VIN, the engine is initialised with it; otherwise plain init is used.
        if(PrivateKey != null && PrivateKey.length() != 0)
            nativeInitCarInfo(PrivateKey);
        else
            nativeInit();

        mProgramExitMonitor.start();

        // Broadcasts message id 0 to external listeners. mbSendNaviStart is set right after it, so
        // later touch and lifecycle events reach the engine.
        SendMsgFromAtlan(0, 0, 0, null);
        mbSendNaviStart = true;

        Log.e("MainActivity", "=======================================");
        Log.e("MainActivity", "===== SND_NAVI_START !!!!!");
        Log.e("MainActivity", "=======================================");

        nativeSetHomeBtnHide(false);
        nativeSetExternalMSGHide(false);

        // Relies on setSurfaces having already created mGLView and mImgView. The image overlay
        // stays visible until checkGLInit's thread reports that GL is ready.
        checkGLInit();
        mImgView.setVisibility(View.VISIBLE);

        // mbStartResume is static and shared with onResume. Whichever of the two runs first after
        // start consumes it, and every later run sends the resume message.
        if(mbStartResume) {
            mbStartResume = false;
        }
        else {
            nativeReceiveMsgData(1000, 0, 0, null);
        }

        Log.e("ATLAN30_LOG", "MainActivity.onCreate");

        // Sets the call flag from the current state, because the listener registered above only
        // updates it on state changes.
        int iCallState = mTelephonyManager.getCallState();

        switch (iCallState) {
            case TelephonyManager.CALL_STATE_IDLE:
                mbTeleplonyStatus = false;
                break;

            case TelephonyManager.CALL_STATE_RINGING:
                mbTeleplonyStatus = true;
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
                mbTeleplonyStatus = true;
                break;

            default:
                break;
        }

    }

    /**
     * The engine receives the data path with a trailing slash appended.
     */
    protected void setSDRoot() {
        nativeSetSDRoot(NaviPath + "/");
    }

    /**
     * Adds two full-size layers over the layout: the GL view first and the image view on top of
     * it. The image starts invisible and is shown while GL starts up. Sizes are used as pixel
     * LayoutParams.
     */
    public void setSurfaces(int width, int height) {

        mScreenWidth = width;
        mScreenHeight = height;

        mGLView = new AtlanGLSurfaceView(this);
        FrameLayout.LayoutParams glParams = new FrameLayout.LayoutParams(
                mScreenWidth, mScreenHeight, Gravity.NO_GRAVITY);
        mGLView.setLayoutParams(glParams);
        mGLView.setVisibility(View.VISIBLE);
        addContentView(mGLView, glParams);


        mImgView = new AtlanImageView(this);
        FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(
                mScreenWidth, mScreenHeight, Gravity.NO_GRAVITY);
        mImgView.setLayoutParams(imgParams);
        mImgView.setVisibility(View.INVISIBLE);
        addContentView(mImgView, imgParams);
    }

    /**
     * Always consumes the event. Coordinates and timing are forwarded to the engine only after
     * navigation has started.
     */
    public boolean onTouchEvent(MotionEvent event) {
        int action    = event.getAction();
        long timeMs   = event.getEventTime();
        float touch_x = event.getX();
        float touch_y = event.getY();

        if(mbSendNaviStart)
            nativeAndroidCallBack_touch(action, timeMs, touch_x, touch_y);
        return true;
    }

    /**
     * Starts a new thread on every call. It polls the GL view every 100 ms until its surface
     * reports init, waits a further 400 ms, then posts what 0 to hide the overlay. For example, if
     * the surface is ready after 250 ms, the poll at 300 ms sees it and the overlay hides at about
     * 700 ms.
     */
    protected void checkGLInit() {

        Thread glInitMonitor = new Thread() {
            @Override
            public void run() {
                for(;;)
                {
                    if(mGLView.isGLSFInit() == true)
                        break;
                    else {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mHandler.sendEmptyMessage(0);
            }
        };

        glInitMonitor.start();
    }


    /**
     * Restarts the NMEA service by stopping and starting it. It needs naviInitilize to have
     * created mNMEAService first.
     */
    public static void resetNEMAService() {
        mContext.stopService(mNMEAService);
        mContext.startService(mNMEAService);
    }

    /**
     * super is not called, so Back never finishes the activity. After start, it only tells the
     * engine to hide its home button.
     */
    public void onBackPressed()
    {
        Log.e("ATLAN30_LOG", "onBackPressed");
        if(mbSendNaviStart)
            nativeSetHomeBtnHide(true);
    }

    /**
     * When the user leaves the app, the engine is told to hide its home button. It is asked for
     * its hide mode only if the engine confirms the button is hidden.
     */
    public void onUserLeaveHint()
    {
        super.onUserLeaveHint();

        Log.e("ATLAN30_LOG", "onUserLeaveHint");

        if(mbSendNaviStart) {
            nativeSetHomeBtnHide(true);

            if(nativeIsHomeBtnHide() == true) {
                nativeQueryHideMode();
            }
        }
    }

    protected void onPause() {
        super.onPause();
        Log.e("ATLAN30_LOG", "MainActivity.onPause");
    }

    /**
     * Tells the engine it is stopping: message 1000 with param 2, the counterpart of param 0 sent
     * on resume.
     */
    protected void onStop() {
        super.onStop();

        if(mbSendNaviStart)
            nativeReceiveMsgData(1000, 2, 0, null);
        Log.e("ATLAN30_LOG", "MainActivity.onStop");
    }

    /**
     * Repeats the visual tail of naviInitilize: show buttons, wait for GL, and send the resume
     * message unless this is the first start.
     */
    protected void onResume() {
        super.onResume();


        if(mbSendNaviStart) {
            nativeSetHomeBtnHide(false);
            nativeSetExternalMSGHide(false);

            checkGLInit();
            mImgView.setVisibility(View.VISIBLE);

            if(mbStartResume == true) {
                mbStartResume = false;
            }
            else {
                nativeReceiveMsgData(1000, 0, 0, null);
            }

            Log.e("ATLAN30_LOG", "MainActivity.onResume");
        }
    }

    /**
     * Undoes only what naviInitilize set up, as shown by the non-null fields. The unbind always
     * runs because onCreate always binds.
     */
    protected void onDestroy() {
        if(mNMEAService != null)
            mActivity.stopService(mNMEAService);

        if(mfilter != null)
            mActivity.unregisterReceiver(mBReceiver);

        if(mTelephonyManager != null)
            mTelephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        mContext.unbindService(viSvcConn);

        super.onDestroy();
        Log.e("ATLAN30_LOG", "MainActivity.onDestory");
    }

    protected void onRestart() {
        super.onRestart();
        Log.e("ATLAN30_LOG", "MainActivity.onRestart");
    }

    public void Hide() {
        Log.e("ATLAN30_LOG", "MainActivity.Hide");
    }

    /**
     * Looks at up to 50 running tasks and moves to the front each one whose top activity belongs
     * to this package.
     */
    public void Show() {
        Log.e("ATLAN30_LOG", "MainActivity.Show");

        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(50);

        if (!tasks.isEmpty()) {

            int taskSize = tasks.size();
            for (int i = 0; i < taskSize; i++) {
                ActivityManager.RunningTaskInfo taskinfo = tasks.get(i);
                if (taskinfo.topActivity.getPackageName().equals(mContext.getPackageName())) {
                    am.moveTaskToFront(taskinfo.id, ActivityManager.MOVE_TASK_WITH_HOME);
                }
            }
        }
    }

    /**
     * Callable from the exit monitor thread and from the dialog buttons. Killing the process ends
     * all threads and bindings, so onDestroy may never run after it.
     */
    public void Quit() {

        Log.e("ATLAN30_LOG", "MainActivity.Quit");

        if(mNMEAService != null)
            mActivity.stopService(mNMEAService);

        if(mfilter != null)
            mActivity.unregisterReceiver(mBReceiver);

        mActivity.moveTaskToBack(true);
        mActivity.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Blocks the calling thread, without sleeping, until exactly one removable mount is found. It
     * returns true whenever it returns.
     */
    public static boolean CheckSDMounted() {

        while(true) {

            if (getMicroSDCardDirectory() != null)
                break;
        }

        Log.e("MainActivity", "=======================================");
        Log.e("MainActivity", "===== Atlan S/W SD Card Mount Check !!!");
        Log.e("MainActivity", "=======================================");


        return true;
    }


    /**
     * Keeps only mounts that are listed in the vold file, exist as directories and pass both
     * filters. The i-- after each removal keeps the loop on the element that shifted into that
     * index. The result is non-null only when exactly one mount survives; two cards give null.
     */
    public static String getMicroSDCardDirectory() {

        List<String> mMounts = readMountsFile();
        List<String> mVold = readVoldFile();

        for(int i = 0; i < mMounts.size(); i++) {
            String mount = mMounts.get(i);
            if(!mVold.contains(mount)) {
                mMounts.remove(i--);
                continue;
            }

            File root = new File(mount);
            if(root != null && root.exists() && root.isDirectory()) {
                if(!isAvailableFileSystem(mount)) {
                    mMounts.remove(i--);
                    continue;
                }

                if(!checkMicroSDCard(mount)) {
                    mMounts.remove(i--);
                    continue;
                }
            }
            else {
                mMounts.remove(i--);
                continue;
            }
        }
        return (mMounts.size() == 1) ? mMounts.get(0) : null;
    }

    /**
     * Takes the second whitespace field of each vold block-device line. For example,
     * "/dev/block/vold/179:1 /mnt/ext vfat rw 0 0" yields "/mnt/ext". A read error returns
     * whatever was collected before it.
     */
    private static List<String> readMountsFile() {

        List<String> mMounts = new ArrayList<String>();
        try {
            Scanner scanner = new Scanner(new File("/proc/mounts"));
            while(scanner.hasNext()) {
                String line = scanner.nextLine();
                if(line.startsWith("/dev/block/vold/")) {
                    String element = line.split("[ \t]+")[1];
                    mMounts.add(element);
                }
            }
            scanner.close();

        }catch (Exception e) {
            e.printStackTrace();
        }

        return mMounts;
    }

    /**
     * Takes the third field of each dev_mount line and cuts it at the first colon. For example,
     * "dev_mount sd /mnt/ext:auto x y" yields "/mnt/ext", so it can match the paths from
     * readMountsFile.
     */
    private static List<String> readVoldFile() {

        List<String> mVold = new ArrayList<String>();
        try {
            Scanner scanner = new Scanner(new File("/system/etc/vold.fstab"));
            while(scanner.hasNext()) {
                String line = scanner.nextLine();
                if(line.startsWith("dev_mount")) {
                    String element = line.split("[ \t]+")[2];
                    if(element.contains(":")) {
                        element = element.substring(0, element.indexOf(":"));
                    }
                    mVold.add(element);
                }
            }
            scanner.close();
        }catch(Exception e) {
            e.printStackTrace();
        }
        return mVold;
    }

    // Every mount is accepted; only the size query is performed.
    private static boolean checkMicroSDCard(String fileSystemName) {

        StatFs statFs = new StatFs(fileSystemName);

        long totalSize = (long)statFs.getBlockSize() * (long)statFs.getBlockCount();

        return true;
    }

    /**
     * Rejects any path containing one of the listed system prefixes as a substring, so
     * "/mnt/ext/data" is rejected because it contains "/data". It also rejects the primary
     * external storage path, leaving only secondary mounts.
     */
    private static boolean isAvailableFileSystem(String fileSystemName) {

        boolean available = false;

        String[] unAvailableFileSystemList = { "/dev", "/mnt/asec", "/mnt/obb", "/system", "/data", "/cache", "/efs", "/firmware" };

        for(String name : unAvailableFileSystemList) {
            if(fileSystemName.contains(name))
                return available;
        }

        if(!Environment.getExternalStorageDirectory().getAbsolutePath().equals(fileSystemName))
            available = true;

        return available;
    }

    /**
     * Data bytes are attached to the parcel only when size is positive. Guidance voice start and
     * end are turned into audio focus handling on the main thread. NAVI_INIT triggers the Wi-Fi
     * state push and enables connectivity forwarding. Every message is then broadcast to external
     * listeners.
     */
    public void SendMsgFromAtlan(int mid, int param, int size, byte[] pData) {

        AtlanMsgParcel parcel = new AtlanMsgParcel();

        parcel.SetMsgID(mid);
        parcel.SetParam(param);
        parcel.SetDataSize(size);

        if(size > 0)
            parcel.SetDataArray(pData);

        Log.e("MainActivity", "[SendMsgFromAtlan] MsgID = " + parcel.GetMsgID() + ", Param = " + parcel.GetParam() + ", Size = " + parcel.GetDataSize());

        if(mid == ATLAN_SND_GVOICE_START) {
            Message handlerMsg = Message.obtain(null, MSG_WHAT_GVOICE_START);
            mHandler.sendMessage(handlerMsg);
        }
        else if(mid == ATLAN_SND_GVOICE_END) {
            Message handlerMsg = Message.obtain(null, MSG_WHAT_GVOICE_END);
            mHandler.sendMessage(handlerMsg);
        }

        else if (mid == ATLAN_SND_NAVI_INIT) {
            Message handlerMsg = Message.obtain(null, MSG_WHAT_WIFIINI_STATUS);
            mHandler.sendMessage(handlerMsg);

            bNativeInit = true;
        }
        Intent srcIntent = new Intent("kr.mappers.Atlan.BMSG_ATLAN");
        srcIntent.putExtra("MSG_ATLAN", parcel);
        mContext.sendBroadcast(srcIntent);
    }

    /**
     * Same packaging as SendMsgFromAtlan but with a traffic parcel and action. It causes no local
     * side effects.
     */
    public void SendMsgFromTPEGD(int mid, int param, int size, byte[] pData) {

        AtlanTPEGParcel msg = new AtlanTPEGParcel();

        msg.SetMsgID(mid);
        msg.SetParam(param);
        msg.SetDataSize(size);

        if(size > 0)
            msg.SetDataArray(pData);

        Log.e("MainActivity", "[SendMsgFromTPEGD] MsgID = " + msg.GetMsgID() + ", Param = " + msg.GetParam() + ", Size = " + msg.GetDataSize());

        Intent srcIntent = new Intent("kr.mappers.Atlan.BMSG_TPEGD");
        srcIntent.putExtra("MSG_TPEGD", msg);
        mContext.sendBroadcast(srcIntent);

    }

    /**
     * Sends a broadcast carrying only the action, with no extras.
     */
    public void SendSimpleIntent(String action) {

       Intent srcIntent = new Intent(action);
        mContext.sendBroadcast(srcIntent);
    }

    /**
     * Only Wi-Fi counts. Mobile data or any other network reports 0.
     */
    public int IsConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if(!wifi.isConnected())
            return 0;
        else
            return 1;
    }

    /**
     * Asks the GPS provider to discard its aiding data, forcing a fresh fix.
     */
    public void deleteGpsData() {

        if( ((LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE)) != null ) {

            ((LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE)).sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data", null);
            Log.e("MainActivity", "=======================================");
            Log.e("MainActivity", "===== GPS initilize !!!!!");
            Log.e("MainActivity", "=======================================");
        }
    }

    /**
     * Unlike the handler path, it requests focus even during a call or when focus is already held.
     */
    public void GetAudioFocus() {
        AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        int result = am.requestAudioFocus(myFocusListener, STREAM_ADA_GUIDE, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mbAudioFocusGranted = true;
        }
        else if(result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            mbAudioFocusGranted = false;
        }
        else {
            mbAudioFocusGranted = false;
        }
    }

    /**
     * Shared by the focus-loss listener and the call-state listener. It clears the flag so the
     * next guidance start asks for focus again.
     */
    private void ReleaseAudioFocus() {
        AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(myFocusListener);
        mbAudioFocusGranted = false;
    }

    public void ResponseDeleteRoute() {
        SendSimpleIntent("com.ralvivia.displayaudio.navi.action.RES_DELETE_ROUTE");
    }

    public void RequestSystemCancelRoute() {
        SendSimpleIntent("com.ralvivia.displayaudio.system.action.REQ_CANCEL_ROUTE");
    }

    /**
     * Implemented in the library loaded by naviInitilize. Calling any of these before that load
     * fails with UnsatisfiedLinkError.
     */
    private native boolean nativeIsStateHiden();
    private native boolean nativeIsProgramExit();
    private native boolean nativeIsHomeBtnHide();
    private native boolean nativeIsExternalMSGHide();

    private native boolean nativeSetHomeBtnHide(boolean bHide);
    private native boolean nativeSetExternalMSGHide(boolean bHide);
    private native void nativeQueryHideMode();
    private native void nativeReceiveMsgData(int mid, int param, int size, byte[] pData);
    private native void nativeReceiveTPEGData(int mid, int param, int size, byte[] pData);


    private native void nativeAndroidCallBack_touch(int flags, long when, float x, float y);

    private native void nativeSetTelephoneStatus(boolean bStatus);

    private native void nativeSetSDRoot(String sdroot);
    private native void nativeInit();
    private native void nativeInitCarInfo(String VINNumber);

    /**
     * Polls the vehicle's day/night status every 300 ms and posts MSG_WHAT_DAYNIGHT, with the new
     * value in arg1, only when it changes. The initial -1 makes the first successful read post a
     * message.
     */
    class VehicleInfoThread extends Thread {

        /**
         * volatile, because the main thread changes it while run reads it.
         */
        private volatile boolean isPlay = false;
        private int DayNightStatus = -1;

        public VehicleInfoThread() {
            isPlay = true;
        }

        public void isThreadState(boolean play) {
            isPlay = play;
        }

        /**
         * Inverts isPlay rather than clearing it. From the running state this ends the loop after
         * the current sleep.
         */
        public void stopThread() {
            isPlay = !isPlay;
        }

        public void run() {
            super.run();

            while (isPlay) {

                IVehicleInfoService vi = mVI; // null once the service disconnects
                try {
                    // The remote getter is called twice per change, and the stored and posted
                    // value comes from the second call.
                    if(vi != null && DayNightStatus != vi.getDayNightStatus()) {
                        DayNightStatus = vi.getDayNightStatus();
                        Message msg = mHandler.obtainMessage();
                        msg.what = MSG_WHAT_DAYNIGHT;
                        msg.arg1 = DayNightStatus;
                        mHandler.sendMessage(msg);
                    }

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    }
}

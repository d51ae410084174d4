/*
 * Keeps the GPS provider running so its NMEA sentences reach native code, and watches for that
 * stream stopping. onStartCommand clears any earlier listeners and queues the first monitor tick.
 * Each tick, one second apart, either registers the listeners the first time or checks that a
 * sentence arrived within the last three seconds. When the stream stalls or no LocationManager is
 * available, the monitor calls MainActivity.resetNEMAService and stops rescheduling itself. The
 * NMEA listener forwards every sentence to nativeSendNMEAData and refreshes mPrevGetNMEATick, the
 * time the monitor compares against.
 */
package com.ralvivia.displayaudio.navi;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

public class AtlanNMEAService extends Service {

	private LocationManager mLocationManager;
	private LocationListener mLocationListener;
	private String mGPSProvider;
	private GpsStatus.NmeaListener mNMEAListener;
	/**
	 * Wall-clock time of the last NMEA sentence or of listener registration; zero before
	 * registration.
	 */
	private long mPrevGetNMEATick;
	/**
	 * Set once listeners are registered; before that, monitor ticks try to register instead of
	 * checking for a stall.
	 */
	private boolean mIsGPSInitOnce;


	public Criteria getCriteria() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setSpeedRequired(false);
		criteria.setCostAllowed(false);
		return criteria;
	}

	private final Handler mGPSMonitorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			boolean bCallBreakout;

			bCallBreakout = false;

			// The manager is looked up again on every tick, so a null result on any later tick
			// counts as a failure.
			mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			if (mIsGPSInitOnce == false) {
				if (mLocationManager != null) {
					setNMEAListner();
					mIsGPSInitOnce = true;
					Log.e("ATLAN30_LOG", "NMEA INIT SUC");
				}
			}
			else {
				// is gps service is valid?
				if (mLocationManager != null) {
					if ((mIsGPSInitOnce == true)
							&& ((System.currentTimeMillis()-mPrevGetNMEATick) > 3000)) {
						Log.e("ATLAN30_LOG", "NMEA FAIL");
						//restart NMEA service
						MainActivity.resetNEMAService();
						bCallBreakout = true;
					}
				}
				else {
					Log.e("ATLAN30_LOG", "NMEA FAIL");
					//restart NMEA service
					MainActivity.resetNEMAService();
					bCallBreakout = true;
				}
			}
			// Rescheduling only when no failure was seen means a failure ends the monitor loop
			// until onStartCommand starts a new one.
			if (bCallBreakout == false) {
				mGPSMonitorHandler.sendMessageDelayed(new Message(), 1000);
			}
		}
	};

	@Override
	public void onCreate() {
	}

	@Override
	public int onStartCommand(Intent intent, int flag, int startId) {
		super.onStartCommand(intent, flag, startId);

		// A start on a running instance first drops the listeners and monitor of the earlier one.
		if (mLocationManager != null && mLocationListener != null) {
			mLocationManager.removeUpdates(mLocationListener);
			mLocationManager.removeNmeaListener(mNMEAListener);
		}
		// Dropping queued ticks here keeps two monitor loops from running side by side after a
		// restart.
		mGPSMonitorHandler.removeCallbacksAndMessages(null);

		mLocationManager = null;
		mLocationListener = null;
		mNMEAListener = null;

		mPrevGetNMEATick = 0;
		mIsGPSInitOnce = false;

		startGPSMonitor();

		return START_STICKY;
	}

	public void setNMEAListner(){

		mGPSProvider = LocationManager.GPS_PROVIDER;
		mLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) { }

			@Override
			public void onProviderEnabled(String provider) {}

			@Override
			public void onProviderDisabled(String provider) {}
		};

		// register for GPS location updates
		// Location updates are requested with a 1 ms and 1 m minimum so the GPS provider keeps
		// running and producing NMEA output.
		mLocationManager.requestLocationUpdates(mGPSProvider, 1, 1, mLocationListener);
		mLocationManager.getLastKnownLocation(mGPSProvider);

		mNMEAListener = new GpsStatus.NmeaListener() {
			@Override
			public void onNmeaReceived(long timestamp, String nmea) {
				mPrevGetNMEATick = System.currentTimeMillis();
				nativeSendNMEAData(nmea);
			}
		};

		mLocationManager.addNmeaListener(mNMEAListener);
		// Starting the clock at registration gives the provider three seconds to deliver a first
		// sentence before the monitor reports a stall.
		mPrevGetNMEATick = System.currentTimeMillis();
	}

	public void startGPSMonitor() {
		mGPSMonitorHandler.sendMessageDelayed(new Message(), 1000);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onDestroy(){
		super.onDestroy();
		// should check null because the location manager may not be set up yet
		if (mLocationManager != null && mLocationListener != null) {
			mLocationManager.removeUpdates(mLocationListener);
			mLocationManager.removeNmeaListener(mNMEAListener);
		}
		mGPSMonitorHandler.removeCallbacksAndMessages(null);
	}

	private native void nativeSendNMEAData(String strNMEA);
}

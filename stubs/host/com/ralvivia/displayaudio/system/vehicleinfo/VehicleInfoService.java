/*
 * Stand-in for the car's vehicle-info service: answers what the run gives it, and is bound, as
 * the car's system would be, to the intent that the navigation app binds.
 */
package com.ralvivia.displayaudio.system.vehicleinfo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

public class VehicleInfoService extends IVehicleInfoService.Stub {
    public static final String PACKAGE = "com.ralvivia.displayaudio.system";

    private final String naviDataPath;
    private final String usb1;
    private final String usb2;
    private final String vin;
    private final int dayNightStatus;

    public VehicleInfoService(String naviDataPath, String usb1, String usb2, String vin, int dayNightStatus) {
        this.naviDataPath = naviDataPath;
        this.usb1 = usb1 == null ? "" : usb1;
        this.usb2 = usb2 == null ? "" : usb2;
        this.vin = vin;
        this.dayNightStatus = dayNightStatus;
    }

    /** Makes this service the one that binding the vehicle-info intent connects to. */
    public void bindTo(Application application) {
        Intent intent = new Intent(IVehicleInfoService.class.getName()).setPackage(PACKAGE);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(PACKAGE, getClass().getName()), this);
    }

    @Override
    public String getNaviDataPath() {
        return naviDataPath;
    }

    @Override
    public String getUSBMemPath(int slot) {
        return slot == 1 ? usb1 : slot == 2 ? usb2 : "";
    }

    @Override
    public String getVinNumber() {
        return vin;
    }

    @Override
    public int getDayNightStatus() {
        return dayNightStatus;
    }
}

/*
 * Stand-in for the car system's vehicle-info service interface, which the car's system ships and
 * this project does not hold. It has only what the navigation app calls: Stub.asInterface, for a
 * binder that the service hands over in this process, and the four queries.
 */
package com.ralvivia.displayaudio.system.vehicleinfo;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IVehicleInfoService extends IInterface {

    /** The folder that holds the navigation data (version.dat and Atlan/). */
    String getNaviDataPath() throws RemoteException;

    /** The mount folder of the USB memory in the given slot (1 or 2), "" where none. */
    String getUSBMemPath(int slot) throws RemoteException;

    /** The car's VIN, "" or null where the car gives none. */
    String getVinNumber() throws RemoteException;

    /** The car's day/night lighting status. */
    int getDayNightStatus() throws RemoteException;

    abstract class Stub extends Binder implements IVehicleInfoService {
        private static final String DESCRIPTOR = "com.ralvivia.displayaudio.system.vehicleinfo.IVehicleInfoService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IVehicleInfoService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder that is not local gives null here, where generated AIDL code would wrap it
            // in a Proxy.
            return (IVehicleInfoService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

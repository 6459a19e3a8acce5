// Stand-in for the DCS quote service's binder interface (com.htc.dcs.service.stock); it serves
// callers in the same process only.
package com.htc.dcs.service.stock;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IStockService extends IInterface {
    void scheduleService(String key, String serviceCode, StockServiceCallback callback, int period,
            int cache, Bundle[] params, int priority) throws RemoteException;

    void unscheduleService(String key, String serviceCode) throws RemoteException;

    abstract class Stub extends Binder implements IStockService {
        private static final String DESCRIPTOR = "com.htc.dcs.service.stock.IStockService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IStockService asInterface(IBinder binder) {
            // Only a binder from this process is accepted: another process's binder gives null
            // here, since there is no proxy or onTransact as AIDL-generated stubs have.
            return binder == null ? null : (IStockService) binder.queryLocalInterface(DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }
    }
}

// Stand-in for the DCS quote service's reply interface (com.htc.dcs.service.stock).
package com.htc.dcs.service.stock;

import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;

public interface StockServiceCallback {
    void receiveDCSResult(String serviceCode, Bundle[] result) throws RemoteException;

    abstract class Stub extends Binder implements StockServiceCallback {
    }
}

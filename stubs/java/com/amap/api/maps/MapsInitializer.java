// Stand-in for the AMap (Gaode) map SDK: only the members the app calls; nothing is drawn.
package com.amap.api.maps;

import android.content.Context;
import android.os.RemoteException;

public class MapsInitializer {
	public static void initialize(Context context) throws RemoteException {
	}
}

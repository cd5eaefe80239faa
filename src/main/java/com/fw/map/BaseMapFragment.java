package com.fw.map;

import android.app.Fragment;

/**
 * The fragment that MapFragment2 and the vendor views are built on.
 */
public abstract class BaseMapFragment extends Fragment {
}

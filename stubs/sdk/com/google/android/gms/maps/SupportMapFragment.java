// Stand-in for the map SDK's SupportMapFragment: the map SDK is not served in a support-library build.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A support Fragment whose view is an empty FrameLayout standing for the map. Its GoogleMap is
 * made with the view; getMapAsync hands the map to the callback on the main thread once the view
 * is created and laid out, so that the map's projection has the view's size.
 */
public class SupportMapFragment extends Fragment {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        if (map == null)
            map = new GoogleMap(view);
        else
            map.view = view;
        for (OnMapReadyCallback callback : pending)
            deliver(callback);
        pending.clear();
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null)
            pending.add(callback);
        else
            deliver(callback);
    }

    private void deliver(final OnMapReadyCallback callback) {
        if (map.view.isLaidOut()) {
            post(callback);
            return;
        }
        map.view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                v.removeOnLayoutChangeListener(this);
                post(callback);
            }
        });
    }

    private void post(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}

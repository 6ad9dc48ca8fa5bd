/*
 * Wraps a shared Popup around a grid of selectable networks and hands the chosen ids to a
 * SelectionListener. A null mode is search mode, where validating stores the selection, closes the
 * popup and notifies at once. Any other mode routes validation through a confirmation screen in
 * the same popup, whose negative button returns to the grid and whose positive button stores,
 * closes and notifies. getSelectedIds returns the initial list until one of these validations
 * replaces it.
 */
package com.raltetec.utils;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltetec.app.R;
import com.raltetec.model.Network;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The NetworksPopup handles a GridView of Networks. It encapsulates its own Popup.
 */

public class NetworksPopup {
   private final Popup popup;
   private final View view;
   /**
    * Held weakly so the popup does not keep a destroyed activity alive; showConfirmDialog does
    * nothing once the activity has been collected.
    */
   private WeakReference<Activity> activityRef;
   private final View.OnClickListener clickListener;
   private SelectionListener listener;

   private NetworkAdapter adapter;
   private ArrayList<Integer> selectedIds;

   private final Boolean mode; // null = search mode


   public NetworksPopup(Activity activity, Popup popup, ArrayList<Integer> selectedIds, Boolean mode, View.OnClickListener listener) {
      view = activity.getLayoutInflater().inflate(R.layout.edit_profile_networks, null);
      activityRef = new WeakReference<>(activity);
      clickListener = listener;

      GridView grid = (GridView) view.findViewById(R.id.networks);

      // Top
      if (mode != null && !mode) {
         // Only mode false shows this view, and a click on it goes to the constructor's click
         // listener if one was given.
         View wipView = view.findViewById(R.id.more_networks_as_a_wip);
         wipView.setVisibility(View.VISIBLE);

         // adjust the grid margins
         RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) grid.getLayoutParams();
         // Top and bottom grid margins of 16 dp and 84 dp are converted to pixels for this screen.
         lp.setMargins(0, AppUtils.dpToPx(activity, 16), 0, AppUtils.dpToPx(activity, 84));
         grid.setLayoutParams(lp);

         if (listener != null) {
            wipView.setOnClickListener(listener);
         }
      } else if (mode == null) {
         // search mode
         TextView info = (TextView) view.findViewById(R.id.networks_info);
         info.setText(R.string.networks_search_info);
      }

      // Filter networks (eventually)
      ArrayList<Network> filteredNetworks = Network.getFilteredSorted(mode);
      // The grid lists the networks returned for this mode, and the adapter keeps track of which
      // ids are selected.
      adapter = new NetworkAdapter(filteredNetworks);
      grid.setAdapter(adapter);

      // Button
      Button validateBtn = (Button) view.findViewById(R.id.validate_btn);
      validateBtn.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // This reads the constructor's mode argument captured by the listener; the field of
            // the same name is only assigned at the end of the constructor.
            if (mode == null) {
               // search mode, just validate
               NetworksPopup.this.selectedIds = adapter.getSelectedIds();

               // close popup
               NetworksPopup.this.popup.dismiss();

               if (NetworksPopup.this.listener != null) {
                  NetworksPopup.this.listener.onSelected(NetworksPopup.this.selectedIds);
               }
            } else {
               // wants to confirm its selection
               showConfirmDialog();
            }
         }
      });

      // Set values
      this.selectedIds = selectedIds;
      // The adapter starts with the caller's list checked, and the same list is stored as the
      // current selection until a validation replaces it.
      adapter.setSelectedIds(selectedIds);
      // Both final fields are set last; the click handlers above read popup only when clicked,
      // after construction has finished.
      this.popup = popup;
      this.mode = mode;
   }

   /**
    * Step 2
    */
   private void showConfirmDialog() {
      Activity activity = activityRef.get();
      if (activity == null) {
         return;
      }

      View confirmView = activity.getLayoutInflater().inflate(R.layout.confirm_networks, null);

      // edit popup
      popup.setTitle(R.string.validating_my_badges);
      popup.setView(confirmView);
      popup.setBtnsVisibility(View.VISIBLE);
      popup.setOnNegative(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Going back re-shows the grid view and hides the buttons again; the adapter still
            // holds the choices made before.
            showNetworks();
         }
      });
      popup.showNegativeBtn();
      popup.setOnPositive(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            selectedIds = adapter.getSelectedIds();

            // close popup
            NetworksPopup.this.popup.dismiss();

            if (listener != null) {
               listener.onSelected(selectedIds);
            }
         }
      });
   }

   /**
    * Opens the view validating the networks choice.
    */
   public void showNetworks() {
      // edit popup
      popup.setTitle(mode!=null ? R.string.my_networks : R.string.networks);
      popup.setView(view);
      popup.setBtnsVisibility(View.GONE);

      popup.show(activityRef.get());
   }

   /**
    * Opens the view validating the networks choice, with a specific from activity.
    */
   public void showNetworksFrom(Activity activity) {
      popup.setTitle(mode!=null ? R.string.my_networks : R.string.networks);
      popup.setView(view);
      popup.setBtnsVisibility(View.GONE);

      // Unlike showNetworks(), this shows the popup from the given activity.
      popup.show(activity);
   }


   /**
    * A Callback to return data from a Dialog
    */
   public interface SelectionListener {
      void onSelected(ArrayList<Integer> selectedIds);
   }

   /**
    * SET METHODS
    */
   public void setListener(SelectionListener listener) {
      this.listener = listener;
   }

   /**
    * GET METHODS
    */
   public ArrayList<Integer> getSelectedIds() {
      return selectedIds;
   }
}

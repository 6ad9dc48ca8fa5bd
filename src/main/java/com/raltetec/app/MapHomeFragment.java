package com.raltetec.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.raltetec.api.GetActorsRequest;
import com.raltetec.model.Actor;
import com.raltetec.model.Entity;
import com.raltetec.model.User;
import com.raltetec.utils.ActorClusterItem;
import com.raltetec.utils.ActorsView;
import com.raltetec.utils.AppUtils;
import com.raltetec.utils.CustomButton;
import com.raltetec.utils.LocationTracker;
import com.raltetec.utils.ActorListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows actors either clustered on a map or in a pager of lists. Map mode means the pager is
 * hidden. The map fragment is created the first time the map is shown, and onMapReady runs again
 * on every actor load to redraw the markers.
 */
public class MapHomeFragment extends Fragment implements OnMapReadyCallback
{
	// handle internal state
	private ActorsView actorsView;
	private AppCompatImageButton locateButton;
	private CustomButton clearFilterButton;
	/**
	 * True until the first onMapReady. It guards the one-time camera, permission and listener
	 * setup, and tells showLocation whether the map can be moved directly.
	 */
	private boolean firstMapReady = true;

	GetActorsRequest actorsRequest;
	private LocationTracker locationHelper;
	private ActorPagerAdapter pagerAdapter;
	private SupportMapFragment mapFragment;
	private HashMap<Marker, Actor> markerToActor = new HashMap<>();
	/**
	 * Holds one circle for each User drawn as a single marker, so the circle can be removed when
	 * that item collapses into a cluster.
	 */
	private HashMap<Actor, Circle> actorToMarker = new HashMap<>();

	// late references
	private View rootView, gpsDisabledView, mapInfoPopup;
	// set if we are returning from a pager item, this prevents
	// the page from getting refreshed unnecessarily
	private boolean returningFromActor = false;
	private BitmapDescriptor woMarkerIcon, wiMarkerIcon;
	private ClusterManager<ActorClusterItem> clusterManager;

	public static MapHomeFragment newInstance()
	{
		return new MapHomeFragment();
	}

	private boolean isMapMode()
	{
		return actorsView.getVisibility() == View.GONE;
	}
	
	private void showActorsView() 
	{
		// hide map
		actorsView.setVisibility(View.VISIBLE);
		
		// reapply the current filter
		applyFilter(getFilterIntent());
	}
	
	private void showMap() 
	{
		// This can run from showLocation or onCreateView, and the fragment transaction below needs
		// the activity.
		if (getActivity() == null) return;
		actorsView.setVisibility(View.GONE);

		// update filter button
		updateClearFilterButton();

		// The map fragment is added only once. Later switches back to map mode just pass the
		// visible bounds to the pager adapter.
		if(mapFragment == null) {
			// get map
			mapFragment = SupportMapFragment.newInstance();
			mapFragment.getMapAsync(this);
			// register Map fragment on to active fragment
			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			// move transaction toward setting our map fragment
			// in the map wrapper (map_wrapper)
			transaction.add(R.id.map_wrapper, mapFragment);
			// wait for call to onMapReady
			transaction.commit();
		} else
			syncLocation();

		loadActors();
	}

	private void loadActors() {
		// Cancel any earlier request so its late result cannot overwrite the actors loaded for a
		// newer location or filter.
		if (actorsRequest != null)
			actorsRequest.cancel(true);

		LatLng loc = locationHelper.getLastLatLng();
		// With no known position, actors are requested around the default location.
		if (loc == null) loc = defaultLocation();

		actorsRequest = new GetActorsRequest(getActivity(), loc, getFilterIntent());
		actorsRequest.setActorsListener(new GetActorsRequest.ActorsListener() {
			@Override
			public void onActorsLoaded(ArrayList<Actor> actors) {
				// Stored before asking for the map so that onMapReady, through updateMarkers,
				// draws this list.
				MapHomeFragment.this.actors = actors;

				// wait for map to be loaded before setting the markers
				mapFragment.getMapAsync(MapHomeFragment.this);
			}
		});
		actorsRequest.execute();
	}

	private void updateClearFilterButton() {
		Intent filterIntent = getFilterIntent();
		// With no filter set, the button is hidden in both modes.
		boolean showClearFilter = filterIntent != null;
		if (showClearFilter) {
			boolean langFilter = filterIntent.hasExtra("langs");

			// a lang filter always applies to both tabs so show the button,
			// otherwise dont show the button in map mode
			if (!langFilter && isMapMode())
				showClearFilter = false;
		}

		// update the clear filter visibility
		clearFilterButton.setVisibility(showClearFilter ? View.VISIBLE : View.GONE);
	}

	private void syncLocation() {
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap map) {
				// Keeps the pager's lists scoped to the area the map currently shows.
				pagerAdapter.setBoundsFilter(map.getProjection().getVisibleRegion().latLngBounds);
			}
		});
	}

	private LatLng defaultLocation() {
		return new LatLng(47.9025, 1.9090); //around centre of France
	}
	
	private void hideMapInfoPopup()
	{
		mapInfoPopup.setVisibility(View.GONE);
	}

	private LatLng pendingLocation = null;
	private ArrayList<Actor> actors = null;
	/**
	 * One IconGenerator and one count view are shared by every Entity marker. The count text must
	 * be set before makeIcon, which turns the current view into the bitmap.
	 */
	private class ActorClusterRenderer extends DefaultClusterRenderer<ActorClusterItem>
	{
		private final GoogleMap map;
		private final IconGenerator iconGenerator;
		private final TextView countView;

		ActorClusterRenderer(GoogleMap map) {
			super(getActivity(), map, clusterManager);
			FragmentActivity act = getActivity();
			this.map = map;

			iconGenerator = new IconGenerator(getActivity().getApplicationContext());
			// setup the views for markers with counts
			countView = new TextView(act);
			countView.setText("1");
			countView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

			countView.setBackgroundResource(R.drawable.notification_circle);
			countView.setGravity(Gravity.CENTER);
			countView.setPadding(0, 0, 0, AppUtils.toPx(act, 2));
			countView.setTextColor(ContextCompat.getColor(act, android.R.color.white));
			int sz = AppUtils.toPx(act, 16);
			countView.setLayoutParams(new FrameLayout.LayoutParams(sz, sz));

			iconGenerator.setContentView(countView);

			Drawable iconDrawable = ContextCompat.getDrawable(act, R.drawable.marker_wip);
			iconGenerator.setBackground(iconDrawable);
		}

		@Override
		protected void onClusterRendered(Cluster<ActorClusterItem> cluster, Marker marker)
		{
			// remove circles for items before we render the cluster
			// items collapsing into a cluster should lose the circle,
			// items breaking out of the cluster should regain their circle
			for (ActorClusterItem item : cluster.getItems()) {
				if (actorToMarker.containsKey(item.getActor()))
				{
					actorToMarker.get(item.getActor()).remove();
					actorToMarker.remove(item.getActor());
				}
			}

			super.onClusterRendered(cluster, marker);
		}

		@Override
		protected void onBeforeClusterItemRendered(ActorClusterItem item, MarkerOptions markerOptions) {
			Actor actor = item.getActor();
			FragmentActivity act = getActivity();
			if (act == null) return;

			if (actor instanceof Entity) {
				Integer numberOfEmployees = ((Entity) actor).getNbWip();
				// Zero employees gives a marker without the count badge.
				if (numberOfEmployees.equals(0)) {
					countView.setVisibility(View.GONE);
				} else {
					countView.setVisibility(View.VISIBLE);
					countView.setText(numberOfEmployees.toString());
				}

				markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon()));
			} else if (actor instanceof User) {
				String status = ((User) actor).getStatus();
				// replace icon to the custom one
				if (!status.equals("WIP")) {
					markerOptions.anchor(0.5f, .5f);
					markerOptions.icon(status.equals("WO") ? woMarkerIcon : wiMarkerIcon);

					// add a background circle
					CircleOptions circleOptions = new CircleOptions();
					circleOptions.center(actor.getLatLng());
					// WO users get a red halo, and every other non-WIP status gets yellow.
					circleOptions.fillColor(ContextCompat.getColor(act, status.equals("WO") ? R.color.redTransparent : R.color.yellowTransparent));
					circleOptions.strokeWidth(0f);
					// CircleOptions radius is in metres, so the halo covers 100 m on the ground at
					// any zoom.
					circleOptions.radius(100.0);

					// need to keep track of the markers/actor links for when we need to clear later
					Circle circleMarker = map.addCircle(circleOptions);
					actorToMarker.put(actor, circleMarker);
				}
			}
		}

		/**
		 * A lone item therefore keeps its own actor icon instead of a cluster bubble.
		 */
		@Override
		protected boolean shouldRenderAsCluster(Cluster<ActorClusterItem> cluster) {
			// Always render clusters with more than 1 item.
			return cluster.getSize() > 1;
		}
	}

	/**
	 * Wires the views and listeners. The location tracker is obtained here, so onResume and
	 * loadActors depend on this having run.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_home, container, false);
		actorsView = rootView.findViewById(R.id.actors);
		clearFilterButton = rootView.findViewById(R.id.clear_filter_btn);
		clearFilterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clearing the filter refreshes the current page. In map mode the pager first gets
				// the current map bounds, then the actors are reloaded without a filter.
				applyFilter(null);

				if (isMapMode()) {
					mapFragment.getMapAsync(new OnMapReadyCallback() {
						@Override
						public void onMapReady(GoogleMap googleMap) {
							pagerAdapter.setBoundsFilter(googleMap.getProjection().getVisibleRegion().latLngBounds);
							loadActors();
                        }
					});
				}
			}
		});

		// prepare adapters
		pagerAdapter = new ActorPagerAdapter(this, new ActorListener() {
			@Override
			public void onActorChosen(Actor actor) {
				// Set so the next onResume skips its refresh for this return.
				returningFromActor = true;
			}
		});
		actorsView.setAdapter(pagerAdapter);

		// refresh the page when it is selected
		actorsView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {}

			@Override
			public void onPageSelected(int i)
			{
				// A page is refreshed only when it is selected.
				pagerAdapter.loadPage(i);
			}

			@Override
			public void onPageScrollStateChanged(int i) {}
		});


		// init popups
		gpsDisabledView = rootView.findViewById(R.id.gps_disable);
		// response to enabling gps
		Button gpsBtn = rootView.findViewById(R.id.gps_enable_btn);
		gpsBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent gpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Coming back from the settings screen runs onResume, which checks the location
                // providers again and hides the prompt once one is enabled.
                startActivityForResult(gpsIntent, 50);            
			}
		});

		// prepare popup & popup btn
		mapInfoPopup = rootView.findViewById(R.id.map_infos_popup);
		// Touching the dimmed background hides the popup and consumes the event.
		mapInfoPopup.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				// hide on touching the background
				hideMapInfoPopup();
				v.performClick(); // fix lint warning
				return true;
			}
		});
		mapInfoPopup.findViewById(R.id.map_popup_content).setOnTouchListener(
				new View.OnTouchListener() {

					@SuppressLint("ClickableViewAccessibility")
					@Override
					public boolean onTouch(View v, MotionEvent motionEvent) {
						// avoid hiding the popup when touching the contents box
						return true;
					}
				});

		AppCompatImageButton closePopupButton = mapInfoPopup.findViewById(R.id.close_map_infos_popup);
		closePopupButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hideMapInfoPopup();
			}
		});
		Button helpButton = rootView.findViewById(R.id.map_help_btn);
		helpButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mapInfoPopup.setVisibility(View.VISIBLE);    
			}
		});

		locateButton = rootView.findViewById(R.id.map_loc_btn);
		
		// get the location tracker
		locationHelper = LocationTracker.getInstance(getActivity().getApplication());

		// Set when showLocation ran before this view existed. Switching to map mode now loads the
		// map, and onMapReady then moves to the location.
		if (pendingLocation != null)
			showMap();

		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Codes from activities started by a fragment carry the fragment's index above the low 16
		// bits. Masking leaves the fragment's own code; for example, 0x0001000C becomes 12.
		requestCode &= 0xFFFF;
		
		// results from the profile or entity screens
		if (requestCode == 11 || requestCode == 12) {
			// Results that carry no actor are ignored.
			if (data == null || !data.hasExtra("mActor")) return;

			Actor actor = (Actor)data.getSerializableExtra("mActor");
			pagerAdapter.onActorUpdated(requestCode, actor);
		}
	}
	
	/**
	 * The button shows the mode that comes next: the list icon while the map is up, the compass
	 * icon while the lists are up.
	 */
	public void toggleView(AppCompatImageView compassButton) {
		int newSrc;
		if (!isMapMode()) {
			showMap();
			newSrc = R.drawable.list_btn;
		} else {
			showActorsView();
			newSrc = R.drawable.compass_btn;
		}

		compassButton.setImageResource(newSrc);

	}

	/**
	 * Runs once after the map fragment loads and again every time actors load. Only the first call
	 * does the setup, and every call redraws the markers.
	 */
	@Override
	public void onMapReady(GoogleMap map)
	{
		// once map is loaded add gps location / restrictions
		if(firstMapReady) {
			// indicate ready and do initial setup tasks
			firstMapReady = false;
			map.setMaxZoomPreference(19.0f);

			// check location permissions
			if (getActivity() != null && (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
					ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
				map.setMyLocationEnabled(true);
				map.getUiSettings().setMyLocationButtonEnabled(false);
			}

			// move camera to current location
			LatLng loc = pendingLocation;
			if (loc == null)
				loc = locationHelper.getLastLatLng();

			if (loc != null) {
				// A location from showLocation opens at zoom 19 and is consumed. The last tracked
				// position opens at zoom 8. With neither, the default location shows at zoom 7.
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, pendingLocation != null ? 19 : 8));
				pendingLocation = null;
			} else
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLocation(), 7));

			// Get the markers
			wiMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker_wi);
			woMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker_wo);

			// listen for locate button
			locateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mapFragment.getMapAsync(new OnMapReadyCallback() {
						@Override
						public void onMapReady(GoogleMap googleMap) {
							LatLng loc = locationHelper.getLastLatLng();
							if (loc != null)
								googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, 8));
							else
								Toast.makeText(getActivity(), R.string.unkown_position, Toast.LENGTH_LONG).show();
						}
					});
				}
			});

			// listen for map movement
			map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
				@Override
				public void onCameraMove() {
					syncLocation();
				}
			});

			// update the pager adapter
			pagerAdapter.setBoundsFilter(map.getProjection().getVisibleRegion().latLngBounds);
		}

		// refresh the markers
		updateMarkers(map);
	}

	/**
	 * Rebuilds the clustered markers from actors. The cluster manager and its renderer are created
	 * once, bound to this map and its listeners, and reused by later calls.
	 */
	private void updateMarkers(GoogleMap map) {
		FragmentActivity act = getActivity();
		if (act == null) return;

		map.clear();

		markerToActor.clear();
		if (clusterManager == null) {
			clusterManager = new ClusterManager<>(act, map);
			clusterManager.setRenderer(new ActorClusterRenderer(map));

			clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<ActorClusterItem>() {
				@Override
				public boolean onClusterClick(final Cluster<ActorClusterItem> cluster) {
					// An empty cluster is left to the map's default handling.
					if (cluster.getSize() == 0) return false;

					// wait on map for next draw to calculate the bounds and zoom onto them
					mapFragment.getMapAsync(new OnMapReadyCallback() {
						@Override
						public void onMapReady(GoogleMap googleMap) {
							// boundsWest and boundsEast track the smallest and largest latitude,
							// and boundsNorth and boundsSouth track the largest and smallest
							// longitude. Southwest is therefore (min lat, min lng) and northeast
							// is (max lat, max lng).
							Double boundsWest = null, boundsNorth = null, boundsEast = null, boundsSouth = null;
							for (ActorClusterItem item : cluster.getItems()) {
								LatLng pos = item.getPosition();

								if (boundsWest == null) {
									// initial
									boundsWest = boundsEast = pos.latitude;
									boundsNorth = boundsSouth = pos.longitude;
									continue;
								}

								if (pos.latitude < boundsWest)
									boundsWest = pos.latitude;

								if (pos.latitude > boundsEast)
									boundsEast = pos.latitude;

								if (pos.longitude > boundsNorth)
									boundsNorth = pos.longitude;

								if (pos.longitude < boundsSouth)
									boundsSouth = pos.longitude;
							}

							// When every item sits on one point the bounds are empty, so that case
							// zooms to 12 on the point. Otherwise the bounds are fitted with 64
							// padding passed through AppUtils.toPx.
							if (boundsWest != null) {
								LatLng southwest = new LatLng(boundsWest, boundsSouth);
								LatLng northeast = new LatLng(boundsEast, boundsNorth);

								// move the camera to view all items
								if (southwest.equals(northeast))
									googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(southwest, 12));
								else
									googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(southwest, northeast), AppUtils.toPx(getActivity(), 64)));
							}
						}
					});

					// Consumes the click so only this zoom runs.
					return true;
				}
			});
			clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<ActorClusterItem>() {
				@Override
				public boolean onClusterItemClick(ActorClusterItem item) {
					Actor actor = item.getActor();
					// Anything that is not a User opens as an entity. Both screens receive the
					// actor in the "mActor" extra, the same key onActivityResult reads.
					if (actor instanceof User) {
						Intent intent = new Intent(rootView.getContext(), ProfileActivity.class);
						intent.putExtra("mActor", actor);
						startActivityForResult(intent, 11);
					} else {
						Intent intent = new Intent(rootView.getContext(), EntityActivity.class);
						intent.putExtra("mActor", actor);
						startActivityForResult(intent, 12);
					}

					// Keeps the next onResume from refreshing the page and reloading actors on
					// return.
					returningFromActor = true;
					return true;
				}
			});
			map.setOnCameraIdleListener((GoogleMap.OnCameraIdleListener) clusterManager);
			map.setOnMarkerClickListener((GoogleMap.OnMarkerClickListener) clusterManager);
		} else
			clusterManager.clearItems();

		// Until the first load completes there is nothing to add.
		if (actors == null) return;

		for (int i = 0; i < actors.size(); i++) {
			Actor actor = actors.get(i);
			// An actor without a position cannot be placed on the map.
			if (actor.getLatLng() == null) continue;

			// skip WIP users for the map
			if (!((actor instanceof Entity) || !((User)actor).getStatus().equals("WIP"))) continue;

			clusterManager.addItem(new ActorClusterItem(actor));
		}

		clusterManager.cluster();
	}

	/**
	 * Moves the map to the given location. If the map hasn't been initialised yet it will store the location to be
	 * moved to when the map loads
	 * @param location to be shown
	 */
	public void showLocation(LatLng location) {
		// switch tab if necessary
		if (actorsView != null && !isMapMode())
			showMap();

		// show the location
		pendingLocation = location;
		// Before the first onMapReady, the initial setup moves to pendingLocation at zoom 19.
		// After it, the move is queued here instead.
		if (!firstMapReady) {
			mapFragment.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					// Nothing to do if another callback already used the location.
					if (pendingLocation == null) return;

					// move to location if one pending
					googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pendingLocation, 19));
					pendingLocation = null;
				}
			});
		}
	}

	public int getCurrentTab() {
		return actorsView.getCurrentItem();
	}

	public Intent getFilterIntent() {
		return pagerAdapter.getFilters();
	}

	/**
	 * A filter carries its own tab in the "tab" extra, defaulting to 0. A null filter clears the
	 * filter and keeps the current tab. In both cases the current page is refreshed.
	 */
	public void applyFilter(Intent filterIntent) {
		// make sure we're on the right tab for the filter
		if (filterIntent != null)
			actorsView.setCurrentItem(filterIntent.getIntExtra("tab", 0));

		pagerAdapter.setFilters(filterIntent);
		pagerAdapter.loadPage(actorsView.getCurrentItem());

		// update the filter icon
		updateClearFilterButton();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Location updates restart on every resume.
		locationHelper.startLocationUpdates();
		// With no provider enabled, the GPS prompt shows and no refresh is made.
		if (!locationHelper.isAnyProviderEnabled())
			gpsDisabledView.setVisibility(View.VISIBLE);
		else {
			gpsDisabledView.setVisibility(View.GONE);

			// The flag is consumed once, so only the first resume after an actor screen skips the
			// refresh.
			if (returningFromActor) {
				// just updated the single page so no need to refresh
				returningFromActor = false;
			} else {
				if (locationHelper.getLastLatLng() != null) {
					// if we already have a location just refresh the current page
					pagerAdapter.loadPage(actorsView.getCurrentItem());
				} else {
					// With no position yet, the page refresh waits for the tracker's first
					// location.
					locationHelper.setCallback(new LocationTracker.LocationCallback() {
						@Override
						public void onLatLngFound(LatLng location) {
							// just refresh the current page
							pagerAdapter.loadPage(actorsView.getCurrentItem());
						}
					});
				}

				// also refresh the actors if in map mode
				if (isMapMode())
					loadActors();
			}
		}
	}
}

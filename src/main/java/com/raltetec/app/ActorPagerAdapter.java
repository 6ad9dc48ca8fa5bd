/*
 * Backs a two-page pager whose first page lists users and whose second lists entities, each page
 * being a swipe-to-refresh list with an empty-state placeholder. instantiateItem inflates one
 * shared layout for both pages and keeps each page's views in fields. loadPage, a swipe or a
 * location callback then starts a request built from the last known location and the shared
 * filters Intent, and the request listener hands its result to showUsers or showEntities. Those
 * show methods return early until their page's views exist, so a result that arrives before its
 * page is built is dropped. setFilters and setBoundsFilter change the filters that the next load
 * sends.
 */
package com.raltetec.app;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.raltetec.api.GetEntitiesRequest;
import com.raltetec.api.UsersRequest;
import com.raltetec.model.Actor;
import com.raltetec.model.Entity;
import com.raltetec.model.User;
import com.raltetec.utils.ActorListener;
import com.raltetec.utils.LocationTracker;

import java.util.ArrayList;

public class ActorPagerAdapter extends PagerAdapter {
    private Fragment fragment;
    private final ActorListener dataStore;
    /**
     * Shared by both page requests, and null when no filter applies; setBoundsFilter can create it
     * and can set it back to null.
     */
    private Intent filters = null;
    private SwipeRefreshLayout usersRefreshLayout;
    private RecyclerView usersList;
    private View usersPlaceholder;
    /**
     * Kept so onActorUpdated can patch one entity in place; it is replaced by a new adapter on
     * every showEntities.
     */
    private EntityListAdapter entitiesAdapter;
    private SwipeRefreshLayout entitiesRefreshLayout;
    private RecyclerView entitiesList;
    private View entitiesPlaceholder;

    ActorPagerAdapter(Fragment fragment, ActorListener dataStore) {
        this.fragment = fragment;
        this.dataStore = dataStore;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // attachToRoot is false because the view is added to the container just below, which the
        // pager expects of the object it returns.
        ViewGroup root = (ViewGroup) LayoutInflater.from(fragment.getActivity()).inflate(R.layout.actors_list, container, false);

        if (position == 0) {
            usersRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.srl);
            usersList = (RecyclerView) root.findViewById(R.id.list);
            usersRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadUsers();
                }
            });
            usersPlaceholder = root.findViewById(R.id.placeholder);
            // Only the users page starts with its spinner on; the entities page shows a spinner
            // only once loadEntities runs.
            usersRefreshLayout.setRefreshing(true);
        } else {
            entitiesRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.srl);
            entitiesList = (RecyclerView) root.findViewById(R.id.list);
            entitiesRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadEntities();
                }
            });
            entitiesPlaceholder = root.findViewById(R.id.placeholder);
        }
        container.addView(root);

        // The root view itself serves as the page key, which isViewFromObject compares by identity
        // and destroyItem removes.
        return root;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        // Position 0 is users and every other position is entities, in this method and in loadPage
        // alike.
        return 2;
    }

    private void showUsers(ArrayList<User> users) {
        // A result that arrives before page 0 has been instantiated is dropped rather than shown.
        if (usersRefreshLayout == null) {
            return;
        }

        UserListAdapter listAdapter = new UserListAdapter(fragment, users, dataStore);
        usersList.setAdapter(listAdapter);
        usersRefreshLayout.setRefreshing(false);
        // The placeholder shows only for an empty result: zero users gives VISIBLE, and three
        // users gives GONE.
        usersPlaceholder.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void loadUsers() {
        LatLng lastLoc = getLastLocation();

        // Without a location, no request is sent and nothing retries later, unlike loadEntities.
        if (lastLoc == null) {
            Log.e("HomeFrag", "--->no last loc");
            return;
        }

        if (usersRefreshLayout != null) {
            usersRefreshLayout.setRefreshing(true);
        }
        UsersRequest usersRequest = new UsersRequest(fragment.getActivity(), lastLoc, filters);
        usersRequest.setUsersListener(new UsersRequest.UsersListener() {
            @Override
            public void onUsersLoaded(ArrayList<User> users) {
                // A null list means the load failed, and only a log line is written.
                if (users != null) {
                    showUsers(users);
                } else {
                    Log.e("HomeFrag", "--->users NOK");
                }
            }
        });
        usersRequest.execute();
    }

    private void showEntities(ArrayList<Entity> entities) {
        if (entitiesRefreshLayout == null) {
            return;
        }
        entitiesAdapter = new EntityListAdapter(fragment, entities, dataStore);
        entitiesList.setAdapter(entitiesAdapter);
        entitiesRefreshLayout.setRefreshing(false);
        entitiesPlaceholder.setVisibility(entities.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private LatLng getLastLocation() {
        // Returns null when the fragment has no activity or when the tracker returns no position.
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            Log.e("HomeFrag", "--->activity is null");
            return null;
        }
        return LocationTracker.getInstance(activity.getApplication())
                .getLastLatLng();
    }

    private void loadEntities() {
        FragmentActivity activity = fragment.getActivity();
        // A detached fragment has no activity to build the request or to reach the tracker, so
        // nothing happens.
        if (activity == null) {
            return;
        }

        LatLng lastLoc = getLastLocation();

        // Unlike loadUsers, a missing location is not final here: a location callback is set, and
        // this method runs again once a fix arrives.
        if (lastLoc == null) {
            Log.e("HomeFrag", "--->refreshEntites lastLoc is null");
            LocationTracker.getInstance(activity.getApplication()).setCallback(new LocationTracker.LocationCallback() {
                @Override
                public void onLatLngFound(LatLng location) {
                    loadEntities();
                }
            });
            return;
        }

        if (entitiesRefreshLayout != null) {
            entitiesRefreshLayout.setRefreshing(true);
        }

        GetEntitiesRequest entitiesRequest = new GetEntitiesRequest(activity, lastLoc, filters);
        entitiesRequest.setListener(new GetEntitiesRequest.EntitiesListener() {
            @Override
            public void onEntitiesLoaded(ArrayList<Entity> entitesList) {
                if (entitesList != null) {
                    showEntities(entitesList);
                } else {
                    Log.e("HomeFrag", "--->entites NOK");
                }
            }
        });
        entitiesRequest.execute();
    }

    Intent getFilters() {
        return filters;
    }

    void setFilters(Intent intent) {
        filters = intent;
    }

    /**
     * A null bounds removes only the bounds extra when a langs extra is also present; otherwise
     * the whole Intent is dropped. For example, filters holding bounds and langs keep langs, while
     * filters holding bounds without langs become null, whatever other extras they carry. A
     * non-null bounds is put into the filters, with an empty Intent created first if there were
     * none.
     */
    void setBoundsFilter(LatLngBounds bounds) {
        if (bounds == null) {
            if (filters != null && filters.hasExtra("bounds")) {
                if (filters.hasExtra("langs")) {
                    filters.removeExtra("bounds");
                } else {
                    filters = null;
                }
            }
            return;
        }
        if (filters == null) {
            filters = new Intent();
        }
        filters.putExtra("bounds", bounds);
    }

    void loadPage(int position) {
        if (position == 0) {
            loadUsers();
        } else {
            loadEntities();
        }
    }

    void onActorUpdated(int requestCode, Actor actor) {
        // 12 is the request code EntityListAdapter and the map use when they open an entity screen;
        // the list may not be loaded yet.
        if (requestCode == 12 && entitiesAdapter != null) {
            // updateEntity matches on id, so an actor that is not in the list leaves the list
            // unchanged.
            entitiesAdapter.updateEntity((Entity) actor);
        }
    }
}

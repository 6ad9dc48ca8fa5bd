/*
 * Filter form that starts from the optional "tab", "langs" and "networks" extras. It rebuilds the
 * networks grid whenever the NetworksPopup reports a new selection, and seeds the language grid
 * from the user's languages together with the "langs" extra. The search button sends back the
 * extras built by FiltersPagerAdapter with result code 42. Closing from the menu finishes without
 * setting a result.
 */
package com.raltetec.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.raltetec.model.Lang;
import com.raltetec.model.Network;
import com.raltetec.model.User;
import com.raltetec.utils.ActorsView;
import com.raltetec.utils.ExpandableHeightGridView;
import com.raltetec.utils.LangAdapter;
import com.raltetec.utils.LoginRequiredActivity;
import com.raltetec.utils.NetworkAdapter;
import com.raltetec.utils.NetworksPopup;
import com.raltetec.utils.Popup;

import java.util.ArrayList;

/**
 * Search filters form: returns the chosen tab, languages and networks as the activity result.
 */
public class SearchActivity extends LoginRequiredActivity {

    private LangAdapter langsAdapter;
    private NetworkAdapter networksAdapter;

    private NetworksPopup networksPopupController;

    /**
     * Both lists are handed to LangAdapter and cleared at the start of the seeding loop in
     * onCreate.
     */
    private ArrayList<Lang> selectedLangs = new ArrayList<>();
    private ArrayList<String> selectedLangNames = new ArrayList<>();
    private FiltersPagerAdapter tabsAdapter;

    /**
     * Ids with no match from Network.getById are left out of the grid but still passed to
     * setSelectedIds. For example, the ids 3 and 99 with 99 unknown show one network, while both
     * ids stay selected.
     */
    private void populateNetworks(ArrayList<Integer> selectedIds) {
        ExpandableHeightGridView networksView = findViewById(R.id.networks);
        ArrayList<Network> networks = new ArrayList<>();
        for (int i = 0; i < selectedIds.size(); i++) {
            Network network = Network.getById(selectedIds.get(i));
            if (network != null) {
                networks.add(network);
            }
        }
        // A new adapter is built on each call, so networksAdapter always holds the latest
        // selection, which the search button reads.
        networksAdapter = new NetworkAdapter(networks, false);
        networksAdapter.setAddClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The grid's add button reopens the networks popup.
                networksPopupController.showNetworksFrom(SearchActivity.this);
            }
        });
        networksView.setAdapter(networksAdapter);
        networksView.setExpanded(true);
        networksAdapter.setSelectedIds(selectedIds);

        // The hint is shown only while no network id is selected.
        findViewById(R.id.filter_networks_info).setVisibility(
                selectedIds.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        setSupportActionBar((Toolbar) findViewById(R.id.my_toolbar));
        setTitle(R.string.around_you);

        User currentUser = User.getCurrentUser();
        final ActorsView tabsView = findViewById(R.id.actors);
        Bundle bundle = getIntent().getExtras();

        // The pager adapter gets the raw extras, which are null when none were passed.
        tabsAdapter = new FiltersPagerAdapter(this, bundle);
        tabsView.setAdapter(tabsAdapter);

        ArrayList<String> expectedLangNames = null;
        ArrayList<Integer> expectedNetworksIds = new ArrayList<>();
        if (bundle != null) {
            // A missing "tab" extra opens the first tab.
            int tab = bundle.getInt("tab", 0);
            tabsView.setCurrentItem(tab);

            if (bundle.containsKey("langs")) {
                expectedLangNames = (ArrayList) bundle.getSerializable("langs");
            }
            if (bundle.containsKey("networks")) {
                expectedNetworksIds = (ArrayList<Integer>) bundle.getSerializable("networks");
            }
        }

        Popup networksPopup = findViewById(R.id.networks_popup);
        // The popup starts from the same ids as the grid, so both show the same selection at
        // first.
        networksPopupController = new NetworksPopup(this, networksPopup, expectedNetworksIds, null, null);
        networksPopupController.setListener(new NetworksPopup.SelectionListener() {
            @Override
            public void onSelected(ArrayList<Integer> ids) {
                populateNetworks(ids);
            }
        });

        // Fills the grid once before the popup reports any selection.
        populateNetworks(expectedNetworksIds);

        // The user's own languages are always marked, but their codes are kept only if no filter
        // was given or the filter names them. Other languages are marked only when named. The
        // filter holds language ids while the stored values are getCode. For example, with user
        // languages A and B and a filter naming only B, both are marked but only B's code is kept.
        selectedLangs.clear();
        selectedLangNames.clear();
        ArrayList<Lang> langs = Lang.getAll();
        ArrayList<Lang> userLangs = currentUser.getLangs();
        for (int i = 0; i < langs.size(); i++) {
            Lang lang = langs.get(i);
            if (userLangs.contains(lang)) {
                selectedLangs.add(lang);
                if (expectedLangNames == null || expectedLangNames.contains(lang.getId())) {
                    selectedLangNames.add(lang.getCode());
                }
            } else if (expectedLangNames != null && expectedLangNames.contains(lang.getId())) {
                selectedLangs.add(lang);
                selectedLangNames.add(lang.getCode());
            }
        }
        langsAdapter = new LangAdapter(langs, selectedLangs, selectedLangNames);
        ExpandableHeightGridView langsView = findViewById(R.id.langs);
        langsView.setAdapter(langsAdapter);
        langsView.setExpanded(true);

        Button searchBtn = findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The extras added below replace any values with the same names that
                // buildFilterIntent already set.
                Intent intent = tabsAdapter.buildFilterIntent();
                intent.putExtra("langs", langsAdapter.getSelectedIds());
                intent.putExtra("networks", networksAdapter.getSelectedIds());
                intent.putExtra("tab", tabsView.getCurrentItem());
                // The result uses code 42 rather than RESULT_OK, so the caller must test for 42.
                setResult(42, intent);
                finish();
            }
        });

        View layoutRoot = findViewById(R.id.general_filters);
        layoutRoot.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                // On every layout pass the tabs view's bottom margin is set to the filters'
                // measured height, while its top margin is kept. For example, if the filters are
                // 300 px tall, the tabs stop 300 px above the bottom.
                int bottomMargin = view.getMeasuredHeight();
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(0, ((RelativeLayout.LayoutParams) tabsView.getLayoutParams()).topMargin, 0, bottomMargin);
                tabsView.setLayoutParams(params);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.close, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_close) {
            // Finishing without setResult leaves the result as RESULT_CANCELED.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

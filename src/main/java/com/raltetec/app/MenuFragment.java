/*
 * Builds the menu screen and gives each of its buttons a click action. Five buttons call
 * AppUtils.openPage with a URL and a title, both read from string resources. One button starts
 * ContactUsActivity and one opens a fixed URL through AppUtils.openUrl. The fragment keeps no
 * fields, so every listener is created anew each time the view is inflated.
 */
package com.raltetec.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.raltetec.utils.AppUtils;

/**
 * Fragment to display the app menu
 */
public class MenuFragment extends Fragment {
    /**
     * Sets no arguments Bundle, so nothing needs restoring when the fragment is recreated.
     */
    public static MenuFragment newInstance() {
        return new MenuFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_menu, container, false);

        // The getString calls run inside the listener at click time, so the fragment must still be
        // attached when the button is tapped, or Fragment.getString throws.
        Button button = rootView.findViewById(R.id.welcoming_france_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openPage(v.getContext(),
                        getString(R.string.values_link), getString(R.string.our_dna));
            }
        });

        // The same local variable is reused for each button; every listener is attached right
        // after its findViewById, before the next reassignment.
        button = rootView.findViewById(R.id.charter_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openPage(v.getContext(),
                        getString(R.string.charter_link), getString(R.string.menu_charter));
            }
        });

        button = rootView.findViewById(R.id.cgu_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openPage(v.getContext(),
                        getString(R.string.cgu_link), getString(R.string.legal));
            }
        });

        button = rootView.findViewById(R.id.privacy_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openPage(v.getContext(),
                        getString(R.string.privacy_link), getString(R.string.privacy_policy));
            }
        });

        button = rootView.findViewById(R.id.faq_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openPage(v.getContext(),
                        getString(R.string.faq_link), getString(R.string.menu_faq));
            }
        });

        button = rootView.findViewById(R.id.contact_us_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the contact screen with a plain Intent that carries no extras.
                startActivity(new Intent(v.getContext(), ContactUsActivity.class));
            }
        });

        button = rootView.findViewById(R.id.rate_app_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The third argument, true, is passed through to AppUtils.openUrl, which decides
                // how the page is opened.
                AppUtils.openUrl(v.getContext(), "https://play.google.com/store/apps/details?id=com.raltetec.app", true);
            }
        });

        // The returned view becomes this fragment's view in the container.
        return rootView;
    }

}

/*
 * Builds the two pages of a filters screen, with people criteria on page 0 and entity categories
 * on page 1, pre-filled from a Bundle of earlier choices, and turns the widgets back into an
 * Intent of extras. instantiateItem stores each page's widgets in fields, and buildFilterIntent
 * reads from both pages, so both must have been instantiated before it is called.
 * buildFilterIntent writes the same keys that instantiateItem reads from the Bundle, so feeding
 * its Intent extras back in as arguments restores the same choices.
 */
package com.raltetec.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appyvet.materialrangebar.RangeBar;
import com.raltetec.model.ActorActivity;
import com.raltetec.utils.CategoryAdapter;
import com.raltetec.utils.ExpandableHeightGridView;
import com.raltetec.utils.HobbyTag;
import com.raltetec.utils.TagGroup;

import java.util.ArrayList;

public class FiltersPagerAdapter extends PagerAdapter {
    private AppCompatCheckBox wiWipCheckBox;
    private AppCompatCheckBox woCheckBox;
    private AppCompatCheckBox maleCheckBox;
    private AppCompatCheckBox femaleCheckBox;
    private CategoryAdapter categoriesAdapter;
    private TextView ageLabel;
    private RangeBar ageRange;
    private TagGroup hobbiesGroup;
    private ArrayList<ActorActivity> activities;
    private Context context;
    /**
     * May be null; page 0 then keeps the states its layout gives, and page 1 starts with an empty
     * category list.
     */
    private final Bundle arguments;

    FiltersPagerAdapter(Context context, Bundle args) {
        this.context = context;
        arguments = args;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int xmlId = position == 0 ? R.layout.filters_users : R.layout.filters_entities;

        ViewGroup filters = (ViewGroup) LayoutInflater.from(context).inflate(xmlId, container, false);

        if (position == 0) {
            wiWipCheckBox = (AppCompatCheckBox) filters.findViewById(R.id.filter_wi_wip);
            woCheckBox = (AppCompatCheckBox) filters.findViewById(R.id.filter_wo);
            maleCheckBox = (AppCompatCheckBox) filters.findViewById(R.id.filter_male);
            femaleCheckBox = (AppCompatCheckBox) filters.findViewById(R.id.filter_female);
            ageRange = (RangeBar) filters.findViewById(R.id.age_range);
            ageLabel = (TextView) filters.findViewById(R.id.age_range_label);
            hobbiesGroup = (TagGroup) filters.findViewById(R.id.hobbies);

            // Hobby tags are created only when an activity list is available, and the list is kept
            // so buildFilterIntent can map tag positions back to ids.
            activities = ActorActivity.getActivityList();
            if (activities != null) {
                // Preselected activity ids come from the "activity" argument, or from an empty
                // list when there are no arguments or no such value.
                ArrayList<Integer> activityIds = arguments != null && arguments.getSerializable("activity") != null
                        ? (ArrayList<Integer>) arguments.getSerializable("activity")
                        : new ArrayList<Integer>();
                for (int i = 0; i < activities.size(); i++) {

                    HobbyTag hobby = new HobbyTag(container.getContext());
                    hobby.setText(activities.get(i).toString());
                    hobby.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                    // Each tag starts selected when its activity's id is among the saved ids.
                    hobby.setSelected(activityIds.contains(activities.get(i).getId()));
                    hobbiesGroup.addView(hobby);

                }
            }

            if (arguments != null) {
                // These defaults, used only when arguments exist but a key is missing, allow
                // everything: both genders, both statuses and ages 18 to 100.
                maleCheckBox.setChecked(arguments.getBoolean("genderMale", true));
                femaleCheckBox.setChecked(arguments.getBoolean("genderFemale", true));
                wiWipCheckBox.setChecked(arguments.getBoolean("statusWiWip", true));
                woCheckBox.setChecked(arguments.getBoolean("statusWo", true));
                ageRange.setRangePinsByValue(arguments.getInt("ageStart", 18),
                        arguments.getInt("ageEnd", 100));
            }

            // The label is filled once from the current pins here and then kept in step by the
            // listener below.
            ageLabel.setText(context.getString(R.string.age_range, ""+ageRange.getLeftPinValue(), ""+ageRange.getRightPinValue()));

            ageRange.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
                @Override
                public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                    ageLabel.setText(context.getString(R.string.age_range, ""+leftPinValue, ""+rightPinValue));
                }
            });
        } else {
            ExpandableHeightGridView categoriesGrid =
                    (ExpandableHeightGridView) filters.findViewById(R.id.categories);
            categoriesGrid.setExpanded(true);
            // With arguments present, the "categories" value is passed on as stored, which is null
            // if the key is absent; without arguments an empty list is used.
            ArrayList<Integer> ids = arguments != null
                    ? (ArrayList<Integer>) arguments.getSerializable("categories")
                    : new ArrayList<Integer>();
            categoriesAdapter = new CategoryAdapter(ids);
            categoriesGrid.setAdapter(categoriesAdapter);
        }
        container.addView(filters);

        return filters;
    }

    Intent buildFilterIntent() {
        Intent intent = new Intent();
        intent.putExtra("statusWiWip", wiWipCheckBox.isChecked());
        intent.putExtra("statusWo", woCheckBox.isChecked());
        intent.putExtra("genderMale", maleCheckBox.isChecked());
        intent.putExtra("genderFemale", femaleCheckBox.isChecked());
        // Pin values are strings parsed back to Integer, so pins "25" and "40" give ageStart 25
        // and ageEnd 40.
        intent.putExtra("ageStart", Integer.valueOf(ageRange.getLeftPinValue()));
        intent.putExtra("ageEnd", Integer.valueOf(ageRange.getRightPinValue()));

        ArrayList<Integer> ids = new ArrayList<>();
        if (activities != null) {
            ids = new ArrayList<>();
            // Children are matched to activities by index, so child i's selection stands for the
            // id of activities.get(i); if no activity list was loaded, "activity" is sent as an
            // empty list.
            for (int i = 0; i < hobbiesGroup.getChildCount(); i++) {
                if (hobbiesGroup.getChildAt(i).isSelected()) {
                    ids.add(activities.get(i).getId());
                }
            }

        }

        intent.putExtra("activity", ids);
        // Reads page 1's adapter, so the entities page must already have been built.
        intent.putExtra("categories", categoriesAdapter.getSelectedIds());

        return intent;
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
        return 2;
    }
}

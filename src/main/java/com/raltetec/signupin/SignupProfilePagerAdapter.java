/*
 * Drives a three-page signup profile form inside a ViewPager and gathers the input into one User.
 * instantiateItem builds each page on demand. On its first calls it also starts the languages and
 * activities requests, whose results fill the language grid and the hobby tags once both the data
 * and the page-1 view exist. The widgets are kept in fields, so validate, saveAll and the id
 * getters only work after the pages owning those widgets have been built. validate copies gender,
 * country and phone into the user, and saveAll adds the description.
 */
package com.raltetec.signupin;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.raltetec.api.GetActivitiesRequest;
import com.raltetec.api.LangsRequest;
import com.raltetec.api.WebserviceTask;
import com.raltetec.app.R;
import com.raltetec.model.ActorActivity;
import com.raltetec.model.Lang;
import com.raltetec.model.User;
import com.raltetec.utils.AppUtils;
import com.raltetec.utils.BirthDateView;
import com.raltetec.utils.CountryAdapter;
import com.raltetec.utils.HobbyTag;
import com.raltetec.utils.LangAdapter;
import com.raltetec.utils.TagGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class SignupProfilePagerAdapter extends PagerAdapter
{
    /**
     * Stays null until the languages request answers, and updateLangs does nothing while it is
     * null.
     */
    private ArrayList<Lang> langs = null;
    /**
     * instantiateItem runs once per page, so these flags stop it from sending the same request
     * again while one is still pending.
     */
    private boolean langsLoading = false;
    private boolean activitiesLoading = false;

    /**
     * Languages preselected in the grid: the locale's language first, then whichever of fr, es, de
     * and en are present and not already added.
     */
    private ArrayList<Lang> selectedLangs = new ArrayList<>();
    /**
     * Filled by updateLangs with the default language code only; it is handed to LangAdapter, and
     * getLangIds turns the codes it holds into ids.
     */
    private ArrayList<String> selectedLangNames = new ArrayList<>();

    /**
     * Receives the form values as they are confirmed, and getUser hands it out.
     */
    private User user = new User();

    private RadioButton maleRadio;
    private RadioButton femaleRadio;

    private EditText emailField;
    private EditText phoneField;
    private GridView langsGrid;
    private TagGroup hobbiesGroup;
    private EditText descriptionField;

    private Spinner countrySpinner;
    private ArrayList<ActorActivity> activities;

    /**
     * When false, the email field is hidden and validate skips the email check entirely.
     */
    private final boolean emailRequired;

    SignupProfilePagerAdapter(boolean emailRequired)
    {
        this.emailRequired = emailRequired;
    }

    /**
     * Fills the widgets from user, so rebuilding page 0 after the pager drops it shows the values
     * validate already stored; a gender other than M or F leaves both radios unchecked.
     */
    private View inflateProfilePage(LayoutInflater inflater)
    {
        View view = inflater.inflate(R.layout.activity_signup_profile_1, null);

        maleRadio = (RadioButton) view.findViewById(R.id.gender_male);
        femaleRadio = (RadioButton) view.findViewById(R.id.gender_female);
        phoneField = (EditText) view.findViewById(R.id.input_phone);

        maleRadio.setChecked(user.getGender().equals("M"));
        femaleRadio.setChecked(user.getGender().equals("F"));
        phoneField.setText(user.getTelephone());

        emailField = (EditText) view.findViewById(R.id.input_email);
        emailField.setText(user.getEmail());

        if(!emailRequired)
            emailField.setVisibility(View.GONE);

        countrySpinner = (Spinner) view.findViewById(R.id.country);
        CountryAdapter c = new CountryAdapter(user.getCountry());
        countrySpinner.setAdapter(c);
        // A negative default position leaves the spinner on its own initial item.
        if(c.getDefaultPosition() >= 0)
            countrySpinner.setSelection(c.getDefaultPosition());

        //
        // Birthdate
        //
        BirthDateView birthdateView = (BirthDateView) view.findViewById(R.id.birthdate);
        birthdateView.setDate(user.getBirthdate());
        // The birthdate goes into user at pick time rather than in validate, because BirthDateView
        // offers no getter for the chosen date.
        birthdateView.setOnDateSelectedListener(new BirthDateView.OnDateSelectedListener()
        {
            @Override
            public void onDateSelected(Date date)
            {
                user.setBirthdate(date);
            }
        });

        return view;
    }

    /**
     * If a list has not arrived yet, its update call returns early here and the request callback
     * fills the widget later.
     */
    private View inflateHobbiesPage(LayoutInflater inflater)
    {
        View view = inflater.inflate(R.layout.activity_signup_profile_2, null);

        langsGrid = (GridView) view.findViewById(R.id.langs);
        hobbiesGroup = (TagGroup) view.findViewById(R.id.hobbies);

        updateLangs();
        updateHobbies();

        return view;
    }

    /**
     * descriptionField is read only by saveAll, so saveAll needs this page to have been built.
     */
    private View inflateDescriptionPage(LayoutInflater inflater)
    {
        View view = inflater.inflate(R.layout.activity_signup_profile_3, null);
        descriptionField = (EditText) view.findViewById(R.id.description);

        return view;
    }

    /**
     * Called from both page build and the langs callback; the guard returns until the list and the
     * grid both exist, so whichever happens second does the work. Example: if the response lands
     * before page 1 exists, langsGrid is null and it returns; inflateHobbiesPage later calls it
     * again.
     */
    private void updateLangs()
    {
        if(langsLoading || langs == null || langsGrid == null)
            return;

        // Clearing first makes repeated calls rebuild the selection instead of appending
        // duplicates.
        selectedLangs.clear();
        selectedLangNames.clear();

        String defaultLang = getDefaultLang();

        /* Get default user's lang */
        for(int i = 0; i < langs.size(); i++)
        {
            Lang lang = langs.get(i);
            if (defaultLang.equals(lang.getCode()))
            {
                selectedLangs.add(lang);
                selectedLangNames.add(lang.getCode());
                break;
            }
        }

        /* Get other langs */
        for(int i = 0; i < langs.size(); i++)
        {
            Lang lang = langs.get(i);
            if((lang.getCode().equals("fr") || lang.getCode().equals("es") || lang.getCode().equals("de") || lang.getCode().equals("en")) && !defaultLang.equals(lang.getCode()))
                selectedLangs.add(lang);
        }

        langsGrid.setAdapter(new LangAdapter(langs, selectedLangs, selectedLangNames));
    }

    /**
     * Adds one HobbyTag per entry in the static activity list, but only once that list is loaded
     * and the hobbies page exists.
     */
    private void updateHobbies()
    {
        if(ActorActivity.getActivities() == null)
            return;

        if(hobbiesGroup != null)
        {
            // The activities index must match the hobbiesGroup child index, because getHobbyIds pairs
            // them.
            activities = ActorActivity.getActivityList();
            for(int i = 0; i < activities.size(); i++)
            {
                HobbyTag hobby = new HobbyTag(hobbiesGroup.getContext());
                hobby.setText(activities.get(i).toString());
                hobbiesGroup.addView(hobby);
            }
        }
    }

    /**
     * Returns the empty string when neither radio is checked.
     */
    private String getGender()
    {
        if(maleRadio.isChecked())
            return "M";
        else if(femaleRadio.isChecked())
            return "F";
        return "";
    }

    private String getEmail()
    {
        return emailField.getText().toString();
    }

    public String getPhone() { return phoneField.getText().toString(); }

    public String getCountry()
    {
        // The spinner items must be Locale objects; the stored value is the Locale's country code,
        // not its display name.
        return ((Locale)countrySpinner.getSelectedItem()).getCountry();
    }

    /**
     * Empty email passes, so only a filled-in address that AppUtils rejects sets the error.
     * Gender, country and phone are copied into user whatever the result, and page 0 must exist,
     * since phoneField supplies the context.
     */
    boolean validate()
    {
        Context context = phoneField.getContext();
        boolean isValid = true;

        if(emailRequired)
        {
            if (getEmail().isEmpty() || AppUtils.isValidEmail(getEmail()))
                emailField.setError(null);
            else
            {
                isValid = false;
                emailField.setError(context.getString(R.string.please_enter_your_email_address));
            }
        }

        user.setGender(getGender());
        user.setCountry(getCountry());
        user.setTelephone(getPhone());

        return isValid;
    }

    /**
     * The returned flag reflects only the email check; the description is stored either way.
     */
    public boolean saveAll()
    {
        boolean isEmailValid = validate();
        user.setDescription(descriptionField.getText().toString());
        return isEmailValid;
    }

    /**
     * Returns default lang, based on user's locale
     */
    private String getDefaultLang()
    {
        return Locale.getDefault().getLanguage().toLowerCase();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View) object);
    }

    /**
     * Walks langs in list order, so ids come out in that order, keeping each language whose code
     * appears in selectedLangNames.
     */
    public ArrayList<Integer> getLangIds()
    {
        ArrayList<Integer> selectedLangsIds = new ArrayList<>();
        for (int i = 0; i < langs.size(); i++)
        {
            if (selectedLangNames.contains(langs.get(i).getCode()))
                selectedLangsIds.add(langs.get(i).getId());
        }
        return selectedLangsIds;
    }

    /**
     * Before the hobbies page is built, it returns the ids already on user; afterwards it rebuilds
     * the list from the selected state of each tag, pairing child index i with activities index i.
     */
    ArrayList<Integer> getHobbyIds()
    {
        ArrayList<Integer> hobbyIds = user.getActivityIds();
        if(hobbiesGroup != null)
        {
            hobbyIds = new ArrayList<>();
            for(int i = 0; i < hobbiesGroup.getChildCount(); i++)
            {
                if(hobbiesGroup.getChildAt(i).isSelected())
                    hobbyIds.add(activities.get(i).getId());
            }
        }
        return hobbyIds;
    }

    public User getUser()
    {
        return user;
    }

    @Override
    public int getCount()
    {
        // Page 0 is the profile, page 1 hobbies and languages, page 2 the description.
        return 3;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // Checked on every call, but a request goes out only while the list is missing and none is
        // pending.
        if(langs == null && !langsLoading)
        {
            langsLoading = true;
            LangsRequest r = new LangsRequest(container.getContext());
            r.setResultListener(new WebserviceTask.ResultListener()
            {
                @Override
                public void onResult(JSONObject result)
                {
                    // After the request completes, the list is read from Lang and the flag is
                    // cleared before updateLangs, whose guard checks it.
                    langs = Lang.getAll();
                    langsLoading = false;

                    updateLangs();
                }
            });
            r.execute();
        }

        // The activity data lives on ActorActivity, so if it was loaded elsewhere, no request is
        // sent.
        if(ActorActivity.getActivities() == null && !activitiesLoading)
        {
            activitiesLoading = true;
            GetActivitiesRequest r = new GetActivitiesRequest(container.getContext());
            r.setResultListener(new WebserviceTask.ResultListener()
            {
                @Override
                public void onResult(JSONObject result)
                {
                    // Nothing is copied here; updateHobbies reads ActorActivity itself.
                    activitiesLoading = false;

                    updateHobbies();
                }
            });
            r.execute();
        }

        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        View view;
        // Any position other than 0 or 1 builds the description page.
        if (position == 0)
        {
            view = inflateProfilePage(inflater);
        }
        else if (position == 1)
        {
            view = inflateHobbiesPage(inflater);
        }
        else
        {
            view = inflateDescriptionPage(inflater);
        }

        // Inserts at the page's index when the container already has enough children, otherwise
        // appends. Example: page 2 built first into an empty container is appended at 0; page 0
        // built next, with 1 child present, is inserted at index 0 ahead of it.
        if (container.getChildCount() > position)
            container.addView(view, position);
        else
            container.addView(view, container.getChildCount());

        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // instantiateItem returns each page view as its own key, so identity comparison suffices.
        return view == object;
    }
}

/*
 * Models a person parsed from JSON and also manages the signed-in session: a static currentUser
 * and token, mirrored into the RalteTec shared preferences and into files under the app's files
 * directory. saveSession and saveSessionToFile build currentUser from a login response, store
 * login, token and status, connect messaging and can write the raw JSON to raltetec_user.json.
 * restoreSession rebuilds the session from that file or, failing that, from a serialized
 * raltetec_user object. logout clears the statics and preferences and disconnects messaging and
 * the Facebook login. Instance members hold profile fields, linked entities, actions and id lists,
 * and getCompletionPercent scores how filled-in the profile is.
 */
package com.raltetec.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.login.LoginManager;
import com.google.android.gms.maps.model.LatLng;
import com.raltetec.messagerie.MessengerUtils;
import com.raltetec.utils.AppUtils;
import com.raltetec.utils.FileUtils;
import com.raltetec.utils.SharedPrefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User extends Actor implements Serializable {
  private static final long serialVersionUID = 2410918853455265648L;

  /**
   * Empty-string defaults let toString and the isEmpty checks in getCompletionPercent work on
   * users built without JSON.
   */
  private String firstName = "", job = "", avatar = "", gender = "";
  private Date birthdate = null;
  private ArrayList<Integer> activityIds = new ArrayList<>();
  private ArrayList<Entity> entities = null;
  private String status = "OFF";
  private Boolean telChecked = false, emailChecked = false, idChecked = false, conventionChecked = false;
  /**
   * Null until the first id is added; isAdministeredEntity treats null as administering nothing.
   */
  private ArrayList<Integer> administeredEntityIds = null;
  private ArrayList<Action> actions = null;
  private ArrayList<Integer> contactAuthorizedIds = null;

  /**
   * Static session state shared by every caller; getToken loads it lazily from preferences and
   * logout clears it.
   */
  private static String token;
  private static User currentUser;

  private String imHashkey = "";

  public User() {
    super();
    // A user built without JSON takes the device's default country code.
    country = Locale.getDefault().getCountry();
  }

  /**
   * Builds a light user from id, avatar and first name through the Actor id constructor; other
   * fields keep their declared defaults.
   */
  public User(Integer id, String avatar, String firstName) {
    super(id);
    this.avatar = avatar;
    this.firstName = firstName;
  }

  /**
   * prenom is required and throws JSONException when missing; every other key is optional and
   * leaves its default. The four checked flags arrive as integers, where any non-zero value means
   * true. An empty entites array leaves entities null, which hasEntities reports as false.
   */
  public User(JSONObject o) throws JSONException {
    super(o);
    firstName = o.getString("prenom");
    if (o.has("pays")) {
      country = o.getString("pays");
    }
    if (o.has("genre")) {
      gender = o.getString("genre");
    }
    if (o.has("birthdate")) {
      birthdate = AppUtils.parseDate(o.getString("birthdate"));
    }
    if (o.has("emploi")) {
      job = o.getString("emploi");
    }
    if (o.has("avatar")) {
      avatar = o.getString("avatar");
    }
    if (o.has("activities_ids")) {
      JSONArray activities = o.getJSONArray("activities_ids");
      for (int i = 0; i < activities.length(); ++i) {
        activityIds.add(activities.getInt(i));
      }
    }
    if (o.has("entites")) {
      JSONArray ents = o.getJSONArray("entites");
      if (ents.length() > 0) {
        entities = new ArrayList<>();
        for (int i = 0; i < ents.length(); ++i) {
          entities.add(new Entity(ents.getJSONObject(i)));
        }
      }
    }
    if (o.has("status")) {
      status = o.getString("status");
    }
    if (o.has("tel_checked")) {
      telChecked = o.getInt("tel_checked") != 0;
    }
    if (o.has("email_checked")) {
      emailChecked = o.getInt("email_checked") != 0;
    }
    if (o.has("id_checked")) {
      idChecked = o.getInt("id_checked") != 0;
    }
    if (o.has("convention_checked")) {
      conventionChecked = o.getInt("convention_checked") != 0;
    }
    if (o.has("administered_entities")) {
      JSONArray ants = o.getJSONArray("administered_entities");
      for (int i = 0; i < ants.length(); ++i) {
        // Goes through addAdministeredEntity so the list is created on the first id.
        addAdministeredEntity(ants.getInt(i));
      }
    }
    if (o.has("contact_authorized")) {
      setContactAuthorized(o.getJSONArray("contact_authorized"));
    }
    if (o.has("actions")) {
      setActions(o.getJSONArray("actions"));
    }
    String key = "im_hashkey";
    if (o.has(key)) {
      imHashkey = o.getString(key);
    }
  }

  /**
   * Clears the in-memory session, then removes login, token and status with a synchronous commit
   * before disconnecting messaging and Facebook. raltetec_user.json stays on disk, but
   * restoreSession returns false once the token preference is gone.
   */
  public static void logout(Context context) {
    currentUser = null;
    token = null;
    SharedPreferences.Editor prefs = context.getSharedPreferences("RalteTec", Context.MODE_PRIVATE).edit();
    prefs.remove("login");
    prefs.remove("token");
    prefs.remove("status");
    prefs.commit();
    MessengerUtils.disconnect();

    // Facebook
    LoginManager.getInstance().logOut();
  }

  /**
   * Requires currentUser to be set, since its status is updated directly. Any value other than
   * exactly "OFF" takes the enable branch, so "off" in lower case counts as on.
   */
  public static void setStatus(Context context, String status) {
    SharedPreferences.Editor prefs = context.getSharedPreferences("RalteTec", Context.MODE_PRIVATE).edit();
    prefs.putString("status", status);
    // apply writes asynchronously, unlike the commit calls in logout and saveSessionToFile.
    prefs.apply();
    currentUser.status = status;

    if (status.equals("OFF")) {
      SharedPrefs.disable(context);
    } else SharedPrefs.enable(context, 1);
  }

  public static void saveSession(Context context, JSONObject json) throws JSONException {

    // Passes true, so the JSON is always written to raltetec_user.json for a later restoreSession.
    saveSessionToFile(context, json, true);
  }

  /**
   * Builds currentUser from json.user and caches the token. Deleting the serialized
   * raltetec_user file stops a later restoreSession from falling back to a user stored
   * before this session. save is false when the JSON was just read back from
   * raltetec_user.json, which avoids rewriting the same content.
   */
  public static void saveSessionToFile(Context context, JSONObject json, boolean save) throws JSONException {
    currentUser = new User(json.getJSONObject("user"));
    token = json.getString("token");

    if(currentUser != null){

      File fileToDelete = new File(context.getFilesDir(), "raltetec_user");
      if(fileToDelete.exists()){
        fileToDelete.delete();
      }

      // Set shared prefs
      SharedPreferences.Editor prefs = context.getSharedPreferences("RalteTec", Context.MODE_PRIVATE).edit();
      // These are the keys logout removes and getToken reads back.
      prefs.putString("login", currentUser.getEmail());
      prefs.putString("token", token);
      prefs.putString("status", currentUser.getStatus());
      prefs.commit();
    }

    // Messaging connects with the full response both on fresh logins and on restores from the JSON
    // file.
    MessengerUtils.connect(json);

    if (save) {
      Log.d("User", "--->Save Json Go !");
      FileUtils.writeFile(context, "raltetec_user.json", json.toString());
    }
  }

  // Get
  public static String getToken(Context context) {
    // Reads the preference only while the static is null; an empty stored value becomes null, so
    // callers test one sentinel.
    if (token == null) {
      token = context.getSharedPreferences("RalteTec", Context.MODE_PRIVATE).getString("token", "");
      if (token.isEmpty()) {
        token = null;
      }
    }
    return token;
  }

  // Adds an administered entity
  private void addAdministeredEntity(int entityId) {
    if (administeredEntityIds == null) {
      administeredEntityIds = new ArrayList<>();
    }
    administeredEntityIds.add(entityId);
  }

  /**
   * Returns false without touching files when no token exists. The JSON file is tried first; a
   * read or parse failure there falls through to the serialized copy, and getToken has already
   * cached the token either way.
   */
  public static boolean restoreSession(Context context) {
    String token = getToken(context);
    if (token == null) {
      return false;
    }

    File file = new File(context.getFilesDir(), "raltetec_user.json");
    if (file.exists()) {
      Log.d("User", "--->Hurray! Json Exists!");
      try {
        byte[] fileBytes = FileUtils.readBytes(file);
        JSONObject json = new JSONObject(new String(fileBytes, "UTF-8"));
        // Besides setting currentUser, this deletes raltetec_user and reconnects messaging, as on
        // a fresh login.
        saveSessionToFile(context, json, false);
        return true;
      } catch (IOException e) {
        e.printStackTrace();
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    // Fallback to the serialized user file
    if (!new File(context.getFilesDir(), "raltetec_user").exists()) {
      Log.w("User", "--->user file doesn't exist");
      return false;
    }

    try {
      FileInputStream fis = context.openFileInput("raltetec_user");
      ObjectInputStream ois = new ObjectInputStream(fis);
      try {
        // The stored object must match this class's serialVersionUID; a mismatch surfaces as an
        // IOException subclass and returns false.
        currentUser = (User) ois.readObject();
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
        fis.close();
        return false;
      }

      fis.getFD().sync();
      fis.close();

    } catch (StreamCorruptedException e) {
      e.printStackTrace();
      Log.e("User", "--->StreamCorruptedException " + e.getMessage());
      return false;
    } catch (IOException e) {
      e.printStackTrace();
      Log.e("User", "--->IOException " + e.getMessage());
      return false;
    }

    return true;
  }

  public static User getCurrentUser() {
    return currentUser;
  }

  public static boolean isLoggedIn() {
    return getCurrentUser() != null;
  }

  public Boolean getEmailChecked() {
    return emailChecked;
  }

  public Boolean getConventionChecked() {
    return conventionChecked;
  }

  /**
   * Resolves ids through ActorActivity.findById and drops those it cannot find, so the result can
   * be shorter than activityIds.
   */
  public ArrayList<ActorActivity> getActivities() {

    ArrayList<ActorActivity> activities = new ArrayList<>();
    for (int i = 0; i < activityIds.size(); ++i) {
      ActorActivity a = ActorActivity.findById(activityIds.get(i));
      if (a != null) activities.add(a);
    }
    return activities;
  }

  public ArrayList<Integer> getActivityIds() {
    return activityIds;
  }

  public ArrayList<Entity> getEntities() {
    return entities;
  }

  public boolean hasEntities() {
    return entities != null && entities.size() > 0;
  }

  public void acceptConvention() {
    conventionChecked = true;
  }

  public ArrayList<Action> getActions() {
    return actions;
  }

  /**
   * Six fields are worth 12 and two are worth 14, so 6 × 12 + 2 × 14 = 100 when all are filled.
   * Example: with only email and avatar set, 12 + 14 = 26.
   */
  public int getCompletionPercent() {
    int p = 0;
    // Description, telephone, postal code and city are trimmed, so whitespace-only values score
    // nothing; email, avatar and the id lists are not trimmed.
    if (!getDescription().trim().isEmpty()) {
      p += 12;
    }
    if (!getActivityIds().isEmpty()) {
      p += 12;
    }
    if (!getEmail().isEmpty()) {
      p += 12;
    }
    if (!getTelephone().trim().isEmpty()) {
      p += 12;
    }
    if (!getPostalCode().trim().isEmpty()) {
      p += 12;
    }
    if (!getCity().trim().isEmpty()) {
      p += 12;
    }
    if (!getAvatar().isEmpty()) {
      p += 14;
    }
    if (!getLangIds().isEmpty()) {
      p += 14;
    }
    return p;
  }

  public String getImHashkey() {
    return imHashkey;
  }

  /**
   * Compares ids with Integer equals and replaces only the first match; an unknown id or a null
   * list changes nothing.
   */
  public void replaceEntity(Entity entity) {
    if (entities == null) {
      return;
    }
    for (int i = 0; i < entities.size(); ++i) {
      if (entities.get(i).getId().equals(entity.getId())) {
        entities.set(i, entity);
        return;
      }
    }
  }

  /**
   * Removes only the first action whose id equals the argument.
   */
  public void removeAction(Integer id) {
    for (int i = 0; i < actions.size(); ++i) {
      if (actions.get(i).getId().equals(id)) {
        actions.remove(i);
        return;
      }
    }
  }

  // Setters

  @Override
  public void setName(String name) {
    this.name = name;
  }

  public void setBirthdate(Date birthdate) {
    this.birthdate = birthdate;
  }

  /**
   * Reuses and clears an existing list, so a list obtained earlier from getActions shows the new
   * contents.
   */
  public void setActions(JSONArray actionsJSON) throws JSONException {
    if (actions == null) {
      actions = new ArrayList<>();
    } else {
      actions.clear();
    }
    for (int i = 0; i < actionsJSON.length(); ++i) {
      actions.add(new Action(actionsJSON.getJSONObject(i)));
    }
  }

  public void setTelChecked(boolean b) {
    telChecked = b;
  }

  public boolean isAdministeredEntity(int entityId) {
    return (administeredEntityIds != null && administeredEntityIds.contains(entityId));
  }

  public void addEntity(Entity entity) {
    if (entities == null) {
      entities = new ArrayList<>();
    }
    entities.add(entity);
  }

  @Override
  public void setTelephone(String telephone) {
    this.telephone = telephone;
  }

  /**
   * Replaces rather than merges: the old ids are cleared before the array is copied in.
   */
  public void setContactAuthorized(JSONArray authorized) throws JSONException {
    if (contactAuthorizedIds == null) {
      contactAuthorizedIds = new ArrayList<>();
    } else {
      contactAuthorizedIds.clear();
    }
    for (int i = 0; i < authorized.length(); ++i) {
      contactAuthorizedIds.add(authorized.getInt(i));
    }
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public void setGender(String gender) {
    this.gender = gender;
  }

  @Override
  public LatLng getLatLng() {
    // Returns null unless both coordinates are set, so a half-filled position gives no LatLng.
    return latitude != null && longitude != null ? new LatLng(latitude, longitude) : null;
  }

  // Returns the avatar
  @Override
  public String getAvatar() {
    return avatar;
  }

  @Override
  public String toString() {
    // Shortens the family name to its initial, e.g. "First" and "Last" give "First L."; an empty
    // name gives only the first name.
    return name.isEmpty() ? firstName : firstName + " " + name.substring(0, 1) + ".";
  }

  // Getters

  public String getFirstName() {
    return firstName;
  }

  public String getGender() {
    return gender;
  }

  public Date getBirthdate() {
    return birthdate;
  }

  public String getStatus() {
    return status;
  }

  public Boolean getTelChecked() {
    return telChecked;
  }
}

/*
 * Holds an Actor subtype filled from a JSON object, where each optional key overrides the default
 * set at the field declaration. It also formats an address, decodes a Base64 preview image and
 * reports whether any non-empty horaires entry exists. Category ids, photos, users and horaires
 * are copied from JSON arrays in order. photos and categoryIds are final and only appended to,
 * while users and horaires stay null unless their keys appear. The first photo doubles as the
 * avatar, and changing the second address line clears the inherited coordinates.
 */
package com.raltetec.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Entity extends Actor implements Serializable {
  private static final long serialVersionUID = 2410915853455265648L;

  private String site = "";
  private String facebook = "";
  private String address2 = "";
  /**
   * Final and filled only by the JSON constructor; getCategoryIds returns this same list, so
   * callers can change it.
   */
  private final ArrayList<Integer> categoryIds = new ArrayList<>();
  private final ArrayList<String> photos = new ArrayList<>();
  /**
   * Stays null unless the JSON key exists or setHoraires is called; hasHoraires handles the null
   * case.
   */
  private ArrayList<String> horaires;
  private String photoPreview = null;
  private Integer likes = 0;
  private Boolean liked = false;
  private Integer nbWip;
  private ArrayList<User> users;
  private Integer paymentExpiration = 0;
  private Boolean renewAvailable = true;

  public Entity() {
    super();
    nbWip = 0;
  }

  /**
   * photo_preview also requires a non-null value, so an explicit JSON null leaves photoPreview
   * null. nb_wip, payment_expiration and renew_available use opt reads that fall back to 0, 0 and
   * true when the key is missing.
   */
  public Entity(JSONObject o) throws JSONException {
    super(o);
    nbWip = 0;
    if (o.has("site")) {
      site = o.getString("site");
    }
    if (o.has("facebook")) {
      facebook = o.getString("facebook");
    }
    if (o.has("categories_ids")) {
      JSONArray categories = o.getJSONArray("categories_ids");
      for (int i = 0; i < categories.length(); ++i) {
        categoryIds.add(categories.getInt(i));
      }
    }
    if (o.has("photos")) {
      JSONArray photosA = o.getJSONArray("photos");
      for (int i = 0; i < photosA.length(); ++i) {
        photos.add(photosA.getString(i));
      }
    }
    if (o.has("adresse2")) {
      address2 = o.getString("adresse2");
    }
    if (o.has("photo_preview") && !o.isNull("photo_preview")) {
      photoPreview = o.getString("photo_preview");
    }
    if (o.has("likes")) {
      likes = o.getInt("likes");
    }
    if (o.has("liked")) {
      liked = o.getBoolean("liked");
    }
    nbWip = o.optInt("nb_wip", 0);
    if (o.has("users")) {
      // A list is created only when the key exists, so users stays null otherwise; each element is
      // parsed through the User JSON constructor.
      users = new ArrayList<>();
      JSONArray ausers = o.getJSONArray("users");
      for (int i = 0; i < ausers.length(); ++i) {
        users.add(new User(ausers.getJSONObject(i)));
      }
    }
    paymentExpiration = o.optInt("payment_expiration", 0);
    renewAvailable = o.optBoolean("renew_available", true);
    
    String key = "horaires";
    if (o.has(key)) {
      horaires = new ArrayList<>();
      JSONArray ants = o.getJSONArray(key);
      for (int i = 0; i < ants.length(); ++i) {
        horaires.add(ants.getString(i));
      }
    }
  }

  /**
   * Joins address, then address2 after a space when non-empty, then a comma, the postal code and
   * the city. Example: "1 Main St", "Apt 2", "75001", "Paris" gives "1 Main St Apt 2, 75001
   * Paris".
   */
  public String getFullAddress() {
    String s = address;
    if (!address2.isEmpty()) {
      s += " " + address2;
    }
    s += ", " + postalCode + " " + city;
    return s;
  }

  /**
   * Returns null when the preview is null or empty, when decoding throws, or when BitmapFactory
   * cannot decode the bytes; exceptions are printed and not rethrown.
   */
  public Bitmap getPhotoPreviewBitmap() {
    if (photoPreview != null && !photoPreview.isEmpty()) {
      try {
        byte[] decodedString = Base64.decode(photoPreview, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  public boolean isLiked() {
    return liked;
  }

  public Integer getLikes() {
    return likes;
  }

  public Integer getNbWip() {
    return nbWip;
  }

  public ArrayList<User> getUsers() {
    return users;
  }
  
  public ArrayList<String>getHoraires() {
    return horaires;
  }
  
  /**
   * Returns true at the first non-empty entry, so ["", "x"] gives true, while a null list or one
   * holding only empty strings gives false.
   */
  public boolean hasHoraires() {
    if (horaires == null) {
      return false;
    }
    for (int i = 0; i < horaires.size(); ++i) {
      if (!horaires.get(i).isEmpty()) {
        return true;
      }
    }
    return false;
  }
  public void setLikes(int likes) {
    this.likes = likes;
  }

  public void setHoraires(ArrayList<String> horaires) {
    this.horaires = horaires;
  }
  
  public void setLiked(boolean liked) {
    this.liked = liked;
  }

  public void setSite(String site) {
    this.site = site;
  }

  /**
   * Also nulls the inherited coordinates, so anything reading them after an address2 change sees
   * no position.
   */
  public void setAddress2(String address2) {
    this.address2 = address2;
    latitude = null;
    longitude = null;
  }

  @Override
  public String getAvatar() {
    // An entity has no separate avatar field, so the first photos entry is used; an empty photo
    // list yields an empty string.
    return photos.isEmpty() ? "" : photos.get(0);
  }

  public void setFacebook(String facebook) {
    this.facebook = facebook;
  }

  // Getters

  public String getSite() {
    return site;
  }

  public String getFacebook() {
    return facebook;
  }

  public String getAddress2() {
    return address2;
  }

  public ArrayList<Integer> getCategoryIds() {
    return categoryIds;
  }

  public ArrayList<String> getPhotos() {
    return photos;
  }

  public Integer getPaymentExpiration() {
    return paymentExpiration;
  }

  public Boolean getRenewAvailable() {
    return renewAvailable;
  }
}

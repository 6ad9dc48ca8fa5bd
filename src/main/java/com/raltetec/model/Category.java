/*
 * Category model whose fields come entirely from StdObject's JSON constructor, plus a class-wide
 * registry of all categories held in a SerializableSparseArray. setCategories replaces the
 * registry, and getCategoryList copies its values into a new list in index order.
 */
package com.raltetec.model;

import com.raltetec.utils.SerializableSparseArray;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Category.
 */
public class Category extends StdObject implements Serializable {
    private static final long serialVersionUID = 2410918853455266648L;

    /**
     * Static, so it is shared by all instances and not written when a Category is serialized.
     */
    private static SerializableSparseArray<Category> categories;

    public static SerializableSparseArray<Category> getCategories() {
        return categories;
    }

    public static void setCategories(SerializableSparseArray<Category> categories) {
        Category.categories = categories;
    }

    public static ArrayList<Category> getCategoryList() {
        // Returns null rather than an empty list until setCategories has been called, so callers
        // must check for null.
        if (categories == null) {
            return null;
        }

        ArrayList<Category> list = new ArrayList<>();

        for (int i = 0; i < categories.size(); i++) {
            list.add(categories.valueAt(i));
        }

        return list;
    }

    /**
     * Instantiates a new Category.
     *
     * @param obj the obj
     * @throws JSONException the json exception
     */
    public Category(JSONObject obj) throws JSONException {
        super(obj);
    }
}

package me.garrevia.seating.ObjectsParse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * Stored in the Parse class "Category". An event points at one under its "category" key; the app
 * reads no field of it.
 */
@ParseClassName("Category")
public class Category extends ParseObject {
    public Category() {

    }
}

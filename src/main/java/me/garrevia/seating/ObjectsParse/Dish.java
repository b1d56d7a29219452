package me.garrevia.seating.ObjectsParse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * Stored in the Parse class "Dish". An event holds its dishes in the "dishes" relation; the app
 * reads no field of them.
 */
@ParseClassName("Dish")
public class Dish extends ParseObject {
    public Dish() {

    }
}

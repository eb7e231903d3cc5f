/*
 * Wraps one autocomplete result: getName returns its address text, getAddress its area text and
 * getLatLng its stored position.
 */
package com.renlano;

import com.google.android.gms.maps.model.LatLng;

public class CMyPlace {
    PlacesAutoCompleteAdapter.PlaceAutocomplete place;

    public CMyPlace(PlacesAutoCompleteAdapter.PlaceAutocomplete place) {
        this.place = place;
    }

    public String getName() {
        return place.address.toString();
    }

    public String getAddress() {
        return place.area.toString();
    }

    public LatLng getLatLng() {
        return place.latlng;
    }
}

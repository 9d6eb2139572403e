package ch.nth.cityhighlights.models;

import android.content.Context;

import java.util.List;

import ch.nth.cityhighlights.models.city.City;

// Data kept in memory between screens: the stored cities, read again after clearVariables (a new download).
public class DataHolder {
    private static final DataHolder sInstance = new DataHolder();
    private List<City> mCities;

    public static DataHolder instance() {
        return sInstance;
    }

    public synchronized List<City> getCities(Context context) {
        if (mCities == null)
            mCities = City.getAll(context);
        return mCities;
    }

    public synchronized void clearVariables() {
        mCities = null;
    }
}

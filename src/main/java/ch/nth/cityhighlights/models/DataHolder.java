package ch.nth.cityhighlights.models;

import java.util.List;

import ch.nth.cityhighlights.models.city.City;

public class DataHolder {
    private static final DataHolder sInstance = new DataHolder();
    private List<City> mCities;

    public static DataHolder instance() {
        return sInstance;
    }

    public void clearVariables() { mCities = null; }
    public List<City> getCities() { return mCities; }
    public void setCities(List<City> cities) { mCities = cities; }
}

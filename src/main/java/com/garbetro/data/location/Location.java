package com.garbetro.data.location;

import org.json.JSONObject;

/**
 * City suggestion from loadLocation: the city with its region and country
 */
public class Location {

    /**
     * Named place (city or country)
     */
    public static class Place {
        public int id;
        private final String name;

        public Place(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private final Place city;
    private final Place country;
    private final String regionName;

    /**
     * @param jsLocation {"id", "name", "region_name", "country_id", "country_name"}
     */
    public Location(JSONObject jsLocation) {
        city = new Place(jsLocation.optInt("id"), jsLocation.optString("name"));
        country = new Place(jsLocation.optInt("country_id"), jsLocation.optString("country_name"));
        regionName = jsLocation.optString("region_name");
    }

    public Place getCity() {
        return city;
    }

    public Place getCountry() {
        return country;
    }

    /**
     * @param lowerCase the typed text in lower case
     * @return whether the city name starts with the typed text
     */
    public boolean isFiltered(String lowerCase) {
        return city.getName().toLowerCase().startsWith(lowerCase);
    }

    /**
     * "Country, City" as the profile shows the user's place; the region is added when it differs from the city
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (!country.getName().isEmpty()) sb.append(country.getName()).append(", ");
        if (!regionName.isEmpty() && !regionName.equals(city.getName())) sb.append(regionName).append(", ");
        return sb.append(city.getName()).toString();
    }
}

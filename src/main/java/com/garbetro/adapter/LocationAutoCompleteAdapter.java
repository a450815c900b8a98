/*
 * Supplies location suggestions to an autocomplete text field. The filter fetches candidates from
 * LocationManager using the first three typed characters and caches them. It then narrows them
 * with Location.isFiltered against the full trimmed, lowercased text. performFiltering runs on the
 * Filter's worker thread and publishResults on the UI thread. They share prevSearchString and
 * searchedLocations across calls, so each query depends on the one before it.
 */
package com.garbetro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.garbetro.app.R;
import com.garbetro.data.location.Location;
import com.garbetro.manager.LocationManager;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("rawtypes")
public class LocationAutoCompleteAdapter extends BaseAdapter implements Filterable {
	private final Context mContext;
	private List<Location> currentLocationList;	
	
	/**
	 * Candidate list used when there is no cached fetch or fewer than three characters are typed.
	 */
	private ArrayList<Location> defaultLocationList = new ArrayList<Location>();
	/**
	 * Trimmed lowercase text of the last constraint with at least three characters; only its first
	 * three characters decide whether a new fetch is needed.
	 */
	private String prevSearchString = "";
	/**
	 * Result of the last fetch; null means the next constraint of three or more characters
	 * triggers a fetch.
	 */
	private List<Location> searchedLocations;
	
	LocationManager manager;
	
	@SuppressWarnings("unchecked")
	public LocationAutoCompleteAdapter(Context context, String filterType) {
		mContext = context;
		currentLocationList = new ArrayList<Location>();		
		manager = new LocationManager(filterType);
	}
	
	@Override
	public int getCount() {
		return currentLocationList.size();
	}
	@Override
	public Location getItem(int position) {
		return currentLocationList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
	    if (rowView == null) {
	        LayoutInflater inflater = LayoutInflater.from(mContext);
	        rowView = inflater.inflate(R.layout.view_location_autocompletion, parent, false);
	    }
		final Location location = getItem(position);
		final TextView tvItem = (TextView)rowView.findViewById(R.id.text1);
		tvItem.setText(location.toString());
		return rowView;
	}
	

	@Override
	public Filter getFilter() {
		return new Filter() {
			
			@SuppressWarnings("unchecked")
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				List<Location> filteredLocations = new ArrayList<Location>();
				List<Location> candidates = new ArrayList<Location>();
				if (constraint != null) {					
					String constraintLowerCase = constraint.toString().trim().toLowerCase();
					// && binds tighter than ||, so this fetches when the three-character prefix
					// changed or nothing is cached. Example: previous "lon", typing "par" fetches;
					// then "pari" keeps prefix "par" and reuses the cache.
					if (constraintLowerCase.length() > 2 && !prevSearchString.startsWith(constraintLowerCase.substring(0, 3)) || constraintLowerCase.length() > 2 && searchedLocations == null)   {
						// The prefix sent to the manager keeps the typed case, unlike the
						// lowercased text used for matching.
						manager.setNameSuggestion(constraint.toString().trim().substring(0, 3));
						// Blocks the filter's worker thread until the manager returns.
						searchedLocations = manager.getLocationList(null);
						candidates = searchedLocations;
					} else if (searchedLocations != null && constraint.length() > 2 && searchedLocations.size() > 0){
						candidates = searchedLocations;
					} else if (searchedLocations == null || constraint.length() < 3){
						candidates = defaultLocationList;
					}
					// Clearing the field drops the cache, so the next three-character query
					// fetches again.
					if (constraintLowerCase.length() == 0) {
						searchedLocations = null;
					}				
					if (constraintLowerCase.length() > 2) {
						prevSearchString = constraintLowerCase;
					}
					// Matches go into a new list, so the cached list itself is never narrowed.
					for (Location location : candidates) {
						if (location.isFiltered(constraintLowerCase)) {							
							filteredLocations.add(location);
						}
					}
					filterResults.values = filteredLocations;
					filterResults.count = filteredLocations.size();
				} else {
					// Results stay empty with count 0, so publishResults invalidates the list.
					searchedLocations = null;
				}
				
				return filterResults;
			}
			
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence cs, FilterResults filterResults) {
				// With no matches the previous currentLocationList is kept and only invalidation
				// is signalled.
				if (filterResults != null && filterResults.count > 0) {
					currentLocationList = (List<Location>)filterResults.values;
					//Notify all changes to the list
					notifyDataSetChanged();
				}	else {
					notifyDataSetInvalidated();
				}		
			}
		};
	}
}

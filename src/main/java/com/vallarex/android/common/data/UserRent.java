/*
 * A user detail that also carries a places list, parsed once into PlaceRent objects and cached
 * behind placesLoaded. After a failed parse the flag stays set, and null is returned from then on.
 */
package com.vallarex.android.common.data;

import java.util.List;

import org.json.JSONException;

public class UserRent extends UserDetail{

		private static final long serialVersionUID = 549216871144866821L;
		List<PlaceRent> places;
	    boolean placesLoaded;
		
		public UserRent() throws JSONException{ 
			super();
		};
		
		public UserRent(String content) throws JSONException {
    		super(content);
    	};
		
		public int getRentableCount(){
			return optInt("rentable_count");
		}

		public List<PlaceRent> getPlaces() {
			List<PlaceRent> places = null;
	    	if(placesLoaded) return this.places;
	        try {
	        	placesLoaded = true;
	            this.places = this.getList(PlaceRent.class, "places");
	        } catch (Exception e) {
	        	return places;
	        }
	        return this.places;
		}
}

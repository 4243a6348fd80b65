/*
 * Holds up to 10000 map markers in a fixed array that is filled in order and, once full,
 * overwritten from slot 0, handing them to the map overlay by position. When built with a pets
 * array, tapping a marker opens the details screen for the pet at the same position, so markers
 * must be added in the same order as the pets in that array.
 */
package nl.renmelix.globalpetalert;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import nl.renmelix.globalpetalert.general.Pet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class MapOverlays extends ItemizedOverlay<OverlayItem> {
	private static int maxNum = 10000;
	private OverlayItem[] overlays = new OverlayItem[maxNum];
	private OverlayItem previousoverlay;
	private int index = 0;
	private boolean full = false;
	private JSONArray petsJSONArray = null;
	private JSONObject selectedPetJSON = null;
	private Context context;
	
	public MapOverlays(Context context, Drawable defaultMarker) {  
	  super(boundCenterBottom(defaultMarker));  
	  this.context = context;
	}  
	
	public MapOverlays(Context context, Drawable defaultMarker, JSONArray petsJSONArray) {  
		  super(boundCenterBottom(defaultMarker));  
		  this.context = context;
		  this.petsJSONArray = petsJSONArray;
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow){  
	    // Passes false whatever the shadow argument is, so markers are drawn without shadows.
	    super.draw(canvas, mapView, false);  
	 }  

	 @Override  
	 protected OverlayItem createItem(int position) {  
	      return overlays[position];  
	 }  

	 @Override  
	 public int size() {  
	      return full ? overlays.length:index;  
	 }  

	 /**
	  * Example: the 10001st marker finds index at 10000, so it goes to slot 0, full becomes true
	  * and size stays 10000 from then on; populate() must follow every add so the overlay rereads
	  * its items.
	  */
	 public void addOverlay(OverlayItem overlay) {  
		 previousoverlay = overlay;
		 if(previousoverlay!=null){
		      if(index<maxNum){  
		    	  overlays[index] = previousoverlay;  
		      } else {  
		           index=0;  
		           full = true;  
		           overlays[index] = previousoverlay;  
		      }  
		      index+=1;
		      populate();  
		 }
	 }
	 
	 @Override
		protected boolean onTap(int index){
		  if(petsJSONArray != null){
			// The tapped position indexes the pets array directly; the extra petViewType is 1 for
			// a found pet and 0 otherwise.
			selectedPetJSON = (JSONObject)this.petsJSONArray.get(index);
			Intent intent = new Intent(context, PetDetailsActivity.class);
			intent.putExtra("petViewType", new Pet(selectedPetJSON, null).isFound() ? 1 : 0);
			intent.putExtra("petJSON", selectedPetJSON.toString());
			context.startActivity(intent);
		  }
		 return true;
	 }
}

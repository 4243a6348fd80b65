/*
 * Backs the pets list: each row shows one Pet, and for list types 2 and 3 one extra row at the end
 * offers to add a pet. petsListCount records how many pets should be in the list. Comparing it
 * with the stored item count decides both whether the extra row is counted and which positions get
 * pet rows. Pet rows reuse their views through a ViewHolder and fill title, description, date,
 * distance and marker icons by list type. Thumbnails go to the ImageFetcher, whose pause, resume
 * and cache calls the owning screen forwards through the imageFetcher methods.
 */
package nl.renmelix.globalpetalert;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nl.renmelix.globalpetalert.general.Pet;
import nl.renmelix.globalpetalert.util.GlobalPetAlertUtils;
import nl.renmelix.globalpetalert.util.ImageFetcher;

import org.json.simple.JSONObject;

public class PetsArrayAdapter extends ArrayAdapter<Object> {

	private Activity context;
	private int listType, petsListCount;
	private String user_id;
	private ImageFetcher mImageFetcher;
	private LayoutInflater inflater;
	
	
	public PetsArrayAdapter(Activity context, List<Pet> petsArrayList, int listType, ImageFetcher mImageFetcher) {
		super(context, R.layout.pets_listview_row);
		this.context = context;
		this.listType = listType;
		this.mImageFetcher = mImageFetcher;
		// The logged-in user's id is kept as a string so getView can compare it with each pet's
		// owner to show the me icon; it stays null without a profile.
		JSONObject userProfileJSONObject = GlobalPetAlertUtils.getUserProfileData(context);	
	    if(userProfileJSONObject != null && userProfileJSONObject.containsKey("user_id")){
	    	user_id = Long.toString((Long) userProfileJSONObject.get("user_id"));
	    }
		inflater = context.getLayoutInflater(); //use in GetView to avoid lag
	}
	
	/**
	 * Replaces all rows. petsListCount is set before inserting, so getCount leaves out the add row
	 * while items go in and each insert appends at the end; with a null or empty list and list
	 * type 2 or 3, only the add row remains.
	 */
	public void updatedData(List<Pet> petsList){	
	    clear();
	    petsListCount = petsList != null ? petsList.size() : 0;
		if (petsList != null){
		    for (Object object : petsList){
		    	insert(object, getCount());
		    }
	    }
	    notifyDataSetChanged();
	}
	
	public void addData(List<Pet> petsList){
		// Example: with 20 items and 10 new pets the count becomes 30, so during the loop the
		// stored count stays below it and every insert lands at the end.
		petsListCount = super.getCount() + (petsList != null ? petsList.size() : 0);
		if (petsList != null){
	    	for (Object object : petsList){
	    		insert(object, getCount());
	    	}
	    }
	}
    
    @Override
    public int getCount() {
    	// List types 2 and 3 get an extra "add" row after the pets
     	if(listType == 2 || listType == 3){
	     	// Example: petsListCount 5 with only 4 stored gives 4 rows; once 5 are stored it gives
	     	// 6, the last being the add row.
	     	if(super.getCount()<petsListCount){
	     		return super.getCount();  
	     	} else {
	     		return super.getCount() + 1; 
	     	} 	
     	} else {
     		return super.getCount();  
     	}
    }
    
    
    public void imageFetcherOnPause(){
    	mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }
    
    public void imageFetcherOnResume(){
    	mImageFetcher.setExitTasksEarly(false);
    }
    
    public void imageFetcherOnDestroy(){
    	mImageFetcher.closeCache();
       
    }
    
    /**
     * Counts whole days between the parsed time and now, truncating: 71 hours gives 2 and counts
     * as new, 72 hours gives 3 and does not. A time in the future gives a negative difference and
     * counts as new; a null or unparseable string gives false.
     */
    private boolean isNew(String dateStr){
    	
    	boolean isNew = false;
    	if (dateStr==null) return isNew;
    	
		// The string is read in the device's default time zone.
		SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		Date dateObj;

		try {
			dateObj = curFormater.parse(dateStr);
			
			Date currentDate = Calendar.getInstance().getTime();
		    
		    long difference =  currentDate.getTime() - dateObj.getTime();
		    
		    long timeFrameDays = 2; 
		   
		    if(((difference/1000)/60)/60/24<=timeFrameDays)  
		    {  
		    	isNew = true;
		    }  
		} catch (ParseException e) {
		
			e.printStackTrace();
		}	  
		return isNew;
    }
    
    public class ViewHolder {
        TextView notValidated;
    	TextView centerTitle;
    	TextView titleTextView;  
        TextView subTitleTextView;
        TextView dateTextView;
        TextView distanceTextView;
        ImageView petImageView;
        ImageView petNewAlertImage;
        ImageView meIcon;
        RelativeLayout titleLayout;
    }
    
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View rowView = null;
    	// Positions at or past petsListCount are the add row, built in the else branch.
    	if(position<petsListCount){
    		ViewHolder holder;
	        // Add rows are never tagged, so a recycled add row fails the instanceof check and a
	        // fresh pet row is inflated.
	        if (null == convertView || !(convertView.getTag() instanceof ViewHolder)) {
	            
		        convertView = inflater.inflate(R.layout.pets_listview_row, null, false);
		        holder = new ViewHolder();
		        holder.notValidated = (TextView) convertView.findViewById(R.id.notValidated);
	        	holder.centerTitle = (TextView) convertView.findViewById(R.id.centerTitle);
		        holder.titleTextView = (TextView) convertView.findViewById(R.id.title);  
		        holder.subTitleTextView = (TextView) convertView.findViewById(R.id.subtitle);
		        holder.dateTextView = (TextView) convertView.findViewById(R.id.date);
		        holder.distanceTextView = (TextView) convertView.findViewById(R.id.distance);
		        holder.titleLayout = (RelativeLayout) convertView.findViewById(R.id.titleLayout);
		        holder.meIcon = (ImageView) convertView.findViewById(R.id.meIcon);
		        holder.petImageView = (ImageView) convertView.findViewById(R.id.thumb);
		        holder.petNewAlertImage = (ImageView) convertView.findViewById(R.id.new_alert_imageview);
		        convertView.setTag(holder);
	
	        } else {
	        	holder = (ViewHolder) convertView.getTag();
	        }
    		
	        Pet pet = (Pet) this.getItem(position);
	    	
	    	if(listType == 2 || listType == 3){
	    		if(!pet.isChecked()){
	    			holder.notValidated.setVisibility(View.VISIBLE);
	    		} else {
	    			holder.notValidated.setVisibility(View.GONE);
	    		}    		
	    		holder.titleLayout.setVisibility(View.GONE);
	    		String title = "";
	    		// Without a name, the title falls back to the species label whose key matches the
	    		// pet's type key, or stays empty.
	    		if(pet.getName() != null && !pet.getName().equals("")){
	    			title = pet.getName();
	    		} else {
		    		Map<String, String> species = GlobalPetAlertUtils.getSpecies(context);
		    		if(species != null){
		    			Iterator iterator = species.entrySet().iterator();
			        	while (iterator.hasNext()) {
			        		Map.Entry pairs = (Map.Entry)iterator.next();
			        		if(pet.getType_key().equals(pairs.getKey())){
			        			title = (String) pairs.getValue(); 
			        		}
			        	}	
		    		}	    			
	    		}
	    		holder.centerTitle.setText(title);
	    		holder.centerTitle.setVisibility(View.VISIBLE);
	    	} else {
		    	String text = null;
		    	if(listType == 0){
		    		text = pet.getName();
		    	} else if(listType == 1){
		    		
		    		Map<String, String> species = GlobalPetAlertUtils.getSpecies(context);
		    		if(species != null){
		    			Iterator iterator = species.entrySet().iterator();
			        	while (iterator.hasNext()) {
			        		Map.Entry pairs = (Map.Entry)iterator.next();
			        		if(pet.getType_key().equals(pairs.getKey())){
			        			text = (String) pairs.getValue(); 
			        		}
			        	}	
		    		}
		    		// Example: species label Cat and place Utrecht give "Cat, Utrecht"; without a
		    		// matching label only the place is shown.
		    		text = (text != null ? text + ", " : "") + pet.getPlace();
		    	}
		    	if(text != null){
		    		holder.titleTextView.setText(text);
		    	}
		    	// A recycled row still shows another pet: what this pet lacks stays empty.
		    	holder.subTitleTextView.setText("");
		    	holder.dateTextView.setText("");
		    	holder.distanceTextView.setText("");
		  	    if(pet.getDescription() != null){
		    		holder.subTitleTextView.setText(pet.getDescription());
		    	}
		  	    text = "";
		    	if(listType == 0){
		    		text = pet.getLast_seen();
		    	} else if(listType == 1){
		    		text = pet.getDateFound();
		    	}
		    	// The date is parsed as an ISO string and shown as day-month-year with hours and
		    	// minutes; if it cannot be parsed, the field stays empty from the reset above.
		    	if(text != null){
		    		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		    		Date date = GlobalPetAlertUtils.getDateFromISODateString(text);
		    		if(date != null){
		    			holder.dateTextView.setText(dateFormat.format(date));
		    		}
		    	}
		    	if(pet.getAfstand() != null){
		    		holder.distanceTextView.setText(pet.getAfstand());	
		    	}				    	
		
		    	// A pet owned by the logged-in user shows the me icon in place of the distance.
		    	if(pet.getUser_id() != null && user_id != null){
		    		if(user_id.equals(pet.getUser_id())){
			    		holder.meIcon.setVisibility(View.VISIBLE);
			    		holder.distanceTextView.setVisibility(View.GONE);
			    	} else {
			    		holder.meIcon.setVisibility(View.GONE);
			    		holder.distanceTextView.setVisibility(View.VISIBLE);  
			    	}
		    	}
	    	}
	    	
	    	if(isNew(pet.getTimeStamp())==true){
	    		holder.petNewAlertImage.setVisibility(View.VISIBLE);
	    	} else {
	    		holder.petNewAlertImage.setVisibility(View.GONE);
	    	}				    
	    	
	    	String thumburl = pet.getThumb_url();

			// Spaces are encoded as %20 before the URL goes to the fetcher.
			if(thumburl!=null && thumburl.contains(" ")){
					try{
						 thumburl = thumburl.replace(" ", "%20");
						 mImageFetcher.loadImage(thumburl, holder.petImageView);
					} catch(Exception e){
						 e.printStackTrace();
					}
			} else if(thumburl!=null){
				mImageFetcher.loadImage(thumburl, holder.petImageView);
			} else {
				// A placeholder is set so a recycled row does not keep the previous pet's picture.
				holder.petImageView.setTag(null);
				holder.petImageView.setImageResource(R.drawable.empty_photo);
			}
			
			rowView = convertView;
    	} else {
    		rowView = inflater.inflate(R.layout.add_pet_listview_item, null, false);
    		
    		TextView label = (TextView) rowView.findViewById(R.id.centerTitle);
    		if(listType == 2){
    			label.setText(R.string.add_new_pet);
    		} else if (listType == 3){
    			label.setText(R.string.add_found_pet);
    		}
    		    		
			ImageButton addButton = (ImageButton) rowView.findViewById(R.id.addButton);
			// A focusable button inside a list row would keep the row itself from receiving
			// clicks, so the button is made non-focusable.
			addButton.setFocusableInTouchMode(false);
			addButton.setFocusable(false);
    		
    	}

    	return rowView;
    }
}

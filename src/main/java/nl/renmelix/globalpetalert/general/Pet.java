/*
 * Wraps one pet's JSON object for the lists. The constructor copies each known key into a String
 * field, and the caller sets the distance fields afterwards for display and sorting. An instance
 * made with no arguments serves only as a Comparator that orders pets by afstandInMeters, nearest
 * first. isMyPet, isFound and isChecked derive flags from the copied text.
 */
package nl.renmelix.globalpetalert.general;

import java.util.Comparator;

import org.json.simple.JSONObject;

/**
 * A pet as the server sends it (pet_id, user_id, name, type_key, description, gender, image_url,
 * thumb_url, is_found, checked and, with an open alert, alert_id, last_seen, date_found, lat,
 * lng, place, timestamp). Values may arrive as String or Long; all are kept as text.
 * A plain Pet is the comparator that puts the nearest pet first.
 */
public class Pet implements Comparator<Pet> {

	private JSONObject petJSON;
	/**
	 * The signed-in user's id, which isMyPet compares with user_id.
	 */
	private String currentUserId;
	private String pet_id, user_id, name, type_key, description, gender, image_url, thumb_url;
	private String is_found, checked, alert_id, last_seen, date_found, lat, lng, place, timestamp;
	private String afstand;
	/**
	 * The sort key for compare. It is 0 until setAfstandInMeters is called, so pets with no
	 * distance set sort as nearest.
	 */
	private int afstandInMeters;

	public Pet() {
	}

	public Pet(JSONObject petJSON, String currentUserId) {
		this.petJSON = petJSON;
		this.currentUserId = currentUserId;
		pet_id = read("pet_id");
		user_id = read("user_id");
		name = read("name");
		type_key = read("type_key");
		description = read("description");
		gender = read("gender");
		image_url = read("image_url");
		thumb_url = read("thumb_url");
		is_found = read("is_found");
		checked = read("checked");
		alert_id = read("alert_id");
		last_seen = read("last_seen");
		date_found = read("date_found");
		lat = read("lat");
		lng = read("lng");
		place = read("place");
		timestamp = read("timestamp");
	}

	private String read(String key) {
		Object value = petJSON.get(key);
		// Numbers arrive as Long and become their decimal text, e.g. 12 becomes "12"; a missing
		// key stays null.
		return value == null ? null : String.valueOf(value);
	}

	@Override
	public int compare(Pet a, Pet b) {
		// Compares with < and == rather than subtracting, so any two int distances give -1, 0 or 1
		// without overflow.
		return a.afstandInMeters < b.afstandInMeters ? -1 : (a.afstandInMeters == b.afstandInMeters ? 0 : 1);
	}

	public JSONObject getPetJSON() {
		return petJSON;
	}

	public String getPet_id() {
		return pet_id;
	}

	public String getUser_id() {
		return user_id;
	}

	public String getName() {
		return name;
	}

	public String getType_key() {
		return type_key;
	}

	public String getDescription() {
		return description;
	}

	public String getGender() {
		return gender;
	}

	public String getImage_url() {
		return image_url;
	}

	public String getThumb_url() {
		return thumb_url;
	}

	public String getAlert_id() {
		return alert_id;
	}

	public String getLast_seen() {
		return last_seen;
	}

	public String getDateFound() {
		return date_found;
	}

	public String getLatitude() {
		return lat;
	}

	public String getLongitude() {
		return lng;
	}

	public String getPlace() {
		return place;
	}

	public String getTimeStamp() {
		return timestamp;
	}

	public String getAfstand() {
		return afstand;
	}

	public void setAfstand(String afstand) {
		this.afstand = afstand;
	}

	public void setAfstandInMeters(int afstandInMeters) {
		this.afstandInMeters = afstandInMeters;
	}

	public boolean isMyPet() {
		// False when the pet has no user_id or when currentUserId is null.
		return user_id != null && user_id.equals(currentUserId);
	}

	public boolean isFound() {
		// Only the text "1" counts as true; "0", null or any other value gives false.
		return "1".equals(is_found);
	}

	public boolean isChecked() {
		return "1".equals(checked);
	}
}

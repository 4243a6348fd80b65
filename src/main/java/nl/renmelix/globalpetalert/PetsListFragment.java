/*
 * Shows a paged, filterable list of pets for one list type, loading each page of search results on
 * a background thread. A load starts in updatePetsArrayList, which shows a progress dialog, sets
 * the loading and clearCurrentData flags and runs getListData, with retries, off the main thread.
 * The parsed pets get distances, are sorted into petsList, and updateList is then posted through
 * handler to push them into the adapter and end the load. Scrolling to the end asks for the next
 * page. A reload from page zero follows when the filter panel closes after a filter change, or
 * when the refreshList flag is set on resume. Species, date and picked-location filters live in
 * fields that updateFilterLayout turns into header and button state and getListData turns into
 * request parameters.
 */
package nl.renmelix.globalpetalert;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nl.renmelix.globalpetalert.general.Pet;
import nl.renmelix.globalpetalert.util.GlobalPetAlertUtils;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Acts as its own location, scroll and click listener; only list types 0 and 1 register for
 * location updates, so other types never use locationManager.
 */
public class PetsListFragment extends SherlockListFragment implements LocationListener, AbsListView.OnScrollListener, View.OnClickListener {

    /**
     * Selects the list: 0 requests missing pets, 1 found pets; any other value sends an empty
     * type, skips location updates and ignores item clicks.
     */
    private int listType = 0;
    private PetsArrayAdapter arrayAdapter;
    private List<Pet> petsList;
    /**
     * Holds only the page returned by the latest request; it is null after a load that got no
     * page.
     */
    private JSONArray petsJSONArray;
    /**
     * Every page loaded since the last reload, joined in order; it is handed to the map screen as
     * JSON.
     */
    private JSONArray allCurentPetsJSONArray;
    private LocationManager locationManager;
    private ProgressDialog loadingDialog;
    /**
     * Set while a load is running; updatePetsArrayList ignores calls until updateList clears it,
     * so repeated scroll events start one request at a time.
     */
    private boolean loading;
    /**
     * Read by the worker through getListData to choose page zero, and by updateList to replace
     * rather than append the adapter data.
     */
    private boolean clearCurrentData;
    private String provider;
    /**
     * Cleared when a page holds fewer than 20 results, which stops onScroll from asking for more
     * until a later load returns a full page.
     */
    private boolean morePetsAvailable;
    private int pageAmount;

    private LinearLayout filterLayout;
    private Button filterSpeciesButton;
    private Button filterDateButton;
    private Button filterLocationButton;
    private ImageButton filterSpeciesDeleteButton;
    private ImageButton filterDateDeleteButton;
    private ImageButton filterLocationDeleteButton;
    private LinearLayout filterHeader;
    private View filterListHeader;
    private View darkLayer;
    private TextView locationFilterTV;
    private TextView speciesFilterTV;
    private TextView dateFilterTV;

    /**
     * Key into the map from GlobalPetAlertUtils.getSpecies; null means no species filter.
     */
    private String speciesFilterKey;
    /**
     * Null means no date filter; only the date part is shown and sent.
     */
    private Calendar dateFilter;
    /**
     * Picked search centre in degrees; latitude and longitude both 0 mean no location was picked,
     * and resetLocationSearch restores that state.
     */
    private double latLocationPickerResult;
    private double longLocationPickerResult;
    private String locationStr;
    /**
     * Set by any filter edit and cleared when the filter panel closes; the list reloads on close
     * only if it is set.
     */
    private boolean filterChanged;
    /**
     * Mirrors whether updateFilterLayout found a picked location; updateDistances and
     * onLocationChanged read it.
     */
    private boolean filterLocationActive;

    /**
     * Bound to the thread that constructs the fragment, so posted runnables such as updateList run
     * there rather than on the loading thread; no messages are handled.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Ends a load on the handler's thread: it publishes petsList to the adapter, then closes the
     * dialog and clears loading so the next load can start.
     */
    final Runnable updateList = new Runnable() {
        public void run() {
            if (clearCurrentData) {
                arrayAdapter.updatedData(petsList);
            } else {
                arrayAdapter.addData(petsList);
            }
            clearCurrentData = false;
            loadingDialog.dismiss();
            loading = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        morePetsAvailable = true;
        // Thumbnail size in pixels, used to size the images the adapter fetches.
        int mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);

        if (getArguments() != null) {
            listType = getArguments().getInt("listType");
        }
        petsList = new ArrayList<Pet>();
        arrayAdapter = new PetsArrayAdapter(getActivity(), petsList, listType, GlobalPetAlertUtils.getImageFetcher(getActivity(), mImageThumbSize, getActivity().getSupportFragmentManager()));
        setListAdapter(arrayAdapter);
        // Only the missing and found lists need the device location, so only they set up
        // locationManager and provider, which onResume and onPause rely on.
        if ((listType == 0) || (listType == 1)) {
            initLocationListener();
        }
        Log.i("ONSCROLL", "oncreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pets_listview, container, false);

        filterLayout = (LinearLayout) v.findViewById(R.id.filterLayout);
        filterHeader = (LinearLayout) v.findViewById(R.id.filterListHeader);
        filterSpeciesButton = (Button) v.findViewById(R.id.filterSpeciesButton);
        filterDateButton = (Button) v.findViewById(R.id.filterDateButton);
        filterLocationButton = (Button) v.findViewById(R.id.filterLocationButton);

        filterSpeciesDeleteButton = (ImageButton) v.findViewById(R.id.filterSpeciesDeleteButton);
        filterDateDeleteButton = (ImageButton) v.findViewById(R.id.filterDateDeleteButton);
        filterLocationDeleteButton = (ImageButton) v.findViewById(R.id.filterLocationDeleteButton);

        filterSpeciesButton.setOnClickListener(this);
        filterDateButton.setOnClickListener(this);
        filterLocationButton.setOnClickListener(this);
        filterSpeciesDeleteButton.setOnClickListener(this);
        filterDateDeleteButton.setOnClickListener(this);
        filterLocationDeleteButton.setOnClickListener(this);

        darkLayer = v.findViewById(R.id.darkLayer);
        darkLayer.setOnClickListener(this);

        filterListHeader = v.findViewById(R.id.filterListHeader);
        filterListHeader.setOnClickListener(this);

        speciesFilterTV = (TextView) v.findViewById(R.id.speciesFilterTV);
        dateFilterTV = (TextView) v.findViewById(R.id.dateFilterTV);
        locationFilterTV = (TextView) v.findViewById(R.id.locationFilterTV);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i("ONSCROLL", "setOnscrollListener");
        getListView().setOnScrollListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        arrayAdapter.imageFetcherOnResume();

        if ((listType == 0) || (listType == 1)) {
            // Updates come at most every 400 ms and only after a move of 25 m; onPause removes
            // them again.
            locationManager.requestLocationUpdates(provider, 400, 25, this);
        }

        GlobalPetAlertApplication app = (GlobalPetAlertApplication) getActivity().getApplication();
        // A set flag reloads from page zero; clearing it afterwards means later resumes only
        // redraw.
        if (app.refreshList) {
            updatePetsArrayList(true);
        } else {
            arrayAdapter.notifyDataSetChanged();
        }
        app.refreshList = false;
        // Shows the current filter fields in the header and buttons.
        updateFilterLayout();
    }

    @Override
    public void onPause() {
        super.onPause();
        arrayAdapter.imageFetcherOnPause();
        if ((listType == 0) || (listType == 1)) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        arrayAdapter.imageFetcherOnDestroy();
    }

    @Override
    public void onClick(View view) {
        // Delete buttons clear one filter and mark a change without reloading; the reload happens
        // when the panel is closed through toggleFilterLayout.
        switch (view.getId()) {
            case R.id.filterSpeciesButton:
                Map<String, String> species = GlobalPetAlertUtils.getSpecies(getActivity());
                filterSpecies(species);
                break;

            case R.id.filterSpeciesDeleteButton:
                filterChanged = true;
                speciesFilterKey = null;
                updateFilterLayout();
                break;

            case R.id.filterDateButton:
                filterOnDate();
                break;

            case R.id.filterDateDeleteButton:
                filterChanged = true;
                dateFilter = null;
                updateFilterLayout();
                break;

            case R.id.filterLocationButton:
                filterOnAddress();
                break;

            case R.id.filterLocationDeleteButton:
                filterChanged = true;
                resetLocationSearch();
                updateFilterLayout();
                break;

            // The header and the dark overlay both open and close the filter panel.
            case R.id.filterListHeader:
                toggleFilterLayout();
                break;

            case R.id.darkLayer:
                toggleFilterLayout();
                break;

            default:
                break;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Passes the pet as a JSON string; petViewType equals the list type, and other list types
        // open nothing.
        JSONObject petJSON = ((Pet) arrayAdapter.getItem(position)).getPetJSON();
        if (listType == 0) {
            Intent intent = new Intent(getActivity(), PetDetailsActivity.class);
            intent.putExtra("petViewType", 0);
            intent.putExtra("petJSON", petJSON.toString());
            startActivityForResult(intent, PetDetailsActivity.PET_DETAILS);
        } else if (listType == 1) {
            Intent intent = new Intent(getActivity(), PetDetailsActivity.class);
            intent.putExtra("petViewType", 1);
            intent.putExtra("petJSON", petJSON.toString());
            startActivityForResult(intent, PetDetailsActivity.PET_DETAILS);
        }
    }


    @Override
    public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
        // True once the last row is visible, e.g. 10 rows shown from row 20 of 30 gives 20 + 10 >=
        // 30; an empty list also satisfies it (0 + 0 >= 0). It fires on every scroll callback, so
        // the loading check in updatePetsArrayList keeps this to one request.
        boolean loadMore = (firstVisible + visibleCount) >= totalCount;
        if (loadMore && morePetsAvailable) {
            updatePetsArrayList(false);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        Log.i("ONSCROLL", "onScrollStateChanged");
    }


    /**
     * Geocodes free text, asking for at most 5 matches and keeping the first; it returns null when
     * nothing matches or the lookup throws IOException.
     */
    private Address getAddress(String strAddress) {
        Address location = null;

        Geocoder coder = new Geocoder(getActivity());
        List<Address> address;

        try {
            address = coder.getFromLocationName(strAddress, 5);
            if (address == null || address.isEmpty()) {
                return null;
            }
            location = address.get(0);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return location;
    }

    /**
     * Converts degrees to integer microdegrees, e.g. latitude 52.37 becomes 52370000; the cast
     * drops anything beyond six decimals.
     */
    private GeoPoint getLongLatByAddress(Address location) {

        return new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
    }

    /**
     * Gives "locality, country", or only the country when the locality is null.
     */
    private String getAddressString(Address address) {
        if (address.getLocality() == null) {
            return address.getCountryName();
        } else {
            return String.format("%s, %s", address.getLocality(), address.getCountryName());
        }
    }

    /**
     * Zeroing both coordinates is what marks the location filter as unset for updateFilterLayout
     * and getListData.
     */
    private void resetLocationSearch() {
        latLocationPickerResult = 0;
        longLocationPickerResult = 0;
        locationStr = null;
    }


    private void initLocationListener() {
        // Checks only the GPS provider; when it is off, the user is offered the location settings,
        // but setup continues either way.
        boolean enabled = ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);

        // If GPS is disabled, offer to open the location settings
        if (!enabled) {
            showGPSDisabledAlertToUser();
        }
        // Get the location manager
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Define the criteria how to select the location provider -> use
        // default
        Criteria criteria = new Criteria();
        // With empty criteria and enabledOnly false, the chosen provider may be one that is
        // currently disabled.
        provider = locationManager.getBestProvider(criteria, false);
        Location location = locationManager.getLastKnownLocation(provider);

        if (location != null) {
            System.out.println("Provider " + provider + " has been selected.");
            // Feeds the last known fix straight to onLocationChanged so settings hold a position
            // before the first update arrives.
            onLocationChanged(location);
        }
    }

    /**
     * Starts a load unless one is running. True reloads from page zero and replaces the list;
     * false requests the page after the rows already shown and appends. The dialog and flags are
     * set on the calling thread before the worker starts, so getListData sees this load's
     * clearCurrentData.
     */
    public void updatePetsArrayList(boolean clearCurrentListData) {
        if (!loading) {
            loadingDialog = ProgressDialog.show(getActivity(), "", "Loading...", true);
            loading = true;
            clearCurrentData = clearCurrentListData;
            // A load that brings no page adds nothing, and a reload starts the map's list anew.
            petsJSONArray = null;
            petsList.clear();
            if (clearCurrentListData) {
                allCurentPetsJSONArray = null;
            }
            Thread t = new Thread() {

                public void run() {
                    // Pets are collected here first, then handed to updateDistances, which moves
                    // them into petsList.
                    ArrayList<Pet> tempList = new ArrayList<Pet>();
                    JSONObject userProfileJSONObject = GlobalPetAlertUtils.getUserProfileData(getActivity());
                    Long user_id = -1L;
                    String session_token = null;
                    String password = null;
                    String type = "";

                    // Without a profile the request goes out with user id -1 and a null token and
                    // password; with one, the password is sent as its hmacSHA256 value, or null if
                    // hashing throws.
                    if (userProfileJSONObject != null) {
                        user_id = (Long) userProfileJSONObject.get("user_id");
                        session_token = (String) userProfileJSONObject.get("session_token");
                        try {
                            password = GlobalPetAlertUtils.hmacSHA256((String) userProfileJSONObject.get("password"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (listType == 0) {
                        type = "missing";
                    } else if (listType == 1) {
                        type = "found";
                    }

                    // With no data connection no request is made; petsJSONArray stays null,
                    // nothing is added, and updateList still runs to close the dialog.
                    if (GlobalPetAlertUtils.isDataAvailable(getActivity())) {
                        // Retries for as long as getListData returns false. The attempt count lets
                        // handleError decide when to stop, and only that decision ends the loop on
                        // an error status. Each retry sends the token that handleError stored.
                        for (int attempts = 0; !getListData(attempts, user_id, session_token, password, type); attempts++) {
                            // getListData reads the token only from its argument, so the stored
                            // one must be fetched here before the next attempt.
                            session_token = (String) GlobalPetAlertUtils.getUserProfileData(getActivity()).get("session_token");
                        }

                    }
                    // Pages are joined into allCurentPetsJSONArray before conversion so the map
                    // sees every loaded page; after a reload the first page's array becomes that
                    // accumulator and later pages are appended into it.
                    if (petsJSONArray != null) {
                        if (allCurentPetsJSONArray == null) {
                            allCurentPetsJSONArray = petsJSONArray;
                        } else {
                            allCurentPetsJSONArray.addAll(petsJSONArray);
                        }

                        // A full page of 20 results means more may follow
                        morePetsAvailable = petsJSONArray.size() >= 20;
                        for (Iterator i = petsJSONArray.iterator(); i.hasNext(); ) {
                            JSONObject petData = (JSONObject) i.next();
                            // Each Pet gets the user id as a string, which is -1 when no profile
                            // exists.
                            Pet pet = new Pet(petData, user_id.toString());
                            tempList.add(pet);
                        }

                        updateDistances(tempList);
                    }

                    // Posted even when nothing loaded, since updateList is what clears loading and
                    // closes the dialog.
                    handler.post(updateList);

                }
            };
            t.start();
        }
    }

    // Returns false when the request should be retried
    private boolean getListData(int attempts, Long user_id, String session_token, String password, String type) {
        // The page is the number of rows shown divided by 20, e.g. 45 rows gives page 2; a reload
        // asks for page 0. The method returns true on success, on a null result and when
        // handleError declines a retry, so only handleError can keep the retry loop going.
        int page;
        if (clearCurrentData) {
            page = 0;
        } else {
            page = arrayAdapter.getCount() / 20;
        }
        // Without a picked location, the position last saved to settings by onLocationChanged
        // becomes the search centre, converted from microdegrees back to degrees.
        double lat = latLocationPickerResult;
        double lon = longLocationPickerResult;
        if (lat == 0 && lon == 0) {
            GeoPoint p = GlobalPetAlertUtils.getLocationFromSettings(getActivity());
            lat = p.getLatitudeE6() / 1E6;
            lon = p.getLongitudeE6() / 1E6;
        }

        // Sent as yyyy-MM-dd; null leaves the date out of the search.
        String dateFilterStr = null;
        if (dateFilter != null) {
            SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd");
            dateFilterStr = postFormater.format(dateFilter.getTime());
        }
        JSONObject result = GlobalPetAlertUtils.searchPets(
                getActivity(),
                page,
                Long.toString(user_id),
                session_token,
                password,
                type,
                speciesFilterKey,
                lat,
                lon,
                dateFilterStr);


        if (result != null) {
            // On ok the page replaces petsJSONArray; on any other status, the errorcode and the
            // attempt count go to handleError.
            if (result.get("status").equals("ok")) {
                petsJSONArray = (JSONArray) result.get("search_results");
                return true;
            } else {
                if (GlobalPetAlertUtils.handleError(getActivity(), (Long) result.get("errorcode"), attempts)) {
                    return false;
                }
            }

        }
        return true;
    }

    /**
     * The parameter shadows the field: distances are set on the given pets, which are then sorted
     * and copied into the field this.petsList that updateList publishes.
     */
    private void updateDistances(ArrayList<Pet> petsList) {

        List<Pet> clone = new ArrayList<Pet>(petsList);

        for (Iterator<Pet> i = clone.iterator(); i.hasNext(); ) {
            Pet pet = i.next();

            int distanceInMeters = 0;
            // Without a picked location, distance is measured from the current position; with one,
            // from the picked point. If neither applies, the distance stays 0.
            if (!filterLocationActive) {
                distanceInMeters = GlobalPetAlertUtils.getDistanceFromCurrentPosition(pet.getLatitude(), pet.getLongitude(), getActivity());
            } else if (latLocationPickerResult != 0 && longLocationPickerResult != 0) {
                Location selectedLoc = new Location("");
                selectedLoc.setLatitude(latLocationPickerResult);
                selectedLoc.setLongitude(longLocationPickerResult);
                distanceInMeters = GlobalPetAlertUtils.getDistanceFromPosition(selectedLoc, pet.getLatitude(), pet.getLongitude(), getActivity());
            }

            pet.setAfstandInMeters(distanceInMeters);
            // Stores both the raw meters and the display text from getBeautifiedDistance.
            pet.setAfstand(GlobalPetAlertUtils.getBeautifiedDistance(distanceInMeters));
        }

        // A new Pet instance serves as the comparator.
        Collections.sort(clone, new Pet());

        // Refills the existing list object rather than replacing it, so every holder of the
        // petsList reference sees the result.
        this.petsList.clear();
        this.petsList.addAll(clone);

    }

    /**
     * A yes opens the system location source settings, and a no just cancels; setCancelable(false)
     * keeps the back key from dismissing the dialog.
     */
    private void showGPSDisabledAlertToUser() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                getActivity());
        alertDialogBuilder
                .setMessage(getResources().getString(R.string.no_gps_message))
                .setTitle(getResources().getString(R.string.no_gps_title))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent callGPSSettingIntent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(callGPSSettingIntent);
                            }
                        });
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    private void filterSpecies(Map<String, String> filterOptions) {
        // Keys and values are filled in the same iteration, so index i in one matches index i in
        // the other; the dialog follows the map's iteration order.
        CharSequence[] values = new CharSequence[filterOptions.size()];
        final CharSequence[] keys = new CharSequence[filterOptions.size()];
        // -1 leaves the choice list with nothing checked unless the current key is found.
        int selectedItem = -1;
        String title = getString(R.string.speciesFilter);

        if (filterOptions != null) {
            Iterator<Map.Entry<String, String>> it = filterOptions.entrySet().iterator();
            int i = 0;
            while (it.hasNext()) {
                Map.Entry<String, String> pairs = it.next();
                values[i] = pairs.getValue();
                keys[i] = pairs.getKey();
                if (speciesFilterKey != null && speciesFilterKey.equals(pairs.getKey())) {
                    selectedItem = i;
                }
                i++;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(title);

        // Tapping a choice only moves the check mark; the selection is read when OK is pressed.
        builder.setSingleChoiceItems(values, selectedItem, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // -1 means nothing is checked, which leaves the filter unchanged.
                int position = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                if (position != -1) {
                    speciesFilterKey = (String) keys[position];
                    updateFilterLayout();
                    filterChanged = true;
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.create().show();
    }

    private void filterOnDate() {
        Calendar c = null;
        // The picker opens on the current filter date, or on today when none is set.
        if (dateFilter == null) {
            c = Calendar.getInstance();
        } else {
            c = dateFilter;
        }

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePicker = new DatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // A fresh Calendar keeps the current time of day; only the year, month and
                        // day come from the picker, with the month zero-based.
                        dateFilter = Calendar.getInstance();
                        dateFilter.set(year, monthOfYear, dayOfMonth);
                        updateFilterLayout();
                        filterChanged = true;
                    }
                }, year, month, day);
        datePicker.show();
    }

    private void filterOnAddress() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final EditText input = new EditText(getActivity());
        // Prefills the last text, which after a match is the formatted locality and country rather
        // than what was typed.
        if (locationStr != null) {
            input.setText(locationStr);
        }
        input.setHint(R.string.filter_location_hint);
        builder.setTitle(R.string.choose_location);
        builder.setView(input);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                locationStr = input.getText().toString();
                // On a match, the text is replaced by the formatted address and the point is
                // stored in degrees by way of microdegrees. With no match, the earlier picked
                // coordinates remain and a toast is shown.
                Address address = getAddress(locationStr);
                GeoPoint p = null;
                if (address != null) {
                    locationStr = getAddressString(address);
                    p = getLongLatByAddress(address);
                }
                if (p != null) {
                    latLocationPickerResult = p.getLatitudeE6() / 1E6;
                    longLocationPickerResult = p.getLongitudeE6() / 1E6;
                    updateFilterLayout();
                    filterChanged = true;
                } else {
                    Toast.makeText(getActivity(), getActivity().getText(R.string.error_address_not_found), Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        // Opens the soft keyboard with the dialog so the field can be typed in at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Opens MainActivity with list type 2, a type for which this fragment neither tracks location
     * nor opens details.
     */
    public void addMissingPet(View view) {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra("listType", 2);
        startActivityForResult(intent, 0);
    }

    public void close() {
        getActivity().finish();
    }

    private void toggleFilterLayout() {
        // Closing the panel reloads from page zero only if a filter changed since it opened;
        // filterChanged resets on every close.
        if (filterLayout.isShown()) {
            if (filterChanged) {
                updatePetsArrayList(true);
            }
            GlobalPetAlertUtils.collapse(filterLayout);
            darkLayer.setVisibility(View.GONE);
            filterChanged = false;
        } else {
            darkLayer.setVisibility(View.VISIBLE);
            GlobalPetAlertUtils.expand(filterLayout);
        }

    }

    /**
     * Derives all filter UI from the fields and sets filterLocationActive; the header is hidden
     * when no filter is set. Delete buttons become INVISIBLE rather than GONE, so they keep their
     * space.
     */
    private void updateFilterLayout() {
        boolean noFiltersActive = true;
        if (speciesFilterKey != null) {
            String filterText = GlobalPetAlertUtils.getSpecies(getActivity()).get(speciesFilterKey);
            speciesFilterTV.setText(filterText);
            speciesFilterTV.setVisibility(View.VISIBLE);
            filterSpeciesButton.setText(filterText);
            filterSpeciesDeleteButton.setVisibility(View.VISIBLE);
            noFiltersActive = false;
        } else {
            speciesFilterTV.setVisibility(View.GONE);
            filterSpeciesButton.setText(getActivity().getString(R.string.choose_species));
            filterSpeciesDeleteButton.setVisibility(View.INVISIBLE);
        }

        if (dateFilter != null) {
            // Shown as dd-MM-yyyy, although the server is sent yyyy-MM-dd.
            SimpleDateFormat postFormater = new SimpleDateFormat("dd-MM-yyyy");
            dateFilterTV.setText(postFormater.format(dateFilter.getTime()));
            dateFilterTV.setVisibility(View.VISIBLE);
            filterDateButton.setText(postFormater.format(dateFilter.getTime()));
            filterDateDeleteButton.setVisibility(View.VISIBLE);
            noFiltersActive = false;
        } else {
            dateFilterTV.setVisibility(View.GONE);
            filterDateButton.setText(getActivity().getString(R.string.choose_period));
            filterDateDeleteButton.setVisibility(View.INVISIBLE);
        }

        // Both coordinates must be non-zero here for the location filter to count as active.
        if (latLocationPickerResult != 0 && longLocationPickerResult != 0) {
            filterLocationButton.setText(locationStr);
            locationFilterTV.setVisibility(View.VISIBLE);
            locationFilterTV.setText(locationStr);
            filterLocationDeleteButton.setVisibility(View.VISIBLE);
            filterLocationActive = true;
            noFiltersActive = false;
        } else {
            locationFilterTV.setVisibility(View.GONE);
            filterLocationButton.setText(getActivity().getString(R.string.choose_location));
            filterLocationDeleteButton.setVisibility(View.INVISIBLE);
            filterLocationActive = false;
        }

        filterHeader.setVisibility(noFiltersActive ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Saving the point makes it the search centre in getListData whenever no location is
        // picked.
        GeoPoint p = GlobalPetAlertUtils.getPoint(location.getLatitude(), location.getLongitude());
        GlobalPetAlertUtils.setLocationToSettings(getActivity(), p);
        if (filterLocationActive) {
            // Only redraws: updateList belongs to a load, and would add the last page again.
            arrayAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        Toast.makeText(getActivity(), "Disabled provider " + provider, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProviderEnabled(String provider) {
        Toast.makeText(getActivity(), "Enabled new provider " + provider, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.petslistmenu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the map with every page loaded since the last reload, or with no extra before any
        // page has loaded. The method returns true for every item, including ones not handled
        // here.
        switch (item.getItemId()) {
            case R.id.map:
                Intent intent = new Intent(getActivity(), ShowOnMapActivity.class);
                if(allCurentPetsJSONArray != null) {
                    intent.putExtra("petsJSONArray", allCurentPetsJSONArray.toString());
                }
                startActivity(intent);
                break;
            case R.id.search_filter:
                toggleFilterLayout();
                break;
        }
        return true;
    }
}

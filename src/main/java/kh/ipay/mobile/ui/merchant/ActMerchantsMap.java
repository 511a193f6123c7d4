/*
 * Shows merchant branches on a map grouped by category, with a search list and a detail card that
 * leads to payment. Start-up runs initView, which fetches categories from the server. On success
 * the list gets an "All" entry at index 0 that holds every merchant, the category strip is built,
 * and the location lookup leads to the map fragment's onMapReady, which draws markers and centers
 * the camera. Markers are tied to merchants through markerMerchants, keyed by marker id, which the
 * search filter, the tap handler and the detail card all read. Each clear of the map bumps
 * markerGeneration, so icon loads started for an older set of markers add nothing.
 */
package kh.ipay.mobile.ui.merchant;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import json.JsonMapper;

import device.DeviceInfo;

import dialog.DialogType;

import network.ResponseCode;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.merchant.MerchantLocation;
import kh.ipay.mobile.models.merchant.MerchantLocationCategory;
import kh.ipay.mobile.models.merchant.MerchantResponse;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;

import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso.LoadedFrom;

import api.ImageLoader;
import api.ResponseListener;

import app.merchant.MerchantType;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import androidx.core.app.ActivityCompat;

import androidx.core.content.PermissionChecker;

/**
 Activity view class that manages map, all merchants list, search list, and
 the merchants list by their categories
 **/
public class ActMerchantsMap extends ActCommon implements OnMapReadyCallback {

	/**
	 * Once loadCategories succeeds, index 0 is the synthetic "All" entry and indices 1..n are the
	 * server categories; the category adapter shares this same list.
	 */
	ArrayList<MerchantLocationCategory> categories;
	/**
	 * Maps a marker id to the merchant it was drawn for; it is emptied on every map clear and
	 * refilled as icon loads finish.
	 */
	HashMap<String, MerchantLocation> markerMerchants;
	TextView merchantNameText, branchNameText;
	RelativeLayout detailCard, categoriesLayout;
	Button payButton;
	SearchView searchView;
	ListView searchListView;
	RecyclerView categoryRecycler;
	MerchantSearchAdapter searchAdapter;
	CategoryAdapter categoryAdapter;
	ImageView merchantLogo, closeSearchButton, closeDetailButton;
	/**
	 * One twelfth of the screen size in pixels; markerIconSize is used as both width and height of
	 * scaled marker icons.
	 */
	int markerIconSize, markerIconHeight;
	private GoogleMap googleMap;
	private FusedLocationProviderClient locationClient;
	/**
	 * Matched in onRequestPermissionsResult to recognise the location permission request made in
	 * startLocationUpdates.
	 */
	private final int permissionRequestCode = 10;
	/**
	 * Stays null until a non-null last location arrives; onMapReady then uses a fixed fallback
	 * center instead.
	 */
	public Location lastLocation = null;
	/**
	 * The same list instance backs searchAdapter, so filtering it in place and notifying the
	 * adapter updates the search list.
	 */
	ArrayList<MerchantLocation> searchResults = new ArrayList<>();
	int selectedBranchId = -1;
	/**
	 * Captured by each addMarkers call; a load callback whose captured value no longer matches
	 * draws nothing.
	 */
	int markerGeneration = 0;

	/**
	 Request location permission if needed, then use the last known user
	 location as center point of the map view
	 **/
	private void startLocationUpdates(){
		// Kept in a field because onRequestPermissionsResult reuses the client after a grant.
		locationClient = LocationServices.getFusedLocationProviderClient(this);

		// Either fine or coarse location is enough; the request is made only when both are
		// missing.
		if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, permissionRequestCode);
			// The map is initialised right away without a location so markers appear while the
			// permission dialog is open; a later grant recenters it through
			// onRequestPermissionsResult.
			initMap();
			return;
		}

		// onComplete fires whether or not a location was found, so the map always initialises; a
		// non-null success result initialises it a second time with lastLocation set.
		locationClient.getLastLocation().addOnCompleteListener(ActMerchantsMap.this, new OnCompleteListener<Location>() {
			@Override
			public void onComplete(Task<Location> task) {
				initMap();
			}
		});

		locationClient.getLastLocation().addOnSuccessListener(ActMerchantsMap.this, new OnSuccessListener<Location>() {
			@Override
			public void onSuccess(Location location) {
				if (location != null) {
					lastLocation = location;
					initMap();
				}
			}
		});
	}

	/**
	 Load all merchants categories from the server
	 **/
	private void loadCategories() {
		final String categoryUrl = app.getSession().getCategoriesUrl(app.getSession().getUserTypeParam());
		final String accessToken = DeviceInfo.get(ActMerchantsMap.this);
		// Hidden again in onMapReady, or on a non-200 status below.
		showProgress(true);
		app.getNetwork(ActMerchantsMap.this).request(null, categoryUrl, accessToken,
				new ResponseListener() {

					@Override
					public void onRequestComplete(String response, int statusCode) {
						JsonMapper gson = new JsonMapper();
						if (statusCode == 200) {

							try {
								IpayResponseArray responseObject = gson.fromJson(
										response, IpayResponseArray.class);

								//check that the response code is success
								if (ResponseCode.success.matches(responseObject
										.getResponseCode())) {

									JSONArray jaResponse = new JSONArray(
											responseObject.getResponseObject()
													.toString());

									// Adding "All" first puts server categories at indices 1..n;
									// for example three server categories land at 1, 2 and 3.
									MerchantLocationCategory allCategories = new MerchantLocationCategory();
									allCategories.setDescription("All");
									allCategories.setCode("all");
									allCategories.setSelect(true);
									categories.add(allCategories);

									for (int i = 0; i < jaResponse.length(); i++) {

										MerchantLocationCategory data = gson.fromJson(
												jaResponse.get(i).toString(),
												MerchantLocationCategory.class);

										categories.add(i + 1, data);

									}
									// Create a categories list for the
                                    // recyclerview adapter
									setupCategories();
									startLocationUpdates();

								} else {

									// A non-success code means the payload is an error object, so
									// the response is parsed again as a single object to read it;
									// the session is reset after the dialog.
									IpayError error = gson.fromJson(gson.fromJson(response,
											IpayResponseObject.class)
											.getResponseObject().toString(),
											IpayError.class);
									if (error.getErrorMessage() != null) {
										showError(
												getString(R.string.error),
												error.getErrorMessage(),
												DialogType.ERROR,
												getString(R.string.close));
									} else {
										showError(
												getString(R.string.error),
												getString(R.string.error_server),
												DialogType.ERROR,
												getString(R.string.close));
									}
									app.getSession().reset();

								}
							} catch (Exception e) {
								e.printStackTrace();
								// If the error payload cannot be parsed either, error stays null
								// and the generic server message is shown.
								IpayError error = null;
								try {
									error = gson
										.fromJson(gson.fromJson(response,
												IpayResponseObject.class)
												.getResponseObject()
												.toString(), IpayError.class);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
								// Error code "504" gets the connection dialog; any other error
								// message is shown as is.
								if (error != null && "504".equalsIgnoreCase(
										error.getErrorCode())) {

									showErrorIfSessionActive(
											getString(R.string.oops),
											getString(R.string.error_internet_connection),
											DialogType.CONNECTION, 504,
											getString(R.string.close));
								} else if (error != null && error.getErrorMessage() != null) {
									showError(getString(R.string.error),
											error.getErrorMessage(),
											DialogType.ERROR,
											getString(R.string.close));
								} else {
									showError(getString(R.string.error),
											getString(R.string.error_server),
											DialogType.ERROR,
											getString(R.string.close));
								}
							}
						} else {
							// On a non-200 status the progress indicator is hidden before the
							// generic server error is shown.
							showProgress(false);
							showError(getString(R.string.error),
									getString(R.string.error_server),
									DialogType.ERROR,
									getString(R.string.close));
						}
					}
				});
	}

	/**
	 Generate the merchant's detail card and open the payment activity when a
	 specific merchant is clicked
	 **/
	@SuppressLint("SetTextI18n")
	@SuppressWarnings("unchecked")
	private void showMerchantCard(@NonNull Marker marker) {

		try {
			// The lookup is by marker id; a marker missing from markerMerchants gives null,
			// throws, and ends in the generic error at the bottom.
			marker.setTitle(markerMerchants.get(marker.getId())
					.getMerchantName());

			detailCard.setVisibility(View.VISIBLE);
			merchantNameText
					.setText(markerMerchants.get(marker.getId()).getMerchantName());
			// Without a branch name, the branch text is cleared.
			if(markerMerchants.get(marker.getId()).getMerchantBranchName()!=null){
				branchNameText
						.setText(markerMerchants.get(marker.getId()).getMerchantBranchName());
			} else {
				branchNameText.setText("");
			}

			// This URL returns the merchant's details, whose logo path fills the card and is
			// passed on to payment.
			String merLogoUrl = app
					.getSession().getMerchantUrl(markerMerchants.get(marker.getId()).getMerchantId());
			selectedBranchId = markerMerchants.get(marker.getId()).getMerchantBranchId();
			final String accessToken = DeviceInfo.get(ActMerchantsMap.this);
			// A one-element array lets the response listener store the merchant details for the
			// pay handler, since an anonymous class can only capture effectively final locals.
			final MerchantResponse[] merchantHolder = new MerchantResponse[1];

			app.getNetwork(ActMerchantsMap.this).request(null,
					merLogoUrl, accessToken,
					new ResponseListener() {

						@Override
						public void onRequestComplete(String response, int statusCode) {
							JsonMapper gson = new JsonMapper();
							if (response != null) {
								if (statusCode == 200) {
									IpayResponseObject responseObject = gson
											.fromJson(response,
													IpayResponseObject.class);
									try {

										// The nested response element is converted straight into
										// MerchantResponse.
										merchantHolder[0] = gson
												.fromJsonTree(responseObject
														.getResponseObject(),
														MerchantResponse.class);

										// A blank logo path shows the bundled default image
										// instead of loading one.
										if (!isBlank(merchantHolder[0]
												.getLogoImagePath())) {

											ImageLoader
													.getInstance(
															ActMerchantsMap.this)
													.load(merchantHolder[0]
															.getLogoImagePath())
													.into(merchantLogo);

										} else {

											merchantLogo
													.setImageDrawable(getResources()
															.getDrawable(
																	R.drawable.searchpay_ic));
										}

									} catch (Exception ex) {
										ex.printStackTrace();

										// Any failure while reading the details is treated as an
										// error payload; code "504" shows the connection dialog.
										IpayError error = gson.fromJson(
												responseObject
														.getResponseObject()
														.toString(),
												IpayError.class);
										if (error.getErrorCode()
												.equalsIgnoreCase("504")) {

											showErrorIfSessionActive(
													getString(R.string.oops),
													getString(R.string.error_internet_connection),
													DialogType.CONNECTION,
													504,
													getString(R.string.close));
										} else if (error.getErrorMessage() != null) {
											showError(
													getString(R.string.error),
													error.getErrorMessage(),
													DialogType.ERROR,
													getString(R.string.close));
										} else {
											showError(
													getString(R.string.error),
													getString(R.string.error_server),
													DialogType.ERROR,
													getString(R.string.close));
										}
									}

								} else {
									showError(
											getString(R.string.error),
											getString(R.string.error_server),
											DialogType.ERROR,
											getString(R.string.close));
								}
							} else {
								showError(
										getString(R.string.error),
										getString(R.string.error_server),
										DialogType.ERROR,
										getString(R.string.close));
							}

						}
					});

			// The listener is replaced on each card shown, so pay always refers to the marker
			// shown most recently.
			payButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						Intent paymentIntent;
						// Devices on Android M or later open ActPayment; older ones open
						// ActPaymentLower.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							paymentIntent = new Intent(ActMerchantsMap.this,
									ActPayment.class);
						} else {
							paymentIntent = new Intent(ActMerchantsMap.this,
									ActPaymentLower.class);
						}

						paymentIntent.putExtra(
								"id",
								markerMerchants.get(
										marker.getId())
										.getMerchantId());
						paymentIntent.putExtra(
								"name",
								markerMerchants.get(
										marker.getId())
										.getMerchantName());
						paymentIntent.putExtra(
								"payee_type",
								MerchantType.Search_merchant.name());
						// If pay is tapped before the detail response arrives, merchantHolder[0]
						// is still null; the exception is caught below and the server error is
						// shown.
						paymentIntent.putExtra("logo",
								merchantHolder[0].getLogoImagePath());

						paymentIntent.putExtra(
								"branch_id",
								markerMerchants.get(
										marker.getId())
										.getMerchantBranchId());
						// The branch id is read from the shown marker, so a later tap on pay
						// sends it again.
						selectedBranchId=-1;
						startActivity(paymentIntent);

					} catch (Exception ex) {
						showError(getResources().getString(R.string.error),
								getResources().getString(R.string.error_server),
								DialogType.ERROR, getString(R.string.close));

					}
				}
			});

		} catch (Exception e) {
			showError(getResources().getString(R.string.error),
					getResources().getString(R.string.error_server),
					DialogType.ERROR, getString(R.string.close));

		}

	}

	/**
	 Rebuild markers on the map when searching or there's update in the
	 markers
	 **/
	private void rebuildMarkers(){

		// Clearing the map, bumping the generation and emptying markerMerchants together make sure
		// icon loads still pending from the previous draw add nothing.
		googleMap.clear();
		markerGeneration++;
		markerMerchants.clear();
		// "All" is marked selected and every other category is unmarked in the loop, so the strip
		// highlights "All".
		categories.get(0).setSelect(true);
		categoryAdapter.notifyDataSetChanged();
		// Drawing starts at 1 because index 0 repeats every merchant; each merchant is drawn once,
		// with its own category's icon.
		for (int j = 1; j < categories.size(); j++) {
			categories.get(j).setSelect(false);
			addMarkers(categories.get(j).getMerchants(), j);
		}

	}

	/**
	 Re-create the arraylist that contains all unfiltered merchants from
	 all categories into the 'All' category. Then send it to recyclerview
	 adapter
	 **/
	private void setupCategories(){

		// Collects the merchants of indices 1..n; for example categories with 2 and 3 merchants
		// give "All" 5.
		MerchantLocationCategory allCategories = new MerchantLocationCategory();

		for (int i = 1; i < categories.size(); i++) {

			if (allCategories.getMerchants() == null) {
				allCategories.setMerchants(new ArrayList<>());
			}
			allCategories.getMerchants().addAll(
					categories.get(i).getMerchants());

		}
		categories.get(0).setMerchants(allCategories.getMerchants());
		// The adapter holds the same list, so selection flags changed elsewhere show after
		// notifyDataSetChanged.
		categoryAdapter = new CategoryAdapter(categories, ActMerchantsMap.this);
		categoryRecycler.setAdapter(categoryAdapter);
	}

	/**
	 Add markers to the map view
	 @param markers ArrayList
	 @param categoryPosition int
	 **/
	private void addMarkers(@NonNull final ArrayList<MerchantLocation> markers, int categoryPosition) {
		// The generation is captured now, when the icon load starts, and compared when the load
		// finishes.
		final int generation = markerGeneration;
		Target imageTarget = new Target() {
			@Override
			public void onBitmapLoaded(Bitmap bitmap, LoadedFrom from) {
				if (generation != markerGeneration) {
					return;
				}
			
				for(int i=0; i<markers.size(); i++){

					// Latitude and longitude arrive as strings and are parsed here; the loaded
					// icon is scaled to a square of markerIconSize pixels.
					Marker marker = googleMap.addMarker(new MarkerOptions()
							.position(new LatLng(Double.parseDouble(markers.get(i).getLatitude()),
									Double.parseDouble(markers.get(i).getLongitude())))
							.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, markerIconSize, markerIconSize, false))));
					markerMerchants.put(marker.getId(), markers.get(i));
					// Info windows show the marker title, which showMerchantCard sets from the
					// merchant name.
					marker.showInfoWindow();

				}
			}
		
			@Override
			public void onPrepareLoad(Drawable placeHolderDrawable) {
			
			}
		
			@Override
			public void onBitmapFailed(Drawable errorDrawable) {
				if (generation != markerGeneration) {
					return;
				}
				for(int i=0; i<markers.size(); i++){
					// A failed icon load still draws every merchant of the category, using the
					// default category drawable.
					Marker marker = googleMap.addMarker(new MarkerOptions()
							.position(new LatLng(Double.parseDouble(markers.get(i).getLatitude()),
									Double.parseDouble(markers.get(i).getLongitude())))
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.cat_default)));
					markerMerchants.put(marker.getId(), markers.get(i));
					marker.showInfoWindow();
				}
			
			}
		};

		try {
			// One icon load per category; all of that category's markers are added together in the
			// callback.
			ImageLoader.getInstance(ActMerchantsMap.this).load(categories.get(categoryPosition).getCategoryIcon()).into(imageTarget);
		}catch(Exception e) {
			// If the icon load throws at once, the category's markers are drawn right away with
			// the default icon instead, as for a failed load.
			imageTarget.onBitmapFailed(null);
		}

	}

	/**
	 Initialize the map
	 */
	public void initMap() {
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		// getMapAsync calls back into onMapReady, which can run several times per launch because
		// initMap has more than one caller.
		mapFragment.getMapAsync(ActMerchantsMap.this);
	}


	@Override
	protected void onCreate(Bundle bundle) {
		
		
		super.onCreate(bundle);
		initView();

	}

	/**
	 Filter search results and display those results
	 @param searchWord String
	 */
	public void filterMerchants(String searchWord){

		// Any query change hides the detail card.
		detailCard.setVisibility(View.INVISIBLE);
		// An empty query hides the list but leaves the previous results in searchResults.
		if(!"".equals(searchWord)) {
			searchResults.clear();

			// Scans the merchants of markers currently drawn, comparing case-insensitively; for
			// example "cof" matches "Coffee House". This runs before rebuildMarkers empties
			// markerMerchants, so it sees the previous draw.
			for (Map.Entry<String, MerchantLocation> entry : markerMerchants.entrySet()) {

				MerchantLocation merchantLocation = entry.getValue();
				String merchantName = merchantLocation.getMerchantName()
						.toLowerCase();
				String key = searchWord.toLowerCase();

				if (merchantName.contains(key)) {
					searchResults.add(merchantLocation);
				}

			}
		}else{
			searchListView.setVisibility(View.INVISIBLE);
			closeSearchButton.setVisibility(View.INVISIBLE);
		}

		// Filtering never removes markers: the map is redrawn with all categories and the
		// selection returns to "All".
		rebuildMarkers();
		searchAdapter.notifyDataSetChanged();

	}

	/**
	 Initialize all views
	 **/
	private void initView(){


		setContentView(R.layout.act_merchants_map);
		categories = new ArrayList<>();
		markerMerchants = new HashMap<>();

		merchantNameText = (TextView) findViewById(R.id.tvMerchantNameMap);
		detailCard = (RelativeLayout) findViewById(R.id.detailCard);
		payButton = (Button) findViewById(R.id.btnPay);
		searchView = (SearchView) findViewById(R.id.svMapSearch);
		searchListView = (ListView) findViewById(R.id.lvSearch);
		categoryRecycler = (RecyclerView) findViewById(R.id.lvCategory);
		categoryRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
		branchNameText = (TextView) findViewById(R.id.tvMerchantBranchMap);
		merchantLogo = (ImageView) findViewById(R.id.ivMerchantLogo);
		closeSearchButton = (ImageView) findViewById(R.id.ivClose);
		closeDetailButton = (ImageView) findViewById(R.id.ivCloseGray);
		LinearLayout parentLayout = (LinearLayout) findViewById(R.id.actv_maps);
		categoriesLayout = (RelativeLayout) findViewById(R.id.categories);

		DisplayMetrics mapsDisplay = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mapsDisplay);
		// For example a screen 1080 pixels wide gives 90-pixel marker icons.
		markerIconSize = mapsDisplay.widthPixels / 12;
		markerIconHeight = mapsDisplay.heightPixels / 12;

		hideKeyboardPopupOnStartingUI(parentLayout);

		loadCategories();

		//Change the search text color to dark grey
		int searchBoxId = searchView.getContext().getResources()
				.getIdentifier("android:id/search_src_text", null, null);
		TextView searchBox = (TextView) searchView.findViewById(searchBoxId);
		searchBox.setTextColor(getResources().getColor(R.color.dark_grey));
		searchView.setQueryHint(getString(R.string.search_merchants));

		// The resource id 0 is never inflated; getView inflates its own item layout.
		searchAdapter = new MerchantSearchAdapter(ActMerchantsMap.this,0,searchResults);
		searchListView.setAdapter(searchAdapter);

		closeDetailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				detailCard.setVisibility(View.INVISIBLE);
			}
		});

		closeSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeSearchButton.setVisibility(View.INVISIBLE);
				searchListView.setVisibility(View.INVISIBLE);
			}
		});

		searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

				searchListView.setVisibility(View.INVISIBLE);
				closeSearchButton.setVisibility(View.INVISIBLE);

				// Finds the icon of the category that contains this merchant id; if several
				// contain it the last one wins, and if none does the empty string is loaded.
				int searchMerchantID = searchResults.get(position).getMerchantId();
				String categoryImg = "";
				for(int a=1; a<categories.size(); a++){
					for(int b=0; b<categories.get(a).getMerchants().size(); b++){
						if(searchMerchantID == categories.get(a).getMerchants().get(b).getMerchantId()){
							categoryImg = categories.get(a).getCategoryIcon();
						}
					}
				}

				final LatLng merchantLastLocation = new LatLng(Double
						.parseDouble(searchResults.get(position)
								.getLatitude()), Double
						.parseDouble(searchResults.get(position)
								.getLongitude()));

				// The camera jumps to the merchant first, then animates to zoom level 15.
				googleMap
						.moveCamera(CameraUpdateFactory.newLatLng(merchantLastLocation));

				googleMap.animateCamera(CameraUpdateFactory
						.newLatLngZoom(merchantLastLocation, 15));


				// Adds a new marker on top of any marker already drawn for this merchant,
				// registers it, and opens its card.
				Target searchMarker = new Target() {
					@Override
					public void onBitmapLoaded(Bitmap bitmap, LoadedFrom from) {

						Marker marker = googleMap
								.addMarker(new MarkerOptions()
										.position(merchantLastLocation)
										.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, markerIconSize, markerIconSize, false)))
										.title(searchResults.get(position)
												.getMerchantName()));

						marker.showInfoWindow();

						markerMerchants.put(marker.getId(),
								searchResults.get(position));

						showMerchantCard(marker);


					}

					@Override
					public void onPrepareLoad(Drawable placeHolderDrawable) {

					}

					@Override
					public void onBitmapFailed(Drawable errorDrawable) {
						Marker marker = googleMap
								.addMarker(new MarkerOptions()
										.position(merchantLastLocation)
										.icon(BitmapDescriptorFactory.fromResource(R.drawable.cat_default))
										.title(searchResults.get(position)
												.getMerchantName()));
						marker.showInfoWindow();
						markerMerchants.put(marker.getId(),
								searchResults.get(position));
						showMerchantCard(marker);

					}
				};

				try {
					ImageLoader.getInstance(ActMerchantsMap.this).load(categoryImg).into(searchMarker);

				}catch(Exception e){

					// If the icon load throws at once, the marker is drawn with the default icon,
					// as for a failed load, so the card still opens.
					searchMarker.onBitmapFailed(null);
				}

			}
		});

		setupActionBar(
				getResources().getString(R.string.title_activity_maps),
				R.drawable.back, true, 0, false);

		searchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				detailCard.setVisibility(View.INVISIBLE);

			}
		});

		// Both submitting and every text change re-run the filter; returning false leaves the
		// view's default handling in place.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String s) {

				searchListView.setVisibility(View.VISIBLE);
				closeSearchButton.setVisibility(View.VISIBLE);
				filterMerchants(s);

				return false;
			}

			@Override
			public boolean onQueryTextChange(String s) {

				searchListView.setVisibility(View.VISIBLE);
				closeSearchButton.setVisibility(View.VISIBLE);
				filterMerchants(s);

				return false;
			}
		});
	}

	public boolean actionBarClick(View v) {

		// The back arrow first hides an open search list; only when the list is hidden does it
		// leave the screen.
		if (v.getId() == R.id.ivActionBarLeft) {

			if(searchListView.getVisibility() == View.VISIBLE){
				searchListView.setVisibility(View.INVISIBLE);

			} else {
				onBackPressed();
			}

		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == permissionRequestCode){

			// Either permission counts as granted; with both still denied the map keeps its
			// earlier fallback center.
			if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
				return;
			}

			// After a grant the last location is fetched again, and the map is requested again to
			// recenter on it.
			locationClient.getLastLocation().addOnSuccessListener(ActMerchantsMap.this, new OnSuccessListener<Location>() {
				@SuppressLint("Override")
				@Override
				public void onSuccess(Location location) {
					if (location != null) {
						
						lastLocation = location;
						SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
						mapFragment.getMapAsync(ActMerchantsMap.this);
					}
				}
			});

		}
	}

	/**
	 Load map data after receiving map fragment
	 **/
	@SuppressLint("MissingPermission")
	@Override
	public void onMapReady(GoogleMap map){
		// Stored for rebuildMarkers, addMarkers and the tap handlers, which all draw on this map.
		googleMap = map;

		googleMap.getUiSettings().setZoomControlsEnabled(true);

		// Only the my-location layer needs one of the location permissions; the tap listeners,
		// the markers and hiding the progress indicator run either way.
		if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			googleMap.setMyLocationEnabled(true);
		}

		googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
			@Override
			public boolean onMyLocationButtonClick() {
				// Returning false keeps the map's default behaviour of centering on the user.
				return false;
			}
		});

		googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				detailCard.setVisibility(View.INVISIBLE);
			}
		});

		googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public boolean onMarkerClick(@NonNull Marker marker) {
				showMerchantCard(marker);
				// Returning false keeps the default marker behaviour, which shows the info window
				// and moves the camera to the marker.
				return false;
			}
		});

		// Markers are drawn before the camera moves, and drawn again at the end; the second pass
		// bumps the generation, so icons still loading from the first pass are dropped.
		rebuildMarkers();
		showProgress(false);

		LatLng mapCenterPoint;
		float zoomLevel;

		// With a known location the camera zooms to 15 on it; otherwise it uses the fixed country
		// center at zoom 7.
		if(lastLocation != null){
			mapCenterPoint = new LatLng(
					lastLocation.getLatitude(),
					lastLocation.getLongitude());
			zoomLevel = 15f;

		}else{

			String cambodiaMapCenterLat = "12.5657";
			String cambodiaMapCenterLong = "104.9910";
			mapCenterPoint = new LatLng(Double
					.parseDouble(cambodiaMapCenterLat), Double
					.parseDouble(cambodiaMapCenterLong));
			zoomLevel = 7f;

		}

		googleMap.moveCamera(CameraUpdateFactory
				.newLatLng(mapCenterPoint));
		googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
				mapCenterPoint, zoomLevel));

		rebuildMarkers();
	}

	/**
	 Handle search list view
	 **/
	public class MerchantSearchAdapter extends ArrayAdapter<MerchantLocation>{

		/**
		 * Renders searchResults rows, each with the merchant name and branch name.
		 */
		Context context;
		ArrayList<MerchantLocation> results;

		public MerchantSearchAdapter(@NonNull Context context, int resourceId, ArrayList<MerchantLocation> results) {
			super(context, resourceId, results);

			this.context = context;
			this.results = results;

		}

		@Override
		public View getView(int position, @Nullable View convertView,
							@NonNull ViewGroup parent) {

			// A recycled row view is reused, and only a missing one is inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.location_search_item,parent,false);
			}

			MerchantLocation result = results.get(position);

			TextView selectedMerchantName = (TextView) convertView.findViewById(R.id.tvSearchName);
			TextView selectedMerchantLocation = (TextView) convertView.findViewById(R.id.tvBranch);
			selectedMerchantName.setText(result.getMerchantName());
			selectedMerchantLocation.setText(result.getMerchantBranchName());

			return convertView;

		}


	}

	/**
	 Handle recylerview adapter for the categories list
	 **/
	public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

		Context context;
		private ArrayList<MerchantLocationCategory> categories;

		public class CategoryViewHolder extends RecyclerView.ViewHolder {
			TextView categoryName;
			ImageView categoryLogo;

			public CategoryViewHolder(View view) {
				super(view);

				categoryName = (TextView) view.findViewById(R.id.merchant_cat_name);
				categoryLogo = (ImageView) view.findViewById(R.id.merchant_cat_logo);
			}


		}

		/**
		 * Keeps a reference to the list passed in, not a copy, so changes made by the activity
		 * show after a notify.
		 */
		public CategoryAdapter(ArrayList<MerchantLocationCategory> moviesList, Context context) {
			this.categories = moviesList;
			this.context = context;
		}

		@Override
		public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			View itemView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.merchant_category_item, parent, false);

			return new CategoryViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(CategoryViewHolder holder, final int position) {

			// The "all" entry uses the bundled all-merchants image; other entries load their icon
			// and fall back to the default image if loading throws.
			if(!categories.get(position).getCode().equals("all")) {
				try {
					ImageLoader.getInstance(context)
							.load(categories.get(position).getCategoryIcon())
							.into(holder.categoryLogo);
				} catch (Exception e) {
					holder.categoryLogo.setImageDrawable(getDrawable(R.drawable.cat_default));
				}
			}else{
				holder.categoryLogo.setImageDrawable(getDrawable(R.drawable.allmerchants));
			}

			holder.categoryName.setText(categories.get(position).getDescription());
			// The selected category's name is drawn in light blue, all others in black.
			if(categories.get(position).getSelect()) {
				holder.categoryName.setTextColor(getResources().getColor(R.color.btn_light_blue));
			}else {
				holder.categoryName.setTextColor(getResources().getColor(R.color.black));
			}

			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Category taps are ignored while the detail card is visible.
					if(detailCard.getVisibility()==View.INVISIBLE) {
						googleMap.clear();
						markerGeneration++;
						markerMerchants.clear();
						// Only the tapped position stays selected.
						for (int i = 0; i < categories.size(); i++) {
							if (i == position) {
								categories.get(i).setSelect(true);
								categories.get(i).setSelect(true);
								continue;
							}
							categories.get(i).setSelect(false);
							categories.get(i).setSelect(false);
						}
						categoryAdapter.notifyDataSetChanged();

						// redraw
						if (position != 0) {

							addMarkers(categories.get(position).getMerchants(), position);

						} else {

							rebuildMarkers();

						}

					}
				}
			});

		}

		@Override
		public int getItemCount() {
			// Counts the synthetic "All" entry together with the server categories.
			return categories.size();
		}
	}

}

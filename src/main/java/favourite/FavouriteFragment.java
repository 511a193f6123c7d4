/*
 * Shows the signed-in user's saved favourites as a vertical list of categories (send money, bill
 * payments, merchant payments), each holding a grid of at most eight favourites. Each time the
 * fragment resumes it fetches the favourites JSON, stores the raw array in the session, and
 * loadFavourites parses that stored copy into categories, dropping empty ones and switching
 * between the list and the empty view. CategoryAdapter binds every category to a
 * FavouriteArrayAdapter. That adapter's cells open a payment screen, an edit screen or a delete
 * confirmation, depending on the edit and delete modes toggled from the category row. Every method
 * reaches the session, API and dialogs through the host activity, which is only set in
 * onCreateView.
 */
package favourite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.enums.TransactionType;
import kh.ipay.mobile.models.favourite.FavouiteCategory;
import kh.ipay.mobile.models.favourite.Favourite;
import kh.ipay.mobile.models.favourite.FundTransferFavResponse;
import kh.ipay.mobile.models.favourite.MerchantFavResponse;
import kh.ipay.mobile.models.favourite.UtilityMerchantFavResponse;
import kh.ipay.mobile.models.merchant.UtilityMerchantRequest;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActErrorPage;
import kh.ipay.mobile.ui.favourite.ActFavourite;
import kh.ipay.mobile.ui.favourite.ActMyFavourites;
import kh.ipay.mobile.ui.favourite.ActShowAllFavourites;
import kh.ipay.mobile.ui.favourite.CustomGridView;
import kh.ipay.mobile.ui.merchant.ActMerchant;
import kh.ipay.mobile.ui.merchant.ActPayment;
import kh.ipay.mobile.ui.merchant.ActPaymentLower;
import kh.ipay.mobile.ui.merchant.ActUtilityMerchant;

import callback.ApiCallback;
import api.FavouriteApi;

import json.JsonMapper;
import device.DeviceInfo;
import dialog.DialogType;
import network.ResponseCode;
import androidx.core.content.ContextCompat;
import app.merchant.MerchantType;

import org.json.JSONArray;

import image.ImageLoader;

import api.ResponseListener;

/**
 * Holds the views looked up in onCreateView and the host activity; the listeners and adapters
 * below read these fields directly, so nothing here may run before onCreateView has filled them.
 */
public class FavouriteFragment extends Fragment {
	RecyclerView favouriteList;
	
	ActMyFavourites activity;
	
	RelativeLayout merchantButton;
	RelativeLayout emptyView;
	RelativeLayout addFavButton;
	/**
	 * Panel with the three "add favourite" choices; addFavButton reveals it, and closeButton or
	 * any of the choice buttons hides it again.
	 */
	RelativeLayout topPanel;
	RelativeLayout sendMoneyButton;
	RelativeLayout payBillButton;
	
	ImageView closeButton;
	@Override
	public void onResume() {
		super.onResume();
		// Users whose session id equals the "no user" id are not signed in, so no request is made
		// for them; everyone else gets a fresh fetch each time the screen comes back to the
		// foreground, which also refreshes after returning from add, edit or payment screens.
		if (activity.app.getSession().getUserId() != activity.app.getSession().getNoUserId()) {
			fetchFavourites();
		}
	}


	/**
	 * Rebuilds the list purely from the session's cached JSON, never from a response. Example:
	 * cached categories holding 2, 0 and 5 favourites give a two-entry list and the RecyclerView
	 * is shown; an empty array or all-empty categories show emptyView instead. Any exception while
	 * parsing, including a null favourites list inside a category, ends in the generic
	 * server-error dialog.
	 */
	public void loadFavourites() {

		try {
			JsonMapper jsonMapper = new JsonMapper();
			ArrayList<FavouiteCategory> favCategoryList = new ArrayList<>();
			JSONArray jsonArray = new JSONArray(activity.app.getSession().getFavouriteJson());
			// Becomes true once any non-empty category is kept, so it matches favCategoryList
			// being non-empty.
			boolean flag = false;
			for(int i=0; i<jsonArray.length(); i++){
				FavouiteCategory favouiteCategory = jsonMapper.fromJson(jsonArray.get(i).toString(), FavouiteCategory.class);
				if(favouiteCategory.getFavouriteResponses().size()>0){
					favCategoryList.add(favouiteCategory);
					flag = true;
				}

			}

			if (flag) {

				emptyView.setVisibility(View.GONE);
				favouriteList.setVisibility(View.VISIBLE);
				showFavourites(favCategoryList);
			} else {

				emptyView.setVisibility(View.VISIBLE);
				favouriteList.setVisibility(View.GONE);

			}
		} catch (Exception e) {
			activity.showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR,
							getString(R.string.close));
		}
	}
	/**
	 * Requests the user's favourites with the device id and keeps the progress indicator up until
	 * the callback runs. A 200 body is first read as an array response; if that parse throws, the
	 * same body is reread as an error object, so a 200 status can still carry an error. Status
	 * codes other than 200 skip straight to the generic error.
	 */
	public void fetchFavourites(){

		String favouritesUrl = activity.app.getSession().getCustomerFavouritesUrl(activity.app.getSession().getUserId());
		activity.showProgress(true);
		activity.app.getApi(activity).request(null, favouritesUrl, DeviceInfo.getDeviceId(activity), new ResponseListener() {
			@Override
			public void onRequestComplete( String data, int responseCode) {
				activity.showProgress(false);
				if (responseCode == 200) {
					JsonMapper jsonMapper = new JsonMapper();
					try {
						IpayResponseArray ipayResponse = jsonMapper.fromJson(data, IpayResponseArray.class);
						ArrayList<FavouiteCategory> favCategoryList = new ArrayList();

						String mainJsonArray = ipayResponse.getResponseObject().toString();
						// Must come before loadFavourites, because loadFavourites reads only this
						// session copy.
						activity.app.getSession().saveFavouriteJson(mainJsonArray);
						loadFavourites();
						return;
					} catch (Exception e) {
						e.printStackTrace();
						/* Error Occurred */

						IpayResponseObject ipayResponseObject = jsonMapper.fromJson(data, IpayResponseObject.class);
						IpayError ipayError = jsonMapper.fromJson(ipayResponseObject.getResponseObject().toString(), IpayError.class);
						// Error code "504" is matched case-insensitively as a string and shown as
						// a connection problem; a non-504 error with a message shows that message.
						if(ipayError.getErrorCode().equalsIgnoreCase("504")){
							activity.showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
							return;
						}else if(ipayError.getErrorMessage()!=null) {
							activity.showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
							return;
						}
					}
				}
				// Reached for any non-200 status, and for a 200 error body whose code is not "504"
				// and whose message is null.
				activity.showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
			}
		});


	}
/**
 * Creates a new layout manager and CategoryAdapter on every call, so each reload replaces the
 * previous adapter and its edit and delete modes start off again.
 */
public void showFavourites(ArrayList<FavouiteCategory> favouiteResponses){
	favouriteList.setHasFixedSize(true);
	LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
	favouriteList.setLayoutManager(layoutManager);
	CategoryAdapter adapter = new CategoryAdapter(favouiteResponses,activity);
	favouriteList.setAdapter(adapter);
}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
	
		View baseView = inflater.inflate(R.layout.frag_my_favourites, container, false);
		// The fragment works only inside ActMyFavourites; any other host makes this cast throw
		// ClassCastException.
		activity = (ActMyFavourites) getActivity();
		favouriteList = (RecyclerView)baseView.findViewById(R.id.favParentList);

		emptyView = (RelativeLayout) baseView.findViewById(R.id.empty);
		addFavButton = (RelativeLayout) baseView.findViewById(R.id.btnAddFav);
		topPanel= (RelativeLayout) baseView.findViewById(R.id.lytFavTop);
		closeButton= (ImageView) baseView.findViewById(R.id.ivClose);
		sendMoneyButton= (RelativeLayout) baseView.findViewById(R.id.btnSendMoney);
		payBillButton= (RelativeLayout) baseView.findViewById(R.id.btnPayBill);
		merchantButton = (RelativeLayout)baseView.findViewById(R.id.btnMerchant);
		addFavButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Guests get a sign-in prompt, with 1019 passed to the dialog helper, instead of
				// the add panel.
				if(activity.app.getSession().getUserId() == activity.app.getSession().getNoUserId()) {
					activity.showErrorIfSessionActive(getString(R.string.singin_register),
									getString(R.string.try_me_register_popup),
									DialogType.INFO, 1019,
									getString(R.string.close));
				}else{
					topPanel.setVisibility(View.VISIBLE);

				}
			}
		});
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				topPanel.setVisibility(View.GONE);
			}
		});
		sendMoneyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				topPanel.setVisibility(View.GONE);
				// Send money goes straight to ActFavourite with the fund-transfer payee type and
				// both favourite flags; the bill and merchant choices open their merchant lists
				// with only IsAddFav set.
				Intent intent = new Intent(activity, ActFavourite.class);
				intent.putExtra("IsAddFav", true);
				intent.putExtra("payee_type", MerchantType.Fund_transfer.name());
				intent.putExtra("isFavourite", true);
				startActivity(intent);
				// Finishing the host takes it off the back stack, so Back from the opened screen
				// does not return here.
				activity.finish();
			}
		});
		payBillButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				topPanel.setVisibility(View.GONE);
				Intent intent = new Intent(activity, ActUtilityMerchant.class);
				intent.putExtra("IsAddFav", true);
				startActivity(intent);
				activity.finish();
			}
		});
		merchantButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				topPanel.setVisibility(View.GONE);
				Intent intent = new Intent(activity, ActMerchant.class);
				intent.putExtra("IsAddFav", true);
				startActivity(intent);
				activity.finish();
			}
		});

		return baseView;
	}

	/**
	 * One row per category, each with a title, edit and delete icons, an optional show-all button
	 * and a grid. editMode and deleteMode are fields of this adapter, so every category row reads
	 * and toggles the same pair. currentAdapter holds whichever grid adapter was created last.
	 */
	public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>{
	public class CategoryViewHolder extends RecyclerView.ViewHolder{
		ImageView editIcon;
		ImageView deleteIcon;
		TextView titleView;
		CustomGridView gridView;
		TextView showAllButton;
		LinearLayout container;
		Context context;
		public CategoryViewHolder(View itemView, Context context, ArrayList<FavouiteCategory> favouiteCategories) {
			super(itemView);
			editIcon = (ImageView)itemView.findViewById(R.id.tvEdit);
			deleteIcon = (ImageView)itemView.findViewById(R.id.tvDelete);
			titleView = (TextView)itemView.findViewById(R.id.tvCategory);
			gridView = (CustomGridView)itemView.findViewById(R.id.gvSubList);
			container = (LinearLayout)itemView.findViewById(R.id.lyt);
			showAllButton = (TextView)itemView.findViewById(R.id.btnShowAll);
			this.context = context;

		}
	}
			ArrayList<FavouiteCategory> categories;
			Context context;
			/**
			 * Only deleteMode gets an initialiser here; editMode would stay null until the
			 * constructor assigns both.
			 */
			Boolean editMode,deleteMode = false;
			ArrayAdapter currentAdapter;
			RecyclerView.LayoutManager layoutManager;

			public CategoryAdapter(ArrayList<FavouiteCategory> categories, Context context) {
				editMode = deleteMode = false;
				this.categories = categories;
				this.context = context;
			}

			@Override
			public int getItemCount() {
				return categories.size();
			}

			@Override
			public void onBindViewHolder(final CategoryViewHolder holder, final int position) {
				// A category with no favourites hides its whole row container.
				if(categories.get(position).getFavouriteResponses().size()!=0) {
					List<Favourite> list = categories.get(position).getFavouriteResponses();
					JsonMapper jsonMapper = new JsonMapper();
					// Serialised before any trimming, so the show-all screen gets every favourite.
					// Example: 12 favourites put 8 in the grid and send all 12 to show-all.
					final String jsonString = jsonMapper.toJson(list).toString();
					// Only the first 8 favourites are shown here; the full list goes to the show-all screen
					if (list.size() > 8) {
						holder.showAllButton.setVisibility(View.VISIBLE);
						// Copies the first 8 into a new list, so the list returned by
						// getFavouriteResponses() keeps every entry.
						list = new ArrayList<>(list.subList(0, 8));

					} else
						holder.showAllButton.setVisibility(View.GONE);
					final List<Favourite> shownList = list;
					layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

					// The category's type string is passed on so the grid adapter can map it to a
					// MerchantType for its icons and tap actions.
					currentAdapter = new FavouriteArrayAdapter(shownList, context, R.layout.favourite_item, editMode, deleteMode, categories.get(position).getType());
					holder.gridView.setAdapter(currentAdapter);
					final String type = categories.get(position).getType();
					// Exact string match; a type other than these three leaves the title unset by
					// this code.
					if (type.equals("FUND_TRANSFER"))
						holder.titleView.setText(context.getString(R.string.send_money));
					else if (type.equals("UTILITY_MERCHANTS"))
						holder.titleView.setText(context.getString(R.string.bill_payments));
					else if (type.equals("MERCHANTS"))
						holder.titleView.setText(context.getString(R.string.merchant_payments));
					// Edit toggles only while delete mode is off, and delete toggles only while
					// edit mode is off, so at most one mode is on. Example: with edit on, a delete
					// tap leaves deleteMode false and only rebuilds the grid. Each tap gives the
					// grid a new adapter over shownList so the cells redraw with the matching
					// icon.
					holder.editIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!deleteMode)
								editMode = !editMode;

							currentAdapter = new FavouriteArrayAdapter(shownList, context, R.layout.favourite_item, editMode, deleteMode, categories.get(position).getType());
							holder.gridView.setAdapter(currentAdapter);

						}
					});
					holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!editMode)
								deleteMode = !deleteMode;

							currentAdapter = new FavouriteArrayAdapter(shownList, context, R.layout.favourite_item, editMode, deleteMode, categories.get(position).getType());
							holder.gridView.setAdapter(currentAdapter);

						}
					});
					// The listener is attached only when the button is visible, which happens when
					// the category has more than eight favourites.
					if (holder.showAllButton.getVisibility() == View.VISIBLE) {
						holder.showAllButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The show-all screen gets the displayed title, the full
								// favourites JSON and the raw type string.
								Intent intent = new Intent(activity, ActShowAllFavourites.class);
								intent.putExtra("favTitle", holder.titleView.getText().toString());
								intent.putExtra("favAllList", jsonString);
								intent.putExtra("favType", type);
								startActivity(intent);
							}
						});
					}
				}else
					holder.container.setVisibility(View.GONE);
			}



			@Override
			public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int i){
				// Each row is inflated from favourite_main_list_item with no attachment to the
				// parent; the holder receives the adapter's context.
				View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.favourite_main_list_item,parent, false);
				return new CategoryViewHolder(itemView,context,categories);

			}
	}

	/**
	 * Draws one category's favourites as grid cells and handles their taps. A logo tap opens the
	 * payment flow. The corner icon edits or deletes, depending on the two flags. type comes from
	 * the category string in the constructor; an unrecognised string leaves it null.
	 */
	public class FavouriteArrayAdapter extends ArrayAdapter {
		List<Favourite> favourites;

		Context context;
		int layoutResId;
		MerchantType type;
		Boolean editable,deletable;
		/**
		 * The same list is handed to ArrayAdapter and kept in favourites, so the count
		 * ArrayAdapter reports follows changes made to favourites.
		 */
		public FavouriteArrayAdapter(List<Favourite> objects,  Context context, int resource,Boolean editable, Boolean deletable,String type) {
			super(context, resource, objects);
			this.favourites = objects;

			this.context = context;
			this.editable = editable;
			this.deletable = deletable;
			this.layoutResId = resource;
			switch (type){
				case "FUND_TRANSFER":
					this.type = MerchantType.Fund_transfer;
					break;

				case "UTILITY_MERCHANTS":
					this.type = MerchantType.Utility_merchant;
					break;

				case "MERCHANTS":
					this.type = MerchantType.Normal_merchant;
					break;

			}

		}


		/**
		 * Shows progress and asks FavouriteApi to delete by id for this adapter's type. On a
		 * success code the entry is removed locally, the host refetches its utility list, and when
		 * that call answers, loadFavourites rebuilds the category list from the session JSON
		 * before the success page opens. Any other response code only hides the progress
		 * indicator.
		 */
		private void deleteFavourite(String favouriteId, final int position){
			activity.showProgress(true);
			FavouriteApi api = new FavouriteApi();

			api.deleteFavourite(context, type, favouriteId, new ApiCallback() {
				@Override
				public void onResponse(IpayResponseObject ipayResponseObject) {
					// Removes the local entry by the position captured when the dialog opened, and
					// does so only on a success code, which also leads on to the reload and
					// the success page.
					activity.showProgress(false);
						final ActMyFavourites act = (ActMyFavourites)context;
					if (ResponseCode.success.matches(ipayResponseObject.getResponseCode())){
						favourites.remove(position);
						act.fetchAndSaveUtilityList(new ApiCallback() {
							@Override
							public void onResponse(IpayResponseObject ipayResponseObject) {
								loadFavourites();
								Intent intent = new Intent(act, ActErrorPage.class);
								intent.putExtra("title", context.getString(R.string.success));
								intent.putExtra("message", context.getString(R.string.fav_delete_success));
								intent.putExtra("type", DialogType.SUCCESS.name());
								intent.putExtra("btn", context.getString(R.string.err_continue));

								startActivity(intent);

							}
						});


					}
				}
			});
		}
		/**
		 * Fetches the favourite's full transfer details by id. An edit opens ActFavourite with
		 * isEdit set; otherwise a payment screen opens, ActPayment on Android 6.0 (API 23) and
		 * above and ActPaymentLower below. Both routes receive the same beneficiary extras.
		 */
		public void openFundTransferFavourite(final Favourite obj, final boolean isEdit){
			FavouriteApi api = new FavouriteApi();
			final String payeeId = obj.getId();
			api.getFavourite(context, MerchantType.Fund_transfer, payeeId, new ApiCallback() {
				@Override
				public void onResponse(IpayResponseObject ipayResponseObject) {
					FundTransferFavResponse favResponse = new JsonMapper().convert(ipayResponseObject.getResponseObject(), FundTransferFavResponse.class);
					Intent intent = null;
					if (isEdit){
						intent = new Intent(activity, ActFavourite.class);
						intent.putExtra("isEdit", true);
					}
					else
						intent = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? new Intent(context, ActPayment.class) : new Intent(context, ActPaymentLower.class);
					intent.putExtra("name", favResponse.getBeneficiaryName());
					intent.putExtra("isFavourite", true);
					// The favourite id and, further down, the beneficiary bank id are parsed to
					// int, so a non-numeric value throws NumberFormatException inside this
					// callback.
					intent.putExtra("favId", Integer.parseInt(obj.getId()));
					intent.putExtra("payee_type", MerchantType.Fund_transfer.name());
					intent.putExtra("favNickName",obj.getName());
					intent.putExtra("isBankAccountBased", favResponse.getIsBankAccountBased());
					intent.putExtra("benefAccountNo", favResponse.getBeneficiaryAccountNo());
					// Both the masked account number and the unmasked one are passed on.
					intent.putExtra("unCensoredBeneficiaryAccountNo",favResponse.getUnCensoredBeneficiaryAccountNo());
					intent.putExtra("benefBankId", Integer.parseInt(favResponse.getBeneficiaryBankId()));
					intent.putExtra("benefId", favResponse.getBeneficiaryId());
					intent.putExtra("benefMobile", favResponse.getBeneficiaryMobileNo());
					intent.putExtra("payeeMobile", favResponse.getPayeeMobile());
					intent.putExtra("isRftEnabled",favResponse.getIsRftEnabled());
					intent.putExtra("isFastEnabled",favResponse.getIsFastEnabled());
					intent.putExtra("isBakongEnabled",favResponse.getIsBakongEnabled());
					intent.putExtra("txnChannel",favResponse.getTxnChannel());
					context.startActivity(intent);
				}
			});
		}
		/**
		 * Like the transfer case, but converts to a merchant response and passes the merchant
		 * name, logo, id and upid; edit and pay differ only in the target screen and the isEdit
		 * flag.
		 */
		public void openMerchantFavourite(final Favourite obj, final boolean isEdit){
			FavouriteApi api = new FavouriteApi();
			final String payeeId = obj.getId();
			api.getFavourite(context, MerchantType.Normal_merchant, payeeId, new ApiCallback() {
				@Override
				public void onResponse(IpayResponseObject ipayResponseObject) {
					MerchantFavResponse favResponse = new JsonMapper().convert(ipayResponseObject.getResponseObject(), MerchantFavResponse.class);
					Intent intent = null;
					if (isEdit) {
						intent = new Intent(context, ActFavourite.class);
						intent.putExtra("isEdit", true);
					}

					else
						intent = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? new Intent(context, ActPayment.class) : new Intent(context, ActPaymentLower.class);
					intent.putExtra("name",  favResponse.getMerchantName());
					intent.putExtra("logo",  favResponse.getMerchantLogo());
					intent.putExtra("isFavourite", true);
					intent.putExtra("favId", Integer.parseInt(obj.getId()));
					intent.putExtra("payee_type", MerchantType.Normal_merchant.name());
					intent.putExtra("favNickName", obj.getName());
					intent.putExtra("id", favResponse.getMerchantId());
					intent.putExtra("upid", favResponse.getMerchantUpid());

					context.startActivity(intent);
				}
			});
		}
		/**
		 * Editing opens ActFavourite at once with the stored utility details. Paying first makes a
		 * second request for the utility merchant record, because the provider code the payment
		 * screen needs comes from that record rather than from the favourite.
		 */
		public void openUtilityFavourite(final Favourite obj, final boolean isEdit){
			FavouriteApi api = new FavouriteApi();
			final String payeeId = obj.getId();
			api.getFavourite(context, MerchantType.Utility_merchant, payeeId, new ApiCallback() {
				@Override
				public void onResponse(IpayResponseObject ipayResponseObject) {
					final UtilityMerchantFavResponse favResponse = new JsonMapper().convert(ipayResponseObject.getResponseObject(), UtilityMerchantFavResponse.class);
					if (isEdit){
						Intent intent = new Intent(context, ActFavourite.class);
						intent.putExtra("isEdit", true);
						intent.putExtra("payee_type", MerchantType.Utility_merchant.name());
						intent.putExtra("util_ac_no",  favResponse.getUtilityAccountNo());
						intent.putExtra("utilityProviderId", String.valueOf(favResponse.getUtilityProviderId()));
						intent.putExtra("name", favResponse.getUtilityMerchantName());
						intent.putExtra("logo",  favResponse.getLogo());
						intent.putExtra("isFavourite", true);
						intent.putExtra("favId", Integer.parseInt(obj.getId()));
						intent.putExtra("label_text", favResponse.getReferenceAccountLabel());
						intent.putExtra("favNickName",obj.getName());
						intent.putExtra("utility_merchant_id",favResponse.getUtilityMerchantId());
						context.startActivity(intent);
					}else {
						// The merchant URL is built from the utility merchant id returned by the
						// favourite details call.
						String utilityMerchantUrl = activity.app.getSession().getUtilityMerchantUrl(favResponse.getUtilityMerchantId());
						String deviceId = DeviceInfo.getDeviceId(activity);
						activity.showProgress(true);
						activity.app.getApi(activity).request(null, utilityMerchantUrl, deviceId, new ResponseListener() {
							@Override
							public void onRequestComplete(final String data, int responseCode) {
								activity.showProgress(false);
								if (responseCode == 200) {
									JsonMapper jsonMapper = new JsonMapper();
									IpayResponseObject ipayResponseObject = jsonMapper.fromJson(data, IpayResponseObject.class);
									try {
										UtilityMerchantRequest utilityMerchantRequest = jsonMapper.fromJson(ipayResponseObject.getResponseObject().toString(), UtilityMerchantRequest.class);
										Intent intent = null;
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
											intent = new Intent(context, ActPayment.class);
										} else {
											intent = new Intent(context, ActPaymentLower.class);
										}
										intent.putExtra("payee_type", MerchantType.Utility_merchant.name());
										intent.putExtra("util_ac_no",  favResponse.getUtilityAccountNo());
										intent.putExtra("utilityProviderId", String.valueOf(favResponse.getUtilityProviderId()));
										intent.putExtra("name", favResponse.getUtilityMerchantName());
										intent.putExtra("logo",  favResponse.getLogo());
										intent.putExtra("isFavourite", true);
										intent.putExtra("favId", Integer.parseInt(obj.getId()));
										intent.putExtra("label_text", favResponse.getReferenceAccountLabel());
										intent.putExtra("favNickName",obj.getName());
										// Round-trips through String so the extra is always an
										// int, whatever type the getter returns. Example: 42
										// becomes "42" and then 42.
										intent.putExtra("utility_merchant_id",Integer.parseInt(String.valueOf(favResponse.getUtilityMerchantId())));
										intent.putExtra("currencies", favResponse.getAllowedCurrencies());
										intent.putExtra("additionalApi", favResponse.getIsAdditionalApiRequired());
										intent.putExtra("utilMerchCode", favResponse.getUtilityCode());
										intent.putExtra("utilProviderCode", utilityMerchantRequest.getUtilityProviderCode() );
										Log.d(favResponse.getPurposeType(), "onCreate: favPut");
										// Matched case-insensitively; only the two recognised
										// purpose types add a transaction-type extra, and any
										// other value adds none.
										if("TOPUP".equalsIgnoreCase(favResponse.getPurposeType())){
											intent.putExtra("kh.ipay.mobile.ui.merchant.TRANSACTION_TYPE", TransactionType.TOPUP.getName());
										}else if("BAKONG_TOPUP".equalsIgnoreCase(favResponse.getPurposeType())){
											intent.putExtra("kh.ipay.mobile.ui.merchant.TRANSACTION_TYPE", TransactionType.BAKONG_TOPUP.getName());
										}
										context.startActivity(intent);
										return;
									} catch (Exception e) {
										// On a parse failure the same response object is read as
										// an error, with the same 504, message and generic
										// outcomes as fetchFavourites.
										IpayError ipayError = jsonMapper.fromJson(ipayResponseObject.getResponseObject().toString(), IpayError.class);
										if(ipayError.getErrorCode().equalsIgnoreCase("504")){
											activity.showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
											return;
										}else if(ipayError.getErrorMessage()!=null) {
											activity.showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
											return;
										}
									}
								}
								activity.showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
							}
						});
					}
				}
			});
		}
		/**
		 * Reuses the confirm-dialog layout with remove texts and cannot be dismissed by touching
		 * outside. Yes looks up the favourite id by position when tapped, starts the delete and
		 * closes the dialog; No only closes it.
		 */
		public void showDeleteDialog(final int position) {
			final Dialog dialog = new Dialog(context);
			dialog.setCanceledOnTouchOutside(false);
			dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.dialog_box));
			dialog.setContentView(R.layout.logout_confirm_dialog);
			Button yesButton = (Button) dialog.findViewById(R.id.btnOk);
			Button noButton = (Button) dialog.findViewById(R.id.btnCancel);
			TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
			TextView tvmessage = (TextView) dialog.findViewById(R.id.tvmessage);
			tvTitle.setText(context.getString(R.string.remove));
			tvmessage.setText(context.getString(R.string.remove_from_favorites));
			yesButton.setText(context.getString(R.string.yes));
			noButton.setText(context.getString(R.string.no));
			yesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteFavourite(favourites.get(position).getId(), position);
					dialog.dismiss();
				}

			});
			noButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}

			});
			dialog.show();
		}

			/**
			 * Dispatches on type with isEdit true; a null type matches no branch and nothing
			 * happens.
			 */
			public void editFavourite(int position){
					if (type == MerchantType.Fund_transfer)
						openFundTransferFavourite(favourites.get(position), true);
					else if (type == MerchantType.Utility_merchant)
						openUtilityFavourite(favourites.get(position), true);
					else if (type == MerchantType.Normal_merchant)
						openMerchantFavourite(favourites.get(position), true);
				}


			/**
			 * Caches one cell's name, logo and corner-icon views and is stored as the cell's tag.
			 */
			class ItemViewHolder{
				TextView nameView;
				ImageView logoView;
				ImageView editView;

			}



		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View row = convertView;
			ItemViewHolder holder = null;
			// Each call inflates a new cell from layoutResId and builds its holder; this cast
			// requires the context to be an Activity, which holds when CategoryAdapter passes the
			// host.
			row = ((Activity) context).getLayoutInflater().inflate(layoutResId, parent, false);
			if (row != null) {
				holder = new ItemViewHolder();
				holder.nameView = (TextView) row.findViewById(R.id.merchant_name);
				holder.logoView = (ImageView) row.findViewById(R.id.merchant_logo);
				holder.editView = (ImageView) row.findViewById(R.id.edit);
				row.setTag(holder);

			} else {

				holder = (ItemViewHolder) row.getTag();
			}
			try {
				holder.nameView.setText(favourites.get(position).getName());

				// A logo path loads through ImageLoader; without one, a built-in icon is picked by
				// type, and ft_favourite is the last fallback.
				if (favourites.get(position).getLogoImagePath() != null)
					ImageLoader.with(context).load(favourites.get(position).getLogoImagePath()).into(holder.logoView);

				else{
					if (type.equals(MerchantType.Fund_transfer))
						holder.logoView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.send_money_ic));
					else if (type.equals(MerchantType.Utility_merchant))
						holder.logoView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.paybill_ic));
					else if (type.equals(MerchantType.Normal_merchant))
						holder.logoView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.merchant_icon));
					else
						holder.logoView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ft_favourite));
				}
				// Delete mode takes priority over edit; with both off, a tap on this icon does
				// nothing.
				holder.editView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (deletable)
							showDeleteDialog(position);
						else if (editable)
							editFavourite(position);

					}
				});

				// The edit or delete icon is set and shown only when exactly one mode is on; with
				// both off, visibility stays as the layout sets it.
				if (editable && !deletable){
					holder.editView.setImageResource(R.drawable.fav_edit);
					holder.editView.setVisibility(View.VISIBLE);

				}
				if (deletable && !editable){
					holder.editView.setImageResource(R.drawable.fav_delete);
					holder.editView.setVisibility(View.VISIBLE);

				}

				// A logo tap always opens the pay route (isEdit false) for this cell's type.
				holder.logoView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (type == MerchantType.Fund_transfer)
							openFundTransferFavourite(favourites.get(position), false);
						else if (type ==  MerchantType.Utility_merchant)
							openUtilityFavourite(favourites.get(position), false);
						else if (type == MerchantType.Normal_merchant)
							openMerchantFavourite(favourites.get(position), false);
					}
				});

			} catch (Exception e) {

				// Any exception while binding is only logged, and the cell is returned with
				// whatever was filled in before it.
				e.printStackTrace();
			}

			return row;
		}

	}
}

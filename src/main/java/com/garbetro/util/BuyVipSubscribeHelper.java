/*
 * Runs a multi-page VIP purchase view under a root view. It fills three Google Play subscription
 * rows from the application's inventory and pay-from-phone rows from a "billing" JSON config, and
 * tracks which row of each list is selected. The constructor builds the rows and their listeners,
 * and switchBuyPremiumPage hides the five page containers, shows one, then calls updateUI to bind
 * that page's buttons. The phone path runs from the option list to a number-entry page, saves the
 * number per user in shared preferences and sends the request on a background task. It then shows
 * the confirmation page on success or goes back to method selection on failure.
 */
package com.garbetro.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.garbetro.adapter.IBuyPremiumCallback;
import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.data.GarbeTroResponse;
import com.garbetro.data.user.User;
import com.garbetro.ui.UserHomeActivity;
import com.garbetro.util.vending.SkuDetails;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyVipSubscribeHelper {
	/**
	 * These five constants are the view ids of the page containers; switchBuyPremiumPage expects
	 * one of them and hides the other four.
	 */
	public static final int SELECT_BUY_PREMIUM_METHOD = R.id.buy_premium_page_select_payment_method;
	public static final int BUY_PREMIUM_METHOD_GOOGLE_PLAY = R.id.buy_premium_page_payment_method_google_play;
	public static final int BUY_PREMIUM_METHOD_PAY_FROM_PHONE = R.id.buy_premium_page_payment_method_pay_from_phone;
	public static final int BUY_PREMIUM_ENTER_PHONE_NUMBER = R.id.buy_premium_page_enter_phone_number;
	public static final int BUY_PREMIUM_CONFIRM_PAYMENT = R.id.buy_premium_page_confirm_payment;
	/**
	 * Every view lookup goes through this root; updateUI, switchBuyPremiumPage and both row
	 * setters return early when it is null.
	 */
	public View root;

	/**
	 * Leaves every field unset, so root is null and the null-guarded methods do nothing.
	 */
	BuyVipSubscribeHelper() {

	}

	public BuyVipSubscribeHelper(
			final Activity activity,
			View root,
			final User user,
			PopupWindow currentPopup,
			final IBuyPremiumCallback buyPremiumCallback
			) {
		mActivity = activity;
		this.root = root;
		this.user = user;
		this.currentPopup = currentPopup;
		this.buyPremiumCallback = buyPremiumCallback;

		// The Play price map is static, so only the first construction fills it; later instances
		// reuse it even if the inventory was missing at that time.
		if (buyPremiumGooglePlayArrayString == null) {
			buyPremiumGooglePlayArrayString = new HashMap<Integer, String[]>();
			if (GarbeTroApplication.getInstance().googleInventory != null) {
				// The loop index is both the map key and the price id kept in element 2, and a SKU
				// without details is skipped, so its key is absent.
				for (int i = 0; i < 3; i++) {
					String sku = GarbeTroApplication.GOOGLE_SKU_SUBS_LIST[i];
					SkuDetails skuDetails = GarbeTroApplication.getInstance().googleInventory.getSkuDetails(sku);
					if (skuDetails != null) {
						String[] priceDescription = new String[3];
						priceDescription[0] = skuDetails.getPrice();
						// Keeps the title text before the first "(", so "Gold (Extra)" becomes
						// "Gold ".
						priceDescription[1] = skuDetails.getTitle().split("\\(")[0];
						priceDescription[2] = String.valueOf(i);
						buyPremiumGooglePlayArrayString.put(i, priceDescription);
					}
				}
			}
		}

		// Rows whose index has no cached price are skipped by the setter and keep their layout
		// text and no click listener.
		for (int i = 0; i < 3; i++) {
			setPriceRowGooglePlayText(i);
		}
		// Paints row 0 as selected, since currentSelectedGPIndex starts at 0.
		switchSelectedGPItem();

		root.findViewById(R.id.subscribe_vip_by_gp_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the price id back from element 2 of the selected entry; because that
				// element is the key itself, selecting row 1 passes priceId 1.
				int priceId = Integer.parseInt(buyPremiumGooglePlayArrayString.get(currentSelectedGPIndex)[2]);

				GarbeTroApplication.getInstance().getAccountService().runBuyPremiumPlayGoogleSequence(null,
						priceId, buyPremiumCallback);
			}
		});

		// Any missing key or bad JSON below is printed by the catch, and the rest of the
		// constructor still runs.
		try {
			JSONObject billing = GarbeTroApplication.constantDictionary
					.optJSONObject("billing");
			// Falls back to a JSON string resource when the server dictionary has no "billing"
			// object.
			if (billing == null)
				billing = new JSONObject(GarbeTroApplication.getInstance().getString(
						R.string.str_buy_vip_from_phone));
			JSONObject buyVipObject = billing.getJSONObject("vip");
			String defaultAggr = buyVipObject.getString("default_aggregator");
			JSONArray aggregatorsArray = buyVipObject
					.getJSONArray("aggregators");

			JSONObject defaultAggregator = null;
			// The first aggregator whose id equals default_aggregator is used; if none matches,
			// the phone rows stay as laid out.
			for (int j = 0; j < aggregatorsArray.length(); j++) {
				JSONObject aggregatorObject = aggregatorsArray.getJSONObject(j);
				if (defaultAggr.equals(aggregatorObject.getString("id"))) {
					defaultAggregator = aggregatorObject;
					break;
				}
			}
			if (defaultAggregator != null) {
				JSONArray optionsArray = defaultAggregator
						.getJSONArray("options");
				TextView fromPhoneBtnView = (TextView) root
						.findViewById(R.id.method_pay_from_phone_price);
				// Sized to the option count and filled by index in setPriceRowFromPhoneText, so a
				// row's position maps to the option id sent on purchase.
				phoneItemsIdList = new String[optionsArray.length()];
				// Only with two or more options is the single price view hidden and the rows
				// filled; with one or zero options no row is filled here.
				if (optionsArray.length() > 1) {
					fromPhoneBtnView.setVisibility(View.GONE);

					for (int j = 0; j < optionsArray.length(); j++) {
						JSONObject item = optionsArray.getJSONObject(j);
						setPriceRowFromPhoneText(j, item);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Draws the phone selection after the rows get their titles, because a top label with
		// empty text stays hidden.
		switchSelectedPhoneItem();

		root.findViewById(R.id.subscribe_vip_by_phone_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Builds a fresh listener for the id of the selected option on every click
						// and runs it at once with the same view.
						View.OnClickListener phonePaymentListener = getFromPhoneListener(phoneItemsIdList[currentSelectedPhoneIndex]);
						phonePaymentListener.onClick(v);
					}
				});

		// The description is HTML from a resource; tapping it opens terms_url in a browser only
		// when the dictionary has that key.
		TextView tv = (TextView) root.findViewById(R.id.buy_phone_desc);
		tv.setText(
			Html.fromHtml(GarbeTroApplication.getInstance()
				.getResources()
				.getString(R.string.str_buy_vip_phone_desc)
			), TextView.BufferType.SPANNABLE
		);
		tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (GarbeTroApplication.constantDictionary != null
						&& GarbeTroApplication.constantDictionary.has("terms_url")) {
					String termsUrl = GarbeTroApplication.constantDictionary.optString("terms_url");
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(termsUrl));
					mActivity.startActivity(browserIntent);
				}
		    }
		});
	}

	/**
	 * Hides all five pages before showing the requested one, so exactly one is visible; the
	 * recorded currentPageId tells updateUI which buttons to bind.
	 */
	public void switchBuyPremiumPage(int buyPremiumPage) {
		if (root != null) {
			root.findViewById(SELECT_BUY_PREMIUM_METHOD).setVisibility(View.GONE);
			root.findViewById(BUY_PREMIUM_METHOD_GOOGLE_PLAY).setVisibility(View.GONE);
			root.findViewById(BUY_PREMIUM_METHOD_PAY_FROM_PHONE).setVisibility(View.GONE);
			root.findViewById(BUY_PREMIUM_ENTER_PHONE_NUMBER).setVisibility(View.GONE);
			root.findViewById(BUY_PREMIUM_CONFIRM_PAYMENT).setVisibility(View.GONE);

			root.findViewById(buyPremiumPage).setVisibility(View.VISIBLE);

			currentPageId = buyPremiumPage;

			updateUI();
		}
	}

	/**
	 * Starts on the method selection page; the constructor itself does not call updateUI.
	 */
	public int currentPageId = SELECT_BUY_PREMIUM_METHOD;

	private Activity mActivity;
	private User user;
	private PopupWindow currentPopup;
	private View.OnClickListener lastClickedListener;
	private IBuyPremiumCallback buyPremiumCallback;

	/**
	 * While false, updateUI binds the pay-from-phone method button on the selection page.
	 */
	private boolean buyPremiumFromPhoneSingleOption = false;
	/**
	 * Selected row indexes in the range 0 to 2; row click listeners change them and then repaint.
	 */
	private int currentSelectedGPIndex = 0;
	private int currentSelectedPhoneIndex = 0;
	private String[] phoneItemsIdList;

	/**
	 * Starts an async dictionary fetch when none is loaded yet; button listeners are bound only on
	 * the selection page, and other pages are just invalidated.
	 */
	public synchronized void updateUI() {
		if (root == null) {
			return;
		}

		if (GarbeTroApplication.constantDictionary == null) {
			GarbeTroApplication.getInstance().getAccountService().getConstantDictionaryAsync();
		}

		if (currentPageId == SELECT_BUY_PREMIUM_METHOD) {
			root.findViewById(R.id.method_google_play_btn).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switchBuyPremiumPage(BUY_PREMIUM_METHOD_GOOGLE_PLAY);
						}
					});

			if(!buyPremiumFromPhoneSingleOption) {
				root.findViewById(R.id.method_pay_from_phone_btn)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								switchBuyPremiumPage(BUY_PREMIUM_METHOD_PAY_FROM_PHONE);
							}
						});
			}

		}
		root.invalidate();
	}

	/**
	 * The parent of the selected container gets the first color and the container full alpha,
	 * while the other two get the second color and half alpha. Only the selected top label is
	 * shown. The description shows the selected price, or an empty string when that index has no
	 * cached price.
	 */
	private void switchSelectedGPItem() {
		View container0 = root.findViewWithTag("item_container_0");
		View container1 = root.findViewWithTag("item_container_1");
		View container2 = root.findViewWithTag("item_container_2");

		((View)container0.getParent()).setBackgroundColor(currentSelectedGPIndex == 0 ? 0xFFF32C53 : 0xFF302029);
		((View)container1.getParent()).setBackgroundColor(currentSelectedGPIndex == 1 ? 0xFFF32C53 : 0xFF302029);
		((View)container2.getParent()).setBackgroundColor(currentSelectedGPIndex == 2 ? 0xFFF32C53 : 0xFF302029);

		container0.setAlpha(currentSelectedGPIndex == 0 ? 1.f : .5f);
		container1.setAlpha(currentSelectedGPIndex == 1 ? 1.f : .5f);
		container2.setAlpha(currentSelectedGPIndex == 2 ? 1.f : .5f);

		root.findViewWithTag("item_top_label_0").setVisibility(currentSelectedGPIndex == 0 ? View.VISIBLE : View.INVISIBLE);
		root.findViewWithTag("item_top_label_1").setVisibility(currentSelectedGPIndex == 1 ? View.VISIBLE : View.INVISIBLE);
		root.findViewWithTag("item_top_label_2").setVisibility(currentSelectedGPIndex == 2 ? View.VISIBLE : View.INVISIBLE);
		((TextView) root.findViewById(R.id.buy_google_desc)).setText(
			GarbeTroApplication.getInstance().getResources().getString(R.string.str_buy_vip_google_desc, buyPremiumGooglePlayArrayString.containsKey(currentSelectedGPIndex) ? buyPremiumGooglePlayArrayString.get(currentSelectedGPIndex)[0] : "")
		);
	}

	/**
	 * Works like the Play version, but a top label is shown only when its row is selected and its
	 * text is not empty, so a row without a title never shows one.
	 */
	private void switchSelectedPhoneItem() {
		View container0Phone = root.findViewWithTag("item_phone_container_0");
		View container1Phone = root.findViewWithTag("item_phone_container_1");
		View container2Phone = root.findViewWithTag("item_phone_container_2");

		((View)container0Phone.getParent()).setBackgroundColor(currentSelectedPhoneIndex == 0 ? 0xFFF32C53 : 0xFF302029);
		((View)container1Phone.getParent()).setBackgroundColor(currentSelectedPhoneIndex == 1 ? 0xFFF32C53 : 0xFF302029);
		((View)container2Phone.getParent()).setBackgroundColor(currentSelectedPhoneIndex == 2 ? 0xFFF32C53 : 0xFF302029);

		container0Phone.setAlpha(currentSelectedPhoneIndex == 0 ? 1.f : .5f);
		container1Phone.setAlpha(currentSelectedPhoneIndex == 1 ? 1.f : .5f);
		container2Phone.setAlpha(currentSelectedPhoneIndex == 2 ? 1.f : .5f);

		TextView itemTopLbl0 = (TextView) root.findViewWithTag("item_phone_top_label_0");
		TextView itemTopLbl1 = (TextView) root.findViewWithTag("item_phone_top_label_1");
		TextView itemTopLbl2 = (TextView) root.findViewWithTag("item_phone_top_label_2");
		itemTopLbl0.setVisibility(itemTopLbl0.getText().toString().isEmpty() || currentSelectedPhoneIndex != 0 ? View.INVISIBLE : View.VISIBLE);
		itemTopLbl1.setVisibility(itemTopLbl1.getText().toString().isEmpty() || currentSelectedPhoneIndex != 1 ? View.INVISIBLE : View.VISIBLE);
		itemTopLbl2.setVisibility(itemTopLbl2.getText().toString().isEmpty() || currentSelectedPhoneIndex != 2 ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Returns false without binding anything when there is no root or no cached price for the
	 * index; otherwise the row click selects it and the price text is element 0.
	 */
	private boolean setPriceRowGooglePlayText(final int itemIndex) {
		if (root == null || !buyPremiumGooglePlayArrayString.containsKey(itemIndex)) { // no Play price without Play services
			return false;
		}

		root.findViewWithTag("item_container_" + itemIndex).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentSelectedGPIndex = itemIndex;
				switchSelectedGPItem();
			}
		});
		((TextView) root.findViewWithTag("item_price_" + itemIndex)).setText(buyPremiumGooglePlayArrayString.get(itemIndex)[0]);

		return true;
	}

	private boolean setPriceRowFromPhoneText(final int itemIndex, final JSONObject item) {
		if (root == null) {
			return false;
		}

		String price;
		// Missing fields fall back to price "0", count 1, type "month", currency "RUB" and an
		// empty title.
		price = item.optString("price", "0");
		JSONObject desc_vars = item.optJSONObject("desc_vars");
		JSONObject period = desc_vars.optJSONObject("period");
		int times = period.optInt("count", 1);
		String timeType = period.optString("type", "month");
		String priceCurrency = item.optString("currency", "RUB");
		String priceTitle = item.optString("title", "");
		String nextLbl = "";

		// desc has the form "<period>..</period><c>..</c>rest"; the discount label is taken from the rest
		String fullString = item.optString("desc");
		// Both tagged prefixes are optional, and group 5 is whatever follows them: for
		// "<period>1</period><c>x</c>save <discount>20%</discount>" it is "save
		// <discount>20%</discount>".
		Pattern p = Pattern.compile( "(<period>(.+?)</period>)*(<c>(.+?)</c>)*(.+)" );
		Matcher m = p.matcher(fullString);
		m.find();

		nextLbl = (m.group(5) != null) ? m.group(5) : "";

		// Run on the text from group 5, group 3 of this pattern is the discount text, "20%" in the
		// example above.
		Pattern p1 = Pattern.compile( "(.+?)(<discount>(.+?)</discount>)" );
		Matcher m1 = p1.matcher(nextLbl);
		m1.find();
		
		String strDiscountLbl = "";
		// matches() re-tests the whole text, so the label is set only when it ends with the
		// discount tag; "save <discount>20%</discount> now" leaves it empty.
		if(m1.matches()) {
			strDiscountLbl = m1.group(3);
		}

		// Clicking the row selects it and repaints the phone rows.
		root.findViewWithTag("item_phone_container_" + itemIndex).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentSelectedPhoneIndex = itemIndex;
				switchSelectedPhoneItem();
			}
		});

		((TextView) root.findViewWithTag("item_phone_top_label_" + itemIndex)).setText(priceTitle);
		((TextView) root.findViewWithTag("item_phone_number_" + itemIndex)).setText(String.valueOf(times));
		((TextView) root.findViewWithTag("item_phone_period_" + itemIndex)).setText(timeType);
		((TextView) root.findViewWithTag("item_phone_bottom_label_" + itemIndex)).setText(strDiscountLbl);
		((TextView) root.findViewWithTag("item_phone_price_" + itemIndex)).setText(price + " " + priceCurrency);

		String itemId = item.optString("id");

		// Guards the write by the array length; the array was sized from the same options list.
		if (itemIndex < phoneItemsIdList.length) {
			phoneItemsIdList[itemIndex] = itemId;
		}
		
		return true;
	}

	/**
	 * Returns a button text built from price and a description built from amount, both with
	 * decimals cut off and unit words chosen by timeType and times. For example, 3 "month" with
	 * price "299.50" gives "299" and the str_months word. An unknown timeType leaves both unit
	 * words empty.
	 */
	private String[] getPaymentDataAsString(int times, String timeType, String
			price, String amount, String currency) {
		String day = "";
		String dayDesc = "";
		if (price.contains(".")) {
			price = price.split("\\.")[0];
		}
		if (amount.contains(".")) {
			amount = amount.split("\\.")[0];
		}

		// Only the "RUB" code is swapped for a localized word; any other currency code is shown as
		// given.
		if ("RUB".equals(currency)) {
			currency = GarbeTroApplication.getInstance().getString(R.string.str_roubles);
		}

		String[] strTemp = null;
		int weekStringsRes = R.string.str_mk_period_btn;
		int weekDescStringsRes = R.string.str_mk_period_btn_desc;
		// A single week switches both format resources to the one-week variants; any other week
		// count keeps the generic ones.
		if ("week".equals(timeType)) {
			if (times == 1) {
				day = GarbeTroApplication.getInstance().getString(R.string.str_week_in_days);
				dayDesc = GarbeTroApplication.getInstance().getString(R.string.str_week);
				weekStringsRes = R.string.str_mk_one_week_btn;
				weekDescStringsRes = R.string.str_mk_one_week_btn_desc;
			} else {
				day = GarbeTroApplication.getInstance().getString(R.string.str_weeks);
				dayDesc = day;
			}
		} else if ("month".equals(timeType)) {
			if (times == 1) {
				day = GarbeTroApplication.getInstance().getString(R.string.str_month);
				dayDesc = day;
			} else if (times < 5) {
				day = GarbeTroApplication.getInstance().getString(R.string.str_months);
				dayDesc = day;
			} else if (times >= 5) {
				day = GarbeTroApplication.getInstance().getString(R.string.str_monthss);
				dayDesc = day;
			}
		}
		strTemp = new String[2];
		strTemp[0] = GarbeTroApplication.getInstance().getString(weekStringsRes, price, currency, times, day);
		strTemp[1] = GarbeTroApplication.getInstance().getString(weekDescStringsRes, amount, currency, times, dayDesc);

		return strTemp;
	}

	/**
	 * Maps row index to {price, title, price id}; shared by all instances and filled on the first
	 * construction.
	 */
	private static Map<Integer, String[] > buyPremiumGooglePlayArrayString;

	/**
	 * The returned listener opens the number-entry page for the given option id; the id is
	 * captured and later sent with the request.
	 */
	private View.OnClickListener getFromPhoneListener(final String itemId) {
		Log.v("TEST", "itemId:" + itemId);
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences pref = GarbeTroApplication.getInstance()
						.getSharedPreferences("phoneNumber", 0);
				// The number is stored per user under the key "<uid>_phoneNumber", so each account
				// gets its own prefilled value.
				final String prePhoneNumber = pref.getString(user.uid
						+ "_phoneNumber", "");
				switchBuyPremiumPage(BUY_PREMIUM_ENTER_PHONE_NUMBER);
				GarbeTroApplication.showSoftKeyboard(
						UserHomeActivity.getInstance(),
						InputMethodManager.SHOW_FORCED, 0);

				// Tapping the popup background hides the keyboard now and again after 300 ms.
				root.findViewById(R.id.buy_vip_popup_root)
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								GarbeTroApplication.hideSoftKeyboard(
										UserHomeActivity.getInstance(), 0);

								new Handler().postDelayed(new Runnable() {

									@Override
									public void run() {
										GarbeTroApplication.hideSoftKeyboard(
												UserHomeActivity.getInstance(),
												0);
									}
								}, 300);
							}
						});

				final EditText phone_number = (EditText) root
						.findViewById(R.id.user_phone_number);
				// The number is prefilled before the watcher is added, so the prefill does not
				// trigger the length check below.
				phone_number.setText(prePhoneNumber);
				phone_number.requestFocus();
				phone_number.addTextChangedListener(new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
												  int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
											  int before, int count) {
						View button = root
								.findViewById(R.id.buy_premium_send_payment_request);

						// The send button is enabled only at exactly 10 characters; 9 or 11 leave
						// it disabled and half transparent.
						button.setEnabled(s.length() == 10);
						button.setAlpha(s.length() == 10 ? 1f : 0.5f);
					}
				});
				final Button button = (Button) root
						.findViewById(R.id.buy_premium_send_payment_request);

				// A stored number enables the button whatever its length, since the watcher has
				// not seen the prefilled text.
				if (prePhoneNumber.length() > 0) {
					button.setEnabled(true);
					button.setAlpha(1f);
				}
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The number is read at click time, so edits made after the prefill are
						// the ones sent.
						final String number = phone_number.getText().toString();

						GarbeTroApplication.hideSoftKeyboard(
								UserHomeActivity.getInstance(), 0);

						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								GarbeTroApplication.hideSoftKeyboard(
										UserHomeActivity.getInstance(), 0);
							}
						}, 300);

						SharedPreferences sp = GarbeTroApplication.getInstance()
								.getSharedPreferences("phoneNumber", 0);
						SharedPreferences.Editor editor = sp.edit();
						// commit() writes the number at once, so the next opening of this page
						// prefills it.
						editor.putString(user.uid + "_phoneNumber", number)
								.commit();

						// Buttons are disabled and the progress view is shown until onPostExecute
						// re-enables them, whatever the result.
						GarbeTroApplication.getInstance()
								.setEnabledButtonsState(root, false, false);
						View progressView = root
								.findViewById(R.id.payment_process_progress_request_number);

						if (progressView != null) {
							progressView.setVisibility(View.VISIBLE);
						}

						TextView confirmMessage = ((TextView) root
								.findViewById(R.id.buy_premium_page_desc_with_phone));

						// The confirmation text is set with the number before the request, so the
						// confirm page is ready if the request succeeds.
						confirmMessage.setText(GarbeTroApplication.getInstance()
								.getString(R.string.str_wallet_confirm_payment_2,
										number));

						new LPAsyncTask<String, Void, GarbeTroResponse>(null) {
							@Override
							protected GarbeTroResponse doInBackground(String... params) {
								// Sends the phone number together with the option id captured when
								// the listener was built.
								return GarbeTroApplication.getInstance()
										.getAccountService()
										.requestBuyVipWithPhoneNumber(number, String.valueOf(itemId));
							}

							@Override
							protected void onPostExecute(GarbeTroResponse result) {
								super.onPostExecute(result);
								GarbeTroApplication.getInstance()
										.setEnabledButtonsState(root, true, false);
								View progressView = root
										.findViewById(R.id.payment_process_progress_request_number);
								if (progressView != null) {
									progressView.setVisibility(View.INVISIBLE);
								}
								if (result.ok) {
									// Analytics failures are caught here so that the switch to the
									// confirmation page still happens.
									try {
										Map<String, String> articleParams = new HashMap<String, String>();
										articleParams.put("n", number);
										articleParams.put("price", String.valueOf(itemId));
										articleParams.put("user",  String.valueOf(user.uid));
										articleParams.put("timestamp",  String.valueOf(System.currentTimeMillis()));
										FlurryAgent.logEvent("BUY_VIP_FROM_PHONE_REQUEST", articleParams);
									} catch (Exception e) {
										e.printStackTrace();
									}

									switchBuyPremiumPage(BUY_PREMIUM_CONFIRM_PAYMENT);
									GarbeTroApplication.sendGoogleAnalyticsEvent("event", "request purchase MK", "buy VIP", String.valueOf(itemId));
								} else {
									try {
										// A null server response is parsed as "{}", so the message
										// then comes from strErr.
										JSONObject dsResponse = new JSONObject(result.strServerResponse != null ? result.strServerResponse : "{}");
										String errorStr = dsResponse.optString("msg", result.strErr.toString());
										if (errorStr == null) {
											errorStr = result.strErr.toString();
										}
										Log.e("TEST", "service payment error: " + errorStr);
										Map<String, String> articleParams = new HashMap<String, String>();
										articleParams.put("request number", number);
										articleParams.put("request amount", String.valueOf(itemId));
										articleParams.put("server answer",  result.strServerResponse);
										FlurryAgent.logEvent("request premium payment ERROR", articleParams);
										// Html.fromHtml turns the server message into plain text
										// for the toast.
										GarbeTroApplication.getInstance().showToast(Html.fromHtml(errorStr).toString(), Toast.LENGTH_LONG);


									} catch (JSONException e) {
										Log.e("TEST", "", e);
									}

									// On any failure the view goes back to method selection so the
									// user can pick again.
									switchBuyPremiumPage(SELECT_BUY_PREMIUM_METHOD);
								}
							}
						}.executeInThreadPool();
					}
				});
			}
		};
	}
}

/*
 * Shows the order screen for one event ticket, reading the ticket and event data from JSON strings
 * in the fragment arguments. Once the view exists, getMaxQty fetches the purchase limit, then
 * setBuyUI fills in the details and a quantity spinner. If the event has add-ons, setAddonsUI adds
 * a count spinner for each one. Every spinner change recomputes the total in setAmount from the
 * shared qty and addArray state. The buy button checks login and a phone number, then buy posts
 * the order with the add-on counts encoded in the URL path and opens the order list on success.
 */
package com.welnedor.abic.order;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.bumptech.glide.Glide;
import com.welnedor.abic.R;
import com.welnedor.abic.abic;
import com.welnedor.abic.account.LoginActivity;
import com.welnedor.abic.util.HttpHelper;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.util.Task;

public class EventBuyFragment extends Fragment {
	static final String TAG = EventBuyFragment.class.getSimpleName();

	private abic abic;
	private AQuery aq;
	private JSONObject item;
	private JSONObject data;
	/**
	 * Holds the quantity choices 1 to maxQty shown by the main spinner, and qty is read back from
	 * it by position.
	 */
	private JSONArray count;
    /**
     * Holds the add-on objects from data in add_ons order, each gaining a "count" key as its
     * spinner changes. Both setAmount and getBuyAPIParameters read it.
     */
    private JSONArray addArray;
	private int qty;
	/**
	 * Holds the order total posted by buy: it is first set to the ticket price in setBuyUI and
	 * then recomputed by setAmount.
	 */
	private int amount;
	/**
	 * Stays at 10 when the limit reply lacks a success status or an available_quantity value.
	 */
	private int maxQty = 10;
	/**
	 * Filled from user data or from the phone dialog just before buy, which posts it.
	 */
	private String mobile_phone;

	public static EventBuyFragment newInstance(Bundle args) {
		EventBuyFragment fragment = new EventBuyFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

        Bundle args = getArguments();
        try {
            // Bad JSON in either argument leaves both objects empty, so later opt* reads yield
            // empty strings and zeros instead of throwing.
            item = new JSONObject(args.getString("ticket"));
            data = new JSONObject(args.getString("data"));

        } catch (JSONException e) {
            item = new JSONObject();
            data = new JSONObject();
        }

		// qty starts at one, which matches the first spinner entry.
		qty = 1;
		count = new JSONArray();
        addArray = new JSONArray();

		abic = (abic) getActivity().getApplication();
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.buy_order_fragment, container, false);
        aq = new AQuery(view);

        return view;
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The buy layout stays hidden until the limit reply arrives or the lookup fails, and
		// setBuyUI only runs then.
		getMaxQty();

		aq.id(R.id.btn_buy).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty token means no login. The user is sent to LoginActivity and nothing is
				// bought.
				if (abic.getToken().isEmpty()) {// 尚未登入，進行登入
					Intent myIntent = new Intent().setClass(getActivity(), LoginActivity.class);
					startActivity(myIntent);
				} else {
					// A stored, non-empty phone number goes straight to buy. Otherwise the dialog
					// asks for one and calls buy from its OK button.
					if (!abic.getUserData().isNull("mobile_phone") && !abic.getUserData().optString("mobile_phone").isEmpty()) {
						mobile_phone = abic.getUserData().optString("mobile_phone");
						buy();
					} else {
						showInputPhoneDialog();
					}
				}
			}
		});
		
		aq.id(R.id.layout_buyflow).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This header and the two below it each toggle their detail view based on its
				// current visibility and swap the arrow image to match.
				if (aq.id(R.id.layout_buyflow_description).getView().isShown()) {
					aq.id(R.id.layout_buyflow_description).gone();
					aq.id(R.id.img_buyflow).image(R.drawable.ic_down_arrow);
				} else {
					aq.id(R.id.layout_buyflow_description).visible();
					aq.id(R.id.img_buyflow).image(R.drawable.ic_up_arrow);
				}
			};
		});

		aq.id(R.id.layout_ship).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (aq.id(R.id.text_ship).getView().isShown()) {
					aq.id(R.id.text_ship).gone();
					aq.id(R.id.img_ship).image(R.drawable.ic_down_arrow);
				} else {
					aq.id(R.id.text_ship).visible();
					aq.id(R.id.img_ship).image(R.drawable.ic_up_arrow);
				}
			};
		});

		aq.id(R.id.layout_term).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (aq.id(R.id.text_term).getView().isShown()) {
					aq.id(R.id.text_term).gone();
					aq.id(R.id.img_term).image(R.drawable.ic_down_arrow);
				} else {
					aq.id(R.id.text_term).visible();
					aq.id(R.id.img_term).image(R.drawable.ic_up_arrow);
				}
			};
		});
	}
	
	private void showInputPhoneDialog() {
		// Create instance of editText for AlertDialog
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		alertDialog.setMessage("請輸入手機號碼方便驗證，才能享有好康優惠。");
    	
    	final EditText editText = new EditText(getActivity());
		editText.setHint("ex:0912345678");
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT);

        // Converts 16dp to pixels for the current screen density and uses it as the margin on all
        // four sides.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getActivity().getResources().getDisplayMetrics());
        lp.setMargins(margin, margin, margin, margin);
		editText.setLayoutParams(lp);
		alertDialog.setView(editText);

		alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mobile_phone = editText.getText().toString().trim();

				// Empty input, or fewer than ten characters, shows a toast and returns without
				// buying. A valid number is saved into the user data so the next tap skips this
				// dialog.
				if (mobile_phone.isEmpty()) {
					Toast.makeText(getActivity().getApplicationContext(), "請輸入手機號碼", Toast.LENGTH_SHORT).show();
					return;
				} else if (mobile_phone.length() < 10) {
					Toast.makeText(getActivity().getApplicationContext(), "請輸入完整手機號碼", Toast.LENGTH_SHORT).show();
					return;
				}

				try {
					abic.setUserData(abic.getUserData().put("mobile_phone", mobile_phone));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				buy();
			}
		});

		alertDialog.show();
	}

	private void getMaxQty() {
		aq.id(R.id.buy_layout).invisible();
		aq.id(R.id.progressBar).visible();
		
		String token = abic.getMe().optString("abic_token");
		// A token containing "error" returns here with no request, leaving the buy layout hidden
		// and the progress bar showing.
		if (token.contains("error"))
			return;
		
		Task.async(new Runnable() {

			@Override
			public void run() {
				JSONObject reply;
				try {
					final String path = "https://api.coupon-shop.example/api/eventTicketLimit/token/";
					final String api = path + token;
					// the token is kept out of the log
					Log.d(TAG, "getMaxQty api:" + path + "***");
					reply = new JSONObject(HttpHelper.get(api));
				} catch (java.lang.OutOfMemoryError e) {
					reply = new JSONObject();
				} catch (JSONException e) {
					e.printStackTrace();
					reply = new JSONObject();
				} catch (IOException e) {
					e.printStackTrace();
					reply = new JSONObject();
				}
				// A failed lookup is an empty reply, which keeps the default limit below.
				final JSONObject doc = reply;
				// A null activity means the fragment is detached, and the reply is then dropped.
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Skips all UI work if the fragment is no longer visible when the
							// reply is posted back.
							if (!isVisible())return;
							
							aq.id(R.id.buy_layout).visible();
							aq.id(R.id.progressBar).gone();
							
							if (doc.has("status") && doc.optString("status").equals("success")) {
								if (doc.optJSONObject("data") != null && doc.optJSONObject("data").has("available_quantity")) {
									maxQty = doc.optJSONObject("data").optInt("available_quantity");
									
									// With add-ons present, the limit is cut to one, so
									// available_quantity 4 becomes 1. A limit of 0 or 1 is kept as
									// it is.
									if (maxQty > 1 && !data.isNull("add_ons") && data.optJSONArray("add_ons").length() > 0) {
										maxQty = 1;
									}
								}
							}

							setBuyUI();
						}
					});
				}
			}
		});
		
	}
	
	private void setBuyUI() {
		aq.id(R.id.text_name).text(item.optString("name"));
		// Shows the first ten characters of each time string, so both strings must be at least
		// that long.
		aq.id(R.id.text_date).text(item.optString("start_time").substring(0, 10) + "~" + item.optString("event_end_time").substring(0, 10));
		aq.id(R.id.text_price).text(item.optString("price"));
		aq.id(R.id.text_original_price).text(item.optString("original_price"));
		amount = item.optInt("price");

		// The image field is a path appended to the service host.
		String imgUrl = "https://api.coupon-shop.example" + item.optString("image").trim();
		Glide.with(getActivity()).load(imgUrl).centerCrop().placeholder(R.drawable.bg_image_default).crossFade().into(aq.id(R.id.img_title).getImageView());

		Spinner spinner = aq.id(R.id.spinner).getSpinner();

		// A maxQty of 3 gives [1, 2, 3], while a maxQty of 0 leaves the spinner with no entries.
		for (int i = 0; i < maxQty; i++) {
			count.put(i + 1);
		}

		spinner.setAdapter(new BuyCountAdapter(getActivity(), count));

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// qty becomes the number shown in the spinner, so position 0 gives 1. setAmount
				// then refreshes the total line.
				qty = count.optInt(position);
                setAmount();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		Log.d(TAG, "item:" + item);
        // Add-on rows are built only when data has a non-empty add_ons array. getMaxQty uses the
        // same test to cap maxQty at one.
        if (!data.isNull("add_ons") && data.optJSONArray("add_ons").length() > 0) {
            setAddonsUI();
        }
	}
	
    private void setAddonsUI() {
        // addArray is filled first so that setAddonsCount finds an object at each index when a
        // spinner reports its selection.
        initAddArray();

        final LinearLayout holder = (LinearLayout) aq.id(R.id.layout_addOns_holder).getView();
        holder.removeAllViews();

        final JSONArray addOns = data.optJSONArray("add_ons");
        for (int i=0; i<addOns.length(); i++) {
            final JSONObject addOnsObj = addOns.optJSONObject(i);

            final int index = i;
            View item = View.inflate(getActivity(), R.layout.item_add_ons, null);
            final AQuery addOnsAq = new AQuery(item);

            addOnsAq.id(R.id.text_name).text(addOnsObj.optString("name"));
            addOnsAq.id(R.id.text_price).text(addOnsObj.optString("price"));

            Spinner spinner = addOnsAq.id(R.id.spinner_count).getSpinner();

            JSONArray countArray = new JSONArray();
            // Choices run from 0 to max_quantity inclusive, so max_quantity 2 gives [0, 1, 2] and
            // the position equals the count.
            for (int j=0; j<addOnsObj.optInt("max_quantity")+1;j++) countArray.put(j);

            spinner.setAdapter(new BuyCountAdapter(getActivity(), countArray));

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    int cur = position;
                    // Shows the row subtotal, so position 2 at price 30 shows "$ 60". The count is
                    // stored before setAmount so the grand total includes it.
                    int total = cur * addOnsObj.optInt("price");

                    addOnsAq.id(R.id.text_amount).text("$ " + total);
                    setAddonsCount(index, cur);
                    setAmount();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            holder.addView(item);
        }
    }

	private void setAddonsCount(int index, int count) {
		// Writes the count onto the add-on object at this index and puts that object back at the
		// same index.
		JSONObject item = addArray.optJSONObject(index);
		try {
			addArray.put(index, item.put("count", count));
			Log.d(TAG, "setAddonsCount addArray:" + addArray.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initAddArray() {
		JSONArray addOns = data.optJSONArray("add_ons");
		// Copies the add-on objects from data in order, so index i in addArray and in add_ons
		// refers to the same add-on.
		for (int i=0; i<addOns.length(); i++) {
			addArray.put(addOns.optJSONObject(i));
		}
	}

	private void setAmount() {
		int total = 0;
        int addons_qty = 0;

		// Sums count × price over the add-ons, where an add-on with no count yet contributes 0.
		for (int i=0; i<addArray.length(); i++) {
			JSONObject addObj = addArray.optJSONObject(i);

			int count = addObj.optInt("count");
			int price = addObj.optInt("price");
            addons_qty += count;

			total = total + (count * price);
		}

		// For example, a ticket at 100 with one add-on at 30, count 2, and qty 3 gives total 60,
		// sum_price 160, amount 480 and sum_qty (1 + 2) × 3 = 9 items.
		int sum_price = (item.optInt("price")+total);
        int sum_qty = (1 + addons_qty) * qty;

		amount = sum_price*qty;
		Log.d(TAG, "setAmount:" + qty + " " + sum_qty + " " + amount);

		// Shows the number of sets (qty), the number of items (sum_qty) and the total amount in
		// one line.
		String display = MessageFormat.format("共{0}組，{1}件，商品金額總計:{2}元", qty, sum_qty, amount);
		aq.id(R.id.text_amount_total).text(display);

        Log.d(TAG, "getBuyAPIParameters:" + getBuyAPIParameters());
	}

    private String getBuyAPIParameters() {
        String addons = "";
        // Only add-ons with a positive count become path segments, so id 5 with count 2 adds
        // "/addon_5/2". With no counted add-ons the result is an empty string and the plain buy
        // path is used.
        for (int i=0; i<addArray.length(); i++) {
            JSONObject addObj = addArray.optJSONObject(i);

            int count = addObj.optInt("count");
            if (count > 0) {
                String id = "addon_" + addObj.optString("id");
                addons = addons + "/" + id + "/" + count;
            }
        }

        return addons;
    }

	private void buy() {
		Log.d(TAG, "buy");
		final ProgressDialog pd = ProgressDialog.show(getActivity(), null, "傳送中，请稍后……");
		pd.show();
		
		final String event_id = item.optString("id");

		Task.async(new Runnable() {

			@Override
			public void run() {
				final JSONObject doc;
				try {
					// Appends the add-on segments to the path, while the token, event id, amount,
					// qty and phone go in the POST form.
					String api = "https://api.coupon-shop.example/api/eventBuy" + getBuyAPIParameters();
					List<NameValuePair> postData = new ArrayList<NameValuePair>();
					// Reads the token from the application at send time, on the same route
					// getMaxQty uses.
					String token = ((abic) getActivity().getApplication()).getMe().optString("abic_token");

					postData.add(new BasicNameValuePair("token", token));
					postData.add(new BasicNameValuePair("id", event_id));
					postData.add(new BasicNameValuePair("amount", String.valueOf(amount)));
					postData.add(new BasicNameValuePair("qty", String.valueOf(qty)));
					postData.add(new BasicNameValuePair("mobile_phone", mobile_phone));

					doc = new JSONObject(HttpHelper.post(api, postData));
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (!isVisible()) return;

								pd.dismiss();
								Log.d(TAG, "buy doc:" + doc.toString());
								if (doc != null) {
									// A success status shows a toast and opens OrderPagerActivity.
									// An error status with message "Exceed Limit" gets its own
									// limit toast, and any other error gets a general one. Any
									// other status only closes the dialog.
									if (doc.optString("status").equals("success")) {
										Toast.makeText(getActivity().getApplicationContext(), item.optString("name") + " 購買成功～", Toast.LENGTH_SHORT).show();
										final Intent intent = new Intent();
										intent.setClass(getActivity(), OrderPagerActivity.class);
										startActivity(intent);
									} else if (doc.optString("status").equals("error")) {
										if (doc.optString("message").equals("Exceed Limit")) {
											Toast.makeText(getActivity().getApplicationContext(), "您已超過購買上限，請先優先使用已領取的優惠券喔～", Toast.LENGTH_SHORT).show();
										} else {
											Toast.makeText(getActivity().getApplicationContext(), "發生錯誤，請稍後再試試看喔～", Toast.LENGTH_SHORT).show();
										}
									}
								}
							}
						});
					}
				} catch (java.lang.OutOfMemoryError e) {
					// Out-of-memory errors, unreadable JSON and I/O failures all end in buyFailed,
					// which closes the dialog on the UI thread.
					buyFailed(pd);
				} catch (JSONException e) {
					e.printStackTrace();
					buyFailed(pd);
				} catch (IOException e) {
					e.printStackTrace();
					buyFailed(pd);
				}
			}
		});
	}

	/**
	 * A failed or unreadable purchase reply closes the progress dialog and tells the user.
	 */
	private void buyFailed(final ProgressDialog pd) {
		final FragmentActivity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isVisible()) return;

					pd.dismiss();
					Toast.makeText(getActivity().getApplicationContext(), "發生錯誤，請稍後再試試看喔～", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected " + item.toString());
        // Only the Up/Home item is handled, by popping the back stack. Returning false leaves
        // every other item to other handlers.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                getActivity().getSupportFragmentManager().popBackStack();
                return true;
        }

        return false;
    }

    @Override
	public void onResume() {
		super.onResume();
        // Sets the screen title only when the host activity has an action bar. The cast requires
        // an AppCompatActivity host.
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null)
		    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("訂單確認");
	}
}

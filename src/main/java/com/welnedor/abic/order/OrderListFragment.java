/*
 * Fetches the list of orders for one type and shows it in a list, with a progress bar while
 * loading and a message when there is nothing to show. onCreate reads the type and the application
 * object, onCreateView binds the AQuery helper to the layout, and onViewCreated starts
 * getOrderData. That method fetches off the UI thread and builds the adapter back on the UI
 * thread. A cancel from a row asks for confirmation, then cancelTicket posts the request and calls
 * getOrderData again. A row click opens the event page through the host OrderPagerActivity.
 */
package com.welnedor.abic.order;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.welnedor.abic.R;
import com.welnedor.abic.abic;
import com.welnedor.abic.util.HttpHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.util.OnCancelCallback;
import org.welnedor.util.Task;

public class OrderListFragment extends ListFragment {
	public static final String ARG_SECTION_NUMBER = "section_number";
	private static final String TAG = OrderListFragment.class.getSimpleName();
	/**
	 * Tab key taken from the arguments, such as "not_exchanged" or "exchanged". It is appended to
	 * the request address and picks the empty-list message.
	 */
	private String type;
	private OrderListAdapter adapter;
	private AQuery aq;
	private abic abic;

	/**
	 * The arguments must hold a "type" string. onCreate reads it unchecked, and emptyListView
	 * calls type.equals, so a missing type ends in a NullPointerException there.
	 */
	static Fragment newInstance(Bundle args) {
		OrderListFragment fragment = new OrderListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Bundle bundle = getArguments();
		type = bundle.getString("type");
		// The cast requires the application class to be abic; cancelTicket reads the token from
		// it.
		abic = (abic) getActivity().getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// aq wraps this root view, so every aq.id lookup finds views in this layout. It must be
		// set before onViewCreated calls getOrderData.
		View rootView = inflater.inflate(R.layout.order_list_fragment,
				container, false);

		// set up AQuery
		aq = new AQuery(rootView);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d(TAG, "onViewCreated");

		// Get order list
		getOrderData();
	}

	/**
	 * Shows only the progress bar, then fetches on a background task. The result reaches the views
	 * only if the fragment is still attached and visible; otherwise it is dropped. A failed fetch
	 * hides the progress bar and tells the user.
	 */
	private void getOrderData() {
		// While loading, only the progress bar shows; the list and the empty text stay hidden
		// until a result arrives.
		aq.id(R.id.progressBar1).visible();
		aq.id(android.R.id.list).gone();
		aq.id(R.id.text_empty).gone();

		Task.async(new Runnable() {
			@Override
			public void run() {
				try {
					// The request runs on the Task.async thread. Network and parse failures are
					// caught below and routed to showLoadError.
					final JSONObject doc = new JSONObject(
							HttpHelper.get(getApi()));
					// The fragment can be detached while the request runs, and getActivity() is
					// null then; it is read once, so a detach between check and use is harmless.
					final FragmentActivity activity = getActivity();
					if (activity != null)
						activity.runOnUiThread(new Runnable() {
							public void run() {

								// A page that is off screen, or whose view is gone, leaves the
								// screen untouched and discards the parsed data.
								if (OrderListFragment.this.isVisible()) {
									// The empty text is made visible first and hidden again only
									// when rows exist. A response with no data object, or no inner
									// array, therefore shows the message beside an empty list.
									emptyListView();
									aq.id(R.id.progressBar1).gone();
									aq.id(android.R.id.list)
											.visible();

									if (doc != null
											&& doc.optJSONObject("data") != null) {
										// The expected shape is {"data":{"data":[...]}}. For
										// example, {"data":{"data":[]}} takes the else branch: the
										// empty text shows and the list is hidden.
										final JSONArray orderArrays = doc
												.optJSONObject("data")
												.optJSONArray("data");
										if (orderArrays != null) {
											if (orderArrays.length() > 0) {
												aq
														.id(R.id.text_empty)
														.gone();
												getListView().setVisibility(
														View.VISIBLE);
												// A new adapter replaces the old one on each load,
												// so a reload after a cancel rebuilds every row.
												adapter = new OrderListAdapter(
														getActivity(),
														orderArrays, type);
												setListAdapter(adapter);
												adapter.notifyDataSetChanged();
												adapter.setOnCancelCallback(new OnCancelCallback() {

													@Override
													public void onCancel(
															final JSONObject item) {
														// The dialog has only a confirm button; closing it
														// any other way cancels nothing.
														new AlertDialog.Builder(
																getActivity())
																.setMessage(
																		"確定要取消此優惠卷嗎？")
																.setPositiveButton(
																		android.R.string.ok,
																		new DialogInterface.OnClickListener() {
																			@Override
																			public void onClick(
																					DialogInterface dialog,
																					int which) {
																				cancelTicket(item);
																				dialog.dismiss();
																			}
																		})
																.show();
													}
												});
											} else {
												aq
														.id(R.id.text_empty)
														.visible();
												getListView().setVisibility(
														View.GONE);
											}
										}
									}
								}
							}
						});
				} catch (OutOfMemoryError e) {
					showLoadError();
				} catch (JSONException e) {
					e.printStackTrace();
					showLoadError();
				} catch (IOException e) {
					e.printStackTrace();
					showLoadError();
				}
			}
		});
	}

	/**
	 * Hides the progress bar and shows the error toast, while the fragment still has its activity
	 * and view. The list stays hidden.
	 */
	private void showLoadError() {
		final FragmentActivity activity = getActivity();
		if (activity != null)
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// The fragment can detach between the post and this run, so the activity and
					// the view are checked again here.
					if (getActivity() != null && getView() != null) {
						aq.id(R.id.progressBar1).gone();
						Toast.makeText(getActivity().getApplicationContext(), "發生錯誤，請稍後再試試看喔～", Toast.LENGTH_SHORT).show();
					}
				}
			});
	}

	/**
	 * Posts the item's code and the user token. The callback ignores the response and status,
	 * hides the progress bar, and always reloads through getOrderData, which shows the progress
	 * bar again.
	 */
	private void cancelTicket(final JSONObject item) {
		Log.d(TAG, "cancelTicket:" + item.optString("id"));
		aq.id(R.id.progressBar1).visible();

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("code", item.optString("code"));
		params.put("token", abic.getToken());

		AjaxCallback<JSONObject> ajaxCallback = new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				Log.d(TAG, "bindDevice result:" + json);
				aq.id(R.id.progressBar1).gone();
				getOrderData();
			}
		};

		aq.ajax("https://api.coupon.example/api/cancelTicket", params,
				JSONObject.class, ajaxCallback);

	}

	/**
	 * Builds base address + API token + "/type/" + type; for type "expired" it ends with
	 * "/type/expired". When detached, the token part is empty.
	 */
	private String getApi() {
		String api = "https://api.coupon.example/api/eventOrder";
		api += getActivity() != null ? ((abic) getActivity().getApplication())
				.getApiToken() : "";
		api += "/type/" + type;
		Log.d(TAG, "getApi type:" + type);
		return api;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.i(TAG, "onListItemClick " + position);

		// The events_id of the clicked row goes to the detail page. The cast assumes the host
		// activity is OrderPagerActivity.
		Bundle bundle = new Bundle();
		bundle.putString("events_id",
				adapter.getItem(position).optString("events_id"));
		((OrderPagerActivity) getActivity()).showFragment(EventContentFragment
				.newInstance(bundle));
	}

	private void emptyListView() {
		aq.id(R.id.text_empty).visible();
		// Only the "exchanged" tab gets its own message; every other type shares the second one.
		if (type.equals("exchanged"))
			aq.id(R.id.text_empty).text("您還沒使用過任何優惠券喔～\n請到好康優惠領取");
		else
			aq.id(R.id.text_empty).text("您還沒有領取優惠券喔～\n請到好康優惠領取");
	}
}

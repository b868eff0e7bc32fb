/*
 * Shows the coupon instructions from the coupon_intro_fragment layout as a dialog that its OK
 * button closes; the host creates it through newInstance and shows it under a fragment tag.
 */
package com.welnedor.abic.order;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.welnedor.abic.R;

/**
 * Dialog with the coupon instructions: how a coupon is redeemed and its terms.
 */
public class CouponInfoFragment extends DialogFragment {

	/**
	 * The given bundle is set as the arguments, though the view built here reads none of them.
	 */
	public static CouponInfoFragment newInstance(Bundle args) {
		CouponInfoFragment fragment = new CouponInfoFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.coupon_intro_fragment, container, false);
		view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return view;
	}

}

/*
 * Shows a dialog with a date picker in spinner mode and no title. OK formats the picked date and
 * hands it to the host activity through OnCheckPlaceSelectListener, then dismisses; Cancel only
 * dismisses. The host must implement the listener, or onAttach throws a ClassCastException.
 */
package com.welnedor.abic.reader;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.welnedor.abic.R;

public class CheckPlaceDialogFragment extends DialogFragment {
	final String TAG = "CheckPlaceDialogFragment";

	public static CheckPlaceDialogFragment newInstance(Bundle args) {
		CheckPlaceDialogFragment fragment = new CheckPlaceDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public static interface SuperListener {
		public void onSomethingHappened();
	}

	// Container Activity must implement this interface
	public interface OnCheckPlaceSelectListener {
		public void onCheckPlaceClick(String date);
	}

	OnCheckPlaceSelectListener mCallback;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// The cast fails here if the host does not implement the listener. The exception is
			// rethrown with the activity named in the message.
			mCallback = (OnCheckPlaceSelectListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnCheckPlaceSelectListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The no-title feature is requested before the dialog gets its content, as Window
		// requires.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.checkplace_fragment, container,
				false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d(TAG, "onViewCreated");

		((Button) view.findViewById(R.id.btn_ok))
				.setOnClickListener(setClickListener);
		((Button) view.findViewById(R.id.btn_cancel))
				.setOnClickListener(quitClickListener);

		// getView() returns the view created in onCreateView, the same one passed in as view.
		DatePicker datePicker = (DatePicker) getView().findViewById(
				R.id.datePicker);
		datePicker.setCalendarViewShown(false);
		datePicker.setSpinnersShown(true);

	}

	private View.OnClickListener quitClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			Log.d(TAG, "onClick quitClickListener");
			dismiss();
		}
	};

	private View.OnClickListener setClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			Log.d(TAG, "onClick setClickListener");

			DatePicker datePicker = (DatePicker) getView().findViewById(
					R.id.datePicker);
			// getMonth is zero-based, so 1 is added, and parts are not zero-padded. Month index 2
			// and day 5 give "Y-3-5".
			String date = datePicker.getYear() + "-"
					+ (datePicker.getMonth() + 1) + "-"
					+ datePicker.getDayOfMonth();
			Log.d(TAG, "date = " + date);
			// The host is told before the dialog closes; mCallback is set in onAttach.
			mCallback.onCheckPlaceClick(date);
			dismiss();
		}
	};

}

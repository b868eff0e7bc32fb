/*
 * A cancelable, indeterminate progress dialog that reports a cancel back to another fragment. The
 * target is found by the tag passed to newInstance, and it must implement CancelProgressDialog.
 */
package com.welnedor.abic.base;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class ProgressDialogFragment extends DialogFragment {
	 /**
	  * The tag names the fragment that will receive the cancel callback; the title and message are
	  * shown as given.
	  */
	 public static ProgressDialogFragment newInstance(String fragmentTag,String title, String message) {
		 ProgressDialogFragment frag = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("fragmentTag",fragmentTag);
        args.putString("title", title);
        args.putString("message", message);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Implemented by the fragment that owns the work, so it can stop that work when the user backs
     * out of the dialog.
     */
    public interface CancelProgressDialog {
        public void onCancel();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	final String fragmentTag =  getArguments().getString("fragmentTag");
    	String title = getArguments().getString("title");
        String message = getArguments().getString("message");

        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        // If onCancel will be handled, progress dialog should be
        // cancelable
        dialog.setCancelable(true);
        // While dialog is cancelable, disable cancel action when clicked
        // outside
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The lookup runs at cancel time, so a fragment that has since been removed is
                // skipped. A fragment with this tag that does not implement the interface throws
                // ClassCastException.
                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(fragmentTag);
                if (fragment != null) {
                    ((CancelProgressDialog) fragment).onCancel();
                }
            }
        });
        return dialog;
    }
}

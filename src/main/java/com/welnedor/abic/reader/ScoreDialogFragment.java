/*
 * Shows a title-less dialog with a rating bar, a comment box and OK and Cancel buttons, and passes
 * the rating and comment text to the hosting activity. onAttach casts the activity to
 * OnScoreSelectListener, and the views are bound in onViewCreated. OK calls onScoreClick with the
 * current values and then dismisses, while Cancel only dismisses.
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
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.fragment.app.DialogFragment;

import com.welnedor.abic.R;

public class ScoreDialogFragment extends DialogFragment {
    final String TAG = ScoreDialogFragment.class.getSimpleName();
    /**
     * The host activity, set in onAttach. The OK handler calls it, so the dialog must be attached
     * to an activity that implements the interface.
     */
    OnScoreSelectListener mCallback;

    public interface OnScoreSelectListener {
        void onScoreClick(float score, String comment);
    }

    public interface SuperListener {
        void onSomethingHappened();
    }

    /**
     * Bound in onViewCreated and read only when OK is clicked.
     */
    private RatingBar ratingbar;
    private EditText edit_comment;

    /**
     * Create a new instance of ScoreDialogFragment, providing arguments
     * and returning the instance.
     *
     * @return A new instance of ScoreDialogFragment.
     */
    public static ScoreDialogFragment newInstance(Bundle params) {
        ScoreDialogFragment frag = new ScoreDialogFragment();
        frag.setArguments(params);
        return frag;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // If the cast fails, it is rethrown as a new ClassCastException whose message starts with
        // the host's toString.
        try {
            mCallback = (OnScoreSelectListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
    }

    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Must be requested before the dialog's content is set, so the layout from onCreateView
        // fills the window without a title bar.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes false for attachToRoot because the DialogFragment adds the returned view to the
        // dialog itself.
        View result = inflater.inflate(R.layout.score_fragment, container, false);

        return result;
    }

    // Callback on view created, assign action handler
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG,"onViewCreated");

        ratingbar = (RatingBar) view.findViewById(R.id.ratingbar);
        edit_comment = (EditText) view.findViewById(R.id.edit_comment);

        Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(setClickListener);
        Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(quitClickListener);
    }

    private View.OnClickListener quitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "onClick quitClickListener");
            dismiss();
        }
    };

    private View.OnClickListener setClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "onClick setClickListener");
            // Reads the rating and the comment text at click time. The listener may ignore a zero
            // rating, so OK with no stars can simply close the dialog.
            mCallback.onScoreClick(ratingbar.getRating(), edit_comment.getText().toString());
            dismiss();
        }
    };
}

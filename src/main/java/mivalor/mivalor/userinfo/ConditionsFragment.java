package mivalor.mivalor.userinfo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import mivalor.mivalor.R;

/**
 * Dialog with the terms of use or the privacy policy: a title, the scrollable text and an OK
 * button. The type travels in the arguments, so the dialog survives a configuration change.
 */
public class ConditionsFragment extends DialogFragment
{

	public static final String TAG = ConditionsFragment.class.getSimpleName();

	private static final String ARG_TYPE = "type";

	public enum Type
	{
		TERMS, PRIVACY
	}

	/**
	 * The context is the hosting activity (callers pass a fragment's getContext()), which must be
	 * a FragmentActivity.
	 */
	public static void show(Context context, Type type)
	{
		ConditionsFragment fragment = new ConditionsFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_TYPE, type);
		fragment.setArguments(args);
		fragment.show(((FragmentActivity) context).getSupportFragmentManager(), TAG);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Type type = (Type) getArguments().getSerializable(ARG_TYPE);
		boolean terms = type == Type.TERMS;

		View contentView = getActivity().getLayoutInflater().inflate(R.layout.fragment_conditions, null);
		TextView text = (TextView) contentView.findViewById(R.id.conditions_text);
		text.setText(terms ? R.string.terms_text : R.string.privacy_text);

		return new AlertDialog.Builder(getActivity())
				.setTitle(terms ? R.string.terms_title : R.string.privacy_title)
				.setView(contentView)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}

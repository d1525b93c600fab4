/*
 * Shows a dialog where the user enters an email and asks for a password reset. show adds the
 * fragment, onCreateDialog inflates and binds the layout, and onResume sizes and centres the
 * window. The process button calls processRequestEmail, which shows progress on the parent and
 * sends the request. On the answer it hides progress and either dismisses the dialog or shows the
 * error text. The parent reference and the main-looper handler carry state from the tap to the
 * later answer.
 */
package mivalor.mivalor.auth;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.gson.JsonObject;

import mivalor.mivalor.R;
import mivalor.mivalor.api.ConnectionCallback;
import mivalor.mivalor.api.RequestUtil;
import mivalor.mivalor.utils.logging.L;

public class AuthRecoverPasswordDialog extends DialogFragment {
    /**
     * Response code that counts as success; any other code in a successful answer leaves the
     * dialog open.
     */
    public static final int SUCCESS_CODE = 109;
    public static final String TAG = AuthRecoverPasswordDialog.class.getSimpleName();

    @InjectView(R.id.feedback_message)
    EditText etMessage;

    /**
     * Network answers come on a pool thread, maybe after the dialog was closed; they run through
     * this.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static void show(FragmentManager fm) {
        AuthRecoverPasswordDialog fragment = new AuthRecoverPasswordDialog();
        fragment.show(fm, TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.restore_password_fragment_1, null);
        // Binding must follow inflation and happen before the dialog is built, so that etMessage
        // and the button handlers exist once it shows.
        ButterKnife.inject(this, contentView);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomDialogTheme);
        builder.setView(contentView);
        return builder.create();
    }

    @OnClick(R.id.on_air_upgrade_cancel)
    void onCancelClick() {
        // The state-loss variant lets the dialog close even after the host has saved its state.
        dismissAllowingStateLoss();
    }

    @OnClick(R.id.on_air_upgrade_process)
    void onProcessClick() {
        processRequestEmail();
    }

    @Override
    public void onResume() {

        super.onResume();

        // getDimension returns pixels as a float and the cast truncates, e.g. 300.75 becomes 300.
        int width = (int) getResources().getDimension(R.dimen.on_air_upgrade_dialog_w);
        int height = (int) getResources().getDimension(R.dimen.auth_recovery_dialog_height);
        Window window = getDialog().getWindow();
        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);
    }

    void processRequestEmail() {
        // The text goes to the request unchanged, including when it is empty.
        final String email = etMessage.getText().toString();
        // Kept for the answer, which may come once this dialog is closed and detached from it.
        final AuthActivity parent = (AuthActivity) getParentFragment();
        parent.showProgress();
        RequestUtil.Users.withTag(AuthActivity.TAG).resetPassword(email, new ConnectionCallback<JsonObject>() {
            @Override
            public void success(final JsonObject responseEntity) {
                L.d(TAG, "success " + responseEntity);
                // The code is read before posting, so only the int is handed to the main-thread
                // runnable.
                final int code = responseEntity.get("code").getAsInt();
                // The callback may arrive off the main thread, so progress and the dialog are
                // touched only on it, and the dialog only while it is still added.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        parent.hideProgress();
                        // Progress is hidden for every answer, but the dialog closes only when the
                        // code is 109 and the fragment is still added; e.g. code 200 hides
                        // progress and leaves the dialog open.
                        if (code == SUCCESS_CODE && isAdded()) {
                            dismissAllowingStateLoss();
                        }
                    }
                });
            }

            @Override
            public void error(final String errorCode) {
                L.d(TAG, "error " + errorCode);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        parent.hideProgress();

                        // getContext is only usable while attached, so the toast appears only
                        // while the fragment is added, and it shows the error string itself.
                        if (isAdded()) {
                            Toast.makeText(getContext(), errorCode, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        });
    }
}

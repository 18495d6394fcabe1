package com.selsania.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;

import com.selsania.R;
import com.selsania.util.SocialUtils;

@SuppressLint("ValidFragment") // This fragment is meant to be used in a callback interface, so it must always be assigned a listener.
public class TosDialogFragment extends DialogFragment {

    private Button acceptButton; // Button to accept the Terms Of Service
    private Button declineButton; // Button to decline the Terms Of Service
    private ImageButton backButton; // Back-button of the Actionbar
    private View dialogView; // Base view of the Dialog (used to fetch components)
    private CheckedTextView readTosCheckedTextView; // Checkbox to symbolize if the Terms Of Service has been read.
    private SocialUtils.PostActionListener listener; // Listener-Callback for accepting, declining, etc.

    /** Used by the framework to recreate the fragment (e.g. on rotation); it then has no listener. */
    public TosDialogFragment() {
    }

    /**
     * Create a new Terms-Of-Service Dialog
     * @param postActionListener Listener-Callback for accepting, declining, etc.
     */
    public TosDialogFragment(SocialUtils.PostActionListener postActionListener) {
        listener = postActionListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated dialog has lost the sign-in that asked for it, so it closes; signing in again shows it anew.
        if (listener == null) {
            dismiss();
        }
    }

    /** If the Dialog has been canceled, trigger the listeners event */
    @Override
    public void onCancel(final DialogInterface dialog) {
        if (listener != null) {
            listener.actionCanceled();
        }
        // Both the decline button and the back button cancel the dialog, so every rejection
        // reports through actionCanceled here.
        super.onCancel(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final OnClickListener rejectOnClickListener = new OnClickListener() {
            @Override
            public void onClick(final View v) {
                getDialog().cancel();
            }
        };

        getDialog().setTitle("Terms of Service");
        // The window feature has to be requested before the dialog's content is set. The title
        // above is then not shown.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        dialogView = inflater.inflate(R.layout.activity_terms_of_service, container);

        acceptButton = (Button)dialogView.findViewById(R.id.btn_accept_tos);
        // Accepting calls dismiss(), which does not go through onCancel, so only actionSucceded
        // fires.
        acceptButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox is checked again here, in addition to the enabled state of the
                // button.
                if (readTosCheckedTextView.isChecked()) {
                    listener.actionSucceded();
                    dismiss();
                }
            }
        });

        declineButton = (Button)dialogView.findViewById(R.id.btn_decline_tos);
        declineButton.setOnClickListener(rejectOnClickListener);

        backButton = (ImageButton)dialogView.findViewById(R.id.backImg);
        backButton.setOnClickListener(rejectOnClickListener);

        final WebView webViewTermsOfService = (WebView)dialogView.findViewById(R.id.wv_terms_of_service_conent);
        readTosCheckedTextView = (CheckedTextView)dialogView.findViewById(R.id.ctv_agree_tos);
        readTosCheckedTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                ((CheckedTextView)v).toggle();
                acceptButton.setEnabled(readTosCheckedTextView.isChecked());
            }
        });

        // Accept starts disabled unless the layout already has the box checked.
        if (!readTosCheckedTextView.isChecked()) {
            acceptButton.setEnabled(false);
        }

        webViewTermsOfService.loadUrl("https://www.newsclips.example/tos");

        return dialogView;
    }


    public static class TosDeclinedException extends Exception {
        /**
         * Fixed so that the serialized form stays compatible across builds.
         */
        private static final long serialVersionUID = 4948439772381048261L;

        /**
         * Creates a TosDeclinedException instance without message or cause.
         */
        public TosDeclinedException() {
            super();
        }

        /**
         * Creates a TosDeclinedException instance with a specified detail message and an underlying
         * cause.
         *
         * @param message
         *            The detail message for this exception.
         * @param cause
         *            The cause.
         */
        public TosDeclinedException(final String message, final Throwable cause) {
            super(message, cause);
        }

        /**
         * Creates a TosDeclinedException instance with a specified detail message.
         *
         * @param message
         *            The detail message for this exception.
         */
        public TosDeclinedException(final String message) {
            super(message);
        }

        /**
         * Creates a TosDeclinedException instance with a specified underlying cause.
         *
         * @param cause
         *            The cause.
         */
        public TosDeclinedException(final Throwable cause) {
            super(cause);
        }

    }
}

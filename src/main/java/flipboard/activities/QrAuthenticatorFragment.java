package flipboard.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import flipboard.core.R;
import flipboard.gui.dialog.FLAlertDialog.AlertDialogBuilder;
import flipboard.model.FlapObjectResult;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Utils;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import java.util.Collection;

public final class QrAuthenticatorFragment extends BaseActivity {
	/**
	 * URI taken from the arguments in onCreate; it is set to null once handled.
	 */
	private Uri tokenUri;

	/**
	 * Puts the URI under "extra_token_uri", the same key onCreate reads it from.
	 */
	public static QrAuthenticatorFragment newInstance(Uri tokenUri) {
		QrAuthenticatorFragment fragment = new QrAuthenticatorFragment();
		Bundle args = new Bundle();
		args.putParcelable("extra_token_uri", tokenUri);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tokenUri = (Uri) getArguments().get("extra_token_uri");
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.flipboard_authenticator, container, false);
		// Clearing both the field and the arguments means a later view rebuild finds no URI and
		// does not send the token again.
		if (tokenUri != null) {
			handleAuthorizationUri(getActivity(), tokenUri);
			tokenUri = null;
			getArguments().clear();
		}
		view.findViewById(R.id.flipboard_authenticator_scan_qr_code).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				IntentIntegrator integrator = new IntentIntegrator(getActivity());

				// Start the barcode scanner, or offer to install one if none is available
				integrator.initiateScan(IntentIntegrator.QR_CODE_TYPES);
			}
		});
		return view;
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// check if the activity result is a response from the ZXing library
		IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		// A null result or blank contents means there was nothing usable to scan, so nothing is
		// sent.
		if (scanningResult != null && !Utils.isBlank(scanningResult.getContents())) {
			handleAuthorizationUri(getActivity(), Uri.parse(scanningResult.getContents()));
			tokenUri = null;
		}
	}

	private static void handleAuthorizationUri(final Context context, Uri data) {
		if ("flipboard".equals(data.getScheme()) && "authorize".equals(data.getHost())) {
			if (!FlipboardManager.getInstanceStatic().getNetworkManager().isConnected()) {
				new AlertDialogBuilder(context)
						.setTitle(R.string.scan_code_failed_title)
						.setMessage(R.string.fl_account_login_failed_offline_message)
						.setPositiveButton(R.string.ok_button, null)
						.show();
				return;
			}
			String token = data.getQueryParameter("token");
			// onErrorReturn turns a failed request into a new FlapObjectResult, so the subscriber
			// below handles errors too and the stream never fails.
			FlipboardManager.getInstanceStatic().getFlapClient().getService().authorizeToken(token)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.onErrorReturn(new Func1() {
						@Override
						public final Object call(Object request) {
							return new FlapObjectResult();
						}
					})
					.subscribe(new Action1() {
						@Override
						public final void call(Object response) {
							// The success flag of the result picks which dialog is shown.
							if (((FlapObjectResult) response).success) {
								new AlertDialogBuilder(context)
										.setTitle(R.string.scan_code_success_message)
										.setPositiveButton(R.string.ok_button, null)
										.show();
							} else {
								new AlertDialogBuilder(context)
										.setTitle(R.string.scan_code_failed_title)
										.setMessage(R.string.scan_code_failed_default_message)
										.setPositiveButton(R.string.ok_button, null)
										.show();
							}
						}
					});
		} else {
			new AlertDialogBuilder(context)
					.setTitle(R.string.scan_code_invalid_title)
					.setMessage(R.string.scan_code_invalid_message)
					.setPositiveButton(R.string.ok_button, null)
					.show();
		}
	}
}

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
import flipboard.gui.dialog.builder.AlertDialogBuilder;
import flipboard.model.FlapObjectResult;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Utils;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import java.util.Collection;

public final class QrAuthenticatorFragment extends BaseActivity {
	private Uri tokenUri;

	public static QrAuthenticatorFragment newInstance(Uri tokenUri) {
		QrAuthenticatorFragment fragment = new QrAuthenticatorFragment();
		Bundle args = new Bundle();
		args.putParcelable("extra_token_uri", tokenUri);
		fragment.f(args);
		return fragment;
	}

	@Override
	public final void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);

		tokenUri = (Uri) q_2.get("extra_token_uri");
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.flipboard_authenticator, container, false);
		if (tokenUri != null) {
			handleAuthorizationUri(l(), tokenUri);
			tokenUri = null;
			q_2.clear();
		}
		view.findViewById(R.id.flipboard_authenticator_scan_qr_code).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				IntentIntegrator integrator = new IntentIntegrator(l());

				// Start the barcode scanner, or offer to install one if none is available
				Collection<String> desiredBarcodeFormats = IntentIntegrator.e;
				Intent intentScan = new Intent("com.google.zxing.client.android.SCAN");
				intentScan.addCategory(Intent.CATEGORY_DEFAULT);
				if (desiredBarcodeFormats != null) {
					StringBuilder joinedByComma = new StringBuilder();
					for (String format : desiredBarcodeFormats) {
						if (joinedByComma.length() > 0) {
							joinedByComma.append(',');
						}
						joinedByComma.append(format);
					}
					intentScan.putExtra("SCAN_FORMATS", joinedByComma.toString());
				}
		
				String targetAppPackage = integrator.findTargetAppPackage(intentScan);
				if (targetAppPackage == null) {
					AlertDialog.Builder downloadDialog = new AlertDialog.Builder(integrator.activity);
					downloadDialog.setTitle(integrator.title);
					downloadDialog.setMessage(integrator.message);
					downloadDialog.setPositiveButton(integrator.buttonYes, new com.google.zxing.integration.android.IntentIntegrator$1(integrator));
					downloadDialog.setNegativeButton(integrator.buttonNo, null);
					downloadDialog.setCancelable(true);
					downloadDialog.show();
					return;
				}
				intentScan.setPackage(targetAppPackage);
				intentScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				integrator.attachMoreExtras(intentScan);
				if (integrator.fragment == null) {
					integrator.activity.startActivityForResult(intentScan, 49374);
				} else {
					integrator.fragment.startActivityForResult(intentScan, 49374);
				}
			}
		});
		return view;
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// check if the activity result is a response from the ZXing library
		IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanningResult != null && !Utils.isBlank(scanningResult.contents)) {
			handleAuthorizationUri(l(), Uri.parse(scanningResult.contents));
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
			FlipboardManager.getInstanceStatic().getFlapClient().getService().authorizeToken(token)
					.b(Schedulers.b())
					.a(AndroidSchedulers.mainThread())
					.e(new Func1() {
						@Override
						public final Object call(Object request) {
							return new FlapObjectResult();
						}
					})
					.c(new Action1() {
						@Override
						public final void call(Object response) {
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

package flipboard.io;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import flipboard.toolbox.EventBus;
import flipboard.toolbox.NetworkUtil;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import rx.Observable;
import rx.functions.Action1;

/**
 * The app's HTTP client and what it knows about the network: whether it is connected, on Wi-Fi or
 * metered, paused by the app, and how much mobile data the user lets the app use.
 */
public class NetworkManager {
	private static final String TAG = "NetworkManager";
	private static final String MOBILE_DATA_KEY = "mobile_data";

	/**
	 * The one HTTP client; every request it makes goes into the {@link RequestLogManager}.
	 */
	public final OkHttpClient httpClient;
	/** The same client, under the name some callers use. */
	public final OkHttpClient client;

	/**
	 * {@link IoEventSuccess} after each successful request made through {@link #transformer},
	 * {@link NetworkAvailable} when the device connects.
	 */
	public final EventBus<IoEvent> events = new EventBus<>();
	/** The same events, under the name some callers use. */
	public final EventBus<IoEvent> ioEvents = events;

	/**
	 * Whether the device is connected, each time that changes.
	 */
	public final EventBus<Boolean> connectivityChanges = new EventBus<>();
	/** The same changes, under the name some callers use. */
	public final EventBus<Boolean> connectivityMonitor = connectivityChanges;

	/** Uploads that have started and not finished. */
	public final AtomicInteger uploadsInProgress = new AtomicInteger();

	/** Set by {@link #pause()}: the app should make no requests for now. */
	public volatile boolean paused;
	/** Whether the current network costs the user money per byte. */
	public volatile boolean isMetered;

	private final ConnectivityManager connectivityManager;
	private final SharedPreferences preferences;
	private volatile boolean connected;
	private volatile String jobId = newJobId();

	public NetworkManager(Context context) {
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
		httpClient = new OkHttpClient.Builder()
				.addInterceptor(new Interceptor() {
					@Override
					public Response intercept(Chain chain) throws IOException {
						RequestLogManager.INSTANCE.add(chain.request().url().toString());
						return chain.proceed(chain.request());
					}
				})
				.build();
		client = httpClient;
		connected = isConnected();
		isMetered = connectivityManager.isActiveNetworkMetered();
		appContext.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onConnectivityChanged();
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private void onConnectivityChanged() {
		isMetered = connectivityManager.isActiveNetworkMetered();
		boolean nowConnected = isConnected();
		if (nowConnected != connected) {
			connected = nowConnected;
			connectivityChanges.post(nowConnected);
			if (nowConnected) {
				events.post(new NetworkAvailable());
			}
		}
	}

	/**
	 * A request builder with the headers that every request carries.
	 */
	public static Request.Builder defaultHeaders() {
		return new Request.Builder().header("Accept-Language", Locale.getDefault().toString().replace('_', '-'));
	}

	public InputStream getResponseStream(Response response) {
		return response.body().byteStream();
	}

	private NetworkInfo activeNetwork() {
		return connectivityManager.getActiveNetworkInfo();
	}

	public boolean isConnected() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	/**
	 * Connected, and not paused by the app.
	 */
	public boolean isNetworkAvailable() {
		return isConnected() && !paused;
	}

	/** The same, under the name some callers use. */
	public boolean isAvailable() {
		return isNetworkAvailable();
	}

	/** Whether the server can be reached, as far as the device knows: it is connected. */
	public boolean isReachable() {
		return isConnected();
	}

	public boolean isWifi() {
		return NetworkUtil.isWifi(activeNetwork());
	}

	public boolean isPaused() {
		return paused;
	}

	/**
	 * Whether the user turned on the system's data saver while on a metered network.
	 */
	public boolean isDataSaverActive() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
				&& connectivityManager.isActiveNetworkMetered()
				&& connectivityManager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
	}

	/**
	 * "wifi", "mobile" or "none".
	 */
	public String getNetworkType() {
		NetworkInfo info = activeNetwork();
		if (NetworkUtil.isWifi(info)) {
			return "wifi";
		} else if (NetworkUtil.isMobile(info)) {
			return "mobile";
		} else {
			return "none";
		}
	}

	/** The same, under the name some callers use. */
	public String currentNetworkType() {
		return getNetworkType();
	}

	/**
	 * How much mobile data the user lets the app use: "enabled" (all), "ondemand_video_only" (no
	 * video until asked for), "ondemand" (no images or video until asked for) or "disabled".
	 */
	public String getMobileDataSetting() {
		return preferences.getString(MOBILE_DATA_KEY, "enabled");
	}

	public void setMobileDataSetting(String setting) {
		preferences.edit().putString(MOBILE_DATA_KEY, setting).apply();
	}

	/**
	 * The mobile data setting that applies now: "enabled" on Wi-Fi, the user's setting otherwise.
	 */
	public String getServiceFetchWhenOnWifi() {
		return isWifi() ? "enabled" : getMobileDataSetting();
	}

	/**
	 * Off Wi-Fi with mobile data set to "ondemand": nothing is loaded until the user asks for it.
	 */
	public boolean isMobileDataOnDemand() {
		return "ondemand".equals(getServiceFetchWhenOnWifi());
	}

	public boolean shouldDeferImageLoading() {
		return isMobileDataOnDemand();
	}

	/**
	 * The id sent with each request of the current job.
	 */
	public String getJobId() {
		return jobId;
	}

	/**
	 * Starts a new job and returns its id.
	 */
	public String generateJobId() {
		jobId = newJobId();
		return jobId;
	}

	private static String newJobId() {
		return UUID.randomUUID().toString();
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	/**
	 * A web page the user is looking at started loading, so the network is in use again.
	 */
	public void onPageStarted(String url) {
		resume();
	}

	/**
	 * Reports the requests of an observable: each result posts {@link IoEventSuccess} to
	 * {@link #events}, and a failure is logged under the given name.
	 */
	public <T> Observable.Transformer<T, T> transformer(final String name) {
		return new Observable.Transformer<T, T>() {
			@Override
			public Observable<T> call(Observable<T> observable) {
				return observable
						.doOnNext(new Action1<T>() {
							@Override
							public void call(T t) {
								events.post(new IoEventSuccess());
							}
						})
						.doOnError(new Action1<Throwable>() {
							@Override
							public void call(Throwable throwable) {
								Log.w(TAG, name + " failed", throwable);
							}
						});
			}
		};
	}

	/** The same, under the name some callers use. */
	public <T> Observable.Transformer<T, T> createRequestTransformer(String name) {
		return transformer(name);
	}
}

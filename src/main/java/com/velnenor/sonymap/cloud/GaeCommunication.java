/*
 * Wraps every request the app makes to its cloud back end and to a second, fixed external host
 * behind one shared object. Each method builds a URL with UrlBuilder and sends it through
 * IonUtils, plain or with credentials. It then unwraps an OK result with IonUtils.extractOkResult
 * and turns a missing result into null, false, -1 or an empty list. signInToCloud fills the
 * volatile mSignInData cache with the sign-in result and the cloud's GCM ids, and
 * clearCloudSignInResult empties it. The tag, desk and user-search calls check that cache first
 * through isSignedIn, so sign-in must come before them. Paged lists are collected by following
 * each page's next-page URL until none is given.
 */
package com.velnenor.sonymap.cloud;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.reflect.TypeToken;
import com.velnenor.common.FilesCommon;
import com.velnenor.debug.Debug;
import com.velnenor.sonymap.cloud.IonUtils.IonInstance;
import com.velnenor.sonymap.cloud.IonUtils.Result;
import com.velnenor.sonymap.cloudapi.CloudApi;
import com.velnenor.sonymap.cloudapi.CloudApi.Share.ShareLocation.LocationType;
import com.velnenor.sonymap.cloudapi.UrlBuilder;
import com.velnenor.sonymap.cloudapi.app.AppVersionResult;
import com.velnenor.sonymap.cloudapi.domain.DomainEmailValidResult;
import com.velnenor.sonymap.cloudapi.domain.DomainFeature;
import com.velnenor.sonymap.cloudapi.domain.DomainResult;
import com.velnenor.sonymap.cloudapi.experiment.ExperimentListResult;
import com.velnenor.sonymap.cloudapi.experiment.ExperimentResult;
import com.velnenor.sonymap.cloudapi.gcm.RequestType;
import com.velnenor.sonymap.cloudapi.share.ShareRequest;
import com.velnenor.sonymap.cloudapi.share.ShareResult;
import com.velnenor.sonymap.cloudapi.tags.AddTagLinkResult;
import com.velnenor.sonymap.cloudapi.tags.TagHiddenResult;
import com.velnenor.sonymap.cloudapi.tags.TagLinkListResult;
import com.velnenor.sonymap.cloudapi.tags.TagLinkResult;
import com.velnenor.sonymap.cloudapi.tags.TagListResult;
import com.velnenor.sonymap.cloudapi.tags.TagResult;
import com.velnenor.sonymap.cloudapi.user.ClearDeskPositionResult;
import com.velnenor.sonymap.cloudapi.user.CreateAccountResult;
import com.velnenor.sonymap.cloudapi.user.GcmListResult;
import com.velnenor.sonymap.cloudapi.user.RegisterDeskData;
import com.velnenor.sonymap.cloudapi.user.RegisterDeskPositionResult;
import com.velnenor.sonymap.cloudapi.user.RegisterGcmResult;
import com.velnenor.sonymap.cloudapi.user.SendInviteResult;
import com.velnenor.sonymap.cloudapi.user.SignInResult;
import com.velnenor.sonymap.cloudapi.user.UnregisterGcmResult;
import com.velnenor.sonymap.cloudapi.user.UserListResult;
import com.velnenor.sonymap.cloudapi.user.UserResult;
import com.velnenor.sonymap.data.MapDomainStatus;
import com.velnenor.sonymap.domain.DomainApi;
import com.velnenor.sonymap.utils.GATracker;
import com.velnenor.sonymap.utils.GATracker.GAAction;
import com.velnenor.sonymap.utils.GATracker.GACategory;
import com.velnenor.sonymap.utils.InstanceHelper;
import com.velnenor.sonymap.utils.SharedPrefsUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;

public class GaeCommunication {
	/**
	 * Sentinel returned by getDebugMapVersion when no usable debug map version is stored; a stored
	 * preference of "-1" parses to this same value and is treated as no override.
	 */
	private static final long NO_DEBUG_MAP = -1L;

	private static final String UTF_8 = "UTF-8";

	/**
	 * getInstance delegates to this helper; when the helper needs an instance, newInstance wraps
	 * the given Context in an ApplicationContext before calling the private constructor.
	 */
	private static final InstanceHelper<GaeCommunication> sInstanceHelper = new InstanceHelper<GaeCommunication>() {
		@Override
		protected GaeCommunication newInstance(Context context) {
			return new GaeCommunication(new ApplicationContext(context));
		}
	};

	/**
	 * Latest sign-in snapshot, or null when signed out or when sign-in failed. It is volatile
	 * because it is written by signInToCloud and clearCloudSignInResult and read by getSignInData
	 * and isSignedIn. Readers copy it to a local first so a null check and the later use see the
	 * same object.
	 */
	private volatile SignInData mSignInData = null;
	private final int mAppVersion;

	/**
	 * Reads the installed package's versionCode; if the package manager cannot find the package,
	 * the version stays 0 and the error is only logged in debug builds.
	 */
	private GaeCommunication(ApplicationContext context) {
		int appVersion = 0;
		try {
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			if (Debug.DEBUGMODE) {
				Debug.D.logE(getClass(), e);
			}
		}
		mAppVersion = appVersion;
	}

	public static GaeCommunication getInstance(ApplicationContext context) {
		return sInstanceHelper.getHelper(context);
	}

	/**
	 * Create account at the SonyMap cloud
	 * @param context The current context
	 * @param cred The credentials to create the account with
	 * @return The create account result received from the cloud
	 */
	public Result<CreateAccountResult> createAccount(ApplicationContext context, Credentials cred)
			throws ExecutionException, InterruptedException {
		// Uses the authenticated GET variant with the caller's credentials passed in explicitly
		// instead of the stored ones. Execution and interruption failures reach the caller
		// unwrapped.
		UrlBuilder builder = new UrlBuilder(CloudApi.getApiPath(true))
				.addPath("api/users")
				.addPath("createaccount");
		return IonUtils.getAuthIon2(IonInstance.DEFAULT, context, HttpMethod.GET, builder.build(),
				new TypeToken<CreateAccountResult>() {}, cred);
	}

	/**
	 * Sign in at the SonyMap cloud, must have an access token
	 * @param context The current context
	 * @return The sign-in data, or null if the sign-in failed
	 */
	SignInData signInToCloud(ApplicationContext context) {
		// The ExecutionException and InterruptedException catch at the end resets the cache, so
		// any failed request in this chain, including the experiment and GCM downloads, makes the
		// method return null.
		try {
			if (Debug.DEBUGMODE) {
				Debug.D.logD(getClass(), "signInToCloud");
			}
			// Credentials are read from storage here and again after sign-in succeeds, because the
			// stored copy is rebuilt with the user id and domain features before later requests
			// use it.
			Credentials cred = Credentials.getCredentials(context);

			SignInResult signInResult = null;
			// Currently there is no possibility to sign in without access token.
			if (cred.hasAccessToken()) {
				UrlBuilder builder = new UrlBuilder(CloudApi.getApiPath(true))
						.addPath("api/users")
						.addPath("signin");
				Result<SignInResult> resp = IonUtils.getAuthIon2(IonInstance.DEFAULT, context,
						HttpMethod.GET, builder.build(), new TypeToken<SignInResult>() {}, cred);
				if (resp != null) {
					// A 401 answer drops the cached sign-in and returns right away, skipping the
					// experiment and GCM downloads.
					if (resp.isStatusUnauthorized()) {
						mSignInData = null;
						return null;
					}

					// When the response is not OK, signInResult stays null and mSignInData is left
					// untouched, so the method returns whatever was cached before.
					signInResult = IonUtils.extractOkResult(resp);
					if (signInResult != null) {
						// Store info about if the user is in a domain
						DomainResult domainResult = signInResult.getDomain();
						Set<DomainFeature> domainFeatures;
						// With a domain, the domain's feature strings become the credential
						// feature set and the map version it reports is stored as the wanted
						// version for that domain name. Without a domain, the features become
						// empty and the wanted map status is cleared.
						if (domainResult != null) {
							List<String> domainFeatureStringList = domainResult.getDomainFeatures();
							domainFeatures = DomainFeature.getDomainFeatureSet(domainFeatureStringList);
							long mapVersion = domainResult.getMapServerDataVersion();
							long debugMapVersion = getDebugMapVersion(context);
							// A debug map version stored in preferences replaces the server's map
							// version. For example, a stored "42" records version 42 as wanted,
							// whatever the domain reports.
							if (debugMapVersion != NO_DEBUG_MAP) {
								mapVersion = debugMapVersion;
							}
							MapDomainStatus.storeNextVersion(context, MapDomainStatus.Type.WANTED,
									domainResult.getName(), mapVersion);
						} else {
							domainFeatures = new HashSet<>();
							MapDomainStatus.clearMapDomainStatus(context, MapDomainStatus.Type.WANTED);
						}

						// Update credentials with the user id and features
						cred = Credentials.getCredentials(context);
						// The rebuilt credentials are stored, but the local cred still points at
						// the copy re-read just before, without the new user id and features; that
						// copy is what the next requests send.
						Credentials newCredentials = cred.buildUpon()
								.setUserId(signInResult.getThingId())
								.setDomainFeatures(domainFeatures)
								.build();
						newCredentials.storeCredentials(context);
					}
				}

				// Download experiments
				downloadExperiments(context, cred);

				if (signInResult != null) {
					// Fetch the GCM ids registered in the cloud
					builder = new UrlBuilder(CloudApi.getApiPath(true))
							.addPath("api/users")
							.addPath("gcm");

					String queryUrl = builder.build();
					ArrayList<String> gcmListResult = new ArrayList<String>();
					// Pages are fetched until a page has no next-page URL or a page fails to
					// extract, so a failure part way through keeps the ids gathered so far.
					do {
						Result<GcmListResult> gcmResp = IonUtils.getAuthIon2(IonInstance.DEFAULT, context,
								HttpMethod.GET, queryUrl, new TypeToken<GcmListResult>() {}, cred);
						GcmListResult gcmList = IonUtils.extractOkResult(gcmResp);
						if (gcmList != null) {
							gcmListResult.addAll(gcmList.getGcmIds());
							queryUrl = gcmList.getNextPage();
						} else {
							queryUrl = null;
						}
					} while (queryUrl != null);

					// The cache is replaced only after both the sign-in and the whole GCM list are
					// in hand.
					mSignInData = new SignInData(signInResult, gcmListResult);
				}
			} else {
				// Without an access token there is no way to sign in, so the cached sign-in is
				// dropped.
				mSignInData = null;
			}
		} catch (ExecutionException | InterruptedException e) {
			mSignInData = null;
			if (Debug.DEBUGMODE) {
				Debug.D.logE(getClass(), e);
			}
		}
		return mSignInData;
	}

	/**
	 * Downloads a map from the cloud. Will return a file if a map was received and otherwise null
	 * @param context The current context
	 * @param domain The domain we want to download the map for
	 * @param version The version used in the name of the stored file
	 * @return The downloaded file or null if no map was received
	 */
	public File downloadMapZip(ApplicationContext context, String domain, long version)
			throws IOException {
		// Chooses the endpoint from the debug preference. NO_DEBUG_MAP uses the normal maps path.
		// -2 uses the debug maps path with version "d", and any other number uses the debug path
		// with that number; for example, a stored "7" sends version=7.
		long debugMapVersion = getDebugMapVersion(context);
		UrlBuilder builder;
		if (debugMapVersion == NO_DEBUG_MAP) {
			builder = new UrlBuilder(CloudApi.getApiPath(true))
					.addPath("api/domain")
					.addPath("maps");
		} else if (debugMapVersion == -2) {
			builder = new UrlBuilder(CloudApi.getApiPath(true))
					.addPath("api/domain")
					.addPath("debug")
					.addPath("maps")
					.addParam("version", "d");
		} else {
			builder = new UrlBuilder(CloudApi.getApiPath(true))
					.addPath("api/domain")
					.addPath("debug")
					.addPath("maps")
					.addParam("version", debugMapVersion);
		}
		Credentials cred = Credentials.getCredentials(context);
		InputStream inputStream = null;
		try {
			Result<InputStream> result = IonUtils.getStreamAuthIon2(IonInstance.DEFAULT, context,
					HttpMethod.GET, builder.build(), cred);
			inputStream = IonUtils.extractOkResult(result);
			if (inputStream == null) {
				return null;
			}
			// The saved file is named from the caller's domain and version. Domain "hq" with
			// version 12 gives "hq_12.zip" in the app's files directory, replacing any earlier
			// file of that name.
			String targetFileName = domain + "_" + version + ".zip";
			FilesCommon.streamToFile(context.getFilesDir(), targetFileName, inputStream);
			return new File(context.getFilesDir(), targetFileName);
		} catch (InterruptedException | ExecutionException e) {
			if (Debug.DEBUGMODE) {
				Debug.D.logE(getClass(), e);
			}
		} finally {
			// The stream is closed whether the copy succeeded or not; a failure in close is thrown
			// from this method.
			if (inputStream != null) {
				inputStream.close();
			}
		}

		return null;
	}

	/**
	 * Reads the "EnterMapVersion" preference. An absent, empty or non-numeric value gives
	 * NO_DEBUG_MAP, and the parse error is swallowed.
	 */
	private long getDebugMapVersion(ApplicationContext context) {
		long debugMapVersion = NO_DEBUG_MAP;
		String mapVersionString = SharedPrefsUtils.getPrefs(context).getString("EnterMapVersion", null);
		if (!TextUtils.isEmpty(mapVersionString)) {
			try {
				debugMapVersion = Long.parseLong(mapVersionString);
			} catch (NumberFormatException ignore) {
			}
		}
		return debugMapVersion;
	}

	/**
	 * Downloads a demo map from the cloud, falling back to the local version (asset).
	 * Always returns a file.
	 * @param context The current context
	 * @param wantedVersion The version returned when the map is downloaded
	 * @return The downloaded file or the local version, with its version
	 */
	public Pair<File, Long> downloadDemoMapZip(ApplicationContext context, long wantedVersion)
			throws IOException {
		// The caller's wanted version is returned only if the download works; the asset fallback
		// below replaces it with 1.
		long version = wantedVersion;
		UrlBuilder builder = new UrlBuilder(CloudApi.getApiPath(true))
				.addPath("api/domain")
				.addPath("demo")
				.addPath("maps");
		Credentials cred = Credentials.getCredentials(context);
		File result = null;
		InputStream inputStream = null;
		try {
			Result<InputStream> mapResult = IonUtils.getStreamAuthIon2(IonInstance.DEFAULT, context,
					HttpMethod.GET, builder.build(), cred);
			inputStream = IonUtils.extractOkResult(mapResult);
			if (inputStream != null) {
				// Both the download and the fallback write the same fixed file name, so the
				// returned File always points at the same path.
				FilesCommon.streamToFile(context.getFilesDir(), "Demo___Domain.zip", inputStream);
				result = new File(context.getFilesDir(), "Demo___Domain.zip");
			}
		} catch (ExecutionException | IOException | InterruptedException e) {
			if (Debug.DEBUGMODE) {
				Debug.D.logE(getClass(), e);
			}
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
		// No demo map downloaded, use the bundled asset
		if (result == null) {
			result = new File(context.getFilesDir(), "Demo___Domain.zip");
			version = 1;
			FilesCommon.copyAssetFileToLocation(context, "maps/Demo___Domain_" + version + ".zip", result);
		}
		return Pair.create(result, version);
	}

	/**
	 * Fetches the demo domain without credentials and returns null on a non-OK response or a
	 * request failure.
	 */
	public DomainResult getDemoDomain(ApplicationContext context) {
		DomainResult result = null;
		try {
			UrlBuilder builder = new UrlBuilder(CloudApi.getApiPath(true))
					.addPath("api/domain")
					.addPath("demo");
			String url = builder.build();
			Result<DomainResult> resp = IonUtils.getIon2(IonInstance.DEFAULT, context,
					HttpMethod.GET, url, new TypeToken<DomainResult>() {});
			result = IonUtils.extractOkResult(resp);
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Collects every experiment page into one set, which drops duplicate entries across pages, and
	 * stores it even when the first page fails and the set is empty. Request failures propagate to
	 * signInToCloud, which then clears the sign-in cache.
	 */
	private void downloadExperiments(ApplicationContext context, Credentials cred)
			throws ExecutionException, InterruptedException {
		UrlBuilder builder = new UrlBuilder(CloudApi.getApiPath(true))
				.addPath("api/experiment")
				.addPath("list");

		String queryUrl = builder.build();
		ArrayList<ExperimentResult> experimentsResultList = new ArrayList<>();
		do {
			Result<ExperimentListResult> experimentResp = IonUtils.getAuthIon2(IonInstance.DEFAULT, context,
					HttpMethod.GET, queryUrl, new TypeToken<ExperimentListResult>() {}, cred);
			ExperimentListResult experimentList = IonUtils.extractOkResult(experimentResp);
			if (experimentList != null) {
				experimentsResultList.addAll(experimentList.getExperiments());
				queryUrl = experimentList.getNextPage();
			} else {
				queryUrl = null;
			}
		} while (queryUrl != null);

		Experiments experiments = new Experiments(new HashSet<>(experimentsResultList));
		experiments.storeExperiments(context);
	}

	/**
	 * Clear the memory cache of the sign-in result.
	 */
	void clearCloudSignInResult() {
		mSignInData = null;
	}

	/**
	 * Returns the latest sign-in result from the cloud or null if we are not signed in with the
	 * cloud.
	 * @return The latest sign-in result from the cloud or null
	 */
	public SignInData getSignInData() {
		// Copies the volatile field once so the null check and the return see the same snapshot.
		SignInData signInData = mSignInData;
		return signInData != null ? signInData : null;
	}

	public int getAppVersionFromServer(ApplicationContext context) {
		// The analytics event is recorded before the request, so it is counted even when the
		// request fails.
		GATracker.trackEvent(context, GACategory.CLOUD, GAAction.REQUEST, "app_version");
		UrlBuilder builder = new UrlBuilder(CloudApi.getApiPath(true))
				.addPath("api/app")
				.addPath("smapversion");
		try {
			Result<AppVersionResult> result = IonUtils.getIon2(IonInstance.DEFAULT, context,
					HttpMethod.GET, builder.build(), new TypeToken<AppVersionResult>() {});
			AppVersionResult appVersionResult = IonUtils.extractOkResult(result);
			if (appVersionResult != null) {
				// Returns the server's version number; -1 is returned when the response is not OK
				// or the request fails.
				return appVersionResult.getResult();
			}
		} catch (InterruptedException | ExecutionException e) {
			if (Debug.DEBUGMODE) {
				Debug.D.logE(getClass(), e);
			}
		}
		return -1;
	}

	/**
	 * Looks up users by exact email, lowercased with Locale.ROOT so the result does not depend on
	 * the device language. Only one page is read.
	 */
	List<UserResult> getUserInfo(ApplicationContext context, String email) throws NotSignedInException {
		ArrayList<UserResult> resultList = new ArrayList<>();
		// isSignedIn throws NotSignedInException when no sign-in result is cached, so that
		// exception reaches the caller of this method.
		if (!isSignedIn()) {
			if (Debug.DEBUGMODE) {
				Debug.D.logD(getClass(), "getUserInfo: Not signed in, returning empty result set");
			}
		} else {
			try {
				UrlBuilder builder = new UrlBuilder(CloudApi.getApiPath(true))
						.addPath("api/users")
						.addPath("userinfo")
						.addParam("userEmail", urlEncode(email.toLowerCase(Locale.ROOT)));
				String url = builder.build();
				Result<UserListResult> userSearchResult = IonUtils.getAuthIon2(IonInstance.DEFAULT, context,
						HttpMethod.GET, url, new TypeToken<UserListResult>() {});
				UserListResult result = IonUtils.extractOkResult(userSearchResult);
				if (result != null) {
					resultList.addAll(result.getUserArray());
				}
			} catch (ExecutionException | InterruptedException e) {
				if (Debug.DEBUGMODE) {
					Debug.D.logE(getClass(), e);
				}
			}
			// Sorting relies on UserResult's natural ordering; it runs after both full and empty
			// results.
			Collections.sort(resultList);
		}
		return resultList;
	}

	List<UserResult> getUserInfoSearch(ApplicationContext context, String search)
			throws NotSignedInException {
		ArrayList<UserResult> resultList = new ArrayList<>();
		if (!isSignedIn()) {
			if (Debug.DEBUGMODE) {
				Debug.D.logD(getClass(), "getUserInfoSearch: Not signed in, returning empty result set");
			}
		} else {
			try {
				UrlBuilder builder = new UrlBuilder(CloudApi.getApiPath(true))
						.addPath("api/users")
						.addPath("userinfo")
						.addPath("search")
						.addParam("search", urlEncode(search.toLowerCase(Locale.getDefault())));
				String url = builder.build();
				do {
					Result<UserListResult> result = IonUtils.getAuthIon2(IonInstance.DEFAULT, context,
							HttpMethod.GET, url, new TypeToken<UserListResult>() {});
					UserListResult userListResult = IonUtils.extractOkResult(result);
					if (userListResult != null) {
						resultList.addAll(userListResult.getUserArray());
						url = userListResult.getNextPage();
					} else {
						url = null;
					}
				} while (url != null);
			} catch (ExecutionException | InterruptedException e) {
				if (Debug.DEBUGMODE) {
					Debug.D.logE(getClass(), e);
				}
			}
			Collections.sort(resultList);
		}
		return resultList;
	}

	/**
	 * Asks the server whether the email's domain is accepted, without credentials. A non-OK
	 * response gives false, while request failures are rethrown as IOException so callers can tell
	 * "not valid" from "could not check".
	 */
	boolean validateEmailDomain(ApplicationContext context, String sonyMail) throws IOException {
		boolean retVal = false;
		UrlBuilder builder = new UrlBuilder(CloudApi.getApiPath(true))
				.addPath("api/domain")
				.addPath("emailvalidation")
				.addParam("userEmail", urlEncode(sonyMail.toLowerCase(Locale.ROOT)));
		try {
			Result<DomainEmailValidResult> result = IonUtils.getIon2(IonInstance.DEFAULT, context,
					HttpMethod.GET, builder.build(), new TypeToken<DomainEmailValidResult>() {});
			DomainEmailValidResult domainEmailValidResult = IonUtils.extractOkResult(result);
			if (domainEmailValidResult != null) {
				retVal = domainEmailValidResult.getValid();
			}
		} catch (InterruptedException | ExecutionException e) {
			if (Debug.DEBUGMODE) {
				Debug.D.logE(getClass(), e);
			}
			throw new IOException(e);
		}
		return retVal;
	}

	boolean registerSonyEmail(ApplicationContext context, String sonyMail) {
		// Builds fresh credentials holding only the email, so no stored token is involved in
		// requesting the code.
		Credentials cred = new Credentials.Builder().setEmail(sonyMail).build();
		boolean result = false;
		try {
			result = AccessTokenManager.requestEmailCode(context, cred);
		} catch (ExecutionException | InterruptedException e) {
			if (Debug.DEBUGMODE) {
				Debug.D.logE(getClass(), e);
			}
		}
		return result;
	}

	TokenResult convertEmailCode(ApplicationContext context) {
		// TRANSIENT_ERROR is the result when the conversion request fails with an exception.
		TokenResult result = TokenResult.TRANSIENT_ERROR;
		try {
			result = AccessTokenManager.convertEmailCode(context, Credentials.getCredentials(context));
		} catch (ExecutionException | InterruptedException e) {
			if (Debug.DEBUGMODE) {
				Debug.D.logE(getClass(), e);
			}
		}
		return result;
	}

	/**
	 * Registration uses POST and unregisterGcmId uses DELETE on the same gcm path with the same
	 * gcmid parameter. A non-OK response gives false, and request failures are rethrown as
	 * IOException.
	 */
	boolean registerGcmId(ApplicationContext context, String gcmId) throws IOException {
		UrlBuilder builder = new UrlBuilder(CloudApi.getApiPath(true))
				.addPath("api/users")
				.addPath("gcm")
				.addParam("gcmid", urlEncode(gcmId));
		try {
			Result<RegisterGcmResult> result = IonUtils.getAuthIon2(IonInstance.DEFAULT, context,
					HttpMethod.POST, builder.build(), new TypeToken<RegisterGcmResult>() {});
			RegisterGcmResult registerGcmResult = IonUtils.extractOkResult(result);
			return registerGcmResult != null ? registerGcmResult.getSuccess() : false;
		} catch (ExecutionException | InterruptedException e) {
			if (Debug.DEBUGMODE) {
				Debug.D.logE(getClass(), e);
			}
			throw new IOException(e);
		}
	}

	boolean unregisterGcmId(ApplicationContext context, String gcmId) throws IOException {
		UrlBuilder builder = new UrlBuilder(CloudApi.getApiPath(true))
				.addPath("api/users")
				.addPath("gcm")
				.addParam("gcmid", urlEncode(gcmId));
		try {
			Result<UnregisterGcmResult> result = IonUtils.getAuthIon2(IonInstance.DEFAULT, context,
					HttpMethod.DELETE, builder.build(), new TypeToken<UnregisterGcmResult>() {});
			UnregisterGcmResult unregisterGcmResult = IonUtils.extractOkResult(result);
			return unregisterGcmResult != null ? unregisterGcmResult.getSuccess() : false;
		} catch (ExecutionException | InterruptedException e) {
			if (Debug.DEBUGMODE) {
				Debug.D.logE(getClass(), e);
			}
			throw new IOException(e);
		}
	}

	boolean setDeskPosition(ApplicationContext context, String deskPositionUri) throws IOException, NotSignedInException {
		if (!isSignedIn()) {
			return false;
		}

		// The desk URI travels in a request body through setAuthIon2; clearDeskPosition sends a
		// DELETE to this same path with no body.
		UrlBuilder builder = new UrlBuilder(CloudApi.getApiPath(true))
				.addPath("api/users")
				.addPath("registerdesk");
		RegisterDeskData deskData = new RegisterDeskData();
		deskData.setDeskPositionUri(deskPositionUri);
		try {
			Result<RegisterDeskPositionResult> result = IonUtils.setAuthIon2(IonInstance.DEFAULT, context,
					HttpMethod.POST, builder.build(), new TypeToken<RegisterDeskPositionResult>() {}, deskData);
			RegisterDeskPositionResult registerDeskPositionResult = IonUtils.extractOkResult(result);
			return registerDeskPositionResult != null ? registerDeskPositionResult.getSuccess() : false;
		} catch (ExecutionException | InterruptedException e) {
			if (Debug.DEBUGMODE) {
				Debug.D.logE(getClass(), e);
			}
			throw new IOException(e);
		}
	}

	boolean clearDeskPosition(ApplicationContext context) throws IOException, NotSignedInException {
		if (!isSignedIn()) {
			return false;
		}

		UrlBuilder builder = new UrlBuilder(CloudApi.getApiPath(true))
				.addPath("api/users")
				.addPath("registerdesk");
		try {
			Result<ClearDeskPositionResult> result = IonUtils.getAuthIon2(IonInstance.DEFAULT, context,
					HttpMethod.DELETE, builder.build(), new TypeToken<ClearDeskPositionResult>() {});
			ClearDeskPositionResult clearDeskPositionResult = IonUtils.extractOkResult(result);
			return clearDeskPositionResult != null ? clearDeskPositionResult.getSuccess() : false;
		} catch (ExecutionException | InterruptedException e) {
			if (Debug.DEBUGMODE) {
				Debug.D.logE(getClass(), e);
			}
			throw new IOException(e);
		}
	}

	String addTagLink(ApplicationContext context, String tag, String sonyMail)
			throws IOException, NotSignedInException {
		String link = null;
		if (!isSignedIn()) {
			return link;
		}

		// Neither the email nor the tag is lowercased here, unlike in getTagLinksFromEmail and
		// getTags, so the values reach the server as given.
		UrlBuilder builder = new UrlBuilder(CloudApi.getApiPath(true))
				.addPath("api/tags")
				.addPath("link")
				.addParam("userEmail", urlEncode(sonyMail))
				.addParam("tag", urlEncode(tag));
		try {
			Result<AddTagLinkResult> result = IonUtils.getAuthIon2(IonInstance.DEFAULT, context,
					HttpMethod.POST, builder.build(), new TypeToken<AddTagLinkResult>() {});
			AddTagLinkResult addTagLinkResult = IonUtils.extractOkResult(result);
			if (addTagLinkResult != null) {
				// Returns the link the server sends back, or null when the response is not OK.
				link = addTagLinkResult.getResult();
			}
		} catch (ExecutionException | InterruptedException e) {
			if (Debug.DEBUGMODE) {
				Debug.D.logE(getClass(), e);
			}
			throw new IOException(e);
		}
		return link;
	}

	List<TagLinkResult> getTagLinksFromEmail(ApplicationContext context, String sonyMail)
			throws NotSignedInException {
		ArrayList<TagLinkResult> resultList = new ArrayList<TagLinkResult>();
		if (!isSignedIn()) {
			return resultList;
		}

		UrlBuilder builder = new UrlBuilder(CloudApi.getApiPath(true))
				.addPath("api/tags")
				.addPath("link")
				.addParam("userEmail", urlEncode(sonyMail.toLowerCase(Locale.ROOT)));
		// This loop, like those in getTagLinksFromTag and getTags, stops on an empty next-page URL
		// as well as a null one. A request failure part way through returns the links gathered so
		// far.
		String queryUrl = builder.build();
		try {
			while (!TextUtils.isEmpty(queryUrl)) {
				Result<TagLinkListResult> result = IonUtils.getAuthIon2(IonInstance.DEFAULT, context,
						HttpMethod.GET, queryUrl, new TypeToken<TagLinkListResult>() {});
				TagLinkListResult tagLinkListResult = IonUtils.extractOkResult(result);
				if (tagLinkListResult != null) {
					resultList.addAll(tagLinkListResult.getTagLinkList());
					queryUrl = tagLinkListResult.getNextPage();
				} else {
					queryUrl = null;
				}
			}
		} catch (InterruptedException | ExecutionException e) {
			if (Debug.DEBUGMODE) {
				Debug.D.logE(getClass(), e);
			}
		}
		return resultList;
	}

	List<TagLinkResult> getTagLinksFromTag(ApplicationContext context, String tag)
			throws NotSignedInException {
		ArrayList<TagLinkResult> resultList = new ArrayList<TagLinkResult>();
		if (!isSignedIn()) {
			return resultList;
		}

		UrlBuilder builder = new UrlBuilder(CloudApi.getApiPath(true))
				.addPath("api/tags")
				.addPath("link")
				.addParam("tag", urlEncode(tag));
		String queryUrl = builder.build();
		try {
			while (!TextUtils.isEmpty(queryUrl)) {
				Result<TagLinkListResult> result = IonUtils.getAuthIon2(IonInstance.DEFAULT, context,
						HttpMethod.GET, queryUrl, new TypeToken<TagLinkListResult>() {});
				TagLinkListResult tagLinkListResult = IonUtils.extractOkResult(result);
				if (tagLinkListResult != null) {
					resultList.addAll(tagLinkListResult.getTagLinkList());
					queryUrl = tagLinkListResult.getNextPage();
				} else {
					queryUrl = null;
				}
			}
		} catch (InterruptedException | ExecutionException e) {
			if (Debug.DEBUGMODE) {
				Debug.D.logE(getClass(), e);
			}
		}
		return resultList;
	}

	/**
	 * Sends a DELETE for the tag's links and judges success by an OK status alone, without reading
	 * the body. It does not check the sign-in cache first.
	 */
	boolean removeTag(ApplicationContext context, String tag) {
		boolean success = true;
		try {
			UrlBuilder builder = new UrlBuilder(CloudApi.getApiPath(true))
					.addPath("api/tags")
					.addPath("link")
					.addParam("tag", urlEncode(tag));
			Result<TagHiddenResult> result = IonUtils.getAuthIon2(IonInstance.DEFAULT, context,
					HttpMethod.DELETE, builder.build(), new TypeToken<TagHiddenResult>() {});
			success = result != null && result.isStatusOk();
		} catch (ExecutionException | InterruptedException e) {
			if (Debug.DEBUGMODE) {
				Debug.D.logE(getClass(), e);
			}
			success = false;
		}
		return success;
	}

	List<TagResult> getTags(ApplicationContext context, String tag) throws NotSignedInException {
		ArrayList<TagResult> resultList = new ArrayList<TagResult>();
		if (!isSignedIn()) {
			return resultList;
		}

		try {
			UrlBuilder builder = new UrlBuilder(CloudApi.getApiPath(true))
					.addPath("api/tags")
					.addPath("tag")
					.addParam("tag", urlEncode(tag.toLowerCase(Locale.ROOT)));
			String url = builder.build();
			while (!TextUtils.isEmpty(url)) {
				Result<TagListResult> result = IonUtils.getAuthIon2(IonInstance.DEFAULT, context,
						HttpMethod.GET, url, new TypeToken<TagListResult>() {});
				TagListResult tagListResult = IonUtils.extractOkResult(result);
				if (tagListResult != null) {
					resultList.addAll(tagListResult.getTagList());
					url = tagListResult.getNextPage();
				} else {
					url = null;
				}
			}
		} catch (ExecutionException | InterruptedException e) {
			if (Debug.DEBUGMODE) {
				Debug.D.logE(getClass(), e);
			}
		}
		return resultList;
	}

	boolean sendCloudLocation(ApplicationContext context, LocationType locationType,
			String data, String... recipientIds) throws IOException {
		// A null or zero-length recipient list is rejected before any request is made.
		if (recipientIds == null || !(recipientIds.length > 0)) {
			if (Debug.DEBUGMODE) {
				Debug.D.logD(getClass(), "Recipient list may not be empty!");
			}
			return false;
		}
		UrlBuilder builder = new UrlBuilder(CloudApi.getApiPath(true))
				.addPath("api/share")
				.addPath("location")
				.addParam("recipientIds", urlEncode(TextUtils.join(",", recipientIds).toLowerCase(Locale.ROOT)));
		try {
			// The location type goes in the extra data field, the payload in the message data, and
			// the message type is always SHARE_LOCATION.
			ShareRequest request = new ShareRequest();
			request.setExtraData(locationType.getType());
			request.setMessageData(data);
			request.setMessageType(RequestType.SHARE_LOCATION.getType());
			Result<ShareResult> result = IonUtils.setAuthIon2(IonInstance.DEFAULT, context,
					HttpMethod.POST, builder.build(), new TypeToken<ShareResult>() {}, request);
			ShareResult shareResult = IonUtils.extractOkResult(result);
			if (shareResult != null) {
				return shareResult.getSuccess();
			}
		} catch (InterruptedException | ExecutionException e) {
			if (Debug.DEBUGMODE) {
				Debug.D.logE(getClass(), e);
			}
			throw new IOException(e);
		}
		return false;
	}

	String sendEmailInvitation(ApplicationContext context, String emailRecipient) throws IOException {
		UrlBuilder builder = new UrlBuilder(CloudApi.getApiPath(true))
				.addPath("api/users")
				.addPath("sendinvite")
				.addParam("send_invite_to", urlEncode(emailRecipient.toLowerCase(Locale.ROOT)));
		try {
			Result<SendInviteResult> result = IonUtils.getAuthIon2(IonInstance.DEFAULT, context,
					HttpMethod.POST, builder.build(), new TypeToken<SendInviteResult>() {});
			SendInviteResult sendInviteResult = IonUtils.extractOkResult(result);
			// Returns the server's result string, or null when the response is not OK.
			return sendInviteResult != null ? sendInviteResult.getResult() : null;
		} catch (ExecutionException | InterruptedException e) {
			if (Debug.DEBUGMODE) {
				Debug.D.logE(getClass(), e);
			}
			throw new IOException(e);
		}
	}

	public DomainUser getDomainUser(ApplicationContext context, String userId) {
		// User calls go to a fixed external host through the PINNED Ion instance, not through
		// CloudApi's base path and the DEFAULT instance.
		String url = new UrlBuilder("https://api.workplace.example")
				.addPath(DomainApi.Users.getPath(userId))
				.build();
		try {
			Result<DomainUser> ionResult = IonUtils.getAuthIon2(IonInstance.PINNED, context,
					HttpMethod.GET, url, new TypeToken<DomainUser>() {});
			return IonUtils.extractOkResult(ionResult);
		} catch (ExecutionException | InterruptedException e) {
			if (Debug.DEBUGMODE) {
				Debug.D.logE(getClass(), e);
			}
		}
		return null;
	}

	public boolean setDomainUserName(ApplicationContext context, String name) {
		// "me" in place of a user id targets the signed-in user's own record.
		String userId = "me";
		String url = new UrlBuilder("https://api.workplace.example")
				.addPath(DomainApi.Users.getPath(userId))
				.build();
		try {
			// Only fullname is set on the body object, and the PATCH is judged by its OK status
			// alone.
			DomainUser user = new DomainUser();
			user.fullname = name;
			Result<DomainUser> ionResult = IonUtils.setAuthIon2(IonInstance.PINNED, context,
					HttpMethod.PATCH, url, new TypeToken<DomainUser>() {}, user);
			return ionResult.isStatusOk();
		} catch (ExecutionException | InterruptedException e) {
			if (Debug.DEBUGMODE) {
				Debug.D.logE(getClass(), e);
			}
		}
		return false;
	}

	public Bitmap getDomainUserAvatar(ApplicationContext context, String avatarUrl) {
		Bitmap bitmap = null;
		try {
			// The avatar URL is used exactly as given, not built from the host and path.
			bitmap = IonUtils.getBitmapAuthIon2(IonInstance.PINNED, context,
					HttpMethod.GET, avatarUrl);
		} catch (InterruptedException | ExecutionException e) {
			if (Debug.DEBUGMODE) {
				Debug.D.logE(getClass(), e);
			}
		}
		return bitmap;
	}

	public boolean setDomainUserAvatar(ApplicationContext context, File imageFile) {
		String userId = "me";
		// Uploads the file as the PUT body with content type image/jpeg to the signed-in user's
		// avatar path, and reports success by an OK status.
		String putUrl = new UrlBuilder("https://api.workplace.example")
				.addPath(DomainApi.Users.getPath(userId))
				.addPath("avatar")
				.build();
		try {
			Result<byte[]> ionResult = IonUtils.setFileAuthIon2(IonInstance.PINNED, context,
					HttpMethod.PUT, putUrl, "image/jpeg", imageFile);
			return ionResult.isStatusOk();
		} catch (ExecutionException | InterruptedException e) {
			if (Debug.DEBUGMODE) {
				Debug.D.logE(getClass(), e);
			}
		}
		return false;
	}

	/**
	 * Encodes with URLEncoder form rules, so spaces become "+". Java platforms must support UTF-8,
	 * so the null return after the catch is not expected to be reached.
	 */
	private String urlEncode(String value) {
		try {
			return URLEncoder.encode(value, UTF_8);
		} catch (UnsupportedEncodingException e) {
			if (Debug.DEBUGMODE) {
				Debug.D.logE(getClass(), e);
			}
		}
		return null;
	}

	/**
	 * Returns true or throws NotSignedInException; it never returns false. Signed in means a
	 * cached SignInData that holds a non-null sign-in result.
	 */
	private boolean isSignedIn() throws NotSignedInException {
		SignInData signInData = mSignInData;
		if (signInData == null || signInData.getSignInResult() == null) {
			throw new NotSignedInException();
		}
		return true;
	}

	/**
	 * Checked exception that isSignedIn throws when no sign-in result is cached.
	 */
	public static class NotSignedInException extends Exception {
		private static final long serialVersionUID = 1L;
	}
}

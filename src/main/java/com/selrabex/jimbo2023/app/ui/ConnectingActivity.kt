/*
 * Runs the screen shown while a VPN connection is being checked. It decides whether the connection
 * is usable, shows connect-time ads, and then either finishes with a connected broadcast or shows
 * an error and asks the service to stop. With LOAD_ADS_BY_VPN set, onCreate broadcasts a
 * delay-measurement request, messageReceiver turns the reply into pingTime and the result text,
 * and loadConnectAd picks a rewarded interstitial, a plain interstitial or handlePingResult.
 * Without that setting, onCreate checks the network itself and loads the same ads with different
 * callbacks, or goes straight to showConnectedState. pingTime, connectionText, connectedFinish and
 * inAppFlow are shared across these steps, and onPause reads the last two to decide whether
 * leaving the screen abandons the connection.
 */
package com.selrabex.jimbo2023.app.ui

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.webkit.WebView
import androidx.core.content.ContextCompat
import ads.SharedAds
import com.capravpn.vpnpro.R
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.google.ads.mediation.adcolony.AdColonyMediationAdapter
import com.google.ads.mediation.fyber.FyberMediationAdapter
import com.google.ads.mediation.inmobi.InMobiAdapter
import com.google.ads.mediation.inmobi.InMobiConsent
import com.google.ads.mediation.tapjoy.TapjoyAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.inmobi.sdk.InMobiSdk
import com.ironsource.mediationsdk.IronSource
import com.selrabex.jimbo2023.app.App
import com.jirbo.adcolony.AdColonyAdapter
import com.unity3d.ads.metadata.MetaData
import com.vungle.warren.Vungle
import common.BaseActivity
import databinding.ActivityConnectingBinding
import databinding.NativeAdBinding
import java.io.Serializable
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject
import dataconsent.DataUseConsents
import gdpr.GdprConsent
import screens.ButtonClickListener
import screens.InterstitialCallback
import screens.RewardedInterstitialCallback
import screens.VpnInterstitialCallback
import screens.VpnRewardedInterstitialCallback
import privacy.PrivacyPolicyProvider
import settings.AppSettings
import logging.ErrorLogger
import text.TextHelper

/**
 * Acts as its own OnUserEarnedRewardListener, but the reward callback further down is empty, so
 * earning a reward changes no state on this screen.
 */
class ConnectingActivity : BaseActivity(), OnUserEarnedRewardListener {
  /**
   * Null before onCreate inflates it and again after onDestroy. The native-ad callback uses safe
   * calls, so an ad that arrives after destruction is dropped. The other methods assert non-null
   * with !! and must only run while the activity is alive.
   */
  var binding: ActivityConnectingBinding? = null
  /**
   * Set by handlePingResult just before finish(). onPause checks it, so finishing after a good
   * result does not also send the stop-and-disconnect broadcast.
   */
  var connectedFinish = false
  /**
   * Second exemption in onPause: while true, pausing neither stops the VPN service nor finishes.
   * Any step that puts another window over this screen while the connection should survive has to
   * set this flag, or connectedFinish, first.
   */
  var inAppFlow = false

  /**
   * Written by the loader callback in loadNativeAd. onDestroy destroys it, while the two
   * full-screen ad references below are only set to null there.
   */
  var nativeAd: NativeAd? = null
  /**
   * showInterstitial does nothing while this is null, and onDestroy clears it.
   */
  var interstitialAd: InterstitialAd? = null
  var rewardedInterstitialAd: RewardedInterstitialAd? = null

  /**
   * Tag passed to ErrorLogger, including from the companion's loadConnectAd, which reads it
   * through its activity argument.
   */
  val logTag = ConnectingActivity::class.java.simpleName
  var screenTag: String = ConnectingActivity::class.java.simpleName
  /**
   * Becomes true as soon as showConnectedState runs, even if the network check there fails and the
   * UI is left unchanged.
   */
  var isConnectedPath = false
  /**
   * Result line text, set by the delay receiver on success and by showConnectionError.
   * showConnectedState reads it only after an isInitialized check, because reading an unset
   * lateinit throws UninitializedPropertyAccessException.
   */
  lateinit var connectionText: String
  /**
   * Set only by showConnectionError and never reset in this class.
   */
  var connectionFailed = false
  /**
   * Delay reported by the service, parsed from the broadcast's content string. It stays 0 when no
   * measurement arrives. Because 0 passes handlePingResult's below-6000 test, the path with no
   * measurement counts as fast.
   */
  var pingTime: Long = 0L
  /**
   * Builds a context whose configuration uses the given language code. Locale.setDefault also
   * changes the JVM-wide default, so formatting elsewhere in the process follows the same
   * language. A null context, or one without a configuration, is returned unchanged.
   */
  private fun attachBaseContext(context: Context?, localeToSwitchTo: String): Context? {
    val locale = Locale(localeToSwitchTo)
    Locale.setDefault(locale)
    val config: Configuration? = context?.resources?.configuration
    if (context != null && config != null) {
      config.setLocale(locale)
      return context.createConfigurationContext(config) ?: context
    }
    return context
  }
  /**
   * Runs before onCreate, so every resource this activity loads, including the strings set by the
   * UI methods, comes from the App.languageCode locale.
   */
  override fun attachBaseContext(context: Context?) {
    val localizedContext = attachBaseContext(context, App.languageCode)
    super.attachBaseContext(localizedContext)
  }

  companion object {
    /**
     * Code the action button's listener receives; the close button is given 1 instead.
     */
    const val DEFAULT_CODE = 0

    /**
     * Shows or hides the native ad slot and, when a network is available and the tunnel is up,
     * loads the connect ad. Otherwise, or with no connect ad configured, it hands over to the ping
     * result.
     */
    fun loadConnectAd(activity: ConnectingActivity) {
        // The native slot is decided first and independently of the full-screen ad choice below.
        // When it is skipped, the frame is set to GONE so it takes no layout space.
        if (activity.shouldShowNativeAd()) {
          activity.loadNativeAd()
        } else {
          activity.binding!!.flNativeAd.visibility = View.GONE
        }
        // Connected means the active network has a cellular, Wi-Fi or VPN transport.
        // getNetworkCapabilities can return null for a network that has just gone away. The !!
        // turns that into an exception, which the catch maps to false, the same result as having
        // no active network.
        val connectivityManager: ConnectivityManager =
          activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network: Network? = connectivityManager.activeNetwork
        val isConnected: Boolean =
          if (network != null) {
            try {
              val networkCapabilities = connectivityManager.getNetworkCapabilities(network)!!
              networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            } catch (e: Exception) {
              false
            }
          } else {
            false
          }
        // Full-screen ads load only when CONNECTION_STATUS reads false. If the device is offline
        // or that flag is true, control goes straight to handlePingResult.
        if (isConnected && !AppSettings.SettingKey.CONNECTION_STATUS.getBoolean()) {
          // The rewarded interstitial has priority. The plain interstitial is tried only when
          // rewarded is inactive or has no unit, and when neither is configured the ping result
          // decides the outcome. Example: REW_INT_CON_ACTIVE false, and INT_CON_ACTIVE true with a
          // unit set, loads the plain interstitial.
          if (AppSettings.SettingKey.REW_INT_CON_ACTIVE.getBoolean() &&
              AppSettings.SettingKey.REWARD_INTERSTITIAL_CONNECT_AD_UNIT.getString() != null
          ) {
            try {
              // Each network's consent setup sits in its own try. An SDK that is absent or throws
              // only logs under its own label, and the remaining setups and the ad request still
              // run.
              try {
                val adColonyAppOptions = AdColonyMediationAdapter.getAppOptions()
                adColonyAppOptions.setPrivacyFrameworkRequired("GDPR", true)
                adColonyAppOptions.applyPrivacyConsent("GDPR")
                adColonyAppOptions.setPrivacyFrameworkRequired("CCPA", true)
                adColonyAppOptions.applyPrivacyConsent("CCPA")
              } catch (e: Exception) {
                ErrorLogger.log(
                  activity.logTag,
                  "loadRewardInterstitialConnectByVPN",
                  e,
                  "AdColony settings",
                )
              }
              try {
                DataUseConsents.addDataUseConsent(
                  activity,
                  GdprConsent(GdprConsent.Level.NON_BEHAVIORAL),
                )
              } catch (e: Exception) {
                ErrorLogger.log(
                  activity.logTag,
                  "loadRewardInterstitialConnectByVPN",
                  e,
                  "Chartboost settings",
                )
              }
              try {
                IronSource.setConsent(true)
                IronSource.setMetaData("do_not_sell", "true")
              } catch (e: Exception) {
                ErrorLogger.log(
                  activity.logTag,
                  "loadRewardInterstitialConnectByVPN",
                  e,
                  "IronSource settings",
                )
              }
              try {
                // If a put fails, the inner catch only logs, and the partly filled object is still
                // passed to updateGDPRConsent.
                val consentObject = JSONObject()
                try {
                  consentObject.put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, true)
                  consentObject.put("gdpr", "1")
                } catch (e: JSONException) {
                  ErrorLogger.log(
                    activity.logTag,
                    "loadRewardInterstitialConnectByVPN",
                    e,
                    "InMobi settings JSONException ",
                  )
                }
                InMobiConsent.updateGDPRConsent(consentObject)
              } catch (e: Exception) {
                ErrorLogger.log(
                  activity.logTag,
                  "loadRewardInterstitialConnectByVPN",
                  e,
                  "InMobi settings",
                )
              }
              try {
                val metaData = MetaData(activity)
                metaData["gdpr.consent"] = true
                metaData.commit()
                val metaData1 = MetaData(activity)
                metaData1["privacy.consent"] = true
                metaData1.commit()
              } catch (e: Exception) {
                ErrorLogger.log(
                  activity.logTag,
                  "loadRewardInterstitialConnectByVPN",
                  e,
                  "unity settings",
                )
              }
              try {
                // The consent strings are those a consent tool stored under the IAB keys, or
                // empty when none did.
                val consentPrefs = PreferenceManager.getDefaultSharedPreferences(activity)
                val myGdprConsentString = consentPrefs.getString("IABTCF_TCString", "")!!
                val myUSPrivacyString = consentPrefs.getString("IABUSPrivacy_String", "")!!

                InneractiveAdManager.setGdprConsent(true)
                InneractiveAdManager.setGdprConsentString(myGdprConsentString)
                InneractiveAdManager.setUSPrivacyString(myUSPrivacyString)
              } catch (e: Exception) {
                ErrorLogger.log(
                  activity.logTag,
                  "loadRewardInterstitialConnectByVPN",
                  e,
                  "Fyber settings",
                )
              }
              try {
                Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0")
                Vungle.updateCCPAStatus(Vungle.Consent.OPTED_IN)
              } catch (e: Exception) {
                ErrorLogger.log(
                  activity.logTag,
                  "loadRewardInterstitialConnectByVPN",
                  e,
                  "Vungle settings",
                )
              }
              try {
                val privacyPolicy = PrivacyPolicyProvider.getPolicy()
                privacyPolicy.applyGdpr()
                privacyPolicy.applyUserConsent()
                PrivacyPolicyProvider.getPolicy().applyConsentAge()
              } catch (e: Exception) {
                ErrorLogger.log(
                  activity.logTag,
                  "loadRewardInterstitialConnectByVPN",
                  e,
                  "Tapjoy settings",
                )
              }
              // The branch condition already checked this setting for null, so the !! holds as
              // long as the value does not change between the two reads.
              val adUnitId = AppSettings.SettingKey.REWARD_INTERSTITIAL_CONNECT_AD_UNIT.getString()!!
              // Both popup flags are cleared before every full-screen request made from this
              // class.
              SharedAds.showPrePopup = false
              SharedAds.showPostPopup = false

              // Left empty and attached as the InMobi adapter's extras bundle.
              val extras = Bundle()

              // Fyber
              val extrasFyber = Bundle()
              extrasFyber.putInt("age", 18)
              val extrasTapjoy = TapjoyAdapter.TapjoyExtrasBundleBuilder().setDebug(true).build()

              // Extras are keyed by adapter class, so mediation hands each bundle only to the
              // matching adapter.
              val adRequest =
                AdManagerAdRequest.Builder()
                  .addNetworkExtrasBundle(AdColonyAdapter::class.java, SharedAds.adColonyExtras())
                  .addNetworkExtrasBundle(InMobiAdapter::class.java, extras)
                  .addNetworkExtrasBundle(FyberMediationAdapter::class.java, extrasFyber)
                  .addNetworkExtrasBundle(TapjoyAdapter::class.java, extrasTapjoy)

                  .build()
              // The load is asynchronous and its success or failure goes to the callback object.
              // On this path the method returns without calling handlePingResult.
              RewardedInterstitialAd.load(
                activity,
                adUnitId,
                adRequest,
                VpnRewardedInterstitialCallback(activity),
              )
              // The analytics event records the request, not a fill. The detail ByVPN separates it
              // from the WithoutVPN request logged in onCreate.
              val bundle = Bundle()
              bundle.putString("label", "RewardedInterstitialAd")
              bundle.putString("detail", "ByVPN")
              FirebaseAnalytics.getInstance(App.appContext).logEvent("RewIntConReqload50.3", bundle)
            } catch (e: Exception) {
              // A failure outside the per-network tries abandons the ad and is only logged.
              // handlePingResult is not called, so the UI is left as it was.
              ErrorLogger.log(activity.logTag, "loadRewardInterstitialConnectByVPN", e, "")
            }
          } else if (AppSettings.SettingKey.INT_CON_ACTIVE.getBoolean() &&
              AppSettings.SettingKey.INTERSTITIAL_CONNECT_AD_UNIT.getString() != null
          ) {
            try {
              // Same consent sequence as the rewarded branch. Only the ad type, callback class,
              // log labels, analytics label and event name differ.
              try {
                val adColonyAppOptions = AdColonyMediationAdapter.getAppOptions()
                adColonyAppOptions.setPrivacyFrameworkRequired("GDPR", true)
                adColonyAppOptions.applyPrivacyConsent("GDPR")
                adColonyAppOptions.setPrivacyFrameworkRequired("CCPA", true)
                adColonyAppOptions.applyPrivacyConsent("CCPA")
              } catch (e: Exception) {
                ErrorLogger.log(
                  activity.logTag,
                  "loadInterstitialConnectByVPN",
                  e,
                  "AdColony settings",
                )
              }
              try {
                DataUseConsents.addDataUseConsent(
                  activity,
                  GdprConsent(GdprConsent.Level.NON_BEHAVIORAL),
                )
              } catch (e: Exception) {
                ErrorLogger.log(
                  activity.logTag,
                  "loadInterstitialConnectByVPN",
                  e,
                  "Chartboost settings",
                )
              }
              try {
                IronSource.setConsent(true)
                IronSource.setMetaData("do_not_sell", "true")
              } catch (e: Exception) {
                ErrorLogger.log(
                  activity.logTag,
                  "loadInterstitialConnectByVPN",
                  e,
                  "IronSource settings",
                )
              }
              try {
                val consentObject = JSONObject()
                try {
                  consentObject.put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, true)
                  consentObject.put("gdpr", "1")
                } catch (e: JSONException) {
                  ErrorLogger.log(
                    activity.logTag,
                    "loadInterstitialConnectByVPN",
                    e,
                    "InMobi settings JSONException ",
                  )
                }
                InMobiConsent.updateGDPRConsent(consentObject)
              } catch (e: Exception) {
                ErrorLogger.log(
                  activity.logTag,
                  "loadInterstitialConnectByVPN",
                  e,
                  "InMobi settings",
                )
              }
              try {
                val metaData = MetaData(activity)
                metaData["gdpr.consent"] = true
                metaData.commit()
                val metaData1 = MetaData(activity)
                metaData1["privacy.consent"] = true
                metaData1.commit()
              } catch (e: Exception) {
                ErrorLogger.log(
                  activity.logTag,
                  "loadInterstitialConnectByVPN",
                  e,
                  "unity settings",
                )
              }
              try {
                // The consent strings are those a consent tool stored under the IAB keys, or
                // empty when none did.
                val consentPrefs = PreferenceManager.getDefaultSharedPreferences(activity)
                val myGdprConsentString = consentPrefs.getString("IABTCF_TCString", "")!!
                val myUSPrivacyString = consentPrefs.getString("IABUSPrivacy_String", "")!!

                InneractiveAdManager.setGdprConsent(true)
                InneractiveAdManager.setGdprConsentString(myGdprConsentString)
                InneractiveAdManager.setUSPrivacyString(myUSPrivacyString)
              } catch (e: Exception) {
                ErrorLogger.log(activity.logTag, "loadInterstitialConnectByVPN", e, "Fyber settings")
              }
              try {
                Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0")
                Vungle.updateCCPAStatus(Vungle.Consent.OPTED_IN)
              } catch (e: Exception) {
                ErrorLogger.log(activity.logTag, "loadInterstitialConnectByVPN", e, "Vungle settings")
              }
              try {
                val privacyPolicy = PrivacyPolicyProvider.getPolicy()
                privacyPolicy.applyGdpr()
                privacyPolicy.applyUserConsent()
                PrivacyPolicyProvider.getPolicy().applyConsentAge()
              } catch (e: Exception) {
                ErrorLogger.log(activity.logTag, "loadInterstitialConnectByVPN", e, "Tapjoy settings")
              }
              val adUnitId = AppSettings.SettingKey.INTERSTITIAL_CONNECT_AD_UNIT.getString()!!
              SharedAds.showPrePopup = false
              SharedAds.showPostPopup = false

              val extras = Bundle()

              // Fyber
              val extrasFyber = Bundle()
              extrasFyber.putInt("age", 18)

              val extrasTapjoy = TapjoyAdapter.TapjoyExtrasBundleBuilder().setDebug(true).build()

              val adRequest =
                AdManagerAdRequest.Builder()
                  .addNetworkExtrasBundle(AdColonyAdapter::class.java, SharedAds.adColonyExtras())
                  .addNetworkExtrasBundle(InMobiAdapter::class.java, extras)
                  .addNetworkExtrasBundle(FyberMediationAdapter::class.java, extrasFyber)
                  .addNetworkExtrasBundle(TapjoyAdapter::class.java, extrasTapjoy)

                  .build()
              // VpnInterstitialCallback receives the load result. As in the rewarded branch,
              // handlePingResult is not called from here.
              InterstitialAd.load(
                activity,
                adUnitId,
                adRequest,
                VpnInterstitialCallback(activity),
              )
              val bundle = Bundle()
              bundle.putString("label", "Interstitial")
              bundle.putString("detail", "ByVPN")
              FirebaseAnalytics.getInstance(App.appContext).logEvent("IntConReqLoad50.3", bundle)
            } catch (e: Exception) {
              ErrorLogger.log(activity.logTag, "loadInterstitialConnectByVPN", e, "")
            }
          } else {
            // Reached when neither full-screen ad is configured, so the outcome depends only on
            // pingTime.
            activity.handlePingResult()
          }
        } else activity.handlePingResult()
    }
  }

  /**
   * Nested rather than inner, so it holds no reference to the activity and can outlive it. Every
   * callback only logs an analytics event labelled NativeBanner.
   */
  class NativeAdEventListener : AdListener() {
    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
      // Only the failure event carries a non-empty detail, built from the error's domain, code and
      // message.
      val errorText = "domain: ${loadAdError.domain}, code: ${loadAdError.code}, message: ${loadAdError.message}"
      val bundle = Bundle().apply {
        putString("label", "NativeBanner")
        putString("detail", TextHelper.combine("", errorText, "detail"))
      }
      FirebaseAnalytics.getInstance(App.appContext).logEvent("NatConAdFailedToLoad50.3", bundle)
    }
    /**
     * Each remaining callback sends its own event name with an empty detail.
     */
    override fun onAdOpened() {
      val bundle = Bundle().apply {
        putString("label", "NativeBanner")
        putString("detail", "")
      }
      FirebaseAnalytics.getInstance(App.appContext).logEvent("NatConAdOpened50.3", bundle)
    }
    override fun onAdClicked() {
      val bundle = Bundle().apply {
        putString("label", "NativeBanner")
        putString("detail", "")
      }
      FirebaseAnalytics.getInstance(App.appContext).logEvent("NatConAdClicked50.3", bundle)
    }

    override fun onAdLoaded() {
      val bundle = Bundle().apply {
        putString("label", "NativeBanner")
        putString("detail", "")
      }
      FirebaseAnalytics.getInstance(App.appContext).logEvent("NatConAdLoaded50.3", bundle)
    }

    override fun onAdClosed() {
      val bundle = Bundle().apply {
        putString("label", "NativeBanner")
        putString("detail", "")
      }
      FirebaseAnalytics.getInstance(App.appContext).logEvent("NatConAdClosed50.3", bundle)
    }

    override fun onAdImpression() {
      val bundle = Bundle().apply {
        putString("label", "NativeBanner")
        putString("detail", "")
      }
      FirebaseAnalytics.getInstance(App.appContext).logEvent("NatConAdImpression50.3", bundle)
    }

    override fun onAdSwipeGestureClicked() {
      val bundle = Bundle().apply {
        putString("label", "NativeBanner")
        putString("detail", "")
      }
      FirebaseAnalytics.getInstance(App.appContext).logEvent("NatConAdSwipeGestureClicked50.3", bundle)
    }
  }

  /**
   * Called when the activity is first created. It sets the content view, registers the message
   * receiver, and either loads the connect ads or asks the service to measure the server delay.
   *
   * @param savedInstanceState A Bundle containing the saved state of the previous instance of the
   *   activity, if any.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // From Android P, one WebView data directory cannot be shared between processes, so a
    // secondary process gets its own suffix. The call must come before any WebView is created in
    // that process. The main process, whose name equals the package name, keeps the default
    // directory.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      val runningAppProcessInfo: List<RunningAppProcessInfo> =
        activityManager.getRunningAppProcesses()
      val processName =
        runningAppProcessInfo.find { it.pid == Process.myPid() }?.processName
      // A null name, which happens when no running entry matches this pid, skips the call.
      if (packageName != processName && processName != null) {
        WebView.setDataDirectorySuffix(processName)
      }
    }
    try {
      binding = ActivityConnectingBinding.inflate(layoutInflater)
      setContentView(binding!!.root)
      // Both buttons start hidden, and showConnectedState or showConnectionError reveals them once
      // there is an outcome.
      binding!!.btnClose.visibility = View.INVISIBLE
      binding!!.btnAction.visibility = View.INVISIBLE
      try {
        // The orientation is left unspecified only on API level 26; every other level locks
        // portrait. The inner try keeps a rejected request from aborting the rest of setup.
        requestedOrientation =
          if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
          } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
          }
      } catch (e: java.lang.Exception) {
        ErrorLogger.log(logTag, "OnCreate", e, "")
      }
      // This registration is undone in onDestroy. The two calls must stay paired, because
      // unregistering a receiver that was never registered throws IllegalArgumentException.
      // Not exported: only this app's own service may send the delay result.
      ContextCompat.registerReceiver(
        this,
        messageReceiver,
        IntentFilter("com.capravpn.vpnpro.action.activity"),
        ContextCompat.RECEIVER_NOT_EXPORTED,
      )
      AppSettings.SettingKey.IS_CONNECTING_ACTIVITY_NOT_SEEN.setBoolean(true)
      if (intent.hasExtra("Config")) intent.getStringExtra("Config")!!
      // Initial title while the outcome is unknown; both outcome methods overwrite it.
      binding!!.tvTitle.text =
        resources.getString(R.string.txt_checking_connection)
    } catch (e: Exception) {
      ErrorLogger.log(logTag, "onCreate", e, "")
    }
    // The action button passes DEFAULT_CODE (0) and the close button passes 1, so the shared
    // listener class can tell them apart. These lines sit outside the try and need binding to have
    // been inflated.
    binding!!.btnAction.setOnClickListener(ButtonClickListener(this, DEFAULT_CODE))
    binding!!.btnClose.setOnClickListener(ButtonClickListener(this, 1))

    // There are two paths. With LOAD_ADS_BY_VPN, the activity waits for the service's delay result
    // and continues in messageReceiver and loadConnectAd. Otherwise it checks the network and
    // starts ads at once, with no delay measurement.
    if (AppSettings.SettingKey.LOAD_ADS_BY_VPN.getBoolean()) {
        try {
          val intent = Intent()
          intent.action = "com.capravpn.vpnpro.action.service"
          intent.setPackage("com.capravpn.vpnpro")
          // 6: ask the service to measure the server delay
          intent.putExtra("key", 6)
          // The cast selects putExtra's Serializable overload, so content travels as a
          // Serializable extra rather than a String one.
          intent.putExtra("content", "" as Serializable)
          // Sent after the receiver was registered above, so the reply finds the receiver already
          // in place.
          sendBroadcast(intent)
        } catch (e: Exception) {
          e.printStackTrace()
        }

    } else {
        // Same transport test as in loadConnectAd, written inline. A missing network or missing
        // capabilities reads as offline.
        val connectivityManager =
          getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        val isConnected =
          network?.let {
            try {
              val networkCapabilities = connectivityManager.getNetworkCapabilities(it)!!
              networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            } catch (e: Exception) {
              false
            }
          }
            ?: false

        // When offline, nothing is loaded and neither outcome screen is shown; only the native
        // slot below is handled.
        if (isConnected) {
          // Mirrors loadConnectAd's choice, but without the CONNECTION_STATUS gate and with the
          // non-VPN callback classes. When no full-screen ad is configured, the result is
          // showConnectedState instead of handlePingResult.
          if (AppSettings.SettingKey.REW_INT_CON_ACTIVE.getBoolean() &&
              AppSettings.SettingKey.REWARD_INTERSTITIAL_CONNECT_AD_UNIT.getString() != null
          ) {
            try {
              try {
                val adColonyAppOptions = AdColonyMediationAdapter.getAppOptions()
                adColonyAppOptions.setPrivacyFrameworkRequired("GDPR", true)
                adColonyAppOptions.applyPrivacyConsent("GDPR")
                adColonyAppOptions.setPrivacyFrameworkRequired("CCPA", true)
                adColonyAppOptions.applyPrivacyConsent("CCPA")
              } catch (e: Exception) {
                ErrorLogger.log(
                  logTag,
                  "loadRewardInterstitialConnectByVPN",
                  e,
                  "AdColony settings",
                )
              }
              try {
                DataUseConsents.addDataUseConsent(
                  this,
                  GdprConsent(GdprConsent.Level.NON_BEHAVIORAL),
                )
              } catch (e: Exception) {
                ErrorLogger.log(
                  logTag,
                  "loadRewardInterstitialConnectByVPN",
                  e,
                  "Chartboost settings",
                )
              }
              try {
                IronSource.setConsent(true)
                IronSource.setMetaData("do_not_sell", "true")
              } catch (e: Exception) {
                ErrorLogger.log(
                  logTag,
                  "loadRewardInterstitialConnectByVPN",
                  e,
                  "IronSource settings",
                )
              }
              try {
                val consentObject = JSONObject()
                try {
                  consentObject.put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, true)
                  consentObject.put("gdpr", "1")
                } catch (e: JSONException) {
                  ErrorLogger.log(
                    logTag,
                    "loadRewardInterstitialConnectByVPN",
                    e,
                    "InMobi settings JSONException ",
                  )
                }
                InMobiConsent.updateGDPRConsent(consentObject)
              } catch (e: Exception) {
                ErrorLogger.log(logTag, "loadRewardInterstitialConnectByVPN", e, "InMobi settings")
              }
              try {
                val metaData = MetaData(this)
                metaData["gdpr.consent"] = true
                metaData.commit()
                val metaData1 = MetaData(this)
                metaData1["privacy.consent"] = true
                metaData1.commit()
              } catch (e: Exception) {
                ErrorLogger.log(logTag, "loadRewardInterstitialConnectByVPN", e, "unity settings")
              }
              try {
                // The consent strings are those a consent tool stored under the IAB keys, or
                // empty when none did.
                val consentPrefs = PreferenceManager.getDefaultSharedPreferences(this)
                val myGdprConsentString = consentPrefs.getString("IABTCF_TCString", "")!!
                val myUSPrivacyString = consentPrefs.getString("IABUSPrivacy_String", "")!!

                InneractiveAdManager.setGdprConsent(true)
                InneractiveAdManager.setGdprConsentString(myGdprConsentString)
                InneractiveAdManager.setUSPrivacyString(myUSPrivacyString)
              } catch (e: Exception) {
                ErrorLogger.log(logTag, "loadRewardInterstitialConnectByVPN", e, "Fyber settings")
              }
              try {
                Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0")
                Vungle.updateCCPAStatus(Vungle.Consent.OPTED_IN)
              } catch (e: Exception) {
                ErrorLogger.log(logTag, "loadRewardInterstitialConnectByVPN", e, "Vungle settings")
              }
              try {
                val privacyPolicy = PrivacyPolicyProvider.getPolicy()
                privacyPolicy.applyGdpr()
                privacyPolicy.applyUserConsent()
                PrivacyPolicyProvider.getPolicy().applyConsentAge()
              } catch (e: Exception) {
                ErrorLogger.log(logTag, "loadRewardInterstitialConnectByVPN", e, "Tapjoy settings")
              }
              val adUnitId = AppSettings.SettingKey.REWARD_INTERSTITIAL_CONNECT_AD_UNIT.getString()!!
              SharedAds.showPrePopup = false
              SharedAds.showPostPopup = false

              val extras = Bundle()
              // Fyber
              val extrasFyber = Bundle()
              extrasFyber.putInt("age", 18)

              val extrasTapjoy = TapjoyAdapter.TapjoyExtrasBundleBuilder().setDebug(true).build()

              val adRequest =
                AdManagerAdRequest.Builder()
                  .addNetworkExtrasBundle(AdColonyAdapter::class.java, SharedAds.adColonyExtras())
                  .addNetworkExtrasBundle(InMobiAdapter::class.java, extras)
                  .addNetworkExtrasBundle(FyberMediationAdapter::class.java, extrasFyber)
                  .addNetworkExtrasBundle(TapjoyAdapter::class.java, extrasTapjoy)
                  .build()
              // RewardedInterstitialCallback receives the load result here, where loadConnectAd
              // uses the Vpn-prefixed variant.
              RewardedInterstitialAd.load(
                this,
                adUnitId,
                adRequest,
                RewardedInterstitialCallback(this),
              )
              val bundle = Bundle()
              bundle.putString("label", "RewardedInterstitialAd")
              bundle.putString("detail", "WithoutVPN")
              FirebaseAnalytics.getInstance(App.appContext).logEvent("RewIntConReqload50.3", bundle)
            } catch (e: Exception) {
              ErrorLogger.log(logTag, "loadRewardInterstitialConnectWithoutVPN", e, "")
            }
          } else if (AppSettings.SettingKey.INT_CON_ACTIVE.getBoolean() &&
              AppSettings.SettingKey.INTERSTITIAL_CONNECT_AD_UNIT.getString() != null
          ) {
            // Same consent steps as the rewarded branch above.
            try {
              try {
                val adColonyAppOptions = AdColonyMediationAdapter.getAppOptions()
                adColonyAppOptions.setPrivacyFrameworkRequired("GDPR", true)
                adColonyAppOptions.applyPrivacyConsent("GDPR")
                adColonyAppOptions.setPrivacyFrameworkRequired("CCPA", true)
                adColonyAppOptions.applyPrivacyConsent("CCPA")
              } catch (e: Exception) {
                ErrorLogger.log(logTag, "loadInterstitialConnectByVPN", e, "AdColony settings")
              }
              try {
                DataUseConsents.addDataUseConsent(
                  this,
                  GdprConsent(GdprConsent.Level.NON_BEHAVIORAL),
                )
              } catch (e: Exception) {
                ErrorLogger.log(logTag, "loadInterstitialConnectByVPN", e, "Chartboost settings")
              }
              try {
                IronSource.setConsent(true)
                IronSource.setMetaData("do_not_sell", "true")
              } catch (e: Exception) {
                ErrorLogger.log(logTag, "loadInterstitialConnectByVPN", e, "IronSource settings")
              }
              try {
                val consentObject = JSONObject()
                try {
                  consentObject.put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, true)
                  consentObject.put("gdpr", "1")
                } catch (e: JSONException) {
                  ErrorLogger.log(
                    logTag,
                    "loadInterstitialConnectByVPN",
                    e,
                    "InMobi settings JSONException ",
                  )
                }
                InMobiConsent.updateGDPRConsent(consentObject)
              } catch (e: Exception) {
                ErrorLogger.log(logTag, "loadInterstitialConnectByVPN", e, "InMobi settings")
              }
              try {
                val metaData = MetaData(this)
                metaData["gdpr.consent"] = true
                metaData.commit()
                val metaData1 = MetaData(this)
                metaData1["privacy.consent"] = true
                metaData1.commit()
              } catch (e: Exception) {
                ErrorLogger.log(logTag, "loadInterstitialConnectByVPN", e, "unity settings")
              }
              try {
                // The consent strings are those a consent tool stored under the IAB keys, or
                // empty when none did.
                val consentPrefs = PreferenceManager.getDefaultSharedPreferences(this)
                val myGdprConsentString = consentPrefs.getString("IABTCF_TCString", "")!!
                val myUSPrivacyString = consentPrefs.getString("IABUSPrivacy_String", "")!!

                InneractiveAdManager.setGdprConsent(true)
                InneractiveAdManager.setGdprConsentString(myGdprConsentString)
                InneractiveAdManager.setUSPrivacyString(myUSPrivacyString)
              } catch (e: Exception) {
                ErrorLogger.log(logTag, "loadInterstitialConnectByVPN", e, "Fyber settings")
              }
              try {
                Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0")
                Vungle.updateCCPAStatus(Vungle.Consent.OPTED_IN)
              } catch (e: Exception) {
                ErrorLogger.log(logTag, "loadInterstitialConnectByVPN", e, "Vungle settings")
              }
              try {
                val privacyPolicy = PrivacyPolicyProvider.getPolicy()
                privacyPolicy.applyGdpr()
                privacyPolicy.applyUserConsent()
                PrivacyPolicyProvider.getPolicy().applyConsentAge()
              } catch (e: Exception) {
                ErrorLogger.log(logTag, "loadInterstitialConnectByVPN", e, "Tapjoy settings")
              }
              val adUnitId = AppSettings.SettingKey.INTERSTITIAL_CONNECT_AD_UNIT.getString()!!
              SharedAds.showPrePopup = false
              SharedAds.showPostPopup = false

              val extras = Bundle()
              // Fyber
              val extrasFyber = Bundle()
              extrasFyber.putInt("age", 18)

              val extrasTapjoy = TapjoyAdapter.TapjoyExtrasBundleBuilder().setDebug(true).build()

              val adRequest =
                AdManagerAdRequest.Builder()
                  .addNetworkExtrasBundle(AdColonyAdapter::class.java, SharedAds.adColonyExtras())
                  .addNetworkExtrasBundle(InMobiAdapter::class.java, extras)
                  .addNetworkExtrasBundle(FyberMediationAdapter::class.java, extrasFyber)
                  .addNetworkExtrasBundle(TapjoyAdapter::class.java, extrasTapjoy)
                  .build()
              // InterstitialCallback, the counterpart of the one loadConnectAd uses, receives the
              // load result.
              InterstitialAd.load(
                this,
                adUnitId,
                adRequest,
                InterstitialCallback(this),
              )
              val bundle = Bundle()
              bundle.putString("label", "Interstitial")
              bundle.putString("detail", "WithOutVPN")
              FirebaseAnalytics.getInstance(App.appContext).logEvent("IntConReqLoad50.3", bundle)
            } catch (e: Exception) {
              ErrorLogger.log(logTag, "loadInterstitialConnectWithoutVPN", e, "")
            }
          } else {
            // Without a delay measurement there is no ping to judge, so the connected state is
            // shown directly.
            showConnectedState()
          }
        }
        // On this path the native slot is handled after the full-screen request, whereas
        // loadConnectAd decides it first.
        if (shouldShowNativeAd()) {
          loadNativeAd()
        } else {
          binding!!.flNativeAd.visibility = View.GONE
        }
    }

    // CONNECT_DELAY is multiplied by 1000 into the milliseconds postDelayed expects, so 3 becomes
    // 3000. Zero or a negative value skips posting.
    if (AppSettings.SettingKey.CONNECT_DELAY.getInt() > 0) {
      val handler = Handler(Looper.getMainLooper())

      handler.postDelayed(
        {},
        (AppSettings.SettingKey.CONNECT_DELAY.getInt() * 1000).toLong(),
      )
    }
  }

  /**
   * Called when the activity is destroyed. It cleans up resources and unregisters receivers,
   * ensuring proper resource management during the activity lifecycle.
   */
  override fun onDestroy() {
    // The native ad is destroyed before binding is dropped. Any native ad delivered later finds
    // binding null and is not attached.
    nativeAd?.destroy()
    binding = null
    interstitialAd = null
    rewardedInterstitialAd = null
    unregisterReceiver(messageReceiver)
    super.onDestroy()
  }

  /** The back button is ignored on this screen. */
  override fun onBackPressed() {}

  /**
   * Called when the activity is paused. It pauses IronSource and, unless the connection finished
   * or an in-app flow is running, stops the VPN service and finishes the activity.
   */
  override fun onPause() {
    super.onPause()
    // IronSource is notified of each pause here and of each resume in onResume.
    IronSource.onPause(this)
    // Leaving the screen for any other reason, such as switching apps, counts as abandoning the
    // attempt: the stop-and-disconnect broadcast goes out and the activity finishes. finish()
    // called from handlePingResult also reaches this point, which is why connectedFinish is set
    // before it.
    if (!connectedFinish && !inAppFlow) {
      sendBroadcast(
        Intent("capravpnStopV2rayServiceAndDisconnectIntentFilter"),
      )
      finish()
    }
  }

  /**
   * Called when the activity resumes. It resumes IronSource and marks the connecting screen as not
   * seen.
   */
  override fun onResume() {
    super.onResume()
    IronSource.onResume(this)
    AppSettings.SettingKey.IS_CONNECTING_ACTIVITY_NOT_SEEN.setBoolean(true)
  }

  /**
   * Handle user earned reward. No action is taken here.
   *
   * @param rewardItem The reward item earned by the user.
   */
  override fun onUserEarnedReward(rewardItem: RewardItem) {}

  /**
   * Message broadcast receiver; it handles the delay measurement result sent by the service.
   */
  val messageReceiver: BroadcastReceiver =
    object : BroadcastReceiver() {
      override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent gives a null key and a missing extra gives 0. Neither matches a branch, so
        // both are ignored.
        val key = intent?.getIntExtra("key", 0)
        when (key) {
          // These keys are received but produce no action on this screen.
          11, 12, 31, 32, 41 -> {}

          // delay measured successfully
          61 -> {
            try {
              Log.e("mMsgReceiver", "ConnectingActivity MSG_MEASURE_DELAY_SUCCESS : ${intent?.getStringExtra("content")}")
                // Parsing happens inside the try. A missing content extra fails the !! and a
                // non-numeric one fails toLong. Either way the error is only logged, pingTime and
                // the UI stay as they were, and neither outcome method runs.
                pingTime = intent?.getStringExtra("content")!!.toLong()
                // -1, and any value of 6000 or more, leads to the error screen. Example: 250
                // formats the success text with 250 and continues to loadConnectAd, while 6000 and
                // -1 both show the error.
                if (pingTime == -1L || pingTime >= 6000) {
                  showConnectionError()
                } else {
                  connectionText =
                    getString(R.string.connection_test_available, pingTime)
                // Only the success branch continues to the ads; the error branch has already
                // broadcast the stop.
                loadConnectAd(this@ConnectingActivity)
              }
            } catch (e: Exception) {
              ErrorLogger.log("ConnectingActivity","mMsgReceiver",e,"")
            }
          }
        }
      }
    }

  /** screen to show successful connection */
  fun showConnectedState() {
    // The network is checked again because time may have passed since onCreate. Without a
    // cellular, Wi-Fi or VPN transport, the UI is left as it was.
    isConnectedPath = true
    val connectivityManager =
      getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val network = connectivityManager.activeNetwork
    val isConnected =
      network?.let {
        try {
          val networkCapabilities = connectivityManager.getNetworkCapabilities(it)!!
          networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        } catch (e: Exception) {
          false
        }
      }
        ?: false

    if (isConnected) {
      binding!!.tvTitle.text =
        resources.getString(R.string.txt_connected_connection)
      binding!!.pbChecking.visibility = View.GONE
      binding!!.btnAction.visibility = View.VISIBLE
      binding!!.btnAction.setTextColor(Color.GREEN)
      binding!!.btnClose.visibility = View.VISIBLE
      if (::connectionText.isInitialized) {
        binding!!.tvResult.visibility = View.VISIBLE
        binding!!.tvResult.text = connectionText
      }
    }
  }

  /** screen to show failed connection a new server would be selected here */
  fun showConnectionError() {
    try {
      // pingTime is converted to a string before formatting, so the resource receives it as text.
      connectionText =
        getString(R.string.connection_test_error, pingTime.toString())
      // The action button is relabelled and turned red, and close is hidden. Since the back button
      // is ignored, the action button becomes the only way out.
      binding!!.btnAction.text = getString(R.string.select_new_server)
      binding!!.btnAction.visibility = View.VISIBLE
      binding!!.btnClose.visibility = View.GONE
      binding!!.btnAction.setTextColor(Color.RED)
      binding!!.tvTitle.text = getString(R.string.try_other_server)
      binding!!.ivError.visibility = View.VISIBLE
      binding!!.pbChecking.visibility = View.GONE
      connectionFailed = true
      binding!!.tvResult.visibility = View.VISIBLE
      binding!!.tvResult.text = connectionText
      // Sends the same stop-and-disconnect intent as onPause. connectedFinish stays false, so a
      // later pause sends it again unless inAppFlow is set.
      sendBroadcast(
        Intent("capravpnStopV2rayServiceAndDisconnectIntentFilter"),
      )
    } catch (e: Exception) {
      ErrorLogger.log("ConnectingActivity","changeUIstateToCannotConnect",e,"")
    }
  }

  /** After a ping result, finish on a fast enough ping or show the error screen. */
  fun handlePingResult() {
    // Strictly below 6000 counts as success, and 0, the value when no delay was measured, passes.
    // Example: 5999 finishes the activity, 6000 shows the error screen.
    if (pingTime < 6000) {
      // Must be set before finish(), because finishing pauses the activity and onPause would
      // otherwise stop the VPN service.
      connectedFinish = true
      // The connected broadcast goes out only while this activity is on top of its task; either
      // way the activity finishes.
      if (isTopActivity(ConnectingActivity::class.java)) {
        sendBroadcast(
          Intent("capravpnchangeUiStateToConnectedBroadCastIntentFilter"),
        )
      }
      finish()
    } else showConnectionError()
  }

  fun loadNativeAd() {
      // Call only after shouldShowNativeAd returned true, which rejects a null or empty unit; a
      // null unit here makes the !! throw.
      val adUnitId = AppSettings.SettingKey.BANNER_NATIVE_AD_UNIT_3.getString()!!

      val builder = AdLoader.Builder(this, adUnitId)

      // The slot becomes visible only once an ad has arrived, filled with the ad's view. The ad is
      // kept so onDestroy can destroy it.
      builder.forNativeAd({ ad ->
          this@ConnectingActivity.nativeAd = ad
          // Inflated with no parent and attached to flNativeAd only at the end, after its asset
          // views are registered.
          val adBinding = NativeAdBinding(layoutInflater.inflate(R.layout.native_ad, null) as NativeAdView)
          adBinding.adHeadline.text = ad.headline
          adBinding.adBody.text = ad.body
          adBinding.adCallToAction.text = ad.callToAction
          adBinding.root.headlineView = adBinding.adHeadline
          adBinding.root.bodyView = adBinding.adBody
          adBinding.root.callToActionView = adBinding.adCallToAction
          // The asset views are assigned before setNativeAd, the order the SDK expects so it can
          // tie those views to this ad.
          adBinding.root.setNativeAd(ad)
          binding?.flNativeAd?.addView(adBinding.root)
          binding?.flNativeAd?.visibility = View.VISIBLE
      })

      // Video creatives start muted.
      val videoOptions = VideoOptions.Builder()
        .setStartMuted(true)
        .build()

    val adOptions = NativeAdOptions.Builder()
        .setVideoOptions(videoOptions)
        .build()

    builder.withNativeAdOptions(adOptions)

    // NativeAdEventListener only logs analytics; the ad view itself is built in the forNativeAd
    // callback above.
    val adLoader = builder.withAdListener(NativeAdEventListener()).build()

    adLoader.loadAd(AdManagerAdRequest.Builder().build())
      // Logged right after loadAd returns, so the event counts requests, not fills.
      val bundle = Bundle()
      bundle.putString("label", "NativeBanner")
      bundle.putString("detail", "")
      FirebaseAnalytics.getInstance(App.appContext).logEvent("NatConReqloadAd50.3", bundle)
  }

  /** check whether this activity is the top activity */
  fun isTopActivity(activity: Class<*>): Boolean {
    // getRunningTasks(1) returns at most the front task, and from API 21 the platform lists only
    // this app's own tasks for it.
    val manager = this.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val tasks: List<ActivityManager.RunningTaskInfo> = manager.getRunningTasks(1)
    // True only when that task's top activity has ConnectingActivity's class name; an empty list
    // gives false.
    return if (tasks.isNotEmpty()) {
      tasks[0].topActivity?.className.equals(ConnectingActivity::class.java.name)
    } else false
  }

  /**
   * Checks run in order and the first match returns false. A true result means every check passed,
   * which guarantees loadNativeAd a non-empty BANNER_NATIVE_AD_UNIT_3.
   */
  fun shouldShowNativeAd(): Boolean {
    return when {
      // Disable ads if loading through VPN and connection is active
      AppSettings.SettingKey.LOAD_ADS_BY_VPN.getBoolean() &&
        AppSettings.SettingKey.CONNECTION_STATUS.getBoolean() -> false

      // Disable ads if native ads are not active
      !AppSettings.SettingKey.BANNER_NATIVE_ACTIVE_3.getBoolean() -> false

      // Disable ads if ad unit ID is null or empty
      AppSettings.SettingKey.BANNER_NATIVE_AD_UNIT_3.getString().isNullOrEmpty() -> false

      // Disable ads for Iranian users unless explicitly enabled for Iran
      AppSettings.SettingKey.IS_IRANIAN_USER.getBoolean() &&
        !AppSettings.SettingKey.BANNER_NATIVE3_IN_IRAN.getBoolean() -> false

      else -> true // Enable ads otherwise
    }
  }

  fun showInterstitial() {
    // Does nothing when interstitialAd is null, including after onDestroy has cleared it.
    interstitialAd?.show(this)
  }
}

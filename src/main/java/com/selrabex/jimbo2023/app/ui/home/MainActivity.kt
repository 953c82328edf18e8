/*
 * Runs the main VPN screen: it shows the connection state, the timer and the traffic speeds,
 * starts and stops the tunnel, and places ads around connecting and disconnecting. User taps and
 * broadcasts from other components all lead into changeUiStateToConnecting,
 * changeUiStateToConnected and changeUiStateToDisConnected. These update the views and, through
 * connectV2ray and disConnectV2ray, the tunnel itself. State is shared through AppSettings keys:
 * CONNECTION_STATUS is set to false when the service reports a start and to true on every
 * disconnect, so in this class true means not connected. Receivers are registered in onCreate and
 * unregistered in onDestroy. The disconnect dialog shares its binding field with the ad load
 * callbacks that enable its button.
 */
package com.selrabex.jimbo2023.app.ui.home

import android.Manifest
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import ads.SharedAds
import bus.PassServerData
import bus.RxBus
import bus.StopProxyService
import coil.load
import com.capravpn.vpnpro.BuildConfig
import com.capravpn.vpnpro.R
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.google.ads.mediation.adcolony.AdColonyMediationAdapter
import com.google.ads.mediation.fyber.FyberMediationAdapter
import com.google.ads.mediation.inmobi.InMobiAdapter
import com.google.ads.mediation.inmobi.InMobiConsent
import com.google.ads.mediation.tapjoy.TapjoyAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.inmobi.sdk.InMobiSdk
import com.ironsource.mediationsdk.IronSource
import com.selrabex.jimbo2023.app.App
import com.selrabex.jimbo2023.app.dto.LocationModel
import com.selrabex.jimbo2023.app.services.ConnectionTimerService
import com.selrabex.jimbo2023.app.ui.ConnectingActivity
import com.selrabex.jimbo2023.app.ui.servers.ServerActivity
import com.selrabex.jimbo2023.app.utils.ConnectivityReceiver
import com.selrabex.jimbo2023.app.v2ray.service.V2RayServiceManager
import com.jirbo.adcolony.AdColonyAdapter
import com.tencent.mmkv.MMKV
import com.unity3d.ads.metadata.MetaData
import com.vungle.warren.Vungle
import common.BaseActivity
import common.ItemClickCallBack
import common.MainNativeAdListener
import common.MenuAdapter
import common.RecyclerItemClickListener
import dataconsent.DataUseConsents
import databinding.ActivityMainBinding
import databinding.DialogDisconnectBinding
import databinding.DialogTryOtherServerBinding
import databinding.DialogUpdateBinding
import databinding.NativeAdBinding
import gdpr.GdprConsent
import io.reactivex.disposables.Disposable
import java.io.Serializable
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import layouts.CancelConnectionDialogBinding
import logging.ErrorLogger
import menu.DrawerMenuItem
import org.json.JSONException
import org.json.JSONObject
import privacy.PrivacyPolicyProvider
import settings.AppSettings
import util.Utils

/**
 * Registers itself as the ConnectivityReceiver listener in onResume, so network loss forces the
 * disconnected UI. It also implements OnUserEarnedRewardListener so it can be passed to
 * RewardedInterstitialAd.show, but its reward handler is empty.
 */
class MainActivity : BaseActivity(), OnUserEarnedRewardListener,
    ConnectivityReceiver.ConnectivityReceiverListener {

    /**
     * Built in onCreate for ConnectionTimerService. startTimer checks that it is initialized
     * before using it; resetTimer does not, and relies on its own catch if it is not.
     */
    lateinit var timerServiceIntent: Intent
    /**
     * Seconds last shown in tvTimer. updateTime sets it from each timer broadcast and resetTimer
     * sets it back to 0.
     */
    private var timerSeconds = 0
    /**
     * Set only by a successful disconnect interstitial load. It is cleared when the ad shows or a
     * load fails, so the null-safe show in the disconnect button simply skips when no ad is ready.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Same life cycle as interstitialAd, but for the rewarded disconnect ad.
     * onAdShowedFullScreenContent clears it, so one loaded ad is shown at most once.
     */
    private var rewardedInterstitialAd: RewardedInterstitialAd? = null
    /**
     * Both disposables are assigned in subscribeBus and disposed in onDestroy. Because they are
     * lateinit, onDestroy needs subscribeBus to have assigned them.
     */
    private lateinit var passServerDataDisposable: Disposable
    private lateinit var stopProxyServiceDisposable: Disposable
    /**
     * Set from PassServerData events or restored from SELECTED_LOCATION in onCreate.
     * changeUiStateToDisConnected sets it back to null, so a new connection needs a new selection.
     */
    private var selectedLocation: LocationModel? = null
    /**
     * Index into selectedLocation.servers, used wherever the server address or name is read. An
     * index past the list end throws inside the caller's try.
     */
    private var selectedServerIndex = 0
    /**
     * When true, onPause leaves smart mode running. It becomes true when smart mode is off at
     * creation, or when the user opens the server list or the drawer ad in smart mode. Without it,
     * those in-app moves would count as leaving the app and stop the tunnel.
     */
    private var smartDisconnected = false
    /**
     * True from changeUiStateToConnecting until either UI-state method resets it. The connect
     * button uses it to start a connection or, while one is pending, to offer to cancel.
     */
    private var isConnecting = false
    private var _binding: ActivityMainBinding? = null
    /**
     * Throws once onDestroy has set _binding to null. Late receivers and delayed handlers that
     * touch binding then fail inside their own try blocks.
     */
    private val binding get() = _binding!!
    /**
     * Last delay value parsed from a key 61 message. Only the threshold check in mMsgReceiver
     * reads it.
     */
    private var connectionLatency: Long = 0
    private var bannerNativeAd1: NativeAd? = null
    /**
     * Set in onPause and cleared in onResume. It keeps dialogs and ConnectingActivity from being
     * opened while the screen is not in front, and sends a stop instead when the tunnel starts
     * while paused.
     */
    private var isPaused = false
    /**
     * Kept so a later "connected" callback can dismiss the indefinite snackbar shown on network
     * loss. Only the most recent one is held.
     */
    private var networkSnackbar: Snackbar? = null
    /**
     * Loaded in onCreate after initViews. changeUiStateToConnected checks isInitialized before
     * clearing it, because a restore to connected state can run early.
     */
    private lateinit var connectingAnimation: Animation
    /**
     * A new Dialog is made on every showDisconnectDialog call and stored here. The delayed
     * auto-dismiss and the button handlers dismiss whatever instance the field holds when they
     * run.
     */
    private lateinit var showDisconnectDialog: Dialog
    /**
     * Reassigned with each disconnect dialog. Ad load callbacks and loadNativeAd write into this
     * field when they complete, so they update the most recently shown dialog.
     */
    private lateinit var rDisconnectDialogBinding: DialogDisconnectBinding
    /**
     * Native ad shown on the main screen, set in onResume's loader. It is destroyed in onDestroy
     * together with bannerNativeAd1.
     */
    private var bannerNativeAd2: NativeAd? = null
    private lateinit var adapter: MenuAdapter
    /**
     * Raw speed texts from the last speed broadcast. The marker-stripped values are what reach the
     * views.
     */
    private var downloadSpeedText = ""
    private var uploadSpeedText = ""
    private val logTag = "MainActivity"
    private val rMainViewModel: MainViewModel by viewModels()
    /**
     * Registered with the plain registerReceiver for the system connectivity action. Its callbacks
     * reach this activity through the static listener set in onResume.
     */
    private var connectivityReceiver: ConnectivityReceiver = ConnectivityReceiver()

    /**
     * Receives messages on the activity action that initViewModel also registers the view model's
     * receiver for, so both get each message. Only keys 61 and 9994 are handled here.
     */
    private val mMsgReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing extra gives 0 and a null intent gives null; neither matches a branch, so
            // the message is ignored.
            val key = intent?.getIntExtra("key", 0)
            when (key) {
                // The content is parsed as a Long. A value of -1 or one at or above 6000 opens the
                // try-other-server dialog, unless the screen is paused. For example "120" opens
                // nothing, while "6500" or "-1" opens the dialog. Non-numeric or missing content
                // throws and is only logged.
                61 -> {
                    try {
                        Log.e("mMsgReceiver", "ConnectingActivity MSG_MEASURE_DELAY_SUCCESS : " + intent?.getStringExtra("content"))
                        val content: String? = intent?.getStringExtra("content")
                        connectionLatency = content!!.toLong()
                        if (connectionLatency != -1L && connectionLatency < 6000) {
                            getString(R.string.connection_test_available, connectionLatency)
                        } else {
                            if (!isPaused) {
                                showTryOtherServerDialog(this@MainActivity)
                            }
                        }
                    } catch (e: Exception) {
                        ErrorLogger.log("ConnectingActivity", "mMsgReceiver", e, "")
                    }
                }

                // Switches to the disconnected UI at once, which also stops the tunnel. It then
                // waits 1500 ms on the main looper before offering another server.
                9994 -> {
                    changeUiStateToDisConnected()
                    Handler(Looper.getMainLooper()).postDelayed({
                        showTryOtherServerDialog(this@MainActivity)
                    }, 1500)
                }
            }
        }
    }

    /**
     * Offers to pick another server. The action button stops any connection and opens
     * ServerActivity, and the cancel button only dismisses. The activity is passed in explicitly
     * and used for strings, broadcasts and the start.
     */
    private fun showTryOtherServerDialog(activity: MainActivity) {
        try {
            val dialog = Dialog(activity)
            dialog.window?.setDimAmount(0.4f)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val rDialog = DialogTryOtherServerBinding.inflate(dialog.layoutInflater)
            rDialog.contentView.text = activity.getString(R.string.try_other_server)
            rDialog.cancelView.text = activity.getString(R.string.text_cancel_connecting_no_continue)
            rDialog.actionView.text = activity.getString(R.string.select_new_server)
            rDialog.cancelView.setOnClickListener {
                dialog.dismiss()
            }
            rDialog.extraView.visibility = View.VISIBLE
            rDialog.actionView.setOnClickListener {
                dialog.dismiss()
                // In smart mode the flag is cleared after an extra stop broadcast. Otherwise the
                // next onPause would try to stop smart mode again.
                if (AppSettings.SettingKey.SMART_ACTIVE.getBoolean()) {
                    activity.sendBroadcast(Intent("capravpnStopV2rayServiceAndDisconnectIntentFilter"))
                    AppSettings.SettingKey.SMART_ACTIVE.setBoolean(false)
                }
                activity.sendBroadcast(Intent("capravpnStopV2rayServiceAndDisconnectIntentFilter"))
                val intent = Intent(activity, ServerActivity::class.java)
                // ServerActivity opens 200 ms after the stop broadcast is sent rather than at
                // once.
                Handler(Looper.getMainLooper()).postDelayed({
                    activity.startActivity(intent)
                }, 200)
            }
            // The dialog panel is sized to 90% of the screen width, for example 972 px on a 1080
            // px wide display. The same sizing is used by every dialog in this class.
            val width = (activity.resources.displayMetrics.widthPixels * 0.9).toInt()
            dialog.setContentView(rDialog.root)
            val lp = rDialog.mainView.layoutParams
            lp.width = width
            rDialog.mainView.layoutParams = lp
            // The dialog can be dismissed with back or by tapping outside, and doing so leaves the
            // connection untouched.
            dialog.setCancelable(true)
            dialog.show()
        } catch (e: java.lang.Exception) {
            ErrorLogger.log(activity.logTag, "showExitDialog", e, "")
        }
    }

    /**
     * Picks drawer, menu background and state icons by App.languageCode, using the rtl variants
     * for "fa". Some builds keep the layout's own images because the BuildConfig.FLAVOR checks
     * skip those setters.
     */
    private fun initViewsBasedOnSelectedLanguage() {
        try {
            if (App.languageCode == "fa") {
                binding.drawerMenu.setBackgroundResource(R.drawable.bg_drawer_menu_shape_rtl)
                if (BuildConfig.FLAVOR != "tigervpn") {
                    binding.ivConnecting.setImageResource(R.drawable.ic_connecting_fa)
                    binding.ivConnectionState.setImageResource(R.drawable.ic_disconnected_fa)
                }
                binding.ivMenuBackground.setBackgroundResource(R.drawable.ic_menu_background_rtl_capra)

            } else {
                if (BuildConfig.FLAVOR != "tigervpn") {
                    binding.ivConnecting.setImageResource(R.drawable.ic_connecting)
                }
                binding.drawerMenu.setBackgroundResource(R.drawable.bg_drawer_menu_shape)
                binding.ivMenuBackground.setBackgroundResource(R.drawable.ic_menu_background)
                // Both flavor names in this check keep the layout's disconnected icon in the
                // non-"fa" branch.
                if (BuildConfig.FLAVOR != "tigervpn" && BuildConfig.FLAVOR != "glidevpn") {
                    binding.ivConnectionState.setImageResource(R.drawable.ic_disconnected)
                }
            }
        } catch (e: Exception) {
            ErrorLogger.log(logTag, "initViewsBasedOnSelectedLanguage", e, "")
        }
    }

    /**
     * True only when INT_CON_ACTIVE is on and INTERSTITIAL_CONNECT_AD_UNIT is neither null nor
     * empty. The connect flows use it to decide whether to route through ConnectingActivity.
     */
    private fun isInterstitialConnectAdEnabled(): Boolean {
        if (AppSettings.SettingKey.INT_CON_ACTIVE.getBoolean()) {
            if (!AppSettings.SettingKey.INTERSTITIAL_CONNECT_AD_UNIT.getString().isNullOrEmpty()) {
                return true
            }
        }
        return false
    }

    /**
     * Same test for the rewarded connect ad, using REW_INT_CON_ACTIVE and
     * REWARD_INTERSTITIAL_CONNECT_AD_UNIT.
     */
    private fun isRewardInterstitialConnectAdEnabled(): Boolean {
        if (AppSettings.SettingKey.REW_INT_CON_ACTIVE.getBoolean()) {
            if (!AppSettings.SettingKey.REWARD_INTERSTITIAL_CONNECT_AD_UNIT.getString().isNullOrEmpty()) {
                return true
            }
        }
        return false
    }

    /**
     * Applies consent settings to each mediation network and then starts an async load of the
     * disconnect interstitial. Whether the load succeeds or fails, the callback enables the
     * disconnect dialog's main button, so it assumes rDisconnectDialogBinding is already inflated.
     * It is called only from showDisconnectDialog.
     */
    private fun loadInterstitialDisconnectAd() {
        // set mediation network settings
        try {
            // Each network gets its own try block, so an exception in one SDK's setup is logged
            // and the remaining networks are still configured.
            val appOptions = AdColonyMediationAdapter.getAppOptions()
            appOptions.setPrivacyFrameworkRequired("GDPR", true)
            appOptions.applyPrivacyConsent("GDPR")
            appOptions.setPrivacyFrameworkRequired("CCPA", true)
            appOptions.applyPrivacyConsent("CCPA")
        } catch (e: java.lang.Exception) {
            ErrorLogger.log(logTag, "loadInterstitialConnectByVPN", e, "AdColony settings")
        }
        try {
            // Adds a non-behavioral GDPR data-use consent through DataUseConsents for this
            // context.
            DataUseConsents.addDataUseConsent(this, GdprConsent(GdprConsent.Level.NON_BEHAVIORAL))
        } catch (e: java.lang.Exception) {
            ErrorLogger.log(logTag, "loadInterstitialConnectByVPN", e, "Chartboost settings")
        }
        try {
            // Sets IronSource consent to true and the "do_not_sell" metadata to "true" before the
            // request.
            IronSource.setConsent(true)
            IronSource.setMetaData("do_not_sell", "true")
        } catch (e: java.lang.Exception) {
            ErrorLogger.log(logTag, "loadInterstitialConnectByVPN", e, "IronSource settings")
        }
        try {
            // A JSONException from put is logged inside, and updateGDPRConsent still runs with
            // whatever keys were added.
            val gdprConsent = JSONObject()
            try {
                gdprConsent.put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, true)
                gdprConsent.put("gdpr", "1") // To enable GDPR support
            } catch (e: JSONException) {
                ErrorLogger.log(
                    logTag,
                    "loadInterstitialConnectByVPN",
                    e,
                    "InMobi settings JSONException "
                )
            }
            InMobiConsent.updateGDPRConsent(gdprConsent)
        } catch (e: java.lang.Exception) {
            ErrorLogger.log(logTag, "loadInterstitialConnectByVPN", e, "InMobi settings")
        }
        try {
            // Two separate MetaData objects are committed, one per consent key, each with value
            // true.
            var request = MetaData(this)
            request["gdpr.consent"] = true
            request.commit()
            request = MetaData(this)
            request["privacy.consent"] = true
            request.commit()
        } catch (e: java.lang.Exception) {
            ErrorLogger.log(logTag, "loadInterstitialConnectByVPN", e, "unity settings")
        }
        try {
            // GDPR consent is set to true here, separately from the consent strings read below.
            InneractiveAdManager.setGdprConsent(true)
            // The consent strings are those a consent tool stored under the IAB keys, or empty.
            val consentPrefs = PreferenceManager.getDefaultSharedPreferences(this)
            InneractiveAdManager.setGdprConsentString(consentPrefs.getString("IABTCF_TCString", "")!!)
            InneractiveAdManager.setUSPrivacyString(consentPrefs.getString("IABUSPrivacy_String", "")!!)
        } catch (e: java.lang.Exception) {
            ErrorLogger.log(logTag, "loadInterstitialConnectByVPN", e, "Fyber settings")
        }
        try {
            // The same OPTED_IN value is passed for both the consent status and the CCPA status.
            val consent = Vungle.Consent.OPTED_IN
            Vungle.updateConsentStatus(consent, "1.0.0")
            Vungle.updateCCPAStatus(consent)
        } catch (e: java.lang.Exception) {
            ErrorLogger.log(logTag, "loadInterstitialConnectByVPN", e, "Vungle settings")
        }
        try {
            // The policy object is fetched twice, and the consent age is applied on the second
            // fetch.
            val tapjoyPrivacy = PrivacyPolicyProvider.getPolicy()
            tapjoyPrivacy.applyGdpr()
            tapjoyPrivacy.applyUserConsent()
            PrivacyPolicyProvider.getPolicy().applyConsentAge()
        } catch (e: java.lang.Exception) {
            ErrorLogger.log(logTag, "loadInterstitialConnectByVPN", e, "Tapjoy settings")
        }
        // end mediation settings

        val adUnitId = AppSettings.SettingKey.INTERSTITIAL_DISCONNECT_AD_UNIT.getString()!!

        // Both SharedAds popup flags are switched off before this load. The same two assignments
        // are made in the rewarded loader.
        SharedAds.showPrePopup = false
        SharedAds.showPostPopup = false

        // The InMobi extras bundle is empty. Fyber gets an age of 18, and the Tapjoy extras are
        // built with debug on.
        val inMobiExtras = Bundle()
        val fyberExtras = Bundle()
        fyberExtras.putInt("age", 18)
        val tapjoyExtras = TapjoyAdapter.TapjoyExtrasBundleBuilder().setDebug(true).build()
        val adRequest =
            AdManagerAdRequest.Builder()
                .addNetworkExtrasBundle(AdColonyAdapter::class.java, SharedAds.adColonyExtras())
                .addNetworkExtrasBundle(InMobiAdapter::class.java, inMobiExtras)
                .addNetworkExtrasBundle(FyberMediationAdapter::class.java, fyberExtras)
                .addNetworkExtrasBundle(TapjoyAdapter::class.java, tapjoyExtras)
                .build()
        // The load is asynchronous, so this method returns before either callback runs. If the
        // dialog was reopened meanwhile, the callbacks act on the newer binding.
        InterstitialAd.load(
            this,
            adUnitId,
            adRequest,
            object : InterstitialAdLoadCallback() {
                // Logs the error domain, code and message to analytics, drops any previous ad, and
                // enables the disconnect button, so the user can still disconnect without an ad.
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    val bundle = Bundle()
                    bundle.putString("label", "InterstitialDisconnect")
                    bundle.putString(
                        "detail",
                        "ByVPN - Error:" + "domain: " + adError.domain + ", code: " + adError.code + ", message: " + adError.message
                    )
                    // Event names carry the "50.3" suffix that also appears in checkAppUpdate and
                    // tvVersion.
                    FirebaseAnalytics.getInstance(App.appContext).logEvent("IntDisAdFailedToLoad50.3", bundle)
                    interstitialAd = null
                    rDisconnectDialogBinding.mainView.setTextColor(Color.WHITE)
                    rDisconnectDialogBinding.mainView.setBackgroundResource(R.drawable.btn_dis_connect_background)
                    rDisconnectDialogBinding.mainView.isEnabled = true
                    rDisconnectDialogBinding.mainView.isClickable = true
                    rDisconnectDialogBinding.actionView.visibility = View.GONE
                }

                // Stores the ad for the disconnect button and enables that button. The button
                // stays in its layout state until one of these callbacks or the no-ad path in
                // showDisconnectDialog runs.
                override fun onAdLoaded(ad: InterstitialAd) {
                    val bundle = Bundle()
                    bundle.putString("label", "InterstitialDisconnect")
                    bundle.putString("detail", "ByVPN")
                    FirebaseAnalytics.getInstance(App.appContext).logEvent("IntDisAdLoaded50.3", bundle)
                    interstitialAd = ad
                    ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                        }

                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        }

                        // Clearing the field as soon as the ad shows means a second disconnect tap
                        // cannot show the same ad again.
                        override fun onAdShowedFullScreenContent() {
                            interstitialAd = null
                        }
                    }
                    rDisconnectDialogBinding.mainView.setTextColor(Color.WHITE)
                    rDisconnectDialogBinding.mainView.setBackgroundResource(R.drawable.btn_dis_connect_background)
                    rDisconnectDialogBinding.mainView.isEnabled = true
                    rDisconnectDialogBinding.mainView.isClickable = true
                    rDisconnectDialogBinding.actionView.visibility = View.GONE
                }
            }
        )
        // This request event is logged right after load is called, before the loaded or failed
        // event.
        val bundle = Bundle()
        bundle.putString("label", "InterstitialDisconnect")
        bundle.putString("detail", "ByVPN")
        FirebaseAnalytics.getInstance(App.appContext).logEvent("IntDisReqload50.3", bundle)
    }

    /**
     * Mirrors loadInterstitialDisconnectAd for the rewarded interstitial, using
     * REWARD_INTERSTITIAL_DIS_CONNECT_AD_UNIT and the rewardedInterstitialAd field. Its callbacks
     * enable the same disconnect button, so when both loads are started the first callback to
     * finish enables it.
     */
    private fun loadRewardedInterstitialDisconnectAd() {
        // set mediation network settings
        try {
            val appOptions = AdColonyMediationAdapter.getAppOptions()
            appOptions.setPrivacyFrameworkRequired("GDPR", true)
            appOptions.applyPrivacyConsent("GDPR")
            appOptions.setPrivacyFrameworkRequired("CCPA", true)
            appOptions.applyPrivacyConsent("CCPA")
        } catch (e: java.lang.Exception) {
            ErrorLogger.log(logTag, "loadRewardInterstitialConnectByVPN", e, "AdColony settings")
        }
        try {
            DataUseConsents.addDataUseConsent(this, GdprConsent(GdprConsent.Level.NON_BEHAVIORAL))
        } catch (e: java.lang.Exception) {
            ErrorLogger.log(logTag, "loadRewardInterstitialConnectByVPN", e, "Chartboost settings")
        }
        try {
            IronSource.setConsent(true)
            IronSource.setMetaData("do_not_sell", "true")
        } catch (e: java.lang.Exception) {
            ErrorLogger.log(logTag, "loadRewardInterstitialConnectByVPN", e, "IronSource settings")
        }
        try {
            val gdprConsent = JSONObject()
            try {
                gdprConsent.put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, true)
                gdprConsent.put("gdpr", "1") // To enable GDPR support
            } catch (e: JSONException) {
                ErrorLogger.log(
                    logTag,
                    "loadRewardInterstitialConnectByVPN",
                    e,
                    "InMobi settings JSONException "
                )
            }
            InMobiConsent.updateGDPRConsent(gdprConsent)
        } catch (e: java.lang.Exception) {
            ErrorLogger.log(logTag, "loadRewardInterstitialConnectByVPN", e, "InMobi settings")
        }
        try {
            var request = MetaData(this)
            request["gdpr.consent"] = true
            request.commit()
            request = MetaData(this)
            request["privacy.consent"] = true
            request.commit()
        } catch (e: java.lang.Exception) {
            ErrorLogger.log(logTag, "loadRewardInterstitialConnectByVPN", e, "unity settings")
        }
        try {
            InneractiveAdManager.setGdprConsent(true)
            // The consent strings are those a consent tool stored under the IAB keys, or empty.
            val consentPrefs = PreferenceManager.getDefaultSharedPreferences(this)
            InneractiveAdManager.setGdprConsentString(consentPrefs.getString("IABTCF_TCString", "")!!)
            InneractiveAdManager.setUSPrivacyString(consentPrefs.getString("IABUSPrivacy_String", "")!!)
        } catch (e: java.lang.Exception) {
            ErrorLogger.log(logTag, "loadRewardInterstitialConnectByVPN", e, "Fyber settings")
        }
        try {
            val consent = Vungle.Consent.OPTED_IN
            Vungle.updateConsentStatus(consent, "1.0.0")
            Vungle.updateCCPAStatus(consent)
        } catch (e: java.lang.Exception) {
            ErrorLogger.log(logTag, "loadRewardInterstitialConnectByVPN", e, "Vungle settings")
        }
        try {
            val tapjoyPrivacy = PrivacyPolicyProvider.getPolicy()
            tapjoyPrivacy.applyGdpr()
            tapjoyPrivacy.applyUserConsent()
            PrivacyPolicyProvider.getPolicy().applyConsentAge()
        } catch (e: java.lang.Exception) {
            ErrorLogger.log(logTag, "loadRewardInterstitialConnectByVPN", e, "Tapjoy settings")
        }
        // end mediation settings

        val adUnitId = AppSettings.SettingKey.REWARD_INTERSTITIAL_DIS_CONNECT_AD_UNIT.getString()!!
        // Same popup-flag reset as the interstitial loader; both run before their requests when
        // both ad types are enabled.
        SharedAds.showPrePopup = false
        SharedAds.showPostPopup = false

        val inMobiExtras = Bundle()
        val fyberExtras = Bundle()
        fyberExtras.putInt("age", 18)
        val tapjoyExtras = TapjoyAdapter.TapjoyExtrasBundleBuilder().setDebug(true).build()
        val adRequest =
            AdManagerAdRequest.Builder()
                .addNetworkExtrasBundle(AdColonyAdapter::class.java, SharedAds.adColonyExtras())
                .addNetworkExtrasBundle(InMobiAdapter::class.java, inMobiExtras)
                .addNetworkExtrasBundle(FyberMediationAdapter::class.java, fyberExtras)
                .addNetworkExtrasBundle(TapjoyAdapter::class.java, tapjoyExtras)
                .build()

        // The loaded ad is shown later with this activity as the reward listener. The listener's
        // handler is empty, so a reward changes nothing here.
        RewardedInterstitialAd.load(
            this,
            adUnitId,
            adRequest,
            object : RewardedInterstitialAdLoadCallback() {
                // A failed load clears the field and still enables the disconnect button, so the
                // dialog never stays disabled because of a missing ad.
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    val bundle = Bundle()
                    bundle.putString("label", "RewardedInterstitialDisconnect")
                    bundle.putString(
                        "detail",
                        "ByVPN - Error: " + "domain: " + adError.domain + ", code: " + adError.code + ", message: " + adError.message
                    )
                    FirebaseAnalytics.getInstance(App.appContext).logEvent("RewIntDisAdFailedToLoad50.3", bundle)
                    rewardedInterstitialAd = null
                    rDisconnectDialogBinding.mainView.setTextColor(Color.WHITE)
                    rDisconnectDialogBinding.mainView.setBackgroundResource(R.drawable.btn_dis_connect_background)
                    rDisconnectDialogBinding.mainView.isEnabled = true
                    rDisconnectDialogBinding.mainView.isClickable = true
                    rDisconnectDialogBinding.actionView.visibility = View.GONE
                }

                override fun onAdLoaded(ad: RewardedInterstitialAd) {
                    val bundle = Bundle()
                    bundle.putString("label", "RewardedInterstitialDisconnect")
                    bundle.putString("detail", "ByVPN")
                    FirebaseAnalytics.getInstance(App.appContext).logEvent("RewIntDisAdLoaded50.3", bundle)
                    rewardedInterstitialAd = ad
                    ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                        }

                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        }

                        // Cleared on show, like the interstitial, so each loaded rewarded ad is
                        // used once.
                        override fun onAdShowedFullScreenContent() {
                            rewardedInterstitialAd = null
                        }
                    }
                    rDisconnectDialogBinding.mainView.setTextColor(Color.WHITE)
                    rDisconnectDialogBinding.mainView.setBackgroundResource(R.drawable.btn_dis_connect_background)
                    rDisconnectDialogBinding.mainView.isEnabled = true
                    rDisconnectDialogBinding.mainView.isClickable = true
                    rDisconnectDialogBinding.actionView.visibility = View.GONE
                }
            }
        )
        val bundle = Bundle()
        bundle.putString("label", "RewardedInterstitialDisconnect")
        bundle.putString("detail", "ByVPN")
        FirebaseAnalytics.getInstance(App.appContext).logEvent("RewIntDisReqload50.3", bundle)
    }

    /**
     * Binds one NativeAd into a NativeAdBinding. It registers each asset view with the
     * NativeAdView and fills the views from the ad. Assets the ad lacks are hidden, so the same
     * layout serves ads with different asset sets. Any exception leaves the view partly filled and
     * is only logged.
     */
    private fun populateNativeAdView(nativeAd: NativeAd, adBinding: NativeAdBinding) {
        try {
            val adView = adBinding.root
            // The asset views must be assigned to the NativeAdView before setNativeAd below, so
            // the SDK knows which views are its assets.
            adView.mediaView = adBinding.adMedia
            adView.headlineView = adBinding.adHeadline
            adView.bodyView = adBinding.adBody
            adView.callToActionView = adBinding.adCallToAction
            adView.iconView = adBinding.adIcon
            adView.priceView = adBinding.adPrice
            adView.starRatingView = adBinding.adStars
            adView.storeView = adBinding.adStore
            adView.advertiserView = adBinding.adAdvertiser
            adBinding.adHeadline.text = nativeAd.headline
            // Media content is optional; without it the media view keeps whatever the layout
            // shows.
            val mediaContent: MediaContent? = nativeAd.mediaContent
            if (mediaContent != null) {
                adBinding.adMedia.setMediaContent(mediaContent)
            }
            // Set other ad assets.
            if (nativeAd.body == null) {
                // INVISIBLE keeps the body's space in the layout, while a missing icon below uses
                // GONE and frees its space.
                adBinding.adBody.visibility = View.INVISIBLE
            } else {
                adBinding.adBody.visibility = View.VISIBLE
                adBinding.adBody.text = nativeAd.body
            }

            if (nativeAd.callToAction == null) {
                adBinding.adCallToAction.visibility = View.INVISIBLE
            } else {
                adBinding.adCallToAction.visibility = View.VISIBLE
                adBinding.adCallToAction.text = nativeAd.callToAction
            }
            if (nativeAd.icon == null) {
                adBinding.adIcon.visibility = View.GONE
            } else {
                adBinding.adIcon.setImageDrawable(
                    nativeAd.icon?.drawable
                )
                adBinding.adIcon.visibility = View.VISIBLE
            }
            if (nativeAd.price == null) {
                adBinding.adPrice.visibility = View.INVISIBLE
            } else {
                adBinding.adPrice.visibility = View.VISIBLE
                adBinding.adPrice.text = nativeAd.price
            }
            if (nativeAd.store == null) {
                adBinding.adStore.visibility = View.INVISIBLE
            } else {
                adBinding.adStore.visibility = View.VISIBLE
                adBinding.adStore.text = nativeAd.store
            }
            if (nativeAd.starRating == null) {
                adBinding.adStars.visibility = View.INVISIBLE
            } else {
                // starRating is a Double, converted to Float for the rating bar. The null check
                // above makes the non-null assertion hold.
                adBinding.adStars.rating = nativeAd.starRating!!.toFloat()
                adBinding.adStars.visibility = View.VISIBLE
            }
            if (nativeAd.advertiser == null) {
                adBinding.adAdvertiser.visibility = View.INVISIBLE
            } else {
                adBinding.adAdvertiser.text = nativeAd.advertiser
                adBinding.adAdvertiser.visibility = View.VISIBLE
            }
            // This method tells the Google Mobile Ads SDK that you have finished populating your
            // native ad view with this native ad.
            adView.setNativeAd(nativeAd)
            // Video lifecycle callbacks are attached only when the media has video. The onVideoEnd
            // override only calls super.
            val vc: VideoController? = nativeAd.mediaContent?.videoController
            if (vc != null && nativeAd.mediaContent!!.hasVideoContent()) {
                vc.videoLifecycleCallbacks =
                    object : VideoController.VideoLifecycleCallbacks() {
                        override fun onVideoEnd() {
                            super.onVideoEnd()
                        }

                    }
            }
        } catch (e: Exception) {
            ErrorLogger.log(logTag, "populateNativeAdView", e, "")
        }
    }

    /**
     * Registers the receivers that connect this screen to the tunnel service and to its own
     * dialogs. Each is unregistered in onDestroy, so registering one without a matching unregister
     * there would leak it. All app actions use RECEIVER_NOT_EXPORTED, so only this app's
     * broadcasts reach them.
     */
    private fun registerReceivers() {
        // Timer ticks arrive here and are shown by updateTime.
        ContextCompat.registerReceiver(
            this,
            updateTime,
            IntentFilter("com.capravpn.vpnpro.timerUpdated"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Speed updates are parsed by updateSpeedPublish.
        ContextCompat.registerReceiver(
            this,
            updateSpeedPublish,
            IntentFilter("capravpnPublishDownloadUploadSpeedIntentFilter"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Every disconnect path in this class sends this action, and its receiver marks the state
        // disconnected and resets the UI.
        ContextCompat.registerReceiver(
            this,
            stopV2rayServiceAndDisconnect,
            IntentFilter("capravpnStopV2rayServiceAndDisconnectIntentFilter"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Sent when the tunnel has started. Its receiver marks the state connected and decides
        // whether to show ConnectingActivity.
        ContextCompat.registerReceiver(
            this,
            startV2rayServiceAndShowNotificationIntentFilter,
            IntentFilter("capravpnStartV2rayServiceAndShowNotificationIntentFilter"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // The connectivity receiver uses the plain overload because it listens for a system
        // broadcast, not an app action.
        registerReceiver(
            connectivityReceiver,
            IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        )
        // Used by the disconnect dialog's cancel button to restore the connected UI.
        ContextCompat.registerReceiver(
            this,
            changeUiStateToConnectedBroadCastIntentFilter,
            IntentFilter("capravpnchangeUiStateToConnectedBroadCastIntentFilter"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Lets another screen ask this activity to run connectV2ray.
        ContextCompat.registerReceiver(
            this,
            connectV2rayBroadCastIntentFilter,
            IntentFilter("capravpnconnectV2rayBroadCastIntentFilter"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Lets another screen ask for the check in stopV2rayIfAppInBackground.
        ContextCompat.registerReceiver(
            this,
            checkConnectActivitySeenIntentFilter,
            IntentFilter("capravpncheckConnectActivitySeenIntentFilter"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Stops the timer service and shows 00:00:00. The two steps are in separate try blocks, so a
     * failed stopService, such as a not-yet-built intent, does not keep the display from
     * resetting.
     */
    private fun resetTimer() {
        try {
            stopService(timerServiceIntent)
        } catch (e: java.lang.Exception) {
            ErrorLogger.log(logTag, "stopTimer", e, "")
        }
        try {
            timerSeconds = 0
            // Hours are taken modulo one day: 3725 seconds shows 01:02:05, and 90061 seconds wraps
            // to 01:01:01.
            binding.tvTimer.text = String.format(
                "%02d:%02d:%02d",
                timerSeconds % 86400 / 3600,
                timerSeconds % 3600 / 60,
                timerSeconds % 60
            )
        } catch (e: java.lang.Exception) {
            ErrorLogger.log(logTag, "resetTimer", e, "")
        }
    }

    /**
     * Switches the UI to connecting and then picks how the connection starts. Without ads, or when
     * ads load through the VPN, it calls connectV2ray directly. When ads load before the VPN and a
     * connect ad is enabled, it only opens ConnectingActivity, and connectV2ray is then reached
     * through the connect receiver. Exceptions leave the connecting UI in place and are only
     * logged.
     */
    private fun changeUiStateToConnecting() {
        try {
            isConnecting = true
            // Reset at the start of every attempt; the direct-connect path below sets it back to
            // true. stopV2rayIfAppInBackground reads it to decide whether a stop is needed.
            AppSettings.SettingKey.IS_CONNECTING_ACTIVITY_NOT_SEEN.setBoolean(false)
            binding.ivConnectionState.visibility = View.GONE
            if (BuildConfig.FLAVOR != "glidevpn") {
                binding.ivConnecting.visibility = View.VISIBLE
            }
            binding.speedLayout.root.visibility = View.GONE
            // The pulsing animation runs only in builds other than the two flavors named here.
            if (BuildConfig.FLAVOR != "tigervpn" && BuildConfig.FLAVOR != "glidevpn") {
                binding.ivConnecting.startAnimation(connectingAnimation)
            }
            binding.tvConnectionStatus.text = getString(R.string.connecting)
            binding.tvConnectionStatus.setTextColor(Color.BLACK)
            binding.tvTimer.visibility = View.GONE
            // With ads off, nothing needs to load, so the tunnel starts immediately.
            if (!AppSettings.SettingKey.SHOW_ADMOB_ADS.getBoolean()) {
                connectV2ray()
                return
            } else {
                if (!AppSettings.SettingKey.LOAD_ADS_BY_VPN.getBoolean()) {
                    if (isRewardInterstitialConnectAdEnabled() || isInterstitialConnectAdEnabled()) {
                        val intent = Intent(this, ConnectingActivity::class.java)
                        // Requires a selected location. The address of the server at
                        // selectedServerIndex is handed over as the "Config" extra.
                        intent.putExtra("Config", selectedLocation!!.servers[selectedServerIndex].address)
                        startActivity(intent)
                        return
                    } else {
                        // Marks that ConnectingActivity is skipped on this attempt, so
                        // stopV2rayIfAppInBackground will not stop the tunnel for not seeing it.
                        AppSettings.SettingKey.IS_CONNECTING_ACTIVITY_NOT_SEEN.setBoolean(true)
                        connectV2ray()
                        return
                    }
                } else {
                    // When ads load through the VPN, the tunnel must be up first, so it starts
                    // here and the started receiver handles any connect ad.
                    connectV2ray()
                    return
                }
            }
        } catch (e: Exception) {
            ErrorLogger.log(logTag, "changeUiStateToConnecting", e, "")
        }
    }

    /**
     * Builds the drawer menu. A tap is dispatched by its position, which matches the item order in
     * setupMenu, and the drawer closes 200 ms later whatever was tapped. Position 0 does nothing
     * else. The header's language icon opens the language dialog.
     */
    private fun setupMenuRecyclerview() {
        try {
            binding.rvMenu.layoutManager = LinearLayoutManager(this)
            binding.rvMenu.setHasFixedSize(true)
            binding.rvMenu.addOnItemTouchListener(
                RecyclerItemClickListener(this,
                    object : ItemClickCallBack {
                        override fun intentClickCallBack(view: View, position: Int) {
                            // In smart mode, opening the server list sets smartDisconnected so the
                            // following onPause keeps smart mode. If a shared interstitial is
                            // ready it is shown instead of opening ServerActivity.
                            if (position == 1) {
                                if (AppSettings.SettingKey.SMART_ACTIVE.getBoolean()) {
                                    smartDisconnected = true
                                    val drawerInterstitialAd = SharedAds.interstitialAd
                                    if (drawerInterstitialAd != null) {
                                        // smartAdsScenario is set false just before the shared
                                        // drawer ad is shown.
                                        AppSettings.SettingKey.smartAdsScenario.setBoolean(false)
                                        drawerInterstitialAd.show(this@MainActivity)
                                    } else {
                                        val intent = Intent(this@MainActivity, ServerActivity::class.java)
                                        startActivity(intent)
                                    }
                                } else {
                                    val intent = Intent(this@MainActivity, ServerActivity::class.java)
                                    startActivity(intent)
                                }
                            } else if (position == 2) {
                                // privacy
                                try {
                                    // The stored POLICY_LINK replaces the built-in default
                                    // whenever it is non-empty. A failure to open a browser is
                                    // logged, not shown.
                                    var link = "http://vpn-site.example/privacy.html"
                                    if (!AppSettings.SettingKey.POLICY_LINK.getString()
                                            .isNullOrEmpty()
                                    ) {
                                        link = AppSettings.SettingKey.POLICY_LINK.getString()!!
                                    }
                                    val browserIntent = Intent(Intent.ACTION_VIEW)
                                    browserIntent.data = Uri.parse(link)
                                    startActivity(browserIntent)
                                } catch (e: Exception) {
                                    ErrorLogger.log(logTag, "setupMenuRecyclerview", e, "policyLink")
                                }
                            } else if (position == 3) {
                                //share
                                try {
                                    // Uses the stored GOOGLE_PLAY_LINK when non-empty and shares
                                    // it as plain text through a chooser with no title.
                                    var link =
                                        "https://play.google.com/store/apps/details?id=com.capravpn.vpnpro"
                                    if (!AppSettings.SettingKey.GOOGLE_PLAY_LINK.getString()
                                            .isNullOrEmpty()
                                    ) {
                                        link = AppSettings.SettingKey.GOOGLE_PLAY_LINK.getString()!!
                                    }
                                    val sendIntent = Intent()
                                    sendIntent.action = Intent.ACTION_SEND
                                    sendIntent.putExtra(
                                        Intent.EXTRA_TEXT,
                                        "Let me recommend you this application\n$link"
                                    )
                                    sendIntent.type = "text/plain"
                                    val shareIntent = Intent.createChooser(sendIntent, null)
                                    startActivity(shareIntent)
                                } catch (e: Exception) {
                                    ErrorLogger.log(
                                        logTag,
                                        "setupMenuRecyclerview",
                                        e,
                                        "googlePlayLink"
                                    )
                                }
                            } else if (position == 4) {
                                //about
                                try {
                                    // The about item falls back to the same default as the privacy
                                    // item unless ABOUT_LINK is set.
                                    var link = "http://vpn-site.example/privacy.html"
                                    if (!AppSettings.SettingKey.ABOUT_LINK.getString()
                                            .isNullOrEmpty()
                                    ) {
                                        link = AppSettings.SettingKey.ABOUT_LINK.getString()!!
                                    }
                                    val browserIntent = Intent(Intent.ACTION_VIEW)
                                    browserIntent.data = Uri.parse(link)
                                    startActivity(browserIntent)
                                } catch (e: Exception) {
                                    ErrorLogger.log(logTag, "setupMenuRecyclerview", e, "aboutLink")
                                }
                            }
                            // The close is delayed 200 ms and runs after every tap, including
                            // position 0 and the positions that started another activity.
                            Handler(Looper.getMainLooper()).postDelayed({
                                binding.root.closeDrawer(binding.drawerMenu)
                            }, 200)
                        }
                    })
            )
            // setupMenu sets the adapter after the click listener is attached; both need rvMenu
            // from the inflated binding.
            setupMenu()
            binding.menuHeader.ivLanguage.setOnClickListener {
                showLanguageDialog(this)
            }
        } catch (e: Exception) {
            ErrorLogger.log(logTag, "setupMenuRecyclerview", e, "")
        }
    }

    /**
     * Prepares the view model. It clears isRunning, registers the view model's receiver for the
     * activity action on the application context, and sends key 1 on the service action restricted
     * to this app's package. The receiver is tied to the application context, not to this
     * activity, so onDestroy does not unregister it.
     */
    private fun initViewModel() {
        // isRunning starts false. changeUiStateToConnected and the started receiver read it, so
        // connected-only steps wait until the view model sets it to true.
        rMainViewModel.isRunning.value = false
        ContextCompat.registerReceiver(
            rMainViewModel.getApplication<App>(),
            rMainViewModel.serviceMessageReceiver,
            IntentFilter("com.capravpn.vpnpro.action.activity"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        val context: Context = rMainViewModel.getApplication()
        try {
            val intent = Intent()
            intent.action = "com.capravpn.vpnpro.action.service"
            intent.setPackage("com.capravpn.vpnpro")
            intent.putExtra("key", 1)
            // The content extra is an empty String passed as Serializable, matching the other
            // service-action messages here.
            intent.putExtra("content", "" as Serializable)
            context.sendBroadcast(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The empty observer keeps delayStatus observed while this activity is started; its values
        // are not used here.
        rMainViewModel.delayStatus.observe(this) { }
    }

    /**
     * Asks whether to cancel a pending connection. Yes sends the stop broadcast, whose receiver
     * resets the timer settings and the UI; No only dismisses.
     */
    private fun showCancelConnectionDialog() {
        try {
            val dialog = Dialog(this)
            dialog.window?.setDimAmount(0.4f)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val rDialog = CancelConnectionDialogBinding.inflate(dialog.layoutInflater)
            rDialog.btnNo.setOnClickListener {
                dialog.dismiss()
            }
            rDialog.btnYes.setOnClickListener {
                dialog.dismiss()
                sendBroadcast(Intent("capravpnStopV2rayServiceAndDisconnectIntentFilter"))
            }
            val width = (resources.displayMetrics.widthPixels * 0.9).toInt()
            dialog.setContentView(rDialog.root)
            val lp = rDialog.llDialogFrame.layoutParams
            lp.width = width
            rDialog.llDialogFrame.layoutParams = lp
            dialog.setCancelable(true)
            dialog.show()
        } catch (e: Exception) {
            ErrorLogger.log(logTag, "showCancelConnectionDialog", e, "")
        }
    }

    /**
     * Loads the native ad for the disconnect dialog with BANNER_NATIVE_AD_UNIT_1 and fills
     * rDisconnectDialogBinding.adLayout when it arrives. It must run after the dialog binding is
     * inflated. The ad listener is empty, so a failure leaves the slot as the layout had it.
     */
    private fun loadNativeAd() {
        val adUnitId = AppSettings.SettingKey.BANNER_NATIVE_AD_UNIT_1.getString()!!
        val builder = AdLoader.Builder(this, adUnitId)
        // bannerNativeAd1 holds the latest ad so onDestroy can destroy it. A later load replaces
        // it without destroying the earlier one.
        builder.forNativeAd { nativeAd ->
            bannerNativeAd1 = nativeAd
            populateNativeAdView(nativeAd, rDisconnectDialogBinding.adLayout)
        }
        val videoOptions = VideoOptions.Builder()
            .setStartMuted(true)
            .build()
        // Video in the native ad starts muted.
        val adOptions = NativeAdOptions.Builder()
            .setVideoOptions(videoOptions)
            .build()
        builder.withNativeAdOptions(adOptions)
        val adLoader = builder.withAdListener(
            object : AdListener() {}
        ).build()
        adLoader.loadAd(AdManagerAdRequest.Builder().build())

        val bundle = Bundle()
        bundle.putString("label", "NativeBanner")
        bundle.putString("detail", "")
        // The request event is logged when the load is sent, not when it completes.
        FirebaseAnalytics.getInstance(App.appContext).logEvent("NatDisDialogReqloadAd50.3", bundle)
    }

    /**
     * Builds and shows the non-cancelable disconnect dialog. Cancel restores the connected UI
     * through a broadcast. The main button disconnects and then shows at most one disconnect ad,
     * on every other eligible tap. Ad loading and button enabling happen while the dialog opens.
     * If DIS_CONNECT_DELAY is positive, the dialog closes itself after that many seconds.
     */
    private fun showDisconnectDialog() {
        try {
            showDisconnectDialog = Dialog(this)
            val dialog = showDisconnectDialog
            dialog.window?.setDimAmount(0.4f)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Stored in the field so the ad load callbacks, which run later, can enable this
            // dialog's button.
            rDisconnectDialogBinding = DialogDisconnectBinding.inflate(dialog.layoutInflater)
            rDisconnectDialogBinding.actionView.visibility = View.VISIBLE
            // Cancel keeps the connection; the broadcast runs changeUiStateToConnected, which
            // restarts the timer display from CONNECTION_TIMER.
            rDisconnectDialogBinding.cancelView.setOnClickListener {
                sendBroadcast(Intent("capravpnchangeUiStateToConnectedBroadCastIntentFilter"))
                showDisconnectDialog.dismiss()
            }
            // The disconnect happens before any ad logic, so the tunnel stops even when an ad is
            // then shown.
            rDisconnectDialogBinding.mainView.setOnClickListener {
                showDisconnectDialog.dismiss()

                sendBroadcast(Intent("capravpnStopV2rayServiceAndDisconnectIntentFilter"))
                changeUiStateToDisConnected()

                // Smart mode gets a second stop broadcast and has its flag cleared so onPause will
                // not act on it again.
                if (AppSettings.SettingKey.SMART_ACTIVE.getBoolean()) {
                    sendBroadcast(Intent("capravpnStopV2rayServiceAndDisconnectIntentFilter"))
                    AppSettings.SettingKey.SMART_ACTIVE.setBoolean(false)
                }

                // The rewarded ad takes precedence. When its turn comes, the handler returns and
                // the interstitial checks below are skipped for that tap.
                val showRewardedInterstitialDisconnectAd =
                    AppSettings.SettingKey.REW_INT_DIS_ACTIVE.getBoolean()
                if (showRewardedInterstitialDisconnectAd) {
                    // Shows on even counts and always increments, so the ad alternates. From 0:
                    // tap 1 shows and stores 1, tap 2 skips and stores 2, tap 3 shows. The show is
                    // null-safe, so a turn with no loaded ad still uses up the count.
                    var adTotalCount = AppSettings.SettingKey.REWARD_INTERSTITIAL_AD_COUNT.getInt()
                    if (adTotalCount % 2 == 0) {
                        AppSettings.SettingKey.REWARD_INTERSTITIAL_AD_COUNT.setInt(++adTotalCount)
                        if (AppSettings.SettingKey.SMART_ACTIVE.getBoolean()) {
                            changeUiStateToDisConnected()
                            sendBroadcast(Intent("capravpnStopV2rayServiceAndDisconnectIntentFilter"))
                            AppSettings.SettingKey.SMART_ACTIVE.setBoolean(false)
                            AppSettings.SettingKey.smartAdsScenario.setBoolean(false)
                            rDisconnectDialogBinding.actionView.visibility = View.GONE
                            // Both branches show the rewarded ad; the smart branch first repeats
                            // the disconnect and clears smartAdsScenario.
                            rewardedInterstitialAd?.show(this@MainActivity, this@MainActivity)
                        } else {
                            rDisconnectDialogBinding.actionView.visibility = View.GONE
                            rewardedInterstitialAd?.show(this@MainActivity, this@MainActivity)
                        }
                        return@setOnClickListener
                    } else AppSettings.SettingKey.REWARD_INTERSTITIAL_AD_COUNT.setInt(++adTotalCount)
                }

                // Reached when rewarded ads are off or not on their turn. By this point
                // SMART_ACTIVE was cleared near the top of the handler, so the else branch
                // normally runs.
                if (AppSettings.SettingKey.SMART_ACTIVE.getBoolean()) {
                    changeUiStateToDisConnected()
                    sendBroadcast(Intent("capravpnStopV2rayServiceAndDisconnectIntentFilter"))
                    smartDisconnected = true
                    AppSettings.SettingKey.SMART_ACTIVE.setBoolean(false)
                    // The interstitial uses its own counter, INTERSTITIAL_AD_COUNT, with the same
                    // even-count alternation as the rewarded ad.
                    val showIntDisconnectAd = AppSettings.SettingKey.INT_DIS_ACTIVE.getBoolean()
                    if (showIntDisconnectAd) {
                        var adTotalCount = AppSettings.SettingKey.INTERSTITIAL_AD_COUNT.getInt()
                        if (adTotalCount % 2 == 0) {
                            AppSettings.SettingKey.INTERSTITIAL_AD_COUNT.setInt(++adTotalCount)
                            AppSettings.SettingKey.smartAdsScenario.setBoolean(false)
                            rDisconnectDialogBinding.actionView.visibility = View.GONE
                            interstitialAd?.show(this@MainActivity)
                            return@setOnClickListener
                        } else AppSettings.SettingKey.INTERSTITIAL_AD_COUNT.setInt(++adTotalCount)
                    }
                } else {
                    // Outside smart mode the interstitial turn works the same way but leaves
                    // smartAdsScenario alone.
                    val showIntDisconnectAd = AppSettings.SettingKey.INT_DIS_ACTIVE.getBoolean()
                    if (showIntDisconnectAd) {
                        var adTotalCount = AppSettings.SettingKey.INTERSTITIAL_AD_COUNT.getInt()
                        if (adTotalCount % 2 == 0) {
                            AppSettings.SettingKey.INTERSTITIAL_AD_COUNT.setInt(++adTotalCount)
                            rDisconnectDialogBinding.actionView.visibility = View.GONE
                            interstitialAd?.show(this@MainActivity)
                            return@setOnClickListener
                        } else AppSettings.SettingKey.INTERSTITIAL_AD_COUNT.setInt(++adTotalCount)
                    }
                }

            }
            // The dialog body is sized to 90% of the screen width before any ad loading starts.
            val width = (resources.displayMetrics.widthPixels * 0.9).toInt()
            dialog.setContentView(rDisconnectDialogBinding.root)
            val lp = rDisconnectDialogBinding.contentView.layoutParams
            lp.width = width
            rDisconnectDialogBinding.contentView.layoutParams = lp
            try {
                if (AppSettings.SettingKey.SHOW_ADMOB_ADS.getBoolean()) {
                    // The dialog's native ad needs ads on, the slot flag on with a non-empty unit,
                    // loading through the VPN, and either a non-Iranian user or
                    // BANNER_NATIVE1_IN_IRAN.
                    val showDisconnectNativeAd =
                        AppSettings.SettingKey.BANNER_NATIVE_ACTIVE_1.getBoolean()
                            && !AppSettings.SettingKey.BANNER_NATIVE_AD_UNIT_1.getString().isNullOrEmpty()
                            && AppSettings.SettingKey.LOAD_ADS_BY_VPN.getBoolean()
                            && (!AppSettings.SettingKey.IS_IRANIAN_USER.getBoolean()
                            || AppSettings.SettingKey.BANNER_NATIVE1_IN_IRAN.getBoolean())
                    if (showDisconnectNativeAd) loadNativeAd()
                    // Through the VPN, the disconnect ads whose flags are on are loaded here, and
                    // their load callbacks enable the button. Otherwise, or with none to load, the
                    // button is enabled now.
                    val loadRewardedDisconnectAd = AppSettings.SettingKey.REW_INT_DIS_ACTIVE.getBoolean()
                            && AppSettings.SettingKey.REWARD_INTERSTITIAL_DIS_CONNECT_AD_UNIT.getString() != null
                    // These checks test only for non-null ad units, unlike the native slot above,
                    // which also rejects empty ones.
                    val loadInterstitialDisconnectAd = AppSettings.SettingKey.INT_DIS_ACTIVE.getBoolean()
                            && AppSettings.SettingKey.INTERSTITIAL_DISCONNECT_AD_UNIT.getString() != null
                    // When loads start here, the button is enabled by whichever load callback
                    // finishes first. If both loads are off or ads do not load through the VPN,
                    // the button is enabled right away in the else branch.
                    if (AppSettings.SettingKey.LOAD_ADS_BY_VPN.getBoolean() && (loadRewardedDisconnectAd || loadInterstitialDisconnectAd)) {
                        if (loadRewardedDisconnectAd) loadRewardedInterstitialDisconnectAd()
                        if (loadInterstitialDisconnectAd) loadInterstitialDisconnectAd()
                    } else {
                        // Applies the same enabled look the load callbacks apply: white text, the
                        // disconnect background, enabled and clickable, and actionView hidden.
                        rDisconnectDialogBinding.mainView.setTextColor(Color.WHITE)
                        rDisconnectDialogBinding.mainView.setBackgroundResource(R.drawable.btn_dis_connect_background)
                        rDisconnectDialogBinding.mainView.isEnabled = true
                        rDisconnectDialogBinding.mainView.isClickable = true
                        rDisconnectDialogBinding.actionView.visibility = View.GONE
                    }
                } else {
                    // With ads off, there is nothing to wait for, so the button is enabled
                    // immediately.
                    rDisconnectDialogBinding.mainView.setTextColor(Color.WHITE)
                    rDisconnectDialogBinding.mainView.setBackgroundResource(R.drawable.btn_dis_connect_background)
                    rDisconnectDialogBinding.mainView.isEnabled = true
                    rDisconnectDialogBinding.mainView.isClickable = true
                    rDisconnectDialogBinding.actionView.visibility = View.GONE
                }
            } catch (e: java.lang.Exception) {
                ErrorLogger.log(logTag, "showDisconnectDialog", e, "load banner")
            }
            // Back cannot close the dialog, so the user must choose, or wait for the auto-dismiss.
            dialog.setCancelable(false)
            dialog.show()
            Log.e("DisconnectDelay", "" + AppSettings.SettingKey.DIS_CONNECT_DELAY.getInt())
            // The delay is in seconds; 5 posts a dismiss after 5000 ms. A value of 0 or below
            // leaves the dialog open until a button is tapped.
            if (AppSettings.SettingKey.DIS_CONNECT_DELAY.getInt() > 0) {
                Handler(Looper.getMainLooper()).postDelayed({
                    showDisconnectDialog.dismiss()
                }, (AppSettings.SettingKey.DIS_CONNECT_DELAY.getInt() * 1000).toLong())
            }
        } catch (e: Exception) {
            ErrorLogger.log(logTag, "showDisconnectDialog", e, "")
        }
    }

    /**
     * Shows the update prompt with the localized UPDATE_TEXT or ENGLISH_UPDATE_TEXT. Only the
     * action button records LAST_UPDATE_TIME, so closing the dialog any other way lets
     * checkAppUpdate show it again on the next creation.
     */
    private fun showUpdateDialog() {
        try {
            // The logged value is the same two-day test as checkAppUpdate: 2·24·60·60·1000 =
            // 172,800,000 ms.
            Log.d(
                "DEVTAG",
                "IS MORE:" + (System.currentTimeMillis() - AppSettings.SettingKey.LAST_UPDATE_TIME.getLong() > 2 * 24 * 60 * 60 * 1000).toString()
            )
            // Records the offered APP_VERSION under SHOWED_APP_VERSION_UPDATE; this class does not
            // read that key back.
            AppSettings.SettingKey.SHOWED_APP_VERSION_UPDATE.setFloat(AppSettings.SettingKey.APP_VERSION.getFloat())
            val dialog = Dialog(this)
            dialog.window?.setDimAmount(0.4f)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val updateDialogBinding = DialogUpdateBinding.inflate(dialog.layoutInflater)

            if (App.languageCode == "fa") {
                updateDialogBinding.contentView.text = AppSettings.SettingKey.UPDATE_TEXT.getString()
            } else {
                updateDialogBinding.contentView.text =
                    AppSettings.SettingKey.ENGLISH_UPDATE_TEXT.getString()
            }
            // A forced update hides the extra and cancel buttons and blocks back and outside taps,
            // so only the update action remains.
            if (AppSettings.SettingKey.FORCE_UPDATE.getBoolean() == true) {
                dialog.setCancelable(false)
                dialog.setCanceledOnTouchOutside(false)
                updateDialogBinding.extraView.visibility = View.GONE
                updateDialogBinding.cancelView.visibility = View.GONE
                dialog.setCancelable(false)
            } else {
                // An optional update can be closed with back but not by tapping outside.
                dialog.setCancelable(true)
                dialog.setCanceledOnTouchOutside(false)
                dialog.setCancelable(true)
            }
            updateDialogBinding.extraView.setOnClickListener {
                dialog.dismiss()
            }
            updateDialogBinding.actionView.setOnClickListener {
                // Opening the store starts the two-day pause before the next prompt.
                AppSettings.SettingKey.LAST_UPDATE_TIME.setLong(System.currentTimeMillis())
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.capravpn.vpnpro")
                )
                startActivity(intent)
                dialog.dismiss()
            }
            updateDialogBinding.cancelView.setOnClickListener {
                dialog.dismiss()
            }
            val width = (resources.displayMetrics.widthPixels * 0.9).toInt()
            dialog.setContentView(updateDialogBinding.root)
            val lp = updateDialogBinding.mainView.layoutParams
            lp.width = width
            updateDialogBinding.mainView.layoutParams = lp
            dialog.show()
        } catch (e: Exception) {
            ErrorLogger.log(logTag, "showUpdateDialog", e, "")
        }
    }

    /**
     * Starts ConnectionTimerService with CONNECTION_TIMER as the starting seconds. A disconnect
     * sets that value to 0, so after a fresh connect the count starts from zero. It does nothing
     * if the intent is not built yet.
     */
    private fun startTimer() {
        try {
            if (this::timerServiceIntent.isInitialized) {
                timerServiceIntent.putExtra(
                    "com.capravpn.vpnpro.timeExtra",
                    AppSettings.SettingKey.CONNECTION_TIMER.getInt()
                )
                startService(timerServiceIntent)
            }
        } catch (e: java.lang.Exception) {
            ErrorLogger.log(logTag, "startTimer", e, "")
        }
    }

    /**
     * Starts the tunnel through V2RayServiceManager, but only if the default MMKV store holds a
     * non-empty SELECTED_SERVER; otherwise it returns and the UI stays in connecting state.
     */
    private fun startV2Ray() {
        try {
            if (mainStorage?.decodeString("SELECTED_SERVER").isNullOrEmpty()) {
                return
            }
            V2RayServiceManager.startV2Ray(this)
        } catch (e: java.lang.Exception) {
            ErrorLogger.log(logTag, "startV2Ray", e, "")
        }
    }

    /**
     * Clears the view's animation and then cancels and resets the shared Animation, so a later
     * startAnimation begins from the start.
     */
    private fun clearConnectingAnimation() {
        binding.ivConnecting.clearAnimation()
        connectingAnimation.cancel()
        connectingAnimation.reset()
    }

    /**
     * Subscribes to the two RxBus events this screen handles. A server pick updates the views and
     * persists the location as JSON with its server index, which is what onCreate reads back to
     * restore a live connection. A proxy-stop request disconnects only while connected.
     */
    private fun subscribeBus() {
        try {
            passServerDataDisposable = RxBus.listen(PassServerData::class.java)
                .subscribe { event: PassServerData ->
                    selectedServerIndex = event.serverIndex
                    selectedLocation = event.location
                    binding.tvLocationName.text = selectedLocation!!.name
                    binding.ivCountryFlag.load(selectedLocation!!.flagUrl)
                    binding.tvServerName.visibility = View.VISIBLE
                    binding.tvServerName.text = selectedLocation!!.servers[selectedServerIndex].name
                    // The saved JSON and index let onCreate rebuild the location views when the
                    // activity is recreated while connected.
                    AppSettings.SettingKey.SELECTED_LOCATION.setString(
                        Gson().toJson(selectedLocation!!)
                    )
                    AppSettings.SettingKey.SELECTED_LOCATION_SERVER_INDEX.setInt(
                        selectedServerIndex
                    )
                }

            // Acts only while CONNECTION_STATUS is false, which here means connected. It stops the
            // tunnel, resets the UI and clears the saved location.
            stopProxyServiceDisposable = RxBus.listen(StopProxyService::class.java)
                .subscribe {
                    if (!AppSettings.SettingKey.CONNECTION_STATUS.getBoolean()) {
                        try {
                            sendBroadcast(Intent("capravpnStopV2rayServiceAndDisconnectIntentFilter"))
                            changeUiStateToDisConnected()
                            AppSettings.SettingKey.SELECTED_LOCATION.setString("")
                        } catch (e: java.lang.Exception) {
                            ErrorLogger.log(logTag, "stopProxyService", e, "")
                        }

                    }
                }
        } catch (e: java.lang.Exception) {
            ErrorLogger.log(logTag, "subscribeBus", e, "")
        }
    }

    /**
     * Builds the five drawer items. Their order fixes the positions setupMenuRecyclerview
     * dispatches on: 0 home, 1 servers, 2 privacy, 3 share, 4 about. Reordering them changes which
     * action a tap runs.
     */
    private fun setupMenu() {
        val menu = arrayListOf(
            DrawerMenuItem(
                R.drawable.ic_home,
                resources.getString(R.string.menu_home)
            ),
            DrawerMenuItem(
                R.drawable.ic_servers,
                resources.getString(R.string.menu_servers)
            ),
            DrawerMenuItem(
                R.drawable.ic_privacy,
                resources.getString(R.string.menu_privacy_policy)
            ),
            DrawerMenuItem(
                R.drawable.ic_share,
                resources.getString(R.string.menu_share_to_friends)
            ),
            DrawerMenuItem(
                R.drawable.ic_about,
                resources.getString(R.string.menu_about_us)
            )
        )
        this.adapter = MenuAdapter(menu)
        binding.rvMenu.adapter = this.adapter
        this.adapter.notifyDataSetChanged()
    }

    /**
     * On network loss, shows an indefinite, text-less snackbar and forces the disconnected UI,
     * which also stops the tunnel. On recovery, only the stored snackbar is dismissed; the
     * connection is not restarted.
     */
    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        try {
            if (!isConnected) {
                // The snackbar is created with a short duration and then switched to indefinite,
                // so it stays until the recovery callback dismisses it.
                val snackbar = Snackbar.make(findViewById<View>(R.id.drawer_layout)!!, "", Snackbar.LENGTH_SHORT)
                networkSnackbar = snackbar
                snackbar.duration = Snackbar.LENGTH_INDEFINITE
                snackbar.show()
            } else networkSnackbar?.dismiss()
        } catch (e: Exception) {
            ErrorLogger.log(logTag, "showNetworkMessage", e, "")
        }
        try {
            if (!isConnected) changeUiStateToDisConnected()
        } catch (e: java.lang.Exception) {
            ErrorLogger.log(logTag, "onNetworkConnectionChanged", e, "")
        }
    }

    /**
     * Shows the elapsed seconds from each timer broadcast; a missing extra shows 00:00:00.
     */
    private val updateTime: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                timerSeconds = intent.getIntExtra("com.capravpn.vpnpro.timeExtra", 0)
                binding.tvTimer.text = String.format(
                    "%02d:%02d:%02d",
                    timerSeconds % 86400 / 3600,
                    timerSeconds % 3600 / 60,
                    timerSeconds % 60
                )
            } catch (e: java.lang.Exception) {
                ErrorLogger.log(logTag, "onReceive", e, "updateTime BroadcastReceiver")
            }
        }
    }
    /**
     * Both lazy stores open the default MMKV. mainStorage is read for SELECTED_SERVER and
     * settingsStorage for pref_mode.
     */
    private val mainStorage by lazy<MMKV?> { MMKV.defaultMMKV() }
    private val settingsStorage by lazy<MMKV?> { MMKV.defaultMMKV() }

    /**
     * Shows the current speeds from the service's broadcast. A missing extra throws on the
     * non-null assertion, and the exception is logged.
     */
    private val updateSpeedPublish: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                downloadSpeedText = intent.getStringExtra("downloadSpeedText")!!
                uploadSpeedText = intent.getStringExtra("uploadSpeedText")!!
                // Keeps the text after the marker character, then trims it and removes all spaces.
                // A text whose marker is followed by " 1.2 KB/s" becomes "1.2KB/s". Without the
                // marker, indexOf gives -1, so the whole text is used.
                val download =
                    downloadSpeedText.substring(downloadSpeedText.indexOf("\u2193") + 1, downloadSpeedText.length).trim()
                        .replace(
                            " ",
                            ""
                        )
                val upload = uploadSpeedText.substring(uploadSpeedText.indexOf("\u2191") + 1, uploadSpeedText.length).trim()
                    .replace(" ", "")
                binding.speedLayout.tvUploadSpeed.text = upload
                binding.speedLayout.tvDownloadSpeed.text = download
            } catch (e: java.lang.Exception) {
                ErrorLogger.log(
                    logTag,
                    "onReceive",
                    e,
                    "updateSpeedPublish BroadcastReceiver"
                )
            }
        }
    }

    /**
     * Handles every stop broadcast. It zeroes CONNECTION_TIMER, marks the state disconnected and
     * resets the UI, which in turn calls disConnectV2ray.
     */
    private val stopV2rayServiceAndDisconnect: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                AppSettings.SettingKey.CONNECTION_TIMER.setInt(0)
                AppSettings.SettingKey.CONNECTION_STATUS.setBoolean(true)
                changeUiStateToDisConnected()
            } catch (e: java.lang.Exception) {
                ErrorLogger.log(
                    logTag,
                    "onReceive",
                    e,
                    "stopV2rayServiceAndDisconnect BroadcastReceiver"
                )
            }
        }
    }

    /**
     * Runs when the tunnel reports a start. With ads off, the connected UI appears after 1000 ms.
     * If ads load before the VPN, it appears at once. When ads load through the VPN, the device
     * needs a cellular, Wi-Fi or Ethernet transport and the view model must be running; then
     * ConnectingActivity is shown for a connect ad, or the UI switches to connected, or, while
     * paused, the tunnel is stopped.
     */
    private val startV2rayServiceAndShowNotificationIntentFilter: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                // Connected is recorded first, so later steps and other screens see the live state
                // even if the UI step is skipped.
                AppSettings.SettingKey.CONNECTION_STATUS.setBoolean(false)
                if (AppSettings.SettingKey.SHOW_ADMOB_ADS.getBoolean()) {
                    if (AppSettings.SettingKey.LOAD_ADS_BY_VPN.getBoolean()) {
                        var hasInternet = false
                        val connectivityManager =
                            getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
                        val networkCapabilities: NetworkCapabilities?
                        val activeNetwork = connectivityManager.activeNetwork
                        if (activeNetwork != null) {
                            try {
                                networkCapabilities =
                                    connectivityManager.getNetworkCapabilities(activeNetwork)
                                // A missing capabilities object throws on the non-null assertion.
                                // The empty catch leaves hasInternet false, so the connected UI is
                                // not shown.
                                hasInternet = if (networkCapabilities!!.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                ) true
                                else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                ) true
                                else networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                            } catch (e: java.lang.Exception) {
                            }
                        }
                        // With no usable transport, or isRunning not true, this receiver changes
                        // no UI and leaves the status as connected.
                        if (hasInternet && rMainViewModel.isRunning.value == true) {
                            if (!isPaused) {
                                if (isInterstitialConnectAdEnabled() || isRewardInterstitialConnectAdEnabled()) {
                                    val intent1 = Intent(this@MainActivity, ConnectingActivity::class.java)
                                    // The "Config" extra is added only when a location is
                                    // selected; ConnectingActivity may then get no address.
                                    if (selectedLocation != null) intent1.putExtra(
                                        "Config",
                                        selectedLocation!!.servers[selectedServerIndex].address
                                    )
                                    startActivity(intent1)
                                } else {
                                    AppSettings.SettingKey.IS_CONNECTING_ACTIVITY_NOT_SEEN.setBoolean(true)
                                    changeUiStateToConnected()
                                }
                            } else {
                                // While paused, a connect ad cannot be shown, so the fresh
                                // connection is stopped instead.
                                val stopV2rayServiceAndDisconnectIntent = Intent("capravpnStopV2rayServiceAndDisconnectIntentFilter")
                                sendBroadcast(stopV2rayServiceAndDisconnectIntent)
                            }
                        }
                    } else if (!AppSettings.SettingKey.LOAD_ADS_BY_VPN.getBoolean()) {
                        changeUiStateToConnected()
                    }
                } else {
                    // The one-second delay applies only when ads are off.
                    Handler(Looper.getMainLooper()).postDelayed(
                        {
                            changeUiStateToConnected()
                        }, 1000
                    )
                }
            } catch (e: java.lang.Exception) {
                ErrorLogger.log(logTag, "onReceive", e, "startV2rayServiceAndShowNotificationIntentFilter BroadcastReceiver")
            }
        }
    }

    /**
     * Only switches the UI to connected; the status and the tunnel are unchanged.
     */
    val changeUiStateToConnectedBroadCastIntentFilter: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            changeUiStateToConnected()
        }
    }

    /**
     * Starts the tunnel for a connection that ConnectingActivity was opened for.
     */
    val connectV2rayBroadCastIntentFilter: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            connectV2ray()
        }
    }

    /**
     * The log label below names the stop receiver but comes from this handler.
     */
    val checkConnectActivitySeenIntentFilter: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                stopV2rayIfAppInBackground()
            } catch (e: java.lang.Exception) {
                ErrorLogger.log(
                    logTag,
                    "onReceive",
                    e,
                    "stopV2rayServiceAndDisconnect BroadcastReceiver"
                )
            }
        }
    }

    /**
     * Wraps the base context in a configuration using App.languageCode, and also sets that locale
     * as the JVM default. If newBase or its configuration is null, the unchanged context is
     * attached.
     */
    override fun attachBaseContext(newBase: Context?) {
        val currentLanguageCode = App.languageCode
        val localeToSwitchTo = Locale(currentLanguageCode)
        Locale.setDefault(localeToSwitchTo)
        val localeUpdatedContext =
            newBase?.resources?.configuration?.run {
                setLocale(localeToSwitchTo)
                newBase.createConfigurationContext(this)
            }
        super.attachBaseContext(localeUpdatedContext ?: newBase)
    }


    /**
     * Builds the screen, registers receivers, restores a live connection from settings and applies
     * smart-mode window settings. The order matters: the binding is inflated before any view
     * access, and connectingAnimation is loaded before the restore path can call
     * changeUiStateToConnected. Everything runs in one try, so an exception skips all remaining
     * steps and is only logged.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            // Built before anything else so startTimer and resetTimer find it initialized.
            timerServiceIntent = Intent(applicationContext, ConnectionTimerService::class.java)
            _binding = ActivityMainBinding.inflate(layoutInflater)
            // A window feature must be requested before the content is set; smart mode below API
            // 30 drops the title here and goes full screen further down.
            if (AppSettings.SettingKey.SMART_ACTIVE.getBoolean() && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(binding.root)
            // Cleared on each creation; it becomes true again only on a connect path that skips
            // ConnectingActivity.
            AppSettings.SettingKey.IS_CONNECTING_ACTIVITY_NOT_SEEN.setBoolean(false)
            // mMsgReceiver is registered here rather than in registerReceivers, and it is
            // unregistered in onDestroy like the rest.
            ContextCompat.registerReceiver(
                this,
                mMsgReceiver,
                IntentFilter("com.capravpn.vpnpro.action.activity"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            try {
                // Only API 26 leaves the orientation unspecified; every other level is locked to
                // portrait.
                requestedOrientation = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                } else {
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            } catch (e: java.lang.Exception) {
                ErrorLogger.log(logTag, "OnCreate", e, "")
            }
            // When both flags are set, a non-cancelable list offers the two entries and passes the
            // tapped index, 0 or 1, to onLanguageSelected. The notification permission is
            // requested only on the other path.
            if (AppSettings.SettingKey.LANGUAGE_SELECTED.getBoolean() && AppSettings.SettingKey.IS_IRANIAN_USER.getBoolean()) {
                val languages = arrayOf(
                    "English - \u0627\u0646\u06af\u0644\u06cc\u0633\u06cc",
                    "Persian - \u0641\u0627\u0631\u0633\u06cc"
                )
                val builder = AlertDialog.Builder(this)
                builder.setTitle("\u0627\u0646\u062a\u062e\u0627\u0628 \u0632\u0628\u0627\u0646")
                builder.setItems(languages) { _, which ->
                    onLanguageSelected(which)
                }
                builder.setCancelable(false)
                builder.show()
            } else askNotificationPermission()

            initViews()
            // Same transport test as the started receiver: cellular, Wi-Fi or Ethernet counts as
            // internet. Without one, Firebase is not set up and a toast asks the user to check the
            // connection.
            var hasInternet = false
            val connectivityManager =
                getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkCapabilities: NetworkCapabilities?
            val activeNetwork = connectivityManager.activeNetwork
            if (activeNetwork != null) {
                try {
                    networkCapabilities =
                        connectivityManager.getNetworkCapabilities(activeNetwork)
                    hasInternet = if (networkCapabilities!!.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    ) true
                    else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    ) true
                    else networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                } catch (e: java.lang.Exception) {
                }
            }
            if (hasInternet) {
                initFireBase()
            } else {
                Toast.makeText(
                    this,
                    getString(R.string.toast_check_internet_connection),
                    Toast.LENGTH_LONG
                ).show()
            }
            try {
                val assetsPath = Utils.getAssetPath(this)
                // Both jobs run on the IO dispatcher in lifecycleScope, so they are cancelled with
                // the activity. The surrounding catch sees only failures to launch; exceptions
                // inside the coroutine go to the scope.
                lifecycleScope.launch(Dispatchers.IO) {
                    Utils.copyAssets(this@MainActivity, assetsPath)
                }
            } catch (e: java.lang.Exception) {
                ErrorLogger.log(logTag, "copyAssets", e, "")
            }
            try {
                lifecycleScope.launch(Dispatchers.IO) {
                    Utils.migrateLegacy(this@MainActivity)
                }
            } catch (e: java.lang.Exception) {
                ErrorLogger.log(logTag, "migrateLegacy", e, "")
            }
            // The bus subscriptions and receivers are set up before the restore below, so events
            // arriving during the restore are handled.
            subscribeBus()
            registerReceivers()
            setupMenuRecyclerview()
            initViewModel()
            connectingAnimation = AnimationUtils.loadAnimation(
                this,
                R.anim.scale_animation
            )
            // Only while connected is the saved location parsed and shown. The server name comes
            // from the stored index, while the selectedServerIndex field keeps its current value.
            if (!AppSettings.SettingKey.CONNECTION_STATUS.getBoolean()) {
                selectedLocation = Gson().fromJson(
                    AppSettings.SettingKey.SELECTED_LOCATION.getString(),
                    LocationModel::class.java
                )
                binding.tvLocationName.text = selectedLocation!!.name
                binding.ivCountryFlag.load(selectedLocation!!.flagUrl) {
                    crossfade(true)
                    placeholder(R.drawable.ic_flag_default)
                    error(R.drawable.ic_flag_default)
                }
                binding.tvServerName.visibility = View.VISIBLE
                binding.tvServerName.text =
                    selectedLocation!!.servers[AppSettings.SettingKey.SELECTED_LOCATION_SERVER_INDEX.getInt()].name
                // Restarts the timer from CONNECTION_TIMER and sends the connected messages to the
                // service.
                changeUiStateToConnected()
            }

            if (AppSettings.SettingKey.SMART_ACTIVE.getBoolean()) {
                try {
                    val intent = Intent()
                    intent.action = "com.capravpn.vpnpro.action.service"
                    intent.setPackage("com.capravpn.vpnpro")
                    // Smart mode sends key 9990 on the service action before the bars are hidden.
                    intent.putExtra("key", 9990)
                    intent.putExtra("content", "" as Serializable)
                    sendBroadcast(intent)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
                // In smart mode the system bars are hidden. API 30 and later use the insets
                // controller; older versions use the full-screen window flag (their title was
                // dropped before setContentView).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    window.decorView.windowInsetsController?.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    window.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }
            } else {
                // Outside smart mode, onPause has nothing to stop, so the flag starts set.
                smartDisconnected = true
            }

            // Counts each creation of this activity, including recreations.
            AppSettings.SettingKey.APP_LAUNCH_COUNT.setInt(AppSettings.SettingKey.APP_LAUNCH_COUNT.getInt() + 1)
            checkAppUpdate()
        } catch (e: java.lang.Exception) {
            ErrorLogger.log(logTag, "onCreate", e, "")
        }
    }

    /**
     * Releases what onCreate and onResume set up: the bus subscriptions, the binding, the held
     * ads, and the nine receivers registered with this activity. After this, binding throws for
     * any late callback.
     */
    override fun onDestroy() {
        if (!passServerDataDisposable.isDisposed) {
            passServerDataDisposable.dispose()
        }
        if (!stopProxyServiceDisposable.isDisposed) {
            stopProxyServiceDisposable.dispose()
        }
        _binding = null
        rewardedInterstitialAd = null
        interstitialAd = null
        // Only the last native ad held in each field is destroyed.
        bannerNativeAd1?.destroy()
        bannerNativeAd2?.destroy()
        // Each unregister throws if its receiver was never registered, so these lines rely on
        // onCreate having reached registerReceivers.
        unregisterReceiver(updateTime)
        unregisterReceiver(updateSpeedPublish)
        unregisterReceiver(stopV2rayServiceAndDisconnect)
        unregisterReceiver(connectivityReceiver)
        unregisterReceiver(startV2rayServiceAndShowNotificationIntentFilter)
        unregisterReceiver(changeUiStateToConnectedBroadCastIntentFilter)
        unregisterReceiver(connectV2rayBroadCastIntentFilter)
        unregisterReceiver(checkConnectActivitySeenIntentFilter)
        unregisterReceiver(mMsgReceiver)
        super.onDestroy()
    }

    /**
     * Leaving the screen ends smart mode once: unless smartDisconnected is set, it sends a stop
     * and clears SMART_ACTIVE. isPaused is set afterwards whatever happened.
     */
    override fun onPause() {
        super.onPause()
        if (!smartDisconnected) {
            if (AppSettings.SettingKey.SMART_ACTIVE.getBoolean()) {
                sendBroadcast(Intent("capravpnStopV2rayServiceAndDisconnectIntentFilter"))
                AppSettings.SettingKey.SMART_ACTIVE.setBoolean(false)
                smartDisconnected = true
            }
        }
        isPaused = true
    }


    /**
     * Refreshes the view model, takes over the static connectivity listener, and loads the
     * main-screen native ad when every condition holds. Otherwise it hides the ad container.
     * IronSource is notified last, and isPaused is cleared at the end.
     */
    override fun onResume() {
        super.onResume()
        rMainViewModel.refresh()

        // Register this activity as the network connection listener
        ConnectivityReceiver.connectivityReceiverListener = this@MainActivity

        // admob
        val loadNativeAd = AppSettings.SettingKey.SHOW_ADMOB_ADS.getBoolean()
                && !AppSettings.SettingKey.BANNER_NATIVE_AD_UNIT_2.getString()
            .isNullOrEmpty() && AppSettings.SettingKey.BANNER_NATIVE_ACTIVE_2.getBoolean() && (!AppSettings.SettingKey.LOAD_ADS_BY_VPN.getBoolean() || !AppSettings.SettingKey.CONNECTION_STATUS.getBoolean()) && (!AppSettings.SettingKey.IS_IRANIAN_USER.getBoolean() || AppSettings.SettingKey.BANNER_NATIVE2_IN_IRAN.getBoolean())
                && !AppSettings.SettingKey.SHOW_PERSONAL_ADS.getBoolean()
        // The main ad needs ads on, a non-empty BANNER_NATIVE_AD_UNIT_2 with its flag on, loading
        // before the VPN or an active connection, a non-Iranian user or BANNER_NATIVE2_IN_IRAN,
        // and SHOW_PERSONAL_ADS off.
        if (loadNativeAd) {
            try {
                val adUnitId = AppSettings.SettingKey.BANNER_NATIVE_AD_UNIT_2.getString()!!
                val builder = AdLoader.Builder(this, adUnitId)
                // A new loader runs on every resume; each loaded ad replaces bannerNativeAd2 and
                // fills binding.adLayout.
                builder.forNativeAd { nativeAd ->
                    bannerNativeAd2 = nativeAd
                    populateNativeAdView(nativeAd, binding.adLayout)
                }
                val videoOptions = VideoOptions.Builder()
                    .setStartMuted(true)
                    .build()
                val adOptions = NativeAdOptions.Builder()
                    .setVideoOptions(videoOptions)
                    .build()
                builder.withNativeAdOptions(adOptions)
                // Unlike the dialog loader, this one reports through MainNativeAdListener.
                val adLoader = builder.withAdListener(MainNativeAdListener())
                    .build()
                adLoader.loadAd(AdManagerAdRequest.Builder().build())

                val bundle = Bundle()
                bundle.putString("label", "NativeBanner")
                bundle.putString("detail", "Sending load request for native banner in main page")
                FirebaseAnalytics.getInstance(App.appContext).logEvent("NatMainReqloadAd50.3", bundle)
            } catch (e: java.lang.Exception) {
                ErrorLogger.log(logTag, "initNativeBanner", e, "")
            }
        } else {
            // The container is only hidden here; this method never sets it back to visible.
            binding.nativeAdContainer.visibility = View.GONE
        }
        IronSource.onResume(this)
        isPaused = false
    }

    /**
     * Shows the update dialog when the stored APP_VERSION is above 50.3 and more than two days
     * have passed since LAST_UPDATE_TIME. For example, 50.4 with a last update three days ago
     * shows it. A null APP_VERSION throws on the assertion and is only logged.
     */
    private fun checkAppUpdate() {
        try {
            val shouldShowUpdateDialog = "50.3".toFloat() < AppSettings.SettingKey.APP_VERSION.getFloat()!!

            if (shouldShowUpdateDialog && System.currentTimeMillis() - AppSettings.SettingKey.LAST_UPDATE_TIME.getLong() > 2 * 24 * 60 * 60 * 1000) {
                showUpdateDialog()
            }
        } catch (e: Exception) {
            ErrorLogger.log(logTag, "checkAppUpdate", e, "")
        }
    }

    /**
     * Stops the tunnel when another screen reports that ConnectingActivity was not reached. Smart
     * mode is exempt. No stop is sent when the top task is ConnectingActivity, when it was skipped
     * on purpose, or when ads are off.
     */
    private fun stopV2rayIfAppInBackground() {
        if (AppSettings.SettingKey.SMART_ACTIVE.getBoolean()) return
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // getRunningTasks(1) asks for at most one task. An empty or null list counts as not being
        // on ConnectingActivity.
        val taskInfo = am.getRunningTasks(1)
        val isConnectingActivity = if (!taskInfo.isNullOrEmpty()) taskInfo[0].topActivity?.className.equals(ConnectingActivity::class.java.name) else false
        if (!isConnectingActivity && !AppSettings.SettingKey.IS_CONNECTING_ACTIVITY_NOT_SEEN.getBoolean() && AppSettings.SettingKey.SHOW_ADMOB_ADS.getBoolean()) sendBroadcast(Intent("capravpnStopV2rayServiceAndDisconnectIntentFilter"))
    }

    /**
     * Zeroes CONNECTION_TIMER, marks the status disconnected, and asks Utils to stop the tunnel.
     * changeUiStateToDisConnected calls it, so every UI disconnect also stops the tunnel.
     */
    private fun disConnectV2ray() {
        try {
            AppSettings.SettingKey.CONNECTION_TIMER.setInt(0)
            AppSettings.SettingKey.CONNECTION_STATUS.setBoolean(true)
            Utils.stopV2ray(this)
        } catch (e: java.lang.Exception) {
            ErrorLogger.log(logTag, "disConnectV2ray", e, "")
        }
    }

    /**
     * Starts the tunnel according to pref_mode, defaulting to "VPN". In VPN mode, a null
     * VpnService.prepare result means permission is already held, so the tunnel starts at once;
     * otherwise the system consent screen opens and the launcher starts the tunnel on RESULT_OK.
     * Other modes start directly.
     */
    private fun connectV2ray() {
        try {
            val mode = settingsStorage?.decodeString("pref_mode") ?: "VPN"
            if (mode == "VPN") {
                val intent = VpnService.prepare(this@MainActivity)
                if (intent == null) startV2Ray()
                else vpnPermissionLauncher.launch(intent)
            } else {
                startV2Ray()
            }
        } catch (e: java.lang.Exception) {
            ErrorLogger.log(logTag, "connectV2ray", e, "")
        }
    }

    /**
     * From API 33, requests the notification permission only when it is not granted and no
     * rationale is due. When a rationale is due, nothing is shown and no request is made.
     */
    private fun askNotificationPermission() {
        try {
            // This is only necessary for API level >= 33 (TIRAMISU)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                } else {
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        } catch (e: java.lang.Exception) {
            ErrorLogger.log(logTag, "askNotificationPermission", e, "")
        }
    }

    /**
     * Registered as a field initializer, so it exists before the activity starts, which the
     * Activity Result API requires. A refused consent leaves the UI in connecting state.
     */
    private val vpnPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                startV2Ray()
            }
        }

    /**
     * The notification permission result is ignored.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    /**
     * Creates the analytics instance and fetches the FCM token only to log a failed fetch; the
     * token itself is not used here.
     */
    private fun initFireBase() {
        try {
            FirebaseAnalytics.getInstance(this)
            FirebaseMessaging.getInstance()
                .token
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        task.exception?.let {
                            ErrorLogger.log(logTag, "initFireBase", it, "Fetching FCM registration token failed")
                        }
                    }
                }
        } catch (e: java.lang.Exception) {
            ErrorLogger.log(logTag, "initFireBase", e, "FirebaseMessaging.getInstance()")
        }
    }

    /**
     * Sets static view content and attaches every click handler on the main screen. The connect
     * and servers buttons act only while CONNECTION_STATUS is true, that is, not connected. The
     * stop button, the connecting icon and, in most builds, the state icon open the disconnect
     * dialog.
     */
    private fun initViews() {
        try {
            binding.ivLogo.setImageResource(R.drawable.ic_splash_logo_capra)
            binding.btnLanguage.visibility = View.GONE
            initViewsBasedOnSelectedLanguage()
            // The version label uses the same 50.3 number that checkAppUpdate compares against.
            binding.tvVersion.text = resources.getString(R.string.txt_version) + " 50.3"
            binding.menuHeader.ivLanguage.visibility = View.VISIBLE
            binding.menuHeader.ivClose.visibility = View.GONE
            binding.ivCountryFlag.load(R.drawable.ic_flag_default) {
                try {
                    crossfade(true)
                    placeholder(R.drawable.ic_flag_default)
                    error(R.drawable.ic_flag_default)
                } catch (e: Exception) {
                    ErrorLogger.log(logTag, "initViews", e, "ivCountryFlag.load")
                }
            }
            // While disconnected, a tap starts connecting, and a second tap during the attempt
            // offers to cancel it. Taps while connected do nothing.
            binding.btnConnect.setOnClickListener {
                if (AppSettings.SettingKey.CONNECTION_STATUS.getBoolean()) {
                    if (!isConnecting) {
                        changeUiStateToConnecting()
                    } else {
                        showCancelConnectionDialog()
                    }
                }
            }
            binding.ivMenu.setOnClickListener {
                binding.root.openDrawer(binding.drawerMenu)
            }
            // Marking smartDisconnected before opening the server list keeps the following onPause
            // from ending smart mode.
            binding.btnServers.setOnClickListener {
                if (AppSettings.SettingKey.CONNECTION_STATUS.getBoolean()) {
                    if (AppSettings.SettingKey.SMART_ACTIVE.getBoolean()) {
                        smartDisconnected = true
                    }
                    val intent = Intent(this, ServerActivity::class.java)
                    startActivity(intent)
                }
            }
            binding.btnStop.setOnClickListener {
                showDisconnectDialog()
            }
            // In the one flavor named here, the state icon has no handler; a separate disconnect
            // button stops at once with no dialog and no disconnect ad.
            if (BuildConfig.FLAVOR != "glidevpn") {
                binding.ivConnectionState.setOnClickListener {
                    showDisconnectDialog()
                }
            } else {
                binding.btnDisconnect.setOnClickListener {
                    changeUiStateToDisConnected()
                    sendBroadcast(Intent("capravpnStopV2rayServiceAndDisconnectIntentFilter"))
                }
            }
            binding.ivConnecting.setOnClickListener {
                showDisconnectDialog()
            }
            binding.btnLanguage.setOnClickListener {
                showLanguageDialog(this)
            }
        } catch (e: java.lang.Exception) {
            ErrorLogger.log(logTag, "initViews", e, "")
        }
    }

    /**
     * Back sends the task to the background instead of finishing, so the activity, its receivers
     * and the timer display stay alive.
     */
    override fun onBackPressed() {
        moveTaskToBack(true)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Earning a reward from the rewarded disconnect ad has no effect in this class.
     */
    override fun onUserEarnedReward(rewardItem: RewardItem) {
    }

    /**
     * Switches the views to connected and restarts the timer service from CONNECTION_TIMER. It
     * always sends key 9993 on the service action. Key 6 is sent only when the status is
     * connected, isRunning is not false (so null counts) and a location is selected. It can be
     * called from several receivers, so repeated calls just repeat these steps.
     */
    private fun changeUiStateToConnected() {
        try {
            isConnecting = false
            // Reset before start, so a running timer service is stopped and restarted rather than
            // left running.
            resetTimer()
            startTimer()
            try {
                val intent = Intent()
                intent.action = "com.capravpn.vpnpro.action.service"
                intent.setPackage("com.capravpn.vpnpro")
                intent.putExtra("key", 9993)
                intent.putExtra("content", "" as Serializable)
                sendBroadcast(intent)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            binding.tvTimer.visibility = View.VISIBLE
            if (BuildConfig.FLAVOR != "glidevpn") {
                binding.ivConnectionState.visibility = View.VISIBLE
                binding.ivConnecting.visibility = View.GONE
            }
            binding.speedLayout.root.visibility = View.VISIBLE
            binding.tvConnectionStatus.text = getString(R.string.connected)
            binding.tvConnectionStatus.setTextColor(Color.GREEN)

            if (App.languageCode == "fa") {
                binding.ivConnectionState.setImageResource(R.drawable.ic_connected_fa)
            } else {
                binding.ivConnectionState.setImageResource(R.drawable.ic_connected)
            }
            // connectingAnimation may not be loaded yet when onCreate restores a connection, hence
            // the isInitialized check.
            if (this::connectingAnimation.isInitialized && connectingAnimation.hasStarted()) {
                clearConnectingAnimation()
            }

            if (!AppSettings.SettingKey.CONNECTION_STATUS.getBoolean() && rMainViewModel.isRunning.value != false) {
                if (selectedLocation != null) {
                    try {
                        val intent = Intent()
                        intent.action = "com.capravpn.vpnpro.action.service"
                        intent.setPackage("com.capravpn.vpnpro")
                        intent.putExtra("key", 6)
                        intent.putExtra("content", "" as Serializable)
                        sendBroadcast(intent)
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            ErrorLogger.log(logTag, "changeUiStateToConnected", e, "")
        }
    }

    /**
     * Resets everything a connection set up. It clears the selected location and its views, stops
     * the tunnel through disConnectV2ray, zeroes the timer and stops the animation, then shows the
     * disconnected icon and status. Because the location is cleared, the next connection needs a
     * new server pick. An exception in the first group is logged, and the tunnel stop still runs.
     */
    private fun changeUiStateToDisConnected() {
        try {
            isConnecting = false
            try {
                // Clearing this means changeUiStateToConnecting can no longer build the
                // ConnectingActivity extra until a PassServerData event arrives.
                selectedLocation = null
                binding.tvLocationName.text = getString(R.string.txt_connect_to_server)
                binding.tvServerName.visibility = View.GONE
                binding.ivCountryFlag.load(getDrawable(R.drawable.ic_flag_default)) {
                    crossfade(true)
                    placeholder(R.drawable.ic_flag_default)
                    error(R.drawable.ic_flag_default)
                }
            } catch (e: java.lang.Exception) {
                ErrorLogger.log(logTag, "changeUiStateToDisConnected", e, "clear selected server")
            }
            // Every call writes the disconnected status and zero timer to settings, even when no
            // tunnel was running.
            disConnectV2ray()
            resetTimer()
            // connectingAnimation must already be loaded here; otherwise the outer catch logs the
            // error and the remaining view updates are skipped.
            clearConnectingAnimation()

            if (App.languageCode == "fa") {
                binding.ivConnectionState.setImageResource(R.drawable.ic_disconnected_fa)
            } else {
                binding.ivConnectionState.setImageResource(R.drawable.ic_disconnected)
            }
            binding.tvConnectionStatus.text = getString(R.string.connection_not_connected)
            binding.tvConnectionStatus.setTextColor(getColor(R.color.colorPrimary))
            binding.tvTimer.visibility = View.GONE
            if (BuildConfig.FLAVOR != "glidevpn") {
                binding.ivConnectionState.visibility = View.VISIBLE
            }
            binding.ivConnecting.visibility = View.GONE
            binding.speedLayout.root.visibility = View.GONE
        } catch (e: java.lang.Exception) {
            ErrorLogger.log(logTag, "changeUiStateToDisConnected", e, "")
        }
    }

}

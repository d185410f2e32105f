/*
 * Shows a web page whose address comes from a line request started in onCreate, which picks the
 * single-line or multi-line helper from AppTestApp.singleLine and runs it on a background
 * executor. onCreate also reopens the last cached URL if it was accessed within 24 hours.
 * loadContent checks connectivity, sets up the loading indicator and starts the OpenInstall lookup
 * once per screen, or shows a retry dialog when offline. loadUrl builds the final address and
 * hands it to the base class through launchUrl and loadLaunchUrl.
 */
package prod.apptest.com.activity

import web.BaseWebActivity
import web.DialogAction
import web.DispatchAction
import web.RequestCallback
import web.UiAction

import request.MultiLineRequest
import request.SingleLineRequest

import tasks.TaskExecutors
import tasks.TaskRunner

import logging.AppLog

import dialog.DialogBuilder

import text.TextChecks
import text.TextJoiner

import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager

import com.fm.openinstall.OpenInstall
import com.hjq.toast.ToastUtils

import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor

import prod.apptest.com.AppTestApp
import prod.apptest.com.R

class X5_Activity : BaseWebActivity() {
    @JvmField
    var loadStarted = false
    @JvmField
    var cachedUrl: String? = null
    @JvmField
    var dialogShown = false
    /**
     * Both branches do the same steps and differ only in the helper class, the callback code (0 or
     * 1) and the DispatchAction code (4 or 3).
     */
    fun requestLine(latch: CountDownLatch?) {
        if (AppTestApp.singleLine) {
            val helper = SingleLineRequest(this, latch)
            val callback = RequestCallback(this, latch, 0)
            val activity = helper.activityRef.get()
            // The toast is skipped if the helper's activity reference is gone or that activity is
            // finishing or destroyed.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                ToastUtils.show(activity.getResources().getText(R.string.other_install_api_request))
            }
            var executor : Executor = SingleLineRequest.executor
            // The shared executor is replaced by the fallback one unless it is allowed
            if (!TaskRunner.allowSharedExecutor && executor === TaskExecutors.shared) {
                executor = TaskRunner.fallbackExecutor
            }
            // The callback runs on the helper's callbackExecutor, not on the executor that ran the
            // request.
            TaskRunner.submit(executor, DispatchAction(helper, 4)).whenDone(callback, SingleLineRequest.callbackExecutor)
        } else {
            val helper = MultiLineRequest(this, latch)
            val callback = RequestCallback(this, latch, 1)
            val activity = helper.activityRef.get()
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                ToastUtils.show(activity.getResources().getText(R.string.other_install_api_request))
            }
            var executor : Executor = MultiLineRequest.executor
            if (!TaskRunner.allowSharedExecutor && executor === TaskExecutors.shared) {
                executor = TaskRunner.fallbackExecutor
            }
            TaskRunner.submit(executor, DispatchAction(helper, 3)).whenDone(callback, MultiLineRequest.callbackExecutor)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_x5
    }

    override fun getViewId(): Int {
        return R.id.webContainer
    }

    override fun shouldUseLocalPage(): Boolean {
        return AppTestApp.singleLine
    }

    override fun isTitleBarEnabled(): Boolean {
        return true
    }

    override fun isFullScreenEnabled(): Boolean {
        return true
    }

    override fun isNetworkRequired(): Boolean {
        return false
    }

    override fun isSwipeRefreshEnabled(): Boolean {
        return false
    }

    override fun isBackEnabled(): Boolean {
        return true
    }

    override fun isLoadingVisible(): Boolean {
        return true
    }



    override fun loadContent(isNetworkConnected: Boolean) {
        loadingIndicator.prepare()
        val resources = getResources()
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val activeNetworkInfo: NetworkInfo? = connectivityManager?.getActiveNetworkInfo()
        // With no active network this posts UiAction 4 and opens the retry dialog with a latch
        // that is already at zero. It then falls through: loadStarted was just cleared, so the
        // isNetworkConnected branch below still runs.
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnectedOrConnecting()) {
            loadStarted = false
            handler.post(UiAction(this,4) )
            showRetryDialog(CountDownLatch(0))
        }
        // loadStarted belongs to this screen. Once it is set, later calls stop here until the
        // no-network path resets it.
        if (loadStarted) {
            return
        }
        if (isNetworkConnected) {
            loadStarted = true
            ToastUtils.show(resources.getText(R.string.runing))
            val indicator = loadingIndicator
            indicator.style = 2L
            indicator.message = getResources().getText(R.string.loading) as String

            // Any running animation is stopped before the new style is applied to the indicator.
            indicator.animation.cancel()

            indicator.applyStyle()
            indicator.progressView.setDrawDynamic(indicator.drawDynamic)
            indicator.progressView.setVisibility(View.VISIBLE)
            // message was just set from a string resource, so the GONE branch is reached only if
            // that value is null.
            if (indicator.message != null) {
                indicator.messageView.setVisibility(View.VISIBLE)
                indicator.messageView.setText(indicator.message)
            } else {
                indicator.messageView.setVisibility(View.GONE)
            }
            this.getWindow().setBackgroundDrawableResource(R.drawable.image_loading)

            // The lookup runs only when the key is not the literal "0"; the same check guards
            // OpenInstall.init in onCreate.
            if (AppTestApp.openInstallKey != "0") {
                OpenInstall.getInstall( DispatchAction(this,1) )
            }
        } else {
            handler.post(UiAction(this,4) )
            showRetryDialog(CountDownLatch(0))
        }
    }

    fun showRetryDialog(latch: CountDownLatch?) {
        if (isFinishing() || dialogShown) return
        dialogShown = true
        val r = getResources()
        val dialog = DialogBuilder(this)
        val params = dialog.params
        params.iconId = android.R.drawable.ic_delete
        params.title = r.getString(R.string.network_failed)
        params.message = r.getString(R.string.network_required)
        // The dialog cannot be cancelled, so only the retry button, whose DialogAction receives
        // the latch, closes it.
        params.cancelable = false
        val listener = DialogAction(this, latch, 1)
        params.positiveText = params.context.getText(R.string.dialog_retry)
        params.positiveListener = listener
        dialog.create().show()
    }

    fun loadUrl(url: String?, latch: CountDownLatch?) {
        // A null or empty URL opens the retry dialog instead of loading anything.
        if (TextChecks.isEmpty(url)) {
            showRetryDialog(latch)
            return
        }
        // onCreate already loads the cached URL when it is recent, so the same address is not
        // loaded again.
        if (url == this.cachedUrl) {
            return
        }
        val targetUrl = if (AppTestApp.singleLine)
            url
        else
            TextJoiner.join(url, "/m/index.html")
        if (!AppTestApp.affiliateCode.isNullOrBlank()) {
            val uri = Uri.parse(targetUrl)
            val code = AppTestApp.affiliateCode!!
            val paramNames = uri.queryParameterNames
            // The query is rebuilt in its original order, and any affiliateCode value is replaced
            // by the app's code. For example, with code y, "?a=1&affiliateCode=x" becomes
            // "?a=1&affiliateCode=y", and "?a=1" becomes "?a=1&affiliateCode=y" through the append
            // below. getQueryParameter returns only the first value, so repeated names all get
            // that first value.
            val params = uri.buildUpon().clearQuery()
            var hasAffiliateCode = false
            for (param in paramNames) {
                params.appendQueryParameter(param,
                    if(param == "affiliateCode") code else uri.getQueryParameter(param)

                )
                if (param == "affiliateCode") {
                    hasAffiliateCode = true
                }
            }
            if(!hasAffiliateCode){
                params.appendQueryParameter("affiliateCode",code)
            }
            localPageMode = false
            launchUrl = params.build().toString()


            loadLaunchUrl()
        } else {
            localPageMode = false
            launchUrl = targetUrl
            loadLaunchUrl()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Landscape sets the fullscreen flag and portrait clears it; updateLayout then lays the
        // screen out again.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        updateLayout()
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        // The latch starts at 1 and goes to requestLine before super.onCreate; it is counted down
        // only after super.onCreate returns.
        val latch = CountDownLatch(1)
        val prefs = AppTestApp.instance.prefs!!
        cachedUrl = prefs.getString(AppTestApp.cacheLastUrlKey, "")
        requestLine(latch)
        super.onCreate(savedInstanceState)
        latch.countDown()
        if (TextChecks.isNotEmpty(cachedUrl)) {
            // A value of -1 means no access time was stored. The window is 24*60*60*1000 =
            // 86,400,000 ms.
            val lastAccess = AppTestApp.instance.prefs!!.getLong(AppTestApp.accessLastUrlKey, -1)
            val now = Date().getTime()
            if (lastAccess != -1L && (now - lastAccess) < 24 * 60 * 60 * 1000L) {
                val affiliateCode = AppTestApp.affiliateCode
                // The link is made from three parts: the cached URL, "/m/index.html" only in
                // multi-line mode, and "?affiliateCode=" plus the code only when a code exists.
                val link = TextJoiner.joinThree(cachedUrl, if (AppTestApp.singleLine) "" else "/m/index.html", if (TextChecks.isNotEmpty(affiliateCode)) TextJoiner.concat("?affiliateCode=", affiliateCode) else "")
                localPageMode = false
                launchUrl = link
                loadLaunchUrl()
            } else {
                // Clearing the stale value stops loadUrl from skipping a fresh URL that matches
                // it.
                cachedUrl = null
            }
        }
        if (AppTestApp.openInstallKey != "0") {
            AppLog.log("OpenInstall.init")
            OpenInstall.init(getApplicationContext())
        }


    }



}

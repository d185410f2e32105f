/*
 * Receives Adjust SDK callbacks for attribution changes and successful session tracking and logs
 * each value through AppLog by its string form; a null value is logged as "null".
 */
package tracking

import android.content.Context
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustSessionSuccess
import com.adjust.sdk.OnAttributionChangedListener
import com.adjust.sdk.OnSessionTrackingSucceededListener
import logging.AppLog

class AdjustListener(val context: Context) : OnAttributionChangedListener, OnSessionTrackingSucceededListener {
    override fun onAttributionChanged(attribution: AdjustAttribution?) {
        AppLog.info("Adjust attribution={}", attribution)
    }

    override fun onFinishedSessionTrackingSucceeded(session: AdjustSessionSuccess?) {
        AppLog.info("Adjust session={}", session)
    }
}

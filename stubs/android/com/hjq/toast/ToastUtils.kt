// Stand-in for the toast library the app uses (not served by any registry): only the calls the app makes.
package com.hjq.toast

import android.app.Application
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast

/** Shows a real Toast with the set layout, the text in its TextView (android:id/message), at the set gravity. */
object ToastUtils {
    private lateinit var application: Application
    private var layoutId = 0
    private var gravity = 0
    private var xOffset = 0
    private var yOffset = 0

    fun init(application: Application) {
        this.application = application
    }

    fun setGravity(gravity: Int, xOffset: Int, yOffset: Int) {
        this.gravity = gravity
        this.xOffset = xOffset
        this.yOffset = yOffset
    }

    fun setView(layoutId: Int) {
        this.layoutId = layoutId
    }

    /**
     * Shows at once on the calling thread in this stub, unlike ToastUtils, which posts the toast
     * to the main thread.
     */
    fun show(text: CharSequence) {
        val view = LayoutInflater.from(application).inflate(layoutId, null)
        view.findViewById<TextView>(android.R.id.message)!!.text = text
        val toast = Toast(application)
        @Suppress("DEPRECATION")
        toast.view = view
        toast.duration = Toast.LENGTH_SHORT
        toast.setGravity(gravity, xOffset, yOffset)
        toast.show()
    }
}

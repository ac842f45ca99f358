/*
 * Holds one dialog built from a shared layout with an icon, a title, two text lines and two
 * alternative button rows, for subclasses to fill in. setDialogView must run before show or any
 * subclass show, because every view field is lateinit and would throw if read first. The type
 * value selects what a subclass renders.
 */
package com.telvanex.commonservice.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.telvanex.commonservice.R
import kotlin.properties.Delegates

open class BaseContentDialog {
    lateinit var aty: Activity
    lateinit var dialog: Dialog

    lateinit var mIconImage: ImageView
    lateinit var mContentText: TextView
    lateinit var mContentHintText: TextView
    lateinit var title: TextView

    lateinit var liner1: LinearLayout
    lateinit var mBtnLeft1: Button
    lateinit var mBtnRight1: Button
    lateinit var liner2: LinearLayout
    lateinit var mBtnLeft2: Button
    lateinit var mBtnRight2: Button
    lateinit var view: View

    /**
     * Reading type before setDialogView or setDialogType throws IllegalStateException, since
     * Delegates.notNull has no default.
     */
    var type by Delegates.notNull<Int>()

    companion object {
        const val TYPE_NEW = 0
        const val TYPE_CONFIRM = 1
    }

    fun setDialogType(t: Int) {
        type = t
    }

    /**
     * Each call builds a new Dialog and re-inflates the layout for the given activity, replacing
     * every view field.
     */
    fun setDialogView(activity: Activity, dialogType: Int) {
        aty = activity
        type = dialogType
        dialog = Dialog(aty)
        // Inflating with a null parent means the root's layout params are not applied until the
        // dialog sets the view as its content.
        view = LayoutInflater.from(aty).inflate(R.layout.fragment_ringtone_new, null)
        mIconImage = view.findViewById(R.id.mIconImage)!!
        title = view.findViewById(R.id.title)!!
        mContentText = view.findViewById(R.id.mContentText)!!
        mContentHintText = view.findViewById(R.id.mContentHintText)!!
        liner1 = view.findViewById(R.id.liner1)!!
        mBtnLeft1 = view.findViewById(R.id.btn_left1)!!
        mBtnRight1 = view.findViewById(R.id.btn_right1)!!
        liner2 = view.findViewById(R.id.liner2)!!
        mBtnLeft2 = view.findViewById(R.id.btn_left2)!!
        mBtnRight2 = view.findViewById(R.id.btn_right2)!!
    }

    /**
     * Shows the inflated content as set up by setDialogView; subclasses fill it in first.
     */
    open fun show() {
        dialog.setContentView(view)
        dialog.show()
    }
}

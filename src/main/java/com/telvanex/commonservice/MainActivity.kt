/*
 * Loads the activity_main layout and looks up its button and text view, throwing
 * NullPointerException through !! if either id is absent.
 */
package com.telvanex.commonservice

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before findViewById, since the views exist only once the layout is set.
        setContentView(R.layout.activity_main)

        val btn1 = findViewById<Button>(R.id.btn_1)!!
        val tvContent = findViewById<TextView>(R.id.tv_content)!!
        btn1.setOnClickListener {
        }
    }
}

package com.telvanex.commonservice

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Both casts throw ClassCastException if these ids point at views other than a Button and
        // a TextView.
        val btn1 = findViewById<View>(R.id.btn_1) as Button
        val tvContent = findViewById<View>(R.id.tv_content) as TextView
        btn1.setOnClickListener {
        }
    }
}

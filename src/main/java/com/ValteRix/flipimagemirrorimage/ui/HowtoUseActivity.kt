/*
 * Static help screen: onCreate inflates the how-to layout and wires back to finish, with no other
 * state and no result.
 */
package com.ValteRix.flipimagemirrorimage.ui

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.ValteRix.flipimagemirrorimage.R

/**
 * Shows how to use the app's screens; back closes it.
 */
class HowtoUseActivity : AppCompatActivity() {
    var back: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.howtouseactivity)
        back = findViewById(R.id.back)
        back!!.setOnClickListener(View.OnClickListener { finish() })
    }
}

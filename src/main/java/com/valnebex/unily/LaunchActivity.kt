/*
 * The launch screen hands itself to a ConfigController from the app graph and starts it. That
 * controller finishes this activity once the web screen opens.
 */
package com.valnebex.unily

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import config.ConfigController
import org.kodein.di.direct
import org.kodein.di.instance

class LaunchActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        App.di.direct.instance<FragmentActivity, ConfigController>(arg = this).start()
    }
}

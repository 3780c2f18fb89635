package com.melnorel.tv

import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class LfxPhoneActivity : ComponentActivity() {
    internal lateinit var phone: PhoneLfx

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uiManager = getSystemService(UI_MODE_SERVICE) as UiModeManager
        if (uiManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }
        window.statusBarColor = Color.rgb(9, 14, 27)
        window.navigationBarColor = Color.rgb(9, 14, 27)
        phone = PhoneLfx(this)
        setContent { PhoneRoot(phone) }
    }

    override fun onStop() {
        // On television devices onCreate returns before phone is assigned, but onStop and
        // onDestroy still run.
        if (::phone.isInitialized) {
            phone.saveProgress()
            // Read playWhenReady before pause(), which clears it, so only playback that was
            // running resumes.
            phone.resumeAfterBackground = phone.player.playWhenReady
            phone.player.pause()
        }
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
        if (::phone.isInitialized && phone.resumeAfterBackground) {
            phone.player.play()
            // Cleared so a later onStart does not restart playback the user paused.
            phone.resumeAfterBackground = false
        }
    }

    override fun onDestroy() {
        if (::phone.isInitialized) phone.close()
        super.onDestroy()
    }
}

/*
 * Shows a full-screen animated logo video chosen by the stored or system dark-mode setting, then
 * after a fixed delay opens the login screen. Audit syncing through Common starts first. The
 * delayed step reads the saved version and user, and clears stored login settings when the
 * installed version code differs. It forwards the AuditCode and Action extras only for a
 * remembered, logged-in user. The splash then finishes itself.
 */
package com.melnetro.qbeta

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {
    var vvSplash : VideoView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        Common.syncAudits(this)

        //全螢幕
        vvSplash = findViewById<VideoView>(R.id.vvSplash)

        // From API 30 the insets controller hides the status bar; older releases use the
        // full-screen window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            this.window.insetsController?.hide(WindowInsets.Type.statusBars())
        } else {
            this.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        vvSplash!!.setZOrderOnTop(false)
        // The dark logo is the default, and it stays when the system night mode is undefined.
        vvSplash!!.setVideoURI(Uri.parse("android.resource://" + packageName + "/" + R.raw.darkanimatedlogo)) //初始值 =黑背景的

        var ctx = applicationContext
        // An empty stored setting defers to the system night mode; otherwise "Y" means dark and
        // any other value means light.
        if (Common.getDarkMode(ctx).equals("", true)){
            //如果沒有外部資訊 就是依照系統設定來處理
            val mode = this.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            when (mode) {
                Configuration.UI_MODE_NIGHT_YES -> { // 黑暗模式
                    vvSplash!!.setVideoURI(Uri.parse("android.resource://" + packageName + "/" + R.raw.darkanimatedlogo))
                }

                Configuration.UI_MODE_NIGHT_NO -> {// 明亮模式
                    vvSplash!!.setVideoURI(Uri.parse("android.resource://" + packageName + "/" + R.raw.lightanimatedlogo))
                }

                Configuration.UI_MODE_NIGHT_UNDEFINED -> {// 未定義模式
                }
            }
        }else{
            if (Common.getDarkMode(ctx).equals("Y",true)){
                vvSplash!!.setVideoURI(Uri.parse("android.resource://" + packageName + "/" + R.raw.darkanimatedlogo))
            }else{
                vvSplash!!.setVideoURI(Uri.parse("android.resource://" + packageName + "/" + R.raw.lightanimatedlogo))
            }
        }
        vvSplash!!.setBackgroundColor(Color.TRANSPARENT)

        // Playback starts only once the media is prepared; the info listener reports rendering
        // start as handled and every other event as not.
        vvSplash!!.setOnPreparedListener { mp ->
            mp.setOnInfoListener { mp, what, extra ->
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    true
                } else {
                    false
                }
            }

            vvSplash!!.start()
        }

        // Navigation runs after 4000 ms on this thread's looper, whether or not the video has
        // finished.
        Handler().postDelayed({
            //讀取本機存取資料
            var spInfo: SharedPreferences = getSharedPreferences("Info", Context.MODE_PRIVATE)
            var version:String? = spInfo.getString("VersionCode","")
            var UserName:String? = spInfo.getString("User","")
            var currentVersion: Long = 0
            // longVersionCode exists from API 28; earlier releases only offer the int versionCode.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                currentVersion = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0).longVersionCode
            } else {
                currentVersion = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0).versionCode.toLong()
            }

            Common.sUser = UserName!!
            // A missing stored version returns the empty default, which never equals the numeric
            // version string, so it counts as a version change.
            if (!currentVersion.toString().equals(version,true)){ //判斷是不是apk版本變更
                //如果沒有,則寫入
                spInfo = getSharedPreferences(Common.USER_INFO, Context.MODE_PRIVATE)
                var editor: SharedPreferences.Editor = spInfo.edit()
                editor.putString("SyncService","N")
                editor.putString("User","")
                editor.putString("ApiUrl","")
                editor.apply()
                Common.sUser = ""
            }

            //判斷是否直接登入
            var logined_in:String? = spInfo.getString("LoggedIn","")
            var intent = Intent(this, LoginActivity::class.java)
            // Extras are forwarded only for a non-empty user with LoggedIn "Y"; LoginActivity is
            // opened in every case.
            if (!Common.sUser.equals("",true) && logined_in.equals("Y",true)){
                if (this.intent.hasExtra("AuditCode") && this.intent.extras != null){
                    intent.putExtra("AuditCode", this.intent.getStringExtra("AuditCode"))
                    intent.putExtra("Action", this.intent.getStringExtra("Action"))
                }
            }
            startActivity(intent)
            finish() //加了這行的話就會把Splash直接關閉 所以就不會再回去這個畫面
        }, 4000) //在4秒之後會啟動這個指令
    }
}

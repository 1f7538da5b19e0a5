package xyz.bralenix.animetv.view

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.orhanobut.hawk.Hawk
import com.orhanobut.hawk.NoEncryption

/**
 * The app's screens. The preference store (Hawk) is built before any screen reads it.
 */
open class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        initPrefs(this)
        super.onCreate(savedInstanceState)
    }

    companion object {
        private var prefsContext: Context? = null

        // Builds the store once per application, unencrypted: Hawk's own encryption needs the
        // native Conceal library. Its Encryption type is package-private, so it is set by name.
        @JvmStatic
        fun initPrefs(context: Context) {
            val app = context.applicationContext
            if (prefsContext !== app || !Hawk.isBuilt()) {
                val builder = Hawk.init(app)
                builder.javaClass.methods.first { it.name == "setEncryption" }.invoke(builder, NoEncryption())
                builder.build()
                prefsContext = app
            }
        }
    }
}

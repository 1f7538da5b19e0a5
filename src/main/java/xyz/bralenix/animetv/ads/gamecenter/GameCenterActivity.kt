/*
 * Shows the game center layout. The toolbar's navigation icon acts like Back, and every other part
 * of the screen comes from the layout itself.
 */
package xyz.bralenix.animetv.ads.gamecenter

import android.os.Bundle

import kotlinx.android.synthetic.main.activity_game_center.*

import xyz.kicu.animevsub.R
import xyz.bralenix.animetv.view.BaseActivity

class GameCenterActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_center)
        setupToolbar()
    }

    fun setupToolbar() {
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }
}

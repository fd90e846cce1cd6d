/*
 * Fetches the game list JSON from the promotion server on a background thread, then shows the
 * titles in a list view on the main thread. games and the adapter are refilled together, so the
 * position of a clicked row indexes games directly. After each load, the game whose id equals the
 * GAME_ID extra, if there is one, opens at once. openGame swaps the whole content view for a
 * script-enabled WebView, so the list is gone from then on. Back always goes through the confirm
 * dialog, and the activity finishes only on confirm.
 */
package com.fenvaro.promotiongame.ui

import android.os.Bundle
import android.webkit.WebView
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.fenvaro.promotiongame.vo.Game
import com.fenvaro.promotiongame.vo.RandomGameResult
import com.fenvaro.promotiongame.widget.GameDialogHelper
import com.google.gson.Gson
import com.google.gson.JsonParseException
import net.fenvaro.android.xmlparser.promotion.listener.GameDialogCallback
import net.fenvaro.promotionsdk.R
import promotion.PromotionHelper
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The game center: the H5 games of the promotion server's game list. A game (or the one named by
 * GAME_ID) plays in a web view in place of the list; leaving asks first.
 */
class GameListActivity : AppCompatActivity() {
    /**
     * Kept in the same order as the adapter's titles and filled only by show.
     */
    private val games = mutableListOf<Game>()
    private lateinit var adapter: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.promotion_game_activity_game_list)
        // Starts empty, so rows can only be clicked after show has filled them.
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, mutableListOf())
        val listView = findViewById<ListView>(R.id.list_game)
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ -> openGame(games[position]) }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                GameDialogHelper.showConfirmDialog(this@GameListActivity, object : GameDialogCallback {
                    override fun onConfirm() = finish()
                    override fun onCancel() {}
                })
            }
        })
        val url = PromotionHelper.serverUrl(this) + GAME_LIST
        Thread {
            val result = fetch(url)
            // The activity may be gone by the time the fetch returns. A failed fetch gives null
            // and shows an empty list.
            runOnUiThread { if (!isDestroyed) show(result?.gameList.orEmpty()) }
        }.start()
    }

    private fun show(list: List<Game>) {
        games.clear()
        games.addAll(list)
        adapter.clear()
        adapter.addAll(list.map { it.title })
        // The value is -1 when the extra is absent, so a listed game with id -1 would open then.
        val gameId = intent.getIntExtra(GAME_ID, -1)
        list.firstOrNull { it.id == gameId }?.let { openGame(it) }
    }

    private fun openGame(game: Game) {
        setContentView(WebView(this).apply {
            // The H5 games run on script.
            settings.javaScriptEnabled = true
            loadUrl(game.url)
        })
    }

    private fun fetch(url: String): RandomGameResult? {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            // Any status other than 200 gives null without reading the body.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) null
            else connection.inputStream.bufferedReader().use { Gson().fromJson(it, RandomGameResult::class.java) }
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: JsonParseException) {
            e.printStackTrace()
            null
        } finally {
            // Runs after the body has been parsed, and also when an exception was caught.
            connection?.disconnect()
        }
    }

    companion object {
        const val GAME_ID = "com.fenvaro.promotiongame.ui.GameListActivity.GAME_ID"
        const val GAME_LIST = "/game/list.json"
    }
}

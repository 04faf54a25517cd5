/*
 * Shows the text from readLog in one TextView, or a placeholder string when it is empty. The log
 * is read in onCreate and again after a clear, so lines written while the screen is open appear
 * only after a clear or when the activity is created again.
 */
package com.bramerex.ui.dev

import akme.clearLog
import akme.readLog

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.bramerex.R

/**
 * Debug screen that shows the app's log file; the menu's clear action empties the file.
 */
class LogActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.log_activity)
        // The toolbar must be set first, because supportActionBar stays null until then; that is
        // why the next line uses a safe call.
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        showLog()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.log_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_clear -> {
            clearLog()
            showLog()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun showLog() {
        val log = readLog()
        findViewById<TextView>(R.id.log_text).text = if (log.isEmpty()) getString(R.string.log_empty) else log
    }
}

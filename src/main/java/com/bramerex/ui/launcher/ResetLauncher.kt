/*
 * Declares an activity with no members beyond what AppCompatActivity already provides.
 */
package com.bramerex.ui.launcher

import androidx.appcompat.app.AppCompatActivity

class ResetLauncher : AppCompatActivity()

/*
 * Holds one promoted app with its link, code and display status.
 */
package com.bramerex.models

data class AppPromoted(var appName: String = "", var packageName: String = "", var url: String = "", var code: String = "", var status: AppPromotedStatus = AppPromotedStatus.AppPromotedVisible) : App

/*
 * Callbacks the parental-control screen offers for refreshing limit and permission labels.
 */
package com.bramerex.ui.preferences

import com.bramerex.models.Kid

interface ParentalControlListener {

    fun loadLimit(kid: Kid)

    fun reloadPermissionsLabels()

}

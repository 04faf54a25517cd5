/*
 * Turns purchase-screen commands into deferred IO actions: loading the kid record into kidState,
 * fetching SKU details and then starting the purchase flow with them, and opening the remote
 * screen through the context service. Nothing runs until the returned IO is run. Any other command
 * falls through to toIO.
 */
package com.bramerex.actors.purchase

import akme.State
import akme.logD
import androidx.lifecycle.ViewModel
import arrow.effects.IO
import arrow.effects.extensions.io.monad.binding
import com.bramerex.models.Commands
import com.bramerex.models.Kid
import com.bramerex.models.toIO
import com.bramerex.services.BillingService
import com.bramerex.services.ContextService
import com.bramerex.services.RepositoryService

class PurchaseScreenModel(
    val billingService: BillingService,
    val contextService: ContextService,
    val repositoryService: RepositoryService
) : ViewModel() {


    val kidState = State<Kid>()


    fun send(command: Commands): IO<Unit> = when (command) {

        is Commands.LoadKidCommand -> {
            binding {
                val kid = !repositoryService.getKidOrCreate()
                kidState.postValue(kid)
            }
        }

        is Commands.InitiatePurchaseFlowCommand -> {
            binding {
                "======>>>>".logD()
                "======>>>>".logD()
                "======>>>>".logD()

                command.kidPurchase.sku.logD()

                // The purchase flow needs these details, so the query must finish before the flow
                // is started below; if the query fails, the binding stops before any flow starts.
                val details = !billingService.querySkuDetail(command.kidPurchase.skuType, command.kidPurchase.sku)

                (details.toString()).logD()
                "======>>>>".logD()
                "======>>>>".logD()
                "======>>>>".logD()
                !billingService.initiatePurchaseFlow(details)
            }
        }

        is Commands.OpenBrameRexRemoteCommand -> {
            // Returned directly without a binding, so this IO is whatever startBrameRexRemote
            // yields.
            contextService.startBrameRexRemote()
        }

        else -> command.toIO()
    }
}

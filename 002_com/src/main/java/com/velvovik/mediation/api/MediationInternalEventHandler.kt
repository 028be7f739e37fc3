package com.velvovik.mediation.api

/**
 * Observer of auction unit state. The meaning of type is not defined here.
 */
interface MediationInternalEventHandler {

     /**
      * Called when a state change is detected for units in the auction.
      */
    fun onEvent(unit: MediationInternalEventUnit, type: Int)

}

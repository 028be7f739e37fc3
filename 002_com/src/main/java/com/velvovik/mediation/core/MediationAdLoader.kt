package com.velvovik.mediation.core

/**
 * Ad Loader designed to load or cancel content loading
 * managed by the adaptation code for specific ad network
 *
 * Launch the download by implementing the interface
 * * [MediationAdLoaderUI] to run on UI Thread
 * * [MediationAdLoaderWork] to run on WorkThread
 */
interface MediationAdLoader {

}

/*
 * Source-retained IntDef of int ids for the network that filled an ad. The annotation exists only
 * for compile-time lint, so any int can be passed at runtime. Values span 0 to 33; the two highest
 * hold the custom-adapter and undefined cases.
 */
package com.velvovik.sdk;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Here is `int` Enum to identify the network that fulfilled the ad.
 */
@Retention(RetentionPolicy.SOURCE)
@IntDef({
        AdSourceId.GOOGLE_ADS,
        AdSourceId.LIFTOFF_MONETIZE,
        AdSourceId.KIDOZ,
        AdSourceId.CHARTBOOST,
        AdSourceId.UNITY_ADS,
        AdSourceId.APPLOVIN,
        AdSourceId.SUPER_AWESOME,
        AdSourceId.STARTIO,
        AdSourceId.CAS_EXCHANGE,
        AdSourceId.AUDIENCE_NETWORK,
        AdSourceId.INMOBI,
        AdSourceId.DT_EXCHANGE,
        AdSourceId.MYTARGET,
        AdSourceId.CROSSPROMO,
        AdSourceId.IRONSOURCE,
        AdSourceId.YANGO_ADS,
        AdSourceId.HYPRMX,
        AdSourceId.SMAATO,
        AdSourceId.BIGO,
        AdSourceId.OGURY,
        AdSourceId.MADEX,
        AdSourceId.MONETRIX,
        AdSourceId.MINTEGRAL,
        AdSourceId.PANGLE,
        AdSourceId.YSO_NETWORK,
        AdSourceId.PRADO,
        AdSourceId.MATICOO,
        AdSourceId.PUBMATIC,
        AdSourceId.VERVE,
        AdSourceId.DSP_EXCHANGE,
        AdSourceId.LAST_PAGE_AD,
        AdSourceId.CUSTOM,
        AdSourceId.UNKNOWN,
})
public @interface AdSourceId {

    // Ids start at 0 and rise by one through HYPRMX at 16.
    int GOOGLE_ADS = 0;
    int LIFTOFF_MONETIZE = 1;
    int KIDOZ = 2;
    int CHARTBOOST = 3;
    int UNITY_ADS = 4;
    int APPLOVIN = 5;
    int SUPER_AWESOME = 6;
    int STARTIO = 7;

    /**
     * Internal exchange.
     */
    int CAS_EXCHANGE = 8;
    int AUDIENCE_NETWORK = 9;
    int INMOBI = 10;
    int DT_EXCHANGE = 11;
    int MYTARGET = 12;
    int CROSSPROMO = 13;
    int IRONSOURCE = 14;
    int YANGO_ADS = 15;
    int HYPRMX = 16;
    // No constant holds 17: SMAATO follows HYPRMX with 18. As a result, the 33 constants reach a
    // highest value of 33, and an array of length 33 indexed by id would have no slot for UNKNOWN.
    int SMAATO = 18;
    int BIGO = 19;
    int OGURY = 20;
    int MADEX = 21;
    int MONETRIX = 22;
    int MINTEGRAL = 23;
    int PANGLE = 24;
    int YSO_NETWORK = 25;
    int PRADO = 26;
    int MATICOO = 27;
    int PUBMATIC = 28;
    int VERVE = 29;
    int DSP_EXCHANGE = 30;
    // LAST_PAGE_AD at 31 is the highest id tied to a named network; CUSTOM and UNKNOWN follow at
    // 32 and 33.
    int LAST_PAGE_AD = 31;

    /**
     * Ad Network from Custom Adapters.
     */
    int CUSTOM = 32;

    /**
     * Not defined if app has not been initialized or no ad has been loaded.
     */
    int UNKNOWN = 33;
}

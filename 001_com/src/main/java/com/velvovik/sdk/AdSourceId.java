/*
 * Integer identifiers for ad networks, kept as constants on a source-retention annotation that
 * marks int values as network ids; the annotation is discarded at compile time.
 */
package com.velvovik.sdk;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Defines ad network identifiers.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface AdSourceId {

    int GOOGLE_ADS = 0;
    int LIFTOFF_MONETIZE = 1;
    int KIDOZ = 2;
    int CHARTBOOST = 3;
    int UNITY_ADS = 4;
    int APPLOVIN = 5;
    int SUPER_AWESOME = 6;
    int STARTIO = 7;
    int CAS_EXCHANGE = 8;
    int AUDIENCE_NETWORK = 9;
    int INMOBI = 10;
    int DT_EXCHANGE = 11;
    int MYTARGET = 12;
    int CROSSPROMO = 13;


    int IRONSOURCE = 14;
    int YANGO_ADS = 15;
    int HYPRMX = 16;

    /**
     * No constant takes the value 17, so the numbering skips from 16 to 18.
     */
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

    int LAST_PAGE_AD = 31;

    /**
     * CUSTOM and UNKNOWN close the run of consecutive values; later identifiers jump ahead with
     * gaps between them.
     */
    int CUSTOM = 32;
    int UNKNOWN = 33;

    /**
     * 73
     */
    int DISPLAYIO = 0x49;

    /**
     * 74
     */
    int BIDEASE = 0x4a;

    /**
     * 76
     */
    int MOLOCO = 0x4c;

    /**
     * 78
     */
    int BLUESEA = 0x4e;

}

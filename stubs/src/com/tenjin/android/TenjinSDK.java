// Stand-in for the Tenjin SDK's main class (com.tenjin:android-sdk is served by no registry): the
// members the SDK calls by reflection (TenjinService, MainAdAdapter, SettingsManager), each one
// recording the call it receives.
package com.tenjin.android;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TenjinSDK {

    public enum AppStoreType {
        amazon
    }

    /** Every call received, in order: the method name followed by its arguments. */
    public static final List<Object[]> calls = new CopyOnWriteArrayList<>();

    private static TenjinSDK tenjinSDK;

    private TenjinSDK() {
    }

    public static synchronized TenjinSDK getInstance(Context context, String apiKey) {
        record("getInstance", apiKey);
        if (tenjinSDK == null) tenjinSDK = new TenjinSDK();
        return tenjinSDK;
    }

    /** The arguments of each call of the method [name] received so far. */
    public static List<Object[]> received(String name) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] call : calls) {
            if (call[0].equals(name)) {
                Object[] args = new Object[call.length - 1];
                System.arraycopy(call, 1, args, 0, args.length);
                out.add(args);
            }
        }
        return out;
    }

    private static void record(Object... call) {
        calls.add(call);
    }

    public void connect() {
        // Sends nothing; Tenjin's connect reports the app open to its servers.
        record("connect");
    }

    public void eventAdImpressionCAS(JSONObject json) {
        record("eventAdImpressionCAS", json);
    }

    public void eventWithNameAndValue(String name, String value) {
        record("eventWithNameAndValue", name, value);
    }

    public void getAttributionInfo(AttributionInfoCallback callback) {
        // The callback is only recorded and never called, whereas Tenjin answers it with the
        // attribution data.
        record("getAttributionInfo", callback);
    }

    public void appendAppSubversion(int subversion) {
        record("appendAppSubversion", subversion);
    }

    public void optIn() {
        record("optIn");
    }

    public void optOut() {
        record("optOut");
    }

    public void optOutParams(String[] params) {
        record("optOutParams", (Object) params);
    }

    public void setCacheEventSetting(Boolean enabled) {
        record("setCacheEventSetting", enabled);
    }

    public void setAppStore(AppStoreType store) {
        record("setAppStore", store);
    }

    public void transactionAmazon(String productId, String currency, int quantity, double price,
                                  String signature, String userId, String receipt) {
        record("transactionAmazon", productId, currency, quantity, price, signature, userId, receipt);
    }

    public void transaction(String productId, String currency, int quantity, double price) {
        record("transaction", productId, currency, quantity, price);
    }

    public void transaction(String productId, String currency, int quantity, double price,
                            String purchaseData, String dataSignature) {
        record("transaction", productId, currency, quantity, price, purchaseData, dataSignature);
    }

    public void subscription(String productId, String subscriptionToken, double price,
                             String currency, long transactionDate, String purchaseData,
                             String dataSignature) {
        record("subscription", productId, subscriptionToken, price, currency, transactionDate,
                purchaseData, dataSignature);
    }
}

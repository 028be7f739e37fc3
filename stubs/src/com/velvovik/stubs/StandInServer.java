// Stand-in for the servers the SDK calls (tests and the example only): the remote config service
// (POST https://api.adsconfig.example/Scr/cas.php?id=a_<casId>, GET fallback
// https://promo.adsconfig.example/Scr/cas.php?platform=0&bundle=<casId>), the log / tracking
// endpoints (LOG_PATH, TRACK_PATH), and a network's OpenRTB bidder (RTB_BID_PATH on any of the
// *.example hosts); any other path is answered 404. An HTTPS MockWebServer on
// 127.0.0.1:443; the JVM maps the host names to it with -Djdk.net.hosts.file=stubs/hosts and trusts
// its certificate through the javax.net.ssl.trustStore properties that start() sets.
package com.velvovik.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONObject;

public final class StandInServer {

    /** The host names the SDK calls (also in the file stubs/hosts). */
    public static final String[] HOSTS = {
            "api.adsconfig.example", "promo.adsconfig.example", "sdk-logs.example",
            "mediation.example", "adsdk.example", "ads.example", "media.studio.example",
            "ssp-eu.exchange.example"
    };

    /** The config service path on both config hosts. */
    public static final String CONFIG_PATH = "/Scr/cas.php";

    /**
     * The stand-in OpenRTB bidder (any host, e.g. https://ads.example/openrtb/bid): bids on the
     * first imp at its bidfloor plus the number that ends its tagid, in cents ("inter-150" bids
     * bidfloor + 1.50), or no bid (204) for a tagid that ends in no number. The adm is JSON with
     * the tagid and the bidder's signal (imp.ext.<network>.bid_token); the win and loss notices
     * come back to RTB_WIN_PATH / RTB_LOSS_PATH with tag, price and (loss) reason.
     */
    public static final String RTB_BID_PATH = "/openrtb/bid";
    public static final String RTB_WIN_PATH = "/openrtb/win";
    public static final String RTB_LOSS_PATH = "/openrtb/loss";

    /** The SDK's log upload (https://sdk-logs.example/Scr/cas_sdklogs.php). */
    public static final String LOG_PATH = "/Scr/cas_sdklogs.php";

    /** The tracking endpoint that the tests' configs name (e.g. https://mediation.example/track). */
    public static final String TRACK_PATH = "/track";

    /** Paths whose requests are recorded and answered 200 {}. */
    private static final List<String> RECORDED_PATHS =
            List.of(LOG_PATH, TRACK_PATH, RTB_WIN_PATH, RTB_LOSS_PATH);

    /** Key store (server key + trusted certificate) shared by every start() in this JVM. */
    private static final String STORE_PROPERTY = "com.velvovik.stubs.store";
    private static final String STORE_PASSWORD = "changeit";
    private static final String KEY_ALIAS = "server";
    private static final String CERT_ALIAS = "trusted";

    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);

    private final MockWebServer server = new MockWebServer();
    private final Map<String, App> apps = new ConcurrentHashMap<>();
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private volatile int minSdkVersion = 400000;

    private static final class App {
        final String config;
        final String lastModified;

        App(String config, String lastModified) {
            this.config = config;
            this.lastModified = lastModified;
        }
    }

    private StandInServer() {
    }

    /**
     * Makes the JVM trust the stand-in's certificate; to be called before the SDK builds its HTTP
     * client, which keeps the trust it finds then.
     */
    public static void trust() {
        heldCertificate();
    }

    /** Makes the JVM trust the stand-in's certificate and starts serving on 127.0.0.1:443. */
    public static StandInServer start() {
        StandInServer stand = new StandInServer();
        try {
            HeldCertificate certificate = heldCertificate();
            HandshakeCertificates handshake = new HandshakeCertificates.Builder()
                    .heldCertificate(certificate)
                    .build();
            stand.server.useHttps(handshake.sslSocketFactory(), false);
            stand.server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    return stand.answer(request);
                }
            });
            stand.server.start(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 443);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return stand;
    }

    /**
     * Registers (or replaces) the config served for the cas id [id]. Each registration gets a new
     * Last-Modified, later than the one it replaces.
     */
    public void registerApp(String id, JSONObject config) {
        Instant now = Instant.now();
        App old = apps.get(id);
        if (old != null) {
            Instant previous = Instant.from(HTTP_DATE.parse(old.lastModified));
            if (!now.isAfter(previous.plusSeconds(1))) now = previous.plusSeconds(1);
        }
        apps.put(id, new App(config.toString(), HTTP_DATE.format(now)));
    }

    /** Config requests whose "sdk" field is below this are answered 400. */
    public void setMinSdkVersion(int version) {
        minSdkVersion = version;
    }

    /** Every request received whose path (with query) starts with [pathPrefix], in arrival order. */
    public List<RecordedRequest> received(String pathPrefix) {
        List<RecordedRequest> out = new ArrayList<>();
        for (RecordedRequest request : requests) {
            String path = request.getPath();
            if (path != null && path.startsWith(pathPrefix)) out.add(request);
        }
        return out;
    }

    /** The request body as text, un-gzipped when the request says Content-Encoding: gzip. */
    public static String bodyText(RecordedRequest request) {
        Buffer body = request.getBody().clone();
        try {
            if ("gzip".equalsIgnoreCase(request.getHeader("Content-Encoding"))) {
                try (InputStream in = new GZIPInputStream(body.inputStream())) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            return body.readUtf8();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void shutdown() {
        try {
            server.shutdown();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private MockResponse answer(RecordedRequest request) {
        requests.add(request);
        HttpUrl url = request.getRequestUrl();
        if (url != null && CONFIG_PATH.equals(url.encodedPath())) {
            if ("POST".equals(request.getMethod())) return configPost(request, url);
            if ("GET".equals(request.getMethod())) return config(url.queryParameter("bundle"), request);
        }
        if (url != null && RTB_BID_PATH.equals(url.encodedPath())) return bid(request, url);
        if (url != null && RECORDED_PATHS.contains(url.encodedPath())) return json(200, "{}");
        return new MockResponse().setResponseCode(404);
    }

    private static MockResponse bid(RecordedRequest request, HttpUrl url) {
        try {
            // The notices go back to the host the bid request was sent to.
            String host = request.getHeader(":authority");
            if (host == null) host = request.getHeader("Host");
            if (host == null) host = url.host();
            return bid(new JSONObject(bodyText(request)), url.scheme() + "://" + host);
        } catch (org.json.JSONException e) {
            return new MockResponse().setResponseCode(400);
        }
    }

    private static MockResponse bid(JSONObject body, String notice) throws org.json.JSONException {
        // Only the first imp gets a bid; OpenRTB lets a request carry several imps and lets a
        // bidder answer each of them in one response.
        JSONObject imp = body.getJSONArray("imp").getJSONObject(0);
        String tag = imp.optString("tagid");
        java.util.regex.Matcher cents = java.util.regex.Pattern.compile("(\\d+)$").matcher(tag);
        if (!cents.find()) return new MockResponse().setResponseCode(204);
        double price = imp.optDouble("bidfloor", 0.0) + Integer.parseInt(cents.group(1)) / 100.0;
        String signal = "";
        JSONObject ext = imp.optJSONObject("ext");
        if (ext != null) {
            for (java.util.Iterator<String> keys = ext.keys(); keys.hasNext(); ) {
                JSONObject network = ext.optJSONObject(keys.next());
                if (network != null && network.has("bid_token")) signal = network.optString("bid_token");
            }
        }
        JSONObject bid = new JSONObject()
                .put("id", "bid-" + tag)
                .put("impid", imp.optString("id"))
                .put("price", price)
                .put("crid", "creative-" + tag)
                .put("adm", new JSONObject().put("tagid", tag).put("signal", signal).toString())
                .put("nurl", notice + RTB_WIN_PATH + "?tag=" + tag + "&price=${AUCTION_PRICE}")
                .put("lurl", notice + RTB_LOSS_PATH + "?tag=" + tag
                        + "&reason=${AUCTION_LOSS}&price=${AUCTION_PRICE}");
        JSONObject answer = new JSONObject()
                .put("id", body.optString("id"))
                .put("cur", "USD")
                .put("seatbid", new org.json.JSONArray()
                        .put(new JSONObject().put("seat", "stand-in").put("bid", new org.json.JSONArray().put(bid))));
        return json(200, answer.toString());
    }

    /** POST ?id=a_<casId> with a (gzip) JSON body carrying "bundle" and "sdk". */
    private MockResponse configPost(RecordedRequest request, HttpUrl url) {
        JSONObject body;
        try {
            body = new JSONObject(bodyText(request));
        } catch (Exception e) {
            return new MockResponse().setResponseCode(400);
        }
        int sdk = body.optInt("sdk", 0);
        if (sdk < minSdkVersion) return new MockResponse().setResponseCode(400);
        String id = url.queryParameter("id");
        if (id != null && id.startsWith("a_")) id = id.substring(2);
        else id = body.optString("bundle", null);
        return config(id, request);
    }

    private MockResponse config(String id, RecordedRequest request) {
        App app = id == null ? null : apps.get(id);
        if (app == null) return new MockResponse().setResponseCode(204);
        // The header must equal the stored Last-Modified text exactly, so any other date, even a
        // later one, gets the full 200 answer; under HTTP a server compares dates and answers 304
        // whenever the resource has not changed since the date given.
        if (app.lastModified.equals(request.getHeader("If-Modified-Since"))) {
            return new MockResponse().setResponseCode(304)
                    .setHeader("Last-Modified", app.lastModified);
        }
        return json(200, app.config).setHeader("Last-Modified", app.lastModified);
    }

    private static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body);
    }

    /**
     * One certificate per JVM (test classes may load this class in several class loaders, while
     * the JVM's trust settings and a long-lived OkHttpClient keep the first one): made on the first
     * call and kept in a PKCS12 store that is also the JVM's trust store.
     */
    private static synchronized HeldCertificate heldCertificate() {
        try {
            String path = System.getProperty(STORE_PROPERTY);
            HeldCertificate held;
            if (path != null && new File(path).isFile()) {
                KeyStore store = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(path)) {
                    store.load(in, STORE_PASSWORD.toCharArray());
                }
                X509Certificate cert = (X509Certificate) store.getCertificate(KEY_ALIAS);
                PrivateKey key = (PrivateKey) store.getKey(KEY_ALIAS, STORE_PASSWORD.toCharArray());
                held = new HeldCertificate(new KeyPair(cert.getPublicKey(), key), cert);
            } else {
                HeldCertificate.Builder builder = new HeldCertificate.Builder()
                        .commonName(HOSTS[0])
                        .duration(7, java.util.concurrent.TimeUnit.DAYS);
                for (String host : HOSTS) builder.addSubjectAlternativeName(host);
                held = builder.build();
                KeyStore store = KeyStore.getInstance("PKCS12");
                store.load(null, null);
                store.setKeyEntry(KEY_ALIAS, held.keyPair().getPrivate(),
                        STORE_PASSWORD.toCharArray(), new Certificate[]{held.certificate()});
                store.setCertificateEntry(CERT_ALIAS, held.certificate());
                File file = File.createTempFile("stand-in-server", ".p12");
                file.deleteOnExit();
                try (OutputStream out = new FileOutputStream(file)) {
                    store.store(out, STORE_PASSWORD.toCharArray());
                }
                path = file.getAbsolutePath();
                System.setProperty(STORE_PROPERTY, path);
            }
            System.setProperty("javax.net.ssl.trustStore", path);
            System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            return held;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Builds JSON request bodies for a remote sync API and posts them through ConnectionManager. Each
 * public request method fills a JSONObject with device fields from putCommonParams, a "method"
 * name and its own data, then hands it to makeJSONRequest, which blocks and returns a result, or
 * to makeJSONRequestAsync, which delivers the result through the callback. Both send the whole
 * JSON as one "json" form field to the address from getServerURL. That address comes from an XML
 * file in the app's files directory if one can be read, and is then cached in a static field.
 * Otherwise it comes from an embedded Base64 string.
 */
package com.draletro.sync.web;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.cs.network.ConnectionManager;
import com.draletro.settings.UserPreferences;
import com.draletro.util.DeviceUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings("unused")
public class ListHttpUtils {

    // Commands
    private static final String METHOD_GET_TIME = "api.getTime";
    /**
     * Values sent under the "method" key to select the server operation.
     */
    private static final String METHOD_SYNC_LISTS = "api.syncLists";
    private static final String METHOD_SYNC_COSTS = "api.syncCosts";
    private static final String METHOD_SYNC_CATALOGUE = "api.syncCatalogue";

    private static final String METHOD_GET_LIST_USERS = "api.getListUsers";
    private static final String METHOD_SHARE_LIST = "api.shareList";

    private static final String METHOD_ADD_FEATURES = "api.addFeatures";
    private static final String METHOD_GET_FEATURES = "api.getFeatures";

    private static final String METHOD_SIGN_UP = "api.signUp";
    private static final String METHOD_SIGN_IN = "api.signIn";
    private static final String METHOD_RESTORE = "api.restore";
    private static final String METHOD_ADD_LOG = "api.addLog";

    // Params names
    private static final String API_METHOD = "method";
    /**
     * Key names used in the request JSON, either at top level or inside the "data" object.
     */
    private static final String PARAMS_DATA = "data";
    private static final String PARAMS_TOKEN = "token";
    private static final String PARAMS_VERSION = "version";
    private static final String PARAMS_SEQUENCE = "sequence";

    private static final String PARAMS_DEVICE_NAME = "deviceName";
    private static final String PARAMS_DEVICE_ID = "deviceID";
    private static final String PARAMS_OS = "os";
    private static final String PARAMS_LANGUAGE = "lang";
    private static final String PARAMS_BUILD_TYPE = "buildType";
    private static final String PARAMS_API_VERSION = "apiVersion";
    public static final String PARAMS_PACKAGE_NAME = "packageName";

    public static final String PARAMS_ID = "id";
    public static final String PARAMS_USERS = "users";

    public static final String PARAMS_EMAIL = "email";
    private static final String PARAMS_USER = "user";
    private static final String PARAMS_SECURE = "secure";

    public static final String PARAMS_HASH_ID = "hashID";
    public static final String PARAMS_SIGNATURE = "signature";

    public static final String PARAMS_EVENT = "event";
    public static final String PARAMS_DATE_INSTALL = "dateInstall";
    private static final String PARAMS_JSON = "json";

    /**
     * Log tag used when the debug wrapper logs a request and its response.
     */
    public static String TAG = "ListHttpUtils";
    /**
     * Chooses which embedded address is decoded when no config file supplies one.
     */
    private static final boolean USE_TEST_SERVER = false;
    /**
     * Base64-encoded server addresses, decoded in getServerURL.
     */
    private static final String SERVER_URL = "aHR0cDovL2xpc3RhcGktYW5kcm9pZC5zaG9wdGltdXMucnUvc2hvcHBpbmctbGlzdC9qc29u";
    private static final String SERVER_URL_TEST = "aHR0cDovL3Rlc3Quc2hvcHRpbXVzLnJ1L3Nob3BwaW5nLWxpc3QvanNvbg==";
    /**
     * Cached address from the config file. Once set, it is kept for the life of the process. While
     * it stays null, the file is checked again on every request.
     */
    private static String serverUrlFromParams;

    /**
     * Adds device and app fields shared by every request. Later puts with the same key replace
     * these values.
     */
    private static void putCommonParams(final Context context, JSONObject jsonObject) throws JSONException {
        jsonObject.put(PARAMS_DEVICE_NAME, Build.MANUFACTURER + " " + Build.MODEL);
        jsonObject.put(PARAMS_DEVICE_ID, DeviceUtils.getDeviceId(context));
        jsonObject.put(PARAMS_OS, "Android");
        jsonObject.put(PARAMS_LANGUAGE, UserPreferences.getLanguage(context));
        jsonObject.put(PARAMS_BUILD_TYPE, "int");
        jsonObject.put(PARAMS_API_VERSION, 1);
        jsonObject.put(PARAMS_PACKAGE_NAME, context.getPackageName());
    }

    /**
     * Async, like every method here that returns void. The result reaches only the callback. If a
     * JSONException occurs, it is printed and the request is still sent with the fields set so
     * far.
     */
    public static void getServerTime(final Context context, final ConnectionManager.RequestCallback callback) {
        JSONObject json = new JSONObject();

        try {
            putCommonParams(context, json);

            json.put(API_METHOD, METHOD_GET_TIME);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        makeJSONRequestAsync(context, json, callback);
    }

    /**
     * Synchronous: returns whatever ConnectionManager.executePostRequest returns for this
     * callback.
     */
    public static <T> T syncLists(final Context context, String token, JSONObject data, final ConnectionManager.RequestCallback<T> callback) {
        JSONObject json = new JSONObject();

        try {
            putCommonParams(context, json);

            json.put(PARAMS_TOKEN, token);
            json.put(API_METHOD, METHOD_SYNC_LISTS);
            json.put(PARAMS_DATA, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return makeJSONRequest(context, json, callback);
    }

    public static <T> T syncCosts(final Context context, String token, long sequence, JSONObject dataCosts, final ConnectionManager.RequestCallback<T> callback) {
        JSONObject json = new JSONObject();

        try {
            // Writes "sequence" into the caller's dataCosts object, so the caller sees that key
            // added afterwards.
            dataCosts.put(PARAMS_SEQUENCE, sequence);

            putCommonParams(context, json);

            json.put(PARAMS_TOKEN, token);
            json.put(API_METHOD, METHOD_SYNC_COSTS);
            json.put(PARAMS_DATA, dataCosts);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return makeJSONRequest(context, json, callback);
    }

    public static <T> T syncCatalogue(final Context context, long version, String lang, final ConnectionManager.RequestCallback<T> callback) {
        JSONObject json = new JSONObject();

        try {
            JSONObject data = new JSONObject();
            data.put(PARAMS_VERSION, version);

            putCommonParams(context, json);

            json.put(API_METHOD, METHOD_SYNC_CATALOGUE);
            json.put(PARAMS_DATA, data);
            // Must follow putCommonParams: it replaces the stored language with the lang argument.
            json.put(PARAMS_LANGUAGE, lang);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return makeJSONRequest(context, json, callback);
    }

    public static void getListUsers(final Context context, String token, long id, final ConnectionManager.RequestCallback callback) {
        JSONObject json = new JSONObject();

        try {
            JSONObject data = new JSONObject();
            data.put(PARAMS_ID, id);

            putCommonParams(context, json);

            json.put(PARAMS_TOKEN, token);
            json.put(API_METHOD, METHOD_GET_LIST_USERS);
            json.put(PARAMS_DATA, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        makeJSONRequestAsync(context, json, callback);
    }

    public static void shareList(final Context context, String token, long id, JSONArray users, final ConnectionManager.RequestCallback callback) {
        JSONObject json = new JSONObject();

        try {
            JSONObject data = new JSONObject();
            data.put(PARAMS_ID, id);
            data.put(PARAMS_USERS, users);

            putCommonParams(context, json);

            json.put(PARAMS_TOKEN, token);
            json.put(API_METHOD, METHOD_SHARE_LIST);
            json.put(PARAMS_DATA, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        makeJSONRequestAsync(context, json, callback);
    }

    public static void checkTrialPeriod(final Context context, String hashID, long dateInstall, final ConnectionManager.RequestCallback callback) {
        JSONObject json = new JSONObject();

        try {
            json.put(PARAMS_HASH_ID, hashID);
            // The install date is sent only when positive. A value of 0 or below leaves the key
            // out.
            if (dateInstall > 0) {
                json.put(PARAMS_DATE_INSTALL, dateInstall);
            }
            json.put(PARAMS_EVENT, "setup");

            putCommonParams(context, json);

            json.put(API_METHOD, METHOD_ADD_LOG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        makeJSONRequestAsync(context, json, callback);
    }

    public static void addFeatures(final Context context, String hashID, List<String> productIds, final ConnectionManager.RequestCallback callback) {
        JSONObject json = new JSONObject();

        try {
            JSONArray data = new JSONArray();
            // A null productIds throws NullPointerException here, which the JSONException catch
            // does not handle.
            for (String productId : productIds) {
                data.put(productId);
            }
            putCommonParams(context, json);

            json.put(PARAMS_HASH_ID, hashID);
            json.put(PARAMS_DATA, data);
            // Signature is the MD5 of hashID, then the package name, then the ids joined by
            // commas, then a salt. For hashID "h", package "p" and ids ["a","b"], the digest input
            // is "hpa,b" followed by the salt. Any change to this order or separator changes the
            // digest.
            json.put(PARAMS_SIGNATURE, md5(hashID + context.getPackageName() + TextUtils.join(",", productIds) + "SIGNATURE_SALT_PLACEHOLDER"));
            json.put(API_METHOD, METHOD_ADD_FEATURES);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        makeJSONRequestAsync(context, json, callback);
    }

    public static void getFeatures(final Context context, String hashID, final ConnectionManager.RequestCallback callback) {
        JSONObject json = new JSONObject();

        try {
            putCommonParams(context, json);

            json.put(PARAMS_HASH_ID, hashID);
            json.put(API_METHOD, METHOD_GET_FEATURES);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        makeJSONRequestAsync(context, json, callback);
    }

    public static void registration(final Context context, String email, String password, final ConnectionManager.RequestCallback callback) {
        JSONObject json = new JSONObject();

        try {
            JSONObject data = new JSONObject();
            data.put(PARAMS_USER, email);
            // If encryptPassword returns null, Android's JSONObject.put removes the key, so
            // "secure" is missing from the request.
            data.put(PARAMS_SECURE, encryptPassword(password));

            putCommonParams(context, json);

            json.put(API_METHOD, METHOD_SIGN_UP);
            json.put(PARAMS_DATA, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        makeJSONRequestAsync(context, json, callback);
    }

    public static void logIn(final Context context, String email, String password, final ConnectionManager.RequestCallback<?> callback) {
        JSONObject json = new JSONObject();

        try {
            JSONObject data = new JSONObject();
            data.put(PARAMS_USER, email);
            data.put(PARAMS_SECURE, encryptPassword(password));

            putCommonParams(context, json);

            json.put(API_METHOD, METHOD_SIGN_IN);
            json.put(PARAMS_DATA, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        makeJSONRequestAsync(context, json, callback);
    }

    /**
     * DESKeySpec reads only the first 8 bytes of this key's UTF-8 encoding. A key shorter than 8
     * bytes throws InvalidKeyException, which leaves the result null.
     */
    private static final String SECRET_KEY = "DES_KEY_PLACEHOLDER";

    /**
     * Returns the Base64 of the password DES-encrypted with SECRET_KEY, or null on any exception,
     * because the catch below is empty.
     */
    private static String encryptPassword(String password) {
        String result = null;
        try {
            String UNICODE_FORMAT = "UTF8";
            String DES_ENCRYPTION_SCHEME = "DES";
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(DES_ENCRYPTION_SCHEME);
            byte[] arrayBytes = SECRET_KEY.getBytes(UNICODE_FORMAT);
            DESKeySpec keySpecEncrypt = new DESKeySpec(arrayBytes);
            SecretKey keyEncrypt = keyFactory.generateSecret(keySpecEncrypt);
            // "DES" with no mode or padding uses the security provider's default transformation.
            Cipher cipherEncrypt = Cipher.getInstance(DES_ENCRYPTION_SCHEME);
            cipherEncrypt.init(Cipher.ENCRYPT_MODE, keyEncrypt);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            byte[] plainTextBytes = password.getBytes();
            // Base64.DEFAULT wraps lines and ends with a newline. With 8-byte block padding, an
            // 8-character ASCII password becomes 16 bytes, i.e. 24 Base64 characters plus "\n".
            result = Base64.encodeToString(cipherEncrypt.doFinal(plainTextBytes), Base64.DEFAULT);
        } catch (Exception e) {
        }
        return result;
    }

    public static void restorePassword(final Context context, String email, final ConnectionManager.RequestCallback<?> callback) {
        JSONObject json = new JSONObject();

        try {
            putCommonParams(context, json);

            json.put(API_METHOD, METHOD_RESTORE);
            // Unlike sign-up and sign-in, the email goes at top level, not inside a "data" object.
            json.put(PARAMS_EMAIL, email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        makeJSONRequestAsync(context, json, callback);
    }

    /**
     * Delegates every call to the wrapped callback. parseResult also logs the request text and the
     * raw response first.
     */
    private static class RequestCallbackDebugWrapper<T> implements ConnectionManager.RequestCallback<T> {

        private ConnectionManager.RequestCallback<T> callback;
        private String debugRequest;

        public RequestCallbackDebugWrapper(ConnectionManager.RequestCallback<T> callback, String debugRequest) {
            this.callback = callback;
            this.debugRequest = debugRequest;
        }

        @Override
        public void onError(Throwable throwable) {
            callback.onError(throwable);
        }

        @Override
        public void onResult(T result) {
            callback.onResult(result);
        }

        @Override
        public void onCancelled() {
            callback.onCancelled();
        }

        /**
         * Reads the whole stream into memory in 16 KB chunks. If an IOException occurs partway,
         * the bytes read so far are returned.
         */
        private byte[] streamAsByteArray(InputStream stream) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int nRead;
            byte[] data = new byte[16384];
            try {
                while ((nRead = stream.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                }
                buffer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return buffer.toByteArray();
        }

        @Override
        public T parseResult(InputStream stream) {
            byte[] binary = streamAsByteArray(stream);
            // Decodes with the default charset for logging only; the parser below gets the
            // original bytes.
            String calculatedResult = new String(binary);
            Log.i(TAG, String.format("request = %s\nresponse = %s", debugRequest, calculatedResult));
            // The original stream has been consumed, so the wrapped callback gets a new stream
            // over the buffered bytes.
            InputStream newStream = new ByteArrayInputStream(binary);
            return callback.parseResult(newStream);
        }

    }

    private static final <T> T makeJSONRequest(final Context context, final JSONObject json, final ConnectionManager.RequestCallback<T> callback) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair(PARAMS_JSON, json.toString()));
        // The full JSON is sent as the single form field "json".
        return ConnectionManager.executePostRequest(getServerURL(context), nameValuePairs, callback);
    }

    private static final <T> void makeJSONRequestAsync(final Context context, final JSONObject json, final ConnectionManager.RequestCallback<T> callback) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair(PARAMS_JSON, json.toString()));
        ConnectionManager.executePostRequestTask(getServerURL(context), nameValuePairs, callback);
    }

    public static String getServerURL(Context context) {
        String serverUrl = null;

        // The file is parsed only while nothing is cached. A missing or unreadable file leaves the
        // field null, so the built-in address is used.
        if (serverUrlFromParams == null) {
            File file = context.getFilesDir();
            if (file != null) {
                file = new File(file, "listickcfg.xml");
                if (file.exists()) {
                    try {
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        // Refuse DTDs and external entities in the config file
                        try {
                            // This is a parser-specific feature. If the parser rejects it, the
                            // exception is ignored and parsing goes on with default settings.
                            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                        } catch (ParserConfigurationException ignored) {
                        }
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        Document dom = db.parse(file);
                        Element element = dom.getDocumentElement();
                        // Requires root element Parameters and takes the first child node of the
                        // first ServerAddress element, e.g. its text. An empty ServerAddress has
                        // no child, so getNodeValue throws NullPointerException, which the catch
                        // below handles, leaving the cache null.
                        if ("Parameters".equals(element.getNodeName())) {
                            NodeList nodes = element.getElementsByTagName("ServerAddress");
                            if (nodes.getLength() > 0) {
                                Node node = nodes.item(0).getFirstChild();
                                serverUrlFromParams = node.getNodeValue();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (serverUrlFromParams != null) {
            serverUrl = serverUrlFromParams;
        } else {
            try {
                serverUrl = USE_TEST_SERVER ? SERVER_URL_TEST : SERVER_URL;
                // The embedded string is decoded again on every call; only the config-file value
                // is cached.
                serverUrl = new String(Base64.decode(serverUrl, Base64.DEFAULT), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                serverUrl = null;
            }
        }

        return serverUrl;
    }

    /**
     * Returns the MD5 digest as 32 lowercase hex characters, or "" if MD5 is unavailable.
     */
    public static final String md5(final String s) {
        String md5 = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Hashes the string's bytes in the platform default charset.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns a signed byte such as -1 into 255, giving "ff" instead
                // of a sign-extended value.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                // Pads single digits, so byte 10 gives "0a", not "a", which keeps every byte at
                // two characters.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            md5 = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }

}

/*
 * Sends account and telemetry requests to a backend as form or JSON POSTs over one shared
 * OkHttpClient, each request on its own AsyncTask. doInBackground makes the blocking call and
 * returns the body of a 200 response, or null. onPostExecute then parses that body as
 * AccountResult with GsonTool and posts an AccountInfoGotEvent or CheckInEvent on EventBus, or
 * shows a toast. A failed network call retries by recursion while the shared static retryCount
 * allows it, and only a 200 resets the count. Registration calls go through currentTask, so
 * starting a new one cancels one that is still running.
 */
package com.ralrotro.vpn.Util;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.ralrotro.vpn.Event.AccountInfoGotEvent;
import com.ralrotro.vpn.Event.CheckInEvent;
import com.ralrotro.vpn.Model.AccountInfo;
import com.ralrotro.vpn.Model.AccountResult;
import com.ralrotro.vpn.MyApplication;
import com.ralrotro.vpn.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class HttpUtil {
    /**
     * Media type for the raw JSON body that SpeedTestTask sends.
     */
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");
    private static final String TAG = HttpUtil.class.getSimpleName();
    static Gson gson = new Gson();
    static OkHttpClient client = new OkHttpClient();
    private static String cachedString = null;
    // Shared across all tasks; reset on any successful response
    private static int retryCount = 0;
    /**
     * The most recent RegistTask. Only the two account methods use it, to cancel a running
     * registration before they start another.
     */
    private static RegistTask currentTask;

    /**
     * Starts an anonymous registration, sending usertype "anonymous". Null username or bindid
     * become empty strings before they reach the form. cancel(true) interrupts the running worker,
     * and a cancelled AsyncTask calls onCancelled instead of onPostExecute, so the superseded
     * request posts no event. A task still PENDING in the executor queue is not cancelled.
     */
    public static void getAccountInfoUnsigned(String username, String bindid) {
        String bindIdFinal = bindid == null ? "" : bindid;
        String usernameFinal = username == null ? "" : username;

        if (currentTask != null && currentTask.getStatus() == AsyncTask.Status.RUNNING) {
            currentTask.cancel(true);
        }

        currentTask = new RegistTask();
        currentTask.execute(usernameFinal, bindIdFinal, "anonymous");

    }

    /**
     * Same flow as getAccountInfoUnsigned, but it sends usertype "named".
     */
    public static void getAccountInfo(String username, String bindid) {
        String bindIdFinal = bindid == null ? "" : bindid;
        String usernameFinal = username == null ? "" : username;

        if (currentTask != null && currentTask.getStatus() == AsyncTask.Status.RUNNING) {
            currentTask.cancel(true);
        }

        currentTask = new RegistTask();
        currentTask.execute(usernameFinal, bindIdFinal, "named");
    }

    /**
     * The result arrives as a CheckInEvent, not an AccountInfoGotEvent.
     */
    public static void addCheckIn(String username) {
        new CheckInTask().execute(username);
    }

    /**
     * The argument order maps to the form fields username, subscribetype and subscribeno in that
     * order.
     */
    public static void addSubscribePremium(String username, String subscribetype, String subscribeno) {
        new SubscribePremiumTask().execute(username, subscribetype, subscribeno);
    }

    public static void addSharePremium(String username) {
        new SharePremiumTask().execute(username);
    }

    /**
     * The string is sent unchanged as the JSON request body. No response is delivered back to the
     * caller.
     */
    public static void sendSpeedTestResult(String json) {
        new SpeedTestTask().execute(json);
    }

    /**
     * Gathers country, ISO3 language, subscriber id and a Wi-Fi flag, replacing null with an empty
     * string and sending the flag as the text "true" or "false". The order of these values must
     * match the indexes that postFailReport reads.
     */
    public static void sendConnectFailResult() {
        String countryTmp = Util.getCountry();
        String languageTmp = Util.getLanguage();
        String providerTmp = Util.getProvidersIMSI();
        String country = countryTmp == null ? "" : countryTmp;
        String language = languageTmp == null ? "" : languageTmp;
        String provider = providerTmp == null ? "" : providerTmp;
        String wifi = NetworkUtil.isWifiNetwork() ? "true" : "false";

        new FailReportTask().execute(country, language, provider, wifi);
    }

    /**
     * Its reply is parsed as AccountResult and posted as an AccountInfoGotEvent, the same handling
     * as the share and subscribe tasks.
     */
    static class FailReportTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // The raw AsyncTask receives an Object[], and Arrays.copyOf with String[].class turns
            // it into the String[] that the varargs method expects. It throws ArrayStoreException
            // if any argument is not a String.
            return postFailReport(Arrays.copyOf(params, params.length, String[].class));
        }

        @Override
        protected void onPostExecute(Object o) {
            // AsyncTask runs this on the main thread, so the handler can post events and show
            // toasts directly.
            handleFailResult((String) o);
        }


        /**
         * Blocking POST of the four fields, by index. It returns the body text of a 200 response.
         * It returns null if every attempt fails, if the status is not 200, or if reading the body
         * throws.
         */
        protected String postFailReport(String... strings) {
            String result = null;

            RequestBody formBody = new FormBody.Builder()
                    .add("country", strings[0])
                    .add("language", strings[1])
                    .add("provider", strings[2])
                    .add("wifi", strings[3])
                    .build();

            Request request = new Request.Builder()
                    .url("https://api.backend.example:8081/fail/")
                    .post(formBody)
                    .build();

            Response response = null;
            try {
                response = client.newCall(request).execute();
            } catch (IOException e) {
                Util.debug(TAG, "timeout");

                // Retrying recurses with the same arguments and returns that attempt's result.
                // Util.showToast posts to the main looper, so calling it from this background
                // thread is allowed.
                if (retryCount <= 3) {
                    retryCount++;
                    return postFailReport(strings);
                } else {
                    Util.showToast(R.string.toast_login_failed);
                }

            }

            try {
                // Only a 200 resets the shared counter and keeps the body. Any other status just
                // closes the body, so the result stays null.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    Util.debug(TAG, "success");
                    retryCount = 0;
                    result = response.body().string();
                    response.body().close();
                } else {

                    response.body().close();
                }

            } catch (Exception e) {

            }

            return result;
        }

        protected void handleFailResult(String responseString) {
            super.onPostExecute(responseString);

            // A null result means no usable reply, and the user sees the login-failed toast.
            if (responseString == null) {
                Util.showToast(R.string.toast_login_failed);
            } else {
                AccountResult accountResult = GsonTool.getResult(responseString, AccountResult.class);
                AccountInfo accountInfo = accountResult.getData();
                int status = accountResult.getStatus();

                EventBus.getDefault().post(new AccountInfoGotEvent(accountInfo, status));
            }
        }
    }

    /**
     * Sends the username and the device's raw time zone offset. A missing or unusable reply is
     * reported as a CheckInEvent carrying HTTP_CLIENT_TIMEOUT (408).
     */
    static class CheckInTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return postCheckIn(Arrays.copyOf(params, params.length, String[].class));
        }

        @Override
        protected void onPostExecute(Object o) {
            handleCheckInResult((String) o);
        }


        protected String postCheckIn(String... strings) {
            String result = null;

            RequestBody formBody = new FormBody.Builder()
                    .add("username", strings[0])
                    .add("offset", Util.getTimeZoneOffset())
                    .build();

            Request request = new Request.Builder()
                    .url("https://api.backend.example:8081/checkin/")
                    .post(formBody)
                    .build();

            Response response = null;
            try {
                response = client.newCall(request).execute();
            } catch (IOException e) {
                Util.debug(TAG, "timeout");

                if (retryCount <= 3) {
                    retryCount++;
                    return postCheckIn(strings);
                } else {
                    Util.showToast(R.string.toast_login_failed);
                }

            }

            try {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    Util.debug(TAG, "success");
                    retryCount = 0;
                    result = response.body().string();
                    response.body().close();
                } else {

                    response.body().close();
                }

            } catch (Exception e) {

            }

            return result;
        }

        protected void handleCheckInResult(String responseString) {
            super.onPostExecute(responseString);

            if (responseString == null) {
                // 408 here stands for any missing reply, not only a timeout.
                EventBus.getDefault().post(new CheckInEvent(HttpURLConnection.HTTP_CLIENT_TIMEOUT));
            } else {
                try {
                    AccountResult accountResult = GsonTool.getResult(responseString, AccountResult.class);
                    AccountInfo accountInfo = accountResult.getData();
                    int status = accountResult.getStatus();

                    EventBus.getDefault().post(new CheckInEvent(accountInfo, status));
                } catch (NullPointerException e) {
                    EventBus.getDefault().post(new CheckInEvent(HttpURLConnection.HTTP_CLIENT_TIMEOUT));
                }

            }
        }

    }

    /**
     * Posts the caller's JSON string. There is no onPostExecute override, so the returned body is
     * discarded. Unlike the other tasks, it shows no toast when retries run out.
     */
    static class SpeedTestTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return postSpeedTestResult(Arrays.copyOf(params, params.length, String[].class));
        }

        protected String postSpeedTestResult(String... strings) {
            String result = null;

            // strings[0] is the whole JSON document passed to sendSpeedTestResult.
            RequestBody body = RequestBody.create(JSON, strings[0]);

            Request request = new Request.Builder()
                    .url("https://api.backend.example:8081/speedtest/")
                    .post(body)
                    .build();

            Response response = null;
            try {
                response = client.newCall(request).execute();
            } catch (IOException e) {
                Util.debug(TAG, "timeout");

                if (retryCount <= 3) {
                    retryCount++;
                    return postSpeedTestResult(strings);
                }

            }

            try {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    Util.debug(TAG, "success");
                    retryCount = 0;
                    result = response.body().string();
                    response.body().close();
                } else {

                    response.body().close();
                }

            } catch (Exception e) {

            }

            return result;
        }
    }

    /**
     * Sends only the username. The reply is handled like the subscribe and fail-report replies.
     */
    static class SharePremiumTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return postSharePremium(Arrays.copyOf(params, params.length, String[].class));
        }

        @Override
        protected void onPostExecute(Object o) {
            handleSharePremiumResult((String) o);
        }


        protected String postSharePremium(String... strings) {
            String result = null;

            RequestBody formBody = new FormBody.Builder()
                    .add("username", strings[0])
                    .build();

            Request request = new Request.Builder()
                    .url("https://api.backend.example:8081/share/")
                    .post(formBody)
                    .build();

            Response response = null;
            try {
                response = client.newCall(request).execute();
            } catch (IOException e) {
                Util.debug(TAG, "timeout");

                if (retryCount <= 3) {
                    retryCount++;
                    return postSharePremium(strings);
                } else {
                    Util.showToast(R.string.toast_login_failed);
                }

            }

            try {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    Util.debug(TAG, "success");
                    retryCount = 0;
                    result = response.body().string();
                    response.body().close();
                } else {

                    response.body().close();
                }

            } catch (Exception e) {

            }

            return result;
        }

        protected void handleSharePremiumResult(String responseString) {
            super.onPostExecute(responseString);

            if (responseString == null) {
                Util.showToast(R.string.toast_login_failed);
            } else {
                AccountResult accountResult = GsonTool.getResult(responseString, AccountResult.class);
                AccountInfo accountInfo = accountResult.getData();
                int status = accountResult.getStatus();

                EventBus.getDefault().post(new AccountInfoGotEvent(accountInfo, status));
            }
        }
    }

    /**
     * The form fields are read from strings[0] to strings[2] in the order addSubscribePremium
     * passes them.
     */
    static class SubscribePremiumTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return postSubscribePremium(Arrays.copyOf(params, params.length, String[].class));
        }

        @Override
        protected void onPostExecute(Object o) {
            handleSubscribeResult((String) o);
        }


        protected String postSubscribePremium(String... strings) {
            String result = null;

            RequestBody formBody = new FormBody.Builder()
                    .add("username", strings[0])
                    .add("subscribetype", strings[1])
                    .add("subscribeno", strings[2])
                    .build();

            Request request = new Request.Builder()
                    .url("https://api.backend.example:8081/subscribe/")
                    .post(formBody)
                    .build();

            Response response = null;
            try {
                response = client.newCall(request).execute();
            } catch (IOException e) {
                Util.debug(TAG, "timeout");

                if (retryCount <= 3) {
                    retryCount++;
                    return postSubscribePremium(strings);
                } else {
                    Util.showToast(R.string.toast_login_failed);
                }

            }

            try {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    Util.debug(TAG, "success");
                    retryCount = 0;
                    result = response.body().string();
                    response.body().close();
                } else {

                    response.body().close();
                }

            } catch (Exception e) {

            }

            return result;
        }

        protected void handleSubscribeResult(String responseString) {
            super.onPostExecute(responseString);

            if (responseString == null) {
                Util.showToast(R.string.toast_login_failed);
            } else {
                AccountResult accountResult = GsonTool.getResult(responseString, AccountResult.class);
                AccountInfo accountInfo = accountResult.getData();
                int status = accountResult.getStatus();

                EventBus.getDefault().post(new AccountInfoGotEvent(accountInfo, status));
            }
        }
    }

    /**
     * Registration task behind both account methods. Besides username, bindid and usertype, its
     * form adds device id, app id and version from MyApplication, plus the time zone offset from
     * Util.
     */
    static class RegistTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return postRegist(Arrays.copyOf(params, params.length, String[].class));
        }

        @Override
        protected void onPostExecute(Object o) {
            handleRegistResult((String) o);
        }


        protected String postRegist(String... strings) {
            String result = null;

            // strings[2] is the usertype, "anonymous" or "named", supplied by the caller method.
            RequestBody formBody = new FormBody.Builder()
                    .add("username", strings[0])
                    .add("bindid", strings[1])
                    .add("usertype", strings[2])
                    .add("deviceid", MyApplication.getAnalyticsDeviceId())
                    .add("appid", MyApplication.getAppId())
                    .add("version", MyApplication.getVersion())
                    .add("offset", Util.getTimeZoneOffset())
                    .build();

            Request request = new Request.Builder()
                    .url("https://api.backend.example:8081/regist/")
                    .post(formBody)
                    .build();

            Response response = null;
            try {
                response = client.newCall(request).execute();
            } catch (IOException e) {
                Util.debug(TAG, "timeout");

                // When retries run out there is no toast here. The null result instead reaches
                // handleRegistResult, which posts a 408 event.
                if (retryCount <= 3) {
                    retryCount++;
                    return postRegist(strings);
                }

            }catch (IllegalArgumentException e)
            {

            }

            try {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    Util.debug(TAG, "success");
                    retryCount = 0;
                    result = response.body().string();
                    response.body().close();
                } else {

                    response.body().close();
                }

            } catch (Exception e) {

            }

            return result;
        }

        /**
         * A null body, or one GsonTool cannot parse (caught as NullPointerException), is posted as
         * an AccountInfoGotEvent with HTTP_CLIENT_TIMEOUT (408). Subscribers therefore always get
         * an event, unlike with the toast-only handlers.
         */
        protected void handleRegistResult(String responseString) {
            super.onPostExecute(responseString);

            if (responseString == null) {
                EventBus.getDefault().post(new AccountInfoGotEvent(HttpURLConnection.HTTP_CLIENT_TIMEOUT));
            } else {
                Util.debug(TAG, responseString);
                try {
                    AccountResult accountResult = GsonTool.getResult(responseString, AccountResult.class);
                    AccountInfo accountInfo = accountResult.getData();
                    int status = accountResult.getStatus();

                    EventBus.getDefault().post(new AccountInfoGotEvent(accountInfo, status));
                } catch (NullPointerException e) {
                    EventBus.getDefault().post(new AccountInfoGotEvent(HttpURLConnection.HTTP_CLIENT_TIMEOUT));
                }

            }
        }

    }
}

/*
 * Fetches the ad list in the background and publishes one chosen AdData on the default EventBus.
 * init starts an AsyncTask that does a GET with a shared OkHttpClient and retries on IOException;
 * it keeps the body only for HTTP 200. onPostExecute parses the body into a SearchResult, prefers
 * recommended ads and picks one at random. The pick is stored in the static adData that getAd
 * returns, which stays null until a pick completes.
 */
package com.lanvenor.ad;

import android.os.AsyncTask;

import com.ralrotro.vpn.Util.GsonTool;
import com.ralrotro.vpn.Util.Util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class DotAdManager {

    private static final String TAG = DotAdManager.class.getSimpleName();

    static String baseUrl = "http://ads.example:8080/";

    static OkHttpClient client = new OkHttpClient();

    static int retryCount = 0;

    static AdData adData;

    public static void init() {
        new GetResultTask().execute("");
    }

    public  static  AdData getAd(){
        return adData;
    }

    static class GetResultTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... param) {
            String url = baseUrl + "service/toolSearch.do";
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
            String result = null;
            Response response = null;
            try {
                response = client.newCall(request).execute();
            } catch (IOException e) {
                Util.debug(TAG, "timeout");
                // Retries are allowed while retryCount is 0 through 3, so at most four follow the
                // first attempt, each recursing with the same params.
                if (retryCount <= 3) {
                    retryCount += 1;
                    return doInBackground(param);
                }
            }
            retryCount = 0;
            // A non-200 status yields null, which onPostExecute ignores. Exceptions while reading
            // the body are swallowed and also leave result null.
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

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                Util.debug(TAG, result);
                try {
                    SearchResult searchResult=GsonTool.getResult(result, SearchResult.class);
                    List<AdData> list = searchResult.getData();
                    List<AdData> recommendedAds=new ArrayList<>();
                    for (int i =0;i<list.size();i++){
                        AdData model=list.get(i);
                        // Only ads whose downloadRecommend is 1 enter the recommended pool.
                        if (model.getExtInfo3().getDownloadRecommend()==1){
                            recommendedAds.add(model);
                        }
                    }
                    Random random = new Random();

                    int max = recommendedAds.size();
                    int min = 0;
                    int tempIndex;
                    // Cleared before each pick, so an earlier ad is not kept when this response
                    // yields none.
                    adData = null;
                    // pick a recommended ad, if there is any
                    if (max > 0) {
                        // nextInt(max) is already below max, so the modulo by max + 1 leaves it
                        // unchanged; max 5 gives an index from 0 to 4.
                        tempIndex=min + random.nextInt(max) % (max - min + 1);
                        adData = recommendedAds.get(tempIndex);
                        // An ad for this one package is swapped for the next entry, or for the
                        // previous one when it is last. A lone such entry leaves adData null, so
                        // the fallback below runs.
                        if (adData.getPackageName().equals("com.ralrotro.vpn")){
                            try {
                            adData= recommendedAds.get(tempIndex+1);
                            }catch (Exception e){
                                adData= tempIndex > 0 ? recommendedAds.get(tempIndex-1) : null;
                            }
                        }
                    }
                    // Falls back to a random pick from the whole list, with the same package swap.
                    if (adData==null && list.size() > 0){
                        max = list.size();
                        min = 0;
                        tempIndex=min + random.nextInt(max) % (max - min + 1);
                        adData= list.get(tempIndex);
                        if (adData.getPackageName().equals("com.ralrotro.vpn")){
                            try {
                                adData=list.get(tempIndex+1);
                            }catch (Exception e){
                                adData=tempIndex > 0 ? list.get(tempIndex-1) : null;
                            }
                        }
                    }
                    EventBus.getDefault().post(adData);
                } catch (NullPointerException e){

                }
            }
        }
    }

}

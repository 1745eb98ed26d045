/*
 * Fetches two JSON asset lists from an S3 host with a plain HttpURLConnection GET and parses them
 * with Gson. Both public methods build a URL through ServerUrl.of, adding the given unixTime as
 * the s query parameter. They then call getOKJson, which wraps the raw body as the value of a
 * "result" key before parsing. Because of that wrapping, the response classes receive the
 * top-level JSON as a field, so the body may be an array as well as an object.
 */
package jp.e3e.airmon.rest;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.e3e.airmon.rest.res.AnimationListResponse;
import jp.e3e.airmon.rest.res.LogoListResponse;

public class AmazonHttpClient {
    private static final String ROOT_URL = "https://s3-ap-northeast-1.amazonaws.com";

    public static AnimationListResponse getAnimation(long unixTime) throws IOException {
        URL url = new URL(ServerUrl.of(ROOT_URL + "/airmon-assets/anime.json?s=" + String.valueOf(unixTime)));
        String json = getOKJson(url);
        
        // jsonのデシリアライズ
        Gson gson = new Gson();
        return gson.fromJson(json, AnimationListResponse.class);
    }

    public static LogoListResponse getLogo(long unixTime) throws IOException {
        URL url = new URL(ServerUrl.of(ROOT_URL + "/airmon-assets/devises.json?s=" + String.valueOf(unixTime)));

        String json = getOKJson(url);

        Gson gson = new Gson();
        return gson.fromJson(json, LogoListResponse.class);
    }

    private static String getOKJson(URL url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("GET");
        con.connect();

        // レスポンスのjsonを読み込む
        InputStream in = con.getInputStream();
        BufferedReader input = new BufferedReader(new InputStreamReader(in));

        // 各jsonを受け取ったつもりでデシリアライズしなければいけないので、rootとして途中でつなぐ
        StringBuilder sb = new StringBuilder();
        // Example: a body of [1,2] becomes {"result":[1,2]}, the shape the response classes
        // expect.
        sb.append("{\"result\":");

        String line;
        try {
            while ((line = input.readLine()) != null) {
                // readLine strips line breaks, so the lines are joined with no separator between
                // them.
                sb.append(line);
            }
        } finally {
            in.close();
        }

        sb.append("}");

        return  sb.toString();
    }
}

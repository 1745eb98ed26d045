/*
 * Posts one Atmospheric reading to the monitoring API through AirmonRestClient. It first checks
 * the privacy setting stored in preferences. Each field is sent as a string form value. Any
 * exception from the call is logged and swallowed, so the caller never learns whether the post
 * succeeded.
 */
package jp.e3e.airmon.utils;

import android.content.Context;
import android.os.NetworkOnMainThreadException;

import java.util.Date;

import jp.e3e.airmon.models.Atmospheric;
import jp.e3e.airmon.models.PrivacySetting;
import jp.e3e.airmon.rest.AirmonRestClient;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestClientException;

public class RestUtils {

    /**
     * 送信
     * 設定より送信可能かチェックする。
     * 送信エラーはログに書いてスルー
     */
    public static void postAtmospheric(Context context, AirmonRestClient amClient, Atmospheric atomospher) {
        // If the stored setting maps to null, it is neither NONE nor OUTDOOR_ONLY, so the check
        // below lets the reading be sent.
        PrivacySetting privacySetting = PrivacySetting.valueOfWithNull(PreferenceUtils.loadString(context, PreferenceUtils.PREF_PRIVACY_SETTING));

        // 設定によって送れる/送れないチェック
        // 送らない場合または、登録のみでindoorで場合は送信スルー
        if (privacySetting == PrivacySetting.NONE || (privacySetting == PrivacySetting.OUTDOOR_ONLY && !atomospher.isOutdoor()))
            return;

        // パラメータをセットしAirmonサーバーにpostする
        LinkedMultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        params.add("lat", String.valueOf(atomospher.lat));
        params.add("lng", String.valueOf(atomospher.lng));
        params.add("pm2p5", String.valueOf(atomospher.pm25));
        params.add("pm10", String.valueOf(atomospher.pm10));
        // Humidity is formatted with Atmospheric.tenthsToString instead of String.valueOf, unlike
        // the other numbers.
        params.add("humidity", Atmospheric.tenthsToString(atomospher.wet));
        // Sends Unix seconds and falls back to the current time when timestamp is null; for
        // example, getTime 1700000000123 ms gives 1700000000, because integer division truncates.
        params.add("timestamp", String.valueOf((atomospher.timestamp == null ? new Date() : atomospher.timestamp).getTime() / 1000));
        params.add("is_outdoor", String.valueOf(atomospher.isOutdoor()));
        params.add("is_realtime", "true"); // ここでpostされるのは実機以外ありえない

        try {
            amClient.addAtomospher(params);
        } catch (NetworkOnMainThreadException ne) {
            // Raised when this runs on the Android main thread, so callers need a background
            // thread for the post to happen at all.
            Logger.e("Mainスレッドで通信：" + ne.toString());
        } catch (RestClientException rce) {
            // NOTE:ログには書くけど何もしない
            // HTTPステータスの登録失敗関係はとりあえずシカトする
            // ログに書く必要もないかもしれないが…
            Logger.e("通信エラー：" + rce.toString());
        } catch (Exception e) {
            // Catch-all, so no failure from the client call reaches the caller.
            Logger.e("原因不明の通信エラー：" + e.toString());
        }
    }
}

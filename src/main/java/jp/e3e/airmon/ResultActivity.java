/*
 * Shows stored air-quality measurements one record per page, newest first, together with a weather
 * forecast for the device location, and starts new measurements from a Bluetooth LE sensor. After
 * the views are bound, afterViews fills the pager, background, battery and rank icon, then runs
 * either the tutorial or the location check. Location flows through permission check, location
 * settings, updateLocation and extraLocationListener into getForecast and fillForecast. A
 * measurement goes from the button through Bluetooth and service checks to readSensorData, which
 * starts a 15-second countdown. Replies parsed in onActionDataAvailable store a record and refresh
 * the pager. The static activityCount, shared by all instances, decides when the alarm timer is
 * set again.
 */
package jp.e3e.airmon;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Locale;

import jp.e3e.airmon.alarm.AlarmReceiver;
import jp.e3e.airmon.alarm.BootAlarmManager;
import jp.e3e.airmon.bluetooth.BluetoothLeService;
import jp.e3e.airmon.bluetooth.GattInfo;
import jp.e3e.airmon.models.AnimationInformation;
import jp.e3e.airmon.models.Atmospheric;
import jp.e3e.airmon.models.AtomLevel;
import jp.e3e.airmon.models.Forecast;
import jp.e3e.airmon.models.GifFile;
import jp.e3e.airmon.models.Temp;
import jp.e3e.airmon.rest.AirmonRestErrorHandler;
import jp.e3e.airmon.rest.WeatherRestClient;
import jp.e3e.airmon.rest.res.WeatherResponse;
import jp.e3e.airmon.utils.Logger;
import jp.e3e.airmon.utils.MessageUtils;
import jp.e3e.airmon.utils.OneTimeLocationListener;
import jp.e3e.airmon.utils.PreferenceUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.ormlite.annotations.OrmLiteDao;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Fields marked with AndroidAnnotations annotations are filled in by the generated ResultActivity_
 * subclass, so they are package-visible and the view fields are usable only once afterViews runs.
 */
@SuppressLint("Registered")
public class ResultActivity extends AirmonActivity {
    private static final String TAG = "ResultActivity";

    /**
     * Each flow that leaves the screen or asks for permission has its own code, so
     * onActivityResult and onRequestPermissionsResult can tell them apart; the permission codes
     * stay below 65536, the range FragmentActivity accepts.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 3002;
    private static final int SETTINGS_LOCATION_WEATHER = 7210;
    private static final int PERMISSION_LOCATION_AND_WEATHER = 41921;
    private static final int PERMISSION_LOCATION_AND_MEASUREMENT = 63254;
    private static final int REQUEST_SHARE = 4003;
    /**
     * Used both as the first number shown and as the timer length, SEC_COUNT_START * 1000 = 15000
     * ms.
     */
    private static final int SEC_COUNT_START = 15;

    /**
     * Counts live instances in the process: onCreate adds one and onDestroy removes one, and the
     * alarm timer is set again only when the count returns to 0.
     */
    private static int activityCount = 0;

    // Local variable ==================================================================

    private volatile Location mLocation;
    /**
     * Wall-clock time in ms of the last location fix, set together with the volatile mLocation in
     * extraLocationListener; it stays 0 until the first fix, so the first weather tap always
     * passes the 10-minute check.
     */
    private long mLocationTime = 0;

    /**
     * Created in afterViews, which must happen before updatePageState or onActionDataAvailable use
     * it.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * Place mode stored with the next measurement through parseSensorData; it starts as indoor.
     */
    private int mPlaceMode = Atmospheric.PLACEMODE_INDOOR;

    /**
     * True while a measurement is wanted but the service is not ready yet; the "21" reply then
     * starts readSensorData and clears it, and actionTimeout clears it when connecting fails.
     */
    private boolean withKeisoku = false;

    /**
     * Null until the first forecast arrives, which is why onClickTemperature checks it.
     */
    private Temp weatherTemp;

    /**
     * Non-null while a measurement countdown is live; actionCancel shows the disconnect error only
     * in that case.
     */
    private CountDownTimer countDownTimer = null;

    // データベースObject
    @OrmLiteDao(helper = AirmonDatabaseHelper.class)
    Dao<Atmospheric, Long> mAtmosphericDao;

    // データ取得Object
    @Bean
    WeatherRestClient mWeatherRestClient;

    @Bean
    OneTimeLocationListener mLocationListener;

    /**
     * Passed to the location listener in updateLocationAndWeather.
     */
    @SystemService
    LocationManager mLocationManager;

    // 天気情報
    @ViewById(R.id.viewForecast)
    View viewForecast;
    @ViewById(R.id.imageWeather)
    ImageView imageWeather;
    @ViewById(R.id.textTemperature)
    TextView textTemperature;
    @ViewById(R.id.textHumidity)
    TextView textHumidity;
    @ViewById(R.id.imageHeatstroke)
    ImageView imageHeatstroke;

    @ViewById
    TextView resultPagerText;

    @ViewById(R.id.imageRankIcon)
    GifMovieView imageRankIcon;

    // 結果画面レイヤー
    @ViewById(R.id.resultLayoutBase)
    RelativeLayout resultLayoutBase;
    @ViewById(R.id.imageButtonSelectIndoor)
    ImageButton imageButtonSelectIndoor;
    @ViewById(R.id.imageButtonSelectOutdoor)
    ImageButton imageButtonSelectOutdoor;
    @ViewById(R.id.buttonKeisoku)
    Button buttonKeisoku;

    // 計測画面レイヤー
    @ViewById(R.id.keisokuLayoutBase)
    RelativeLayout keisokuLayoutBase;
    @ViewById
    GifMovieView gifLoadingChara;
    @ViewById
    ImageView imageLoadingChara;
    @ViewById
    TextView textViewSecCount;
    @ViewById
    TextView textViewTitlePm2p5;
    @ViewById
    TextView textViewTextPm2p5;

    /** バッテリ情報 */
    @ViewById
    ImageView imageBattery;
    @ViewById
    View battery1;
    @ViewById
    View battery2;
    @ViewById
    View batteryMax;
    /**
     * Its height is scaled to the battery percentage in showBatteryState.
     */
    @ViewById
    View batteryIndicator;
    @ViewById
    TextView textViewBattery;

    /** for view pager */
    @ViewById
    ViewPager resultViewpager;

    /**
     * Shown while a network location fix is pending and hidden again as soon as getForecast
     * begins.
     */
    @ViewById
    ProgressBar progressBar;

    /** 指定したページが選択されるとこれが実行される */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

        // Every page change refreshes the header, background and page indicator for the newly
        // shown record.
        @Override
        public void onPageSelected(int position) { updatePageState(position); }

        @Override
        public void onPageScrollStateChanged(int state) { }
    };

    /** 端末位置情報・気象情報両方必要の許可チェック */
    private void checkLocationAndWeather() {
        // Runtime permissions exist only from API 23; older devices go straight to the location
        // update.
        if (Build.VERSION.SDK_INT >= 23) {
            // Granting either fine or coarse location is enough to go on; the request is made only
            // when both are missing.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // With a wait of 0 the request is still posted, so it runs only after the toast
                // has been queued.
                long wait = 0;
                // When both shouldShowRequestPermissionRationale checks pass, the request waits 1500 ms so the toast is seen
                // before the system dialog. Otherwise it fires at once, with a message that points
                // to the OS settings.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    wait = 1500;
                    Toast.makeText(this, R.string.request_location_permission, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.request_location_permission_os, Toast.LENGTH_LONG).show();
                }

                // The answer comes back in onRequestPermissionsResult under
                // PERMISSION_LOCATION_AND_WEATHER.
                new Handler().postDelayed(() -> {
                    ActivityCompat.requestPermissions(ResultActivity.this, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
                    }, PERMISSION_LOCATION_AND_WEATHER);
                }, wait);
            } else {
                updateLocationAndWeather();
            }
        } else {
            updateLocationAndWeather();
        }
    }

    /* 端末の「位置情報を使用する」設定のチェック */
    private boolean checkLocationSettings() {
        // Starts false, so a missing LocationManager counts as location turned off.
        boolean isUseLocation = false;

        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (lm != null) {
            // API 28 has a direct call; older versions read the secure LOCATION_MODE setting,
            // where any mode other than off counts as enabled.
            if (Build.VERSION.SDK_INT >= 28) {
                isUseLocation = lm.isLocationEnabled();
            } else {
                int mode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
                if (mode != Settings.Secure.LOCATION_MODE_OFF) {
                    isUseLocation = true;
                }
            }
        }

        return isUseLocation;
    }

    // DBに計測データがいくつあるか取得
    private int countAtmospheric() {
        // On a database error the error is logged and 0 is returned, which leaves the pager with
        // no pages.
        long count = 0;
        try {
            count = mAtmosphericDao.countOf();
        } catch (SQLException e) {
            Logger.e(e.getMessage());
        }
        return (int) count;
    }

    // ダミーの計測データをDBに登録
    private void insertDummy() {
        // Each row fills pm25, pm10, temp, wet, placeMode, lat and lng in that order.
        int[][] dummies = {{0, 0, 200, 500, 0, 1, 1}, {0, 154, 210, 510, 0, 1, 2}, {0, 155, 220, 520, 0, 1, 3},
                {0, 354, 230, 530, 0, 1, 4}, {0, 355, 240, 540, 0, 1, 5}, {35, 0, 250, 550, 0, 2, 1},
                {35, 154, 260, 560, 0, 2, 2}, {35, 155, 270, 570, 0, 2, 3}, {35, 354, 280, 580, 0, 2, 4},
                {35, 355, 290, 590, 0, 2, 5}, {36, 0, 300, 600, 0, 3, 1}, {36, 154, 310, 610, 0, 3, 2},
                {36, 155, 320, 620, 0, 3, 3}, {36, 354, 330, 630, 0, 3, 4}, {36, 355, 340, 640, 0, 3, 5},
                {150, 0, 350, 650, 0, 4, 1}, {150, 154, 360, 660, 0, 4, 2}, {150, 155, 370, 670, 0, 4, 3},
                {150, 354, 380, 680, 0, 4, 4}, {150, 355, 390, 690, 0, 4, 5}, {151, 0, 400, 700, 0, 5, 1},
                {151, 154, 410, 710, 0, 5, 2}, {151, 155, 420, 720, 0, 5, 3}, {151, 354, 430, 730, 0, 5, 4},
                {151, 355, 440, 740, 0, 5, 5}, {500, 604, 450, 750, 0, 6, 1}, {999, 999, 460, 760, 0, 6, 2}};
        // The calendar is never moved, so every inserted row gets the same timestamp.
        Calendar calendar = Calendar.getInstance();
        for (int[] dummy : dummies) {
            Atmospheric atmospheric = new Atmospheric();
            atmospheric.hasData = true;
            atmospheric.pm25 = dummy[0];
            atmospheric.pm10 = dummy[1];
            atmospheric.temp = dummy[2];
            atmospheric.wet = dummy[3];
            atmospheric.placeMode = dummy[4];
            atmospheric.lat = dummy[5];
            atmospheric.lng = dummy[6];
            atmospheric.timestamp = calendar.getTime();
            try {
                // A failed insert is printed and the loop goes on with the next row.
                mAtmosphericDao.create(atmospheric);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    @AfterViews
    public void afterViews() {
        Logger.i("##### afterViews ######");

        // SectionsPagerAdapterを生成
        mSectionsPagerAdapter = new SectionsPagerAdapter(this);

        // 生成したSectionsPagerAdapterをresultViewpager(ViewPager)に渡す
        resultViewpager.setAdapter(mSectionsPagerAdapter);
        // The adapter must be set before updatePageState, which asks it for its count and
        // fragments.
        resultViewpager.addOnPageChangeListener(pageChangeListener);

        // データ取得
        Atmospheric atmospheric = selectAtmospheric(0);
        if (atmospheric != null) {
            // 背景画像変更
            AtomLevel level25 = AtomLevel.measureLevel25(atmospheric);
            AtomLevel level10 = AtomLevel.measureLevel10(atmospheric);
            // The worse of the PM2.5 and PM10 levels picks the background, with PM10 winning ties;
            // updatePageState then sets the background again from the first page's fragment.
            setBackGround(level25.code > level10.code ? level25 : level10);
            updatePageState(0);
        }

        mWeatherRestClient.setRestErrorHandler(new AirmonRestErrorHandler());

        // 前回値を画面反映
        Integer batteryLevel = PreferenceUtils.loadInt(this, PreferenceUtils.PREF_BATTERY_LAST);
        // A null value hides both battery bars and shows no label.
        showBatteryState(batteryLevel);

        imageRankIcon.setMovieResource(Rank.getRank(this).rankImageId);

        // 位置情報と天気情報の取得
        if (mDeviceUdid == null) {
            // A new user pairs or skips first; request 10001 comes back to the weather check.
            TutorialActivity_.intent(this).startForResult(10001);
        } else {
            // A device is already known, so location and weather can be fetched right away.
            checkLocationAndWeather();
        }
    }

    protected void fillForecast(final Forecast forecast) {
        try {
            // An id with no Weather entry throws IllegalArgumentException, and the catch below
            // hides the forecast view.
            Weather icon = Weather.valueOf(Integer.valueOf(forecast.weatherKind));
            imageWeather.setImageResource(icon.getBitmapCode());
            viewForecast.setVisibility(View.VISIBLE);

            // Rounded Celsius is used only for the heatstroke rank, while Temp keeps the exact
            // value; Math.round turns 25.5 into 26.
            int c = Math.round(Forecast.getCelsius(forecast.temp));
            weatherTemp = new Temp(this, Forecast.getCelsius(forecast.temp));
            textTemperature.setText(weatherTemp.getTempStr());
            textHumidity.setText(forecast.humidity + "%");

            // The heatstroke rank is built from the rounded temperature and the humidity, and its
            // name is handed to the dialog opened by the icon.
            final WbgtRank rank = WbgtRank.valueOf(c, forecast.humidity);
            imageHeatstroke.setImageResource(rank.imageIcon);
            imageHeatstroke.setOnClickListener(view -> {
                HeatFragment heatStrokeFragment= HeatFragment_.builder().strWbgtRank(rank.name()).build();
                heatStrokeFragment.show(getSupportFragmentManager(), "imageHeatStroke");
            });
        } catch (IllegalArgumentException e) {
            viewForecast.setVisibility(View.INVISIBLE);
        }
    }

    protected void getForecast() {
        // runOnUiThread lets this run from the location callback, and the progress bar is hidden
        // even when the method returns early below.
        runOnUiThread(() -> progressBar.setVisibility(View.GONE));

        // Without either location permission there is no location to send, so it returns quietly.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        // A local copy of the volatile field keeps the null check and the later use on the same
        // object.
        Location location = mLocation;
        if (location == null) {
            return;
        }

        try {
            // Sends latitude and longitude to the weather service and waits for the answer.
            ResponseEntity<WeatherResponse> response = mWeatherRestClient.weather(location.getLatitude(), location.getLongitude());
            int statusCode = response.getStatusCode().value();

            // Anything other than 200 with a body is thrown and lands in the catch below, which
            // hides the forecast.
            if (!HttpStatus.OK.equals(response.getStatusCode()) || !response.hasBody()) {
                throw new IllegalStateException("http status was " + statusCode);
            }

            WeatherResponse body = response.getBody();

            // The body's own cod field can report 404 even when the HTTP status is 200; that case
            // is logged and hides the forecast.
            if (body.cod == 404) {
                Logger.e("result code was 404");
                invisibleForecast();
            }

            Forecast forecast = body.toForecast();
            fillForecast(forecast);
        } catch (Exception e) {
            Logger.e("Error at getForecast()", e);
            invisibleForecast();
        }
    }

    void invisibleForecast() {
        viewForecast.setVisibility(View.INVISIBLE);
    }

    /**
     * Maps the numeric weather id in the forecast to an icon; for example id 10 gives Rain and its
     * drawable.
     */
    private enum Weather {
        ClearSky(1, R.drawable.icon_weather01_clearsky),
        FewClouds(2, R.drawable.icon_weather02_fewclouds),
        ScatteredClouds(3, R.drawable.icon_weather03_scatteredclouds),
        BrokenCloud(4, R.drawable.icon_weather04_brokenclouds),
        ShowerRain(9, R.drawable.icon_weather05_showerrain),
        Rain(10, R.drawable.icon_weather06_rain),
        ThunderStorm(11, R.drawable.icon_weather07_thunderstorm),
        Snow(13, R.drawable.icon_weather08_snow),
        Mist(50, R.drawable.icon_weather09_mist);

        private final int mId;
        private final int mBitmapCode;

        Weather(int id, int bitmapCode) {
            mId = id;
            mBitmapCode = bitmapCode;
        }

        /**
         * Looks through the entries one by one and throws IllegalArgumentException for an unknown
         * id, which fillForecast catches.
         */
        static Weather valueOf(int id) {
            for (Weather weather : values()) {
                if (id == weather.mId) {
                    return weather;
                }
            }
            throw new IllegalArgumentException();
        }

        public int getBitmapCode() {
            return mBitmapCode;
        }
    }

    //----------------
    // メニューボタン
    //----------------
    @Click
    public void onImageButtonSettingsClicked() {
        Logger.i("Menu Clicked.");
        MenuListActivity_.intent(this).start();
    }

    /**
     * Only the stored mode and the two button images change; the mode is used when the next record
     * is parsed.
     */
    void onImageButtonSelectOutdoor() {
        mPlaceMode = Atmospheric.PLACEMODE_OUTDOOR;
        imageButtonSelectOutdoor.setImageResource(R.drawable.place_outdoor_l_on);
        imageButtonSelectIndoor.setImageResource(R.drawable.place_indoor_l_off);
    }

    void onImageButtonSelectIndoor() {
        mPlaceMode = Atmospheric.PLACEMODE_INDOOR;
        imageButtonSelectOutdoor.setImageResource(R.drawable.place_outdoor_l_off);
        imageButtonSelectIndoor.setImageResource(R.drawable.place_indoor_l_on);
    }

    /**
     * Returns false both when the device has no Bluetooth and when Bluetooth is off; in the second
     * case the system enable dialog starts, and its answer reaches onActivityResult as
     * REQUEST_ENABLE_BLUETOOTH.
     */
    private boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Logger.i("isBluetoothEnabled():Bluetoothがサポートされていません。");
            return false;
        }

        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
            return false;
        }
        return true;
    }

    @Click(R.id.buttonKeisoku)
    void onButtonMeasurementClicked() {
        // When the system dialog had to be shown, the measurement resumes from onActivityResult
        // instead of here.
        if (isBluetoothEnabled()) {
            Logger.i("### onButtonMeasurementClicked: bluetooth is enabled ###");
            updateLocationAndMeasurement();
        }
    }

    /**
     *  測定ボタン押下: bluetooth機能有効チェック後に実行
     */
    private void updateLocationAndMeasurement() {
        // 端末未登録の場合にはその旨警告して、その後の処理に行かない
        if (mDeviceUdid.equalsIgnoreCase(PreferenceUtils.DEVICE_SKIPPED)) {
            // A device that was skipped during pairing cannot measure, so the flow ends with an
            // error.
            Logger.i("### onButtonMeasurementClicked: 0 ###");
            MessageUtils.showError(this, getString(R.string.AN_alertt_nomeasure));
            return;
        }

        // 端末登録済みの場合
        if (mBluetoothLeService == null) {
            // No service yet: connecting is started, and withKeisoku makes the "21" reply start
            // the reading later.
            Logger.i("### onButtonMeasurementClicked: 1 ###");
            withKeisoku = true;
            updateActionEnabled(false);
            connectToService(true);
        } else if (!mBluetoothLeService.isConnected()) {
            // The service exists but is not connected, so it connects to the stored device and the
            // reading waits for the "21" reply.
            Logger.i("### onButtonMeasurementClicked: 3 ###");
            showWaitDialog(getString(R.string.AN_status_scanning));
            withKeisoku = true;
            updateActionEnabled(false);
            mBluetoothLeService.connect(mDeviceUdid);
        } else {
            Logger.i("### onButtonMeasurementClicked: 4 ###");
            // Already connected, so the reading starts at once; the button stays disabled until
            // the result or a failure re-enables it.
            updateActionEnabled(false);
            readSensorData();
        }
    }

    //----------------
    // 計測画面からのボタン
    //----------------
    @Click(R.id.viewForecast)
    void onClickWeather() {
        long current = System.currentTimeMillis();
        // 10 * 60 * 1000 = 600000 ms, so taps within ten minutes of the last fix do nothing.
        if (current - mLocationTime >= 10 * 60 * 1000) { // 前回から１０分経った場合に次の処理へ
            checkLocationAndWeather();
        }
    }

    @Click(R.id.textTemperature)
    void onClickTemperature() {
        if (weatherTemp != null) {
            weatherTemp.shiftChangeMode(textTemperature);
        }
    }

    @Click(R.id.imageRankIcon)
    void onClickImageRankIcon() {
        RankingFragment rankingFragment = RankingFragment_.builder().build();
        rankingFragment.show(getSupportFragmentManager(), "imageRankIcon");
    }

    /**
     *  計測終了までの残り秒数を表示
     */
    void updateCount(int sec) {
        textViewSecCount.setText(String.valueOf(sec));
    }

    @Override
    protected void actionCancel() {
        hideKeisokuView();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            MessageUtils.showError(this, getString(R.string.AN_error_disconnect));
        }
    }

    @Override
    protected void actionTimeout() {
        // 接続に失敗したら、withKeisoku を false に切り替え測定をキャンセル
        withKeisoku = false;
    }

    private void showKeisokuView() {
        // 15秒カウント開始
        updateCount(SEC_COUNT_START);

        // 場所モードを処理中へ
        if (mPlaceMode == Atmospheric.PLACEMODE_OUTDOOR) {
            imageButtonSelectOutdoor.setImageResource(R.drawable.place_outdoor_l_on);
            imageButtonSelectIndoor.setImageResource(R.drawable.place_indoor_l_off);
        } else {
            imageButtonSelectOutdoor.setImageResource(R.drawable.place_outdoor_l_off);
            imageButtonSelectIndoor.setImageResource(R.drawable.place_indoor_l_on);
        }

        updateActionEnabled(false);

        keisokuLayoutBase.setVisibility(View.VISIBLE);
        buttonKeisoku.setVisibility(View.GONE);

        // Ticks once a second for 15000 ms; onTick floors the remaining time, so 9999 ms shows 9,
        // and onFinish shows 0.
        countDownTimer = new CountDownTimer(SEC_COUNT_START * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int seconds = (int) Math.floor(millisUntilFinished / 1000.0);
                updateCount(seconds);
            }

            @Override
            public void onFinish() {
                updateCount(0);
            }
        };
        countDownTimer.start();
    }

    /**
     * Only the layers change; callers deal with the timer and the button state on their own.
     */
    private void hideKeisokuView() {
        //画面制御
        keisokuLayoutBase.setVisibility(View.GONE);
        buttonKeisoku.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActionDataAvailable(Intent intent) {
        // Replies are ignored once no service is bound.
        if (mBluetoothLeService == null) {
            return;
        }
        Logger.i("onActionDataAvailable");

        String uuid = intent.getStringExtra(BluetoothLeService.EXTRA_CHARACTERISTIC_UUID);

        // Only replies on the request characteristic are handled; the data is space-separated,
        // with the command code as the first token.
        if (GattInfo.UUID_CHARACTERISTICS_REQUEST.toString().equals(uuid)) {
            String strData = intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
            if (strData == null) {
                return;
            }
            String[] arr = strData.split(" ");
            String requestCharacteristic = arr[0];

            Logger.i("BLE接続 認証完了 ");
            Logger.i("取得データ：requestCharacteristic " + requestCharacteristic);

            switch (requestCharacteristic) {
                case "21":
                    // Versions come as hex tokens, so "0A" is saved as 10.
                    int hardVer = Integer.parseInt(arr[1], 16);
                    int softVer = Integer.parseInt(arr[2], 16);
                    PreferenceUtils.saveInt(this, PreferenceUtils.PREF_HARD_VER, hardVer);
                    PreferenceUtils.saveInt(this, PreferenceUtils.PREF_SOFT_VER, softVer);


                    Logger.i("[hardVer,softVer] = [%d,%d], withKeisoku = %b", hardVer, softVer, withKeisoku);
                    // A waiting measurement starts here; otherwise connecting has ended, so the
                    // wait dialog closes and the button is enabled.
                    if (withKeisoku) {
                        withKeisoku = false;
                        readSensorData();
                    } else {
                        hideWaitDialog();
                        updateActionEnabled(true);
                    }

                    break;
                case "40":
                    // The fourth token holds the battery level in hex; after storing it the device
                    // is asked for its version info.
                    updateBattery(arr[3]);
                    mBluetoothLeService.requestAbout();
                    break;
                case "01":
                    Logger.i("BLE接続 センサー情報　データ１");

                    String responseCode = arr[1];
                    // Only response code "02" carries sensor values; other codes are logged and
                    // ignored.
                    if ("02".equals(responseCode)) {
                        try {
                            // The cached location is tried first; a new fix is read only when, on
                            // API 23 and up, both fine and coarse permissions are granted, and
                            // otherwise a null location goes to parseSensorData.
                            Location location = mLocationListener.currentLocation();
                            if (location == null) {
                                if (Build.VERSION.SDK_INT >= 23) {
                                    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                            && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                        location = mLocationListener.readNewLocation();
                                    }
                                } else {
                                    location = mLocationListener.readNewLocation();
                                }
                            }

                            Atmospheric atmospheric = Atmospheric.parseSensorData(strData, location, mPlaceMode);
                            mAtmosphericDao.create(atmospheric);

                            // データベース登録後に画面制御
                            mSectionsPagerAdapter.notifyDataSetChanged();
                            resultViewpager.setCurrentItem(0); // 最新データに遷移しその後の処理を行う
                            updatePageState(0);
                        } catch (SQLException e) {
                            Logger.e(e.getMessage());
                        } finally {
                            // Runs whether or not the insert worked, so the button and layers
                            // always go back to the idle state.
                            updateActionEnabled(true);
                            hideKeisokuView();
                            countDownTimer = null;
                        }
                    }
                    break;

                case "02":
                    // After the second sensor packet the link is closed unless the service reports
                    // that it needs to reconnect.
                    Logger.i("BLE接続 センサー情報　データ２ needReconnect=%b", mBluetoothLeService.needReconnect());
                    if (!mBluetoothLeService.needReconnect()) {
                        if (mBluetoothLeService != null) {
                            mBluetoothLeService.disconnect();
                        }
                    }
                    break;
            }
        }
    }

    //
    // [START Activity life cycle methods]
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // While any instance exists, the alarm timer is cancelled and its notification removed.
        activityCount++;
        new BootAlarmManager(this).cancelTimer();
        AlarmReceiver.removeNotification(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the last instance to be destroyed sets the alarm timer again.
        activityCount--;
        if (activityCount == 0) {
            new BootAlarmManager(this).setTimer();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloaded on every start so a device paired or skipped on another screen is picked up.
        mDeviceUdid = PreferenceUtils.loadString(getApplicationContext(), PreferenceUtils.PREF_DEVICE_UDID);
        updateActionEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    //
    // [END Activity life cycle methods]
    //

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Coming back from the system location settings, the weather fetch runs only if location
        // is now turned on.
        if (requestCode == SETTINGS_LOCATION_WEATHER) {
            if (checkLocationSettings()) {
                updateLocationAndWeather();
            }
        } else if (requestCode == 10001) {
            // Returning from the tutorial, the location and weather check runs whatever the result
            // code.
            checkLocationAndWeather();
        } else if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            // Bluetooth was turned on, so the measurement continues; otherwise a short notice is
            // shown.
            if (resultCode == Activity.RESULT_OK) {
                updateLocationAndMeasurement();
            } else {
                Toast.makeText(this, R.string.AN_alertt_nomeasure, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_LOCATION_AND_WEATHER) {
            // パーミッションリクエストの結果を取得する
            // Either fine or coarse location is enough, as in checkLocationAndWeather.
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    || grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                // パーミッションが許可された場合
                updateLocationAndWeather();
            }
        } else if (requestCode == PERMISSION_LOCATION_AND_MEASUREMENT) {
            // The measurement path runs again whatever was granted.
            updateLocationAndMeasurement();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /*
     * 位置情報の機能利用許可状況チェック
     */
    protected void updateLocationAndWeather() {
        // The listener is set up and given extraLocationListener before the permission check, so a
        // fix from a later update still reaches getForecast.
        mLocationListener.initializeIfNecessary(mLocationManager);
        mLocationListener.setExtraLocationListener(extraLocationListener);
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        // With location turned off, a toast shows and the settings screen opens 2000 ms later; its
        // result comes back as SETTINGS_LOCATION_WEATHER.
        if (!checkLocationSettings()) {
            runOnUiThread(() -> {
                Toast toast = Toast.makeText(this, R.string.request_use_location, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                new Handler().postDelayed(() -> {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, SETTINGS_LOCATION_WEATHER);
                }, 2000);
            });
            return;
        }

        // The returned provider name picks the feedback: a caution for GPS, or the progress bar
        // for network, which getForecast hides again.
        String method = mLocationListener.updateLocation();
        if (method.equals(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(this, R.string.gps_only_caution, Toast.LENGTH_LONG).show();
        } else if (method.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every fix records its time and location, then fetches the forecast; an IllegalStateException
     * from getForecast removes the forecast view on the UI thread.
     */
    private final LocationListener extraLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mLocationTime = System.currentTimeMillis();
            mLocation = location;

            try {
                getForecast();
            } catch (IllegalStateException e) {
                runOnUiThread(() -> {
                    viewForecast.setVisibility(View.GONE);
                });
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onProviderDisabled(String provider) { }
    };

    /**
     *  センサーデータ取得
     */
    private void readSensorData() {
        // データを取得
        showKeisokuView();
        // The countdown starts first; if the request cannot be sent, the measurement view, timer
        // and button state are all undone.
        if (!mBluetoothLeService.requestReadSensorData()) {
            MessageUtils.showError(this, getString(R.string.failed_read_sensor_data));
            hideKeisokuView();
            countDownTimer.cancel();
            countDownTimer = null;
            updateActionEnabled(true);
        }
    }

    /**
     * アクションボタンの有効/無効の状態更新
     */
    @Override
    protected void updateActionEnabled(boolean isEnabled) {
        // Gray text with a disabled button while a connection or measurement is in progress, white
        // text otherwise; API 23 and up pass the theme to getColor.
        Logger.i("updateActionEnabled: " + isEnabled);
        if (isEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                buttonKeisoku.setTextColor(getResources().getColor(R.color.white));
            } else {
                buttonKeisoku.setTextColor(getResources().getColor(R.color.white, getTheme()));
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                buttonKeisoku.setTextColor(getResources().getColor(R.color.gray));
            } else {
                buttonKeisoku.setTextColor(getResources().getColor(R.color.gray, getTheme()));
            }
        }
        buttonKeisoku.setEnabled(isEnabled);
    }

    // DBから１レコード取り出す
    // 0→最新、 1→その1つ前
    private Atmospheric selectAtmospheric(long offset) {
        Atmospheric atmospheric = null;
        try {
            com.j256.ormlite.stmt.QueryBuilder<Atmospheric, Long> qb = mAtmosphericDao.queryBuilder();
            qb.orderBy("timestamp", false);
            qb.limit(1L);
            qb.offset(offset);
            PreparedQuery<Atmospheric> query = qb.prepare();
            atmospheric = mAtmosphericDao.queryForFirst(query);
        } catch (SQLException e) {
            Logger.e(e.getMessage());
        }
        return atmospheric;
    }

    // 計測データを新しい順に1件ずつページ表示するアダプタ
    class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        SectionsPagerAdapter(FragmentActivity context) {
            super(context.getSupportFragmentManager());
        }

        /**
         * The row count is read from the database on every call, so new records show up after
         * notifyDataSetChanged.
         */
        @Override
        public int getCount() { return countAtmospheric(); }

        @Override
        public Fragment getItem(int position) {
            // The page position is used directly as the query offset, so page 0 is always the
            // newest record.
            Atmospheric atmospheric = selectAtmospheric(position);

            return ResultFragment_.builder().atmospheric(atmospheric).build();
        }

        // ViewPagerへの更新通知に必要
        @Override
        public int getItemPosition(Object object) { return POSITION_NONE; }
    }

    /**
     * アニメーション画像表示状態の更新
     */
    void acceptAnimation(GifFile gifFile, AnimationInformation animationInformation) {
        // 未読み込み画像の非表示、そして読み込み済み画像の表示
        imageLoadingChara.setVisibility(View.GONE);
        // The still image is hidden and the loaded animation is shown in its place.
        gifLoadingChara.setMovie(gifFile.getMovie());
        gifLoadingChara.setVisibility(View.VISIBLE);

        // アニメーション情報の通知
        String title = getLanguageText(animationInformation.getTitle_zh_hans_ch(),
                animationInformation.getTitle_zh_hant_ch(),
                animationInformation.getTitle_en(),
                animationInformation.getTitle_ja(),
                animationInformation.getTitle_ko());
        // Title and text each pass their five language getters in the same order, and
        // getLanguageText picks which one is shown.
        String text = getLanguageText(animationInformation.getText_zh_hans_ch(),
                animationInformation.getText_zh_hant_ch(),
                animationInformation.getText_en(),
                animationInformation.getText_ja(),
                animationInformation.getText_ko());
        textViewTitlePm2p5.setText(title);
        textViewTextPm2p5.setText(text);
    }

    /**
     * 現在の表示ページ切り替えに伴う、上部インフォメーションの更新
     */
    private void updatePageState(int position) {
        // Nothing is updated while the database has no records.
        if (mSectionsPagerAdapter.getCount() > 0) {
            // instantiateItem returns the fragment for this position, creating it if needed, so
            // its level and temperature can be read.
            ResultFragment fragment = (ResultFragment) mSectionsPagerAdapter.instantiateItem(resultViewpager, position);
            fragment.refreshTemperature();

            // 背景画像変更
            setBackGround(fragment.getAtomLevel());

            // 現在のページインジケータ表示の更新
            resultPagerText.setText(String.format(Locale.US, "%d/%d",
                    (position + 1),
                    mSectionsPagerAdapter.getCount()));
        }
    }

    public static String displayFormat(float num) {
        // Locale.US keeps a dot as the decimal separator, so 12.34f becomes "12.3".
        return String.format(Locale.US, "%.1f", num);
    }

    /**
     * 背景画像変更
     */
    public void setBackGround(AtomLevel atomLevel) {
        // Each of the three levels has its own background; any other value leaves the current
        // background unchanged.
        switch (atomLevel) {
            case AtomLevelLow:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    resultLayoutBase.setBackground(getResources().getDrawable(R.drawable.bg01_result, getTheme()));
                } else {
                    resultLayoutBase.setBackground(getResources().getDrawable(R.drawable.bg01_result));
                }
                break;
            case AtomLevelMid:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    resultLayoutBase.setBackground(getResources().getDrawable(R.drawable.bg04_result, getTheme()));
                } else {
                    resultLayoutBase.setBackground(getResources().getDrawable(R.drawable.bg04_result));
                }
                break;
            case AtomLevelHigh:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    resultLayoutBase.setBackground(getResources().getDrawable(R.drawable.bg06_result, getTheme()));
                } else {
                    resultLayoutBase.setBackground(getResources().getDrawable(R.drawable.bg06_result));
                }
                break;
        }
    }

    protected void updateBattery(String strBatteryRemain) {
        try {
            // The battery token is hex, so "64" gives 100 and the full icon; a bad token throws,
            // is logged, and nothing is saved.
            int batteryLevel = Integer.parseInt(strBatteryRemain, 16);
            String battery = showBatteryState(batteryLevel);
            Logger.i("battery: " + battery);

            // Saved so that afterViews can show this level on the next start, before any device
            // reply.
            PreferenceUtils.saveInt(this, PreferenceUtils.PREF_BATTERY_LAST, batteryLevel);
        } catch (RuntimeException e) {
            Logger.e(e.toString());
        }
    }

    @SuppressLint("SetTextI18n")
    private String showBatteryState(Integer batteryLevel) {
        String batteryLabel;
        // The three bands are exactly 100 (full icon), 20 or below (red and blinking), and
        // everything else (plain white).
        if (batteryLevel == null) {
            battery1.setVisibility(View.GONE);
            battery2.setVisibility(View.GONE);
            battery1.clearAnimation();
            battery2.clearAnimation();
            batteryLabel = "";
        } else {
            battery1.setVisibility(View.VISIBLE);
            if (batteryLevel == 100) {
                imageBattery.setImageResource(R.drawable.icon_battery01);
                batteryIndicator.setBackgroundColor(android.graphics.Color.WHITE);
                textViewBattery.setTextColor(android.graphics.Color.WHITE);
                batteryMax.setVisibility(View.VISIBLE);
                battery2.setVisibility(View.GONE);
                battery1.clearAnimation();
                battery2.clearAnimation();
            } else if (batteryLevel <= 20) {
                imageBattery.setImageResource(R.drawable.icon_battery02);
                batteryIndicator.setBackgroundColor(android.graphics.Color.RED);
                textViewBattery.setTextColor(android.graphics.Color.RED);
                batteryMax.setVisibility(View.GONE);

                // battery1 fades in while battery2 fades out, each over 3000 ms and reversing
                // forever, so the two views take turns.
                AlphaAnimation anime = new AlphaAnimation(0, 1);
                anime.setDuration(3000);
                anime.setRepeatMode(Animation.REVERSE);
                anime.setRepeatCount(Animation.INFINITE);
                battery1.startAnimation(anime);

                battery2.setVisibility(View.VISIBLE);
                anime = new AlphaAnimation(1, 0);
                anime.setDuration(3000);
                anime.setRepeatMode(Animation.REVERSE);
                anime.setRepeatCount(Animation.INFINITE);
                battery2.startAnimation(anime);

            } else {
                imageBattery.setImageResource(R.drawable.icon_battery01);
                batteryIndicator.setBackgroundColor(android.graphics.Color.WHITE);
                textViewBattery.setTextColor(android.graphics.Color.WHITE);
                batteryMax.setVisibility(View.GONE);
                battery2.setVisibility(View.GONE);
                battery1.clearAnimation();
                battery2.clearAnimation();
            }

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // density is densityDpi divided by 160, the default density.
            float density = (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
            // The full bar is 16 dp, scaled by percent: level 50 at 480 dpi gives 16 * 50 * 3 /
            // 100 = 24 px.
            int batteryIndigatorHeight = (int) (16 * batteryLevel * density / 100.0F);
            batteryIndicator.getLayoutParams().height = batteryIndigatorHeight;

            batteryLabel = batteryLevel + "%";
            textViewBattery.setText(batteryLabel);
        }
        // Returns an empty string when the level is null, and otherwise the same label that is
        // shown on screen.
        return batteryLabel;
    }
}

/*
 * Shows one Atmospheric measurement: PM2.5 and PM10 values with bars, the time, temperature,
 * humidity, a level image with a comment, and the place mode. If atmospheric is null when the
 * views are injected, all views keep their layout defaults. Tapping the place button changes the
 * place mode and saves it through mAtmosphericDao. Sharing captures the screen to a PNG, counts a
 * share in Rank and sends a send intent. Tapping the temperature switches its display mode through
 * Temp.
 */
package jp.e3e.airmon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.j256.ormlite.dao.Dao;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;

import jp.e3e.airmon.models.Atmospheric;
import jp.e3e.airmon.models.AtomLevel;
import jp.e3e.airmon.models.GifFile;
import jp.e3e.airmon.models.Temp;
import jp.e3e.airmon.utils.Logger;
import jp.e3e.airmon.utils.PreferenceUtils;

@EFragment(R.layout.fragment_result)
public class ResultFragment extends Fragment {

    private static final String TAG = "ResultFragment";
    /**
     * Request code passed with the share intent to startActivityForResult.
     */
    private static final int REQUEST_SHARE = 4002;

    @ViewById
    GifMovieView resultImageView;
    @ViewById
    TextView textViewComment;
    @ViewById
    ProgressBar progressBar10;
    @ViewById
    ProgressBar progressBar25;
    @ViewById
    TextView resultTextViewPm25;
    @ViewById
    TextView resultTextViewPm10;
    @ViewById
    TextView resultTextTemperature;
    @ViewById
    TextView resultTextHumidity;
    @ViewById
    TextView resultTextTime;
    @ViewById
    ImageButton imageButtonShare;
    @ViewById
    ImageButton imageButtonPlace;

    /**
     * Measurement to display, supplied from outside the fragment.
     */
    Atmospheric atmospheric;

    /**
     * imageButtonPlace writes through this DAO, so it has to be set before the user changes the
     * place.
     */
    Dao<Atmospheric, Long> mAtmosphericDao;
    private Temp resultTemp;

    public ResultFragment() {
        // Required empty public constructor
    }

    /**
     * Overwrites capture.png in the app's external "airmon" directory each time. Returns null if
     * the bitmap is null, the activity is gone or the write fails.
     */
    private Uri saveCache(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        Uri uri = null;

        if (getActivity() != null) {
            File captureFile = new File(getActivity().getExternalFilesDir("airmon"), "capture.png");
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(captureFile, false);

                // capture.pngで保存
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(
                            getActivity(),
                            getActivity().getPackageName() + ".fileprovider",
                            captureFile);
                } else {
                    uri = Uri.fromFile(captureFile);
                }
            } catch (IOException e) {
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException e1) {
                    Logger.e("Fail to save capture image.");
                }
            } finally {
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException e) {
                    Logger.e("Fail to save capture image.");
                }
            }
        }
        return uri;
    }

    /**
     * Draws the whole root view, not only the image, and returns null when no drawing cache is
     * available.
     */
    private Bitmap screenCapture() {
        View view = resultImageView.getRootView();
        view.setDrawingCacheEnabled(true);

        Bitmap bitmap = view.getDrawingCache();
        if (bitmap == null) {
            return null;
        }

        // Disabling the cache can release the cached bitmap, so a copy is taken first.
        bitmap = Bitmap.createBitmap(bitmap);

        view.setDrawingCacheEnabled(false);

        return bitmap;
    }

    @AfterViews
    void calledAfterViewInjection() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            PreferenceUtils.loadString(activity.getApplicationContext(), PreferenceUtils.PREF_DEVICE_UDID).equals(PreferenceUtils.DEVICE_SKIPPED);
        }
        if (atmospheric != null) {
            resultTextViewPm25.setText(String.valueOf(atmospheric.pm25));
            resultTextViewPm10.setText(String.valueOf(atmospheric.pm10));

            // Both maxima come from integer resources, and ProgressBar clamps any value above its
            // maximum.
            progressBar25.setMax(getResources().getInteger(R.integer.pm25max));
            progressBar10.setMax(getResources().getInteger(R.integer.pm10max));
            progressBar25.setProgress(atmospheric.pm25);
            progressBar10.setProgress(atmospheric.pm10);

            if (atmospheric.timestamp != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                resultTextTime.setText(sdf.format(atmospheric.timestamp));
            }

            // The temperature is stored in tenths of a degree, so a raw value of 253 becomes 25.3.
            float temperature = atmospheric.temp * 0.1f;
            resultTemp = new Temp(getActivity(), temperature);
            resultTextTemperature.setText(resultTemp.getTempStr());

            String wetStr = Atmospheric.displayFormat(atmospheric.wet, "%");
            resultTextHumidity.setText(wetStr);

            // The image and comment follow the worse of the PM2.5 and PM10 levels.
            AtomLevel atomLevel = getAtomLevel();
            resultImageView.setMovieResource(atomLevel.defaultImageResource);
            textViewComment.setText(getResources().getString(atomLevel.textResource));

            if (this.atmospheric.isOutdoor()) {
                this.imageButtonPlace.setImageResource(R.drawable.place_outdoor);
            } else {
                this.imageButtonPlace.setImageResource(R.drawable.place_indoor);
            }
        }
    }

    /**
     * Compares the two level codes and returns the higher one; on a tie PM10 wins. For example,
     * codes 2 and 3 give the level with code 3.
     */
    public AtomLevel getAtomLevel() {
        AtomLevel atomLevel25 = AtomLevel.measureLevel25(atmospheric);
        AtomLevel atomLevel10 = AtomLevel.measureLevel10(atmospheric);
        return (atomLevel25.code > atomLevel10.code) ? atomLevel25 : atomLevel10;
    }

    @Click
    void imageButtonPlace() {
        final String[] items = {getString(R.string.AN_alertbt_indoor), getString(R.string.AN_alertbt_outdoor)};

        this.atmospheric.isOutdoor();
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.AN_alertt_place)
                .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Indexes follow the items array: 0 is indoor, 1 is outdoor.
                                switch (which) {
                                    case 0:
                                        ResultFragment.this.atmospheric.placeMode = Atmospheric.PLACEMODE_INDOOR;
                                        ResultFragment.this.imageButtonPlace.setImageResource(R.drawable.place_indoor);
                                        break;
                                    case 1:
                                        ResultFragment.this.atmospheric.placeMode = Atmospheric.PLACEMODE_OUTDOOR;
                                        ResultFragment.this.imageButtonPlace.setImageResource(R.drawable.place_outdoor);
                                        break;
                                    default:
                                        Logger.e("Wrong selection: " + which);
                                }
                                // Runs for any selection. On SQLException only the stack trace is
                                // printed, and the icon keeps the new choice even though it was
                                // not saved.
                                try {
                                    mAtmosphericDao.update(ResultFragment.this.atmospheric);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                )
                .setNegativeButton(getString(R.string.AN_alertt_cancel), null)
                .show();
    }

    /**
     * Downloads into gifFile and shows it; on IOException it falls back to the level's bundled
     * image.
     */
    void loadImage(GifFile gifFile, String url, AtomLevel atomLevel) {
        try {
            gifFile.download(url);
            showImage(gifFile);
        } catch (IOException e) {
            e.printStackTrace();
            showImage(atomLevel);
        }
    }

    @Click
    void onClickTemperature() {
        resultTemp.shiftChangeMode(resultTextTemperature);
    }

    @Click
    void onImageButtonShareClicked() {
        // The share text is filled with the PM2.5 and PM10 values as strings.
        String shareText = getResources().getString(R.string.AN_share_text
                , String.valueOf(atmospheric.pm25)
                , String.valueOf(atmospheric.pm10));
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("image/png")
                .putExtra(Intent.EXTRA_TEXT, shareText);

        Bitmap bitmap = screenCapture();
        Uri imageFilePathUri = saveCache(bitmap);
        // If the capture or save fails, the intent goes out with text only, still typed image/png.
        if (imageFilePathUri != null) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, imageFilePathUri);
        }
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The share is counted before the target app starts, and Rank awards at most one point
            // per day.
            Rank.onShare(activity.getApplicationContext());
            activity.startActivityForResult(intent, REQUEST_SHARE);
        }
    }

    /**
     * Re-reads the temperature mode and redraws the text. Does nothing until afterViews has
     * created resultTemp.
     */
    public void refreshTemperature() {
        if (resultTemp != null && resultTextTemperature != null) {
            resultTemp.getLatestTempMode(getActivity());
            resultTextTemperature.setText(resultTemp.getTempStr());
        }
    }


    /**
     * Both showImage variants scale the view by four and make it visible: this one uses the
     * level's bundled image, the other a downloaded movie.
     */
    void showImage(AtomLevel atomLevel) {
        resultImageView.setScaleX(4.0f);
        resultImageView.setScaleY(4.0f);
        resultImageView.setMovieResource(atomLevel.defaultImageResource);
        resultImageView.setVisibility(View.VISIBLE);
    }

    void showImage(GifFile gifFile) {
        resultImageView.setScaleX(4.0f);
        resultImageView.setScaleY(4.0f);
        resultImageView.setMovie(gifFile.getMovie());
        resultImageView.setVisibility(View.VISIBLE);
    }

}

/*
 * Maps a downloaded GIF to a file in the app's private files directory and decodes it for
 * playback. The nested Type ties each image kind to its preference key and its table drop and
 * create statements. It also supplies the queries that list the files stored in the database and
 * insert server results, so callers can handle animations and logos through one interface.
 */
package jp.e3e.airmon.models;

import android.content.Context;
import android.graphics.Movie;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jp.e3e.airmon.rest.ImageLoader;
import jp.e3e.airmon.rest.res.AnimationListResponse;
import jp.e3e.airmon.rest.res.LogoListResponse;
import jp.e3e.airmon.utils.PreferenceUtils;

public class GifFile {
    private final File saveFile;

    public GifFile(@NonNull Context context, @NonNull Type type, @NonNull String fileName) {
        // The type name prefixes the file name so the two kinds can't collide: LOGO with
        // "3_logo1.gif" becomes "LOGO3_logo1.gif".
        fileName = type.name() + fileName;
        File file = context.getFilesDir();
        saveFile = new File(file,fileName);
    }

    /**
     * Returns false when the file is absent as well as when deletion fails.
     */
    public boolean delete() {
        return saveFile.exists() && saveFile.delete();
    }

    @NonNull
    public String download(@NonNull String urlStr) throws IOException {
        // An existing file is treated as current and not fetched again; either way the local path
        // is returned.
        if (!exists()) {
            ImageLoader.download(urlStr, saveFile);
        }
        return saveFile.getPath();
    }


    public boolean exists() {
        return saveFile.exists();
    }

    @NonNull
    public String getFilePath() {
        return saveFile.getPath();
    }

    /**
     * Decodes the whole file on each call, and the result may be null.
     */
    @Nullable
    public Movie getMovie() {
        return Movie.decodeFile(getFilePath());
    }

    /**
     * Each constant carries a key string and the statements that drop and recreate its tables.
     */
    public enum Type {
        ANIMATION(PreferenceUtils.PREF_ANIMATION_DATE,
                new String[]{AnimationInformation.DROP_SQL, AnimationDeviceId.DROP_SQL},
                new String[]{AnimationInformation.CREATE_SQL, AnimationDeviceId.CREATE_SQL}
                ){
            @Override
            @NonNull
            List<String> getAllFiles(@NonNull DbManager manager) {
                return AnimationInformation.allFiles(manager);
            }

            // Casts the response to AnimationListResponse, so passing a response of the other kind
            // throws ClassCastException.
            @Override
            void insert(@NonNull DbManager manager,
                        @NonNull ImageListResponse<?> response) {
                AnimationInformation.insert(manager,
                        ((AnimationListResponse)response).getResult());
            }
        },
        LOGO(PreferenceUtils.PREF_LOGO_DATE,
                new String[]{LogoInformation.DROP_SQL, LogoDeviceId.DROP_SQL},
                new String[]{LogoInformation.CREATE_SQL, LogoDeviceId.CREATE_SQL}
        ){
            @Override
            @NonNull
            List<String> getAllFiles(@NonNull DbManager manager) {
                return LogoInformation.allFiles(manager);
            }

            @Override
            void insert(@NonNull DbManager manager,
                        @NonNull ImageListResponse<?> response) {
                LogoInformation.insert(manager,
                        ((LogoListResponse)response).getResult());
            }
        };
        /**
         * The preference key and the drop and create statements are kept per kind; each array
         * lists the information table before its device table.
         */
        @NonNull
        private final String pref;
        @NonNull
        private final String [] dropSqlList;
        @NonNull
        private final String [] createSqlList;
        Type(@NonNull String pref,
             @NonNull String[] dropSqlList,
             @NonNull String[] createSqlList) {
            this.pref = pref;
            this.dropSqlList = dropSqlList;
            this.createSqlList = createSqlList;
        }



        // データベースから refer されている画像ファイルの一覧を取得する
        @NonNull
        abstract List<String> getAllFiles(@NonNull DbManager manager);

        //データベースに画像のサーバーから取得した情報を挿入する。
        abstract void insert(@NonNull DbManager manager, @NonNull ImageListResponse<?> response);


    }
}

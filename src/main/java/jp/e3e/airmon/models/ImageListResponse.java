package jp.e3e.airmon.models;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Exposes a server response's item list so GifFile.Type can insert it.
 */
public interface ImageListResponse<T> {
    @NonNull
    List<T> getResult();
}

/*
 * Decodes a raw GIF resource into a Movie and animates it by redrawing itself on every frame, with
 * the frame time taken from the first draw and wrapped by the movie's duration.
 */
package jp.e3e.airmon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays an animated GIF as an android.graphics.Movie, scaled to fit the view and centred.
 */
public class GifMovieView extends View {
    private Movie mMovie;
    private long mMovieStart;

    public GifMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie drawing needs a software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setMovieResource(int resId) {
        setMovie(Movie.decodeStream(getResources().openRawResource(resId)));
    }

    public void setMovie(Movie movie) {
        mMovie = movie;
        // Zero marks playback as not started, so the next draw restarts from the first frame.
        mMovieStart = 0;
        requestLayout();
        invalidate();
    }

    public Movie getMovie() {
        return mMovie;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Until a movie with a positive size is set, nothing is drawn and no further redraw is
        // scheduled; this also keeps the scale below from dividing by zero.
        if (mMovie == null || mMovie.width() <= 0 || mMovie.height() <= 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (mMovieStart == 0) {
            mMovieStart = now;
        }
        // A movie reporting no duration loops over one second. Example: duration 800, first draw
        // at 10000 ms, now 11900 gives frame time 1900 % 800 = 300.
        int duration = mMovie.duration() > 0 ? mMovie.duration() : 1000;
        mMovie.setTime((int) ((now - mMovieStart) % duration));
        // Example: in a 400×300 view a 200×200 movie gets scale min(2, 1.5) = 1.5, is drawn
        // 300×300, and is shifted by (400−300)/2 = 50 horizontally and 0 vertically.
        float scale = Math.min((float) getWidth() / mMovie.width(), (float) getHeight() / mMovie.height());
        canvas.save();
        canvas.translate((getWidth() - mMovie.width() * scale) / 2f, (getHeight() - mMovie.height() * scale) / 2f);
        canvas.scale(scale, scale);
        mMovie.draw(canvas, 0, 0);
        canvas.restore();
        // Invalidating inside onDraw schedules the next frame, so the animation keeps running for
        // as long as the view is drawn.
        invalidate();
    }
}

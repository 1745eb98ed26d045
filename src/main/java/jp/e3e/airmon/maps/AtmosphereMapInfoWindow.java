/*
 * Fills the map_balloon layout when a station marker is opened: a background picked by the
 * station's level, both readings to one decimal place, and an indoor or outdoor icon.
 */
package jp.e3e.airmon.maps;

import android.widget.ImageView;
import android.widget.TextView;

import jp.e3e.airmon.R;
import jp.e3e.airmon.rest.res.AtmospheresResponse;
import jp.e3e.airmon.utils.AtomLevel;

import org.osmdroid.bonuspack.overlays.BasicInfoWindow;
import org.osmdroid.views.MapView;

public class AtmosphereMapInfoWindow extends BasicInfoWindow {
    public AtmosphereMapInfoWindow(MapView mapView) {
        super(R.layout.map_balloon, mapView);
    }

    @Override
    public void onOpen(Object item) {
        // The cast requires that only AtmosphereOverlayItem markers use this window; any other
        // marker would throw here.
        AtmosphereOverlayItem overlayItem = (AtmosphereOverlayItem) item;
        ImageView imageView = mView.findViewById(R.id.background);
        AtmospheresResponse.Atmospheres atomosphere = overlayItem.getAtmospheres();
        AtomLevel atomLevel = AtomLevel.valueOf(atomosphere);
        imageView.setImageResource(atomLevel.balloonBackgroundId);

        TextView textViewPm25 = mView.findViewById(R.id.textViewPm25);
        // String.format uses the default locale, so the decimal separator follows the device
        // settings.
        textViewPm25.setText(String.format("%.1f", atomosphere.pm2p5));
        TextView textViewPm10 = mView.findViewById(R.id.textViewPm10);
        textViewPm10.setText(String.format("%.1f", atomosphere.pm10));
        ImageView imInOut = mView.findViewById(R.id.image_in_out);
        imInOut.setImageResource(atomosphere.is_outdoor ? R.drawable.map_place_outdoor : R.drawable.map_place_indoor);
    }
}

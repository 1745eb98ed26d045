/*
 * MapView subclass whose constructors pass straight through and whose scrollTo clamps vertical
 * scrolling so the view never shows space above or below the world map at the current zoom.
 * Horizontal scrolling is left unchanged.
 */
package jp.e3e.airmon.maps;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;

/**
 * 上部スクロールしない
 */
public class CustomMapView extends MapView {

	protected CustomMapView(Context context, int tileSizePixels,
			ResourceProxy resourceProxy,
			MapTileProviderBase tileProvider,
			Handler tileRequestCompleteHandler, AttributeSet attrs) {
		super(context, tileSizePixels, resourceProxy, tileProvider,
				tileRequestCompleteHandler, attrs);
	}

	public CustomMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomMapView(Context context, int tileSizePixels) {
		super(context, tileSizePixels);
	}

	public CustomMapView(Context context, int tileSizePixels,
			ResourceProxy resourceProxy) {
		super(context, tileSizePixels, resourceProxy);
	}

	public CustomMapView(Context context, int tileSizePixels,
			ResourceProxy resourceProxy, MapTileProviderBase aTileProvider) {
		super(context, tileSizePixels, resourceProxy, aTileProvider);
	}

	public CustomMapView(Context context, int tileSizePixels,
			ResourceProxy resourceProxy, MapTileProviderBase aTileProvider,
			Handler tileRequestCompleteHandler) {
		super(context, tileSizePixels, resourceProxy, aTileProvider, tileRequestCompleteHandler);
	}

	@Override
	public void scrollTo(int x, int y) {
		// keep vertical scrolling within the world map
		int worldSize = TileSystem.MapSize(this.getZoomLevel(false));
		// The view's top is kept at 0 or below it, and its bottom is kept inside the map. Example
		// with 256-pixel tiles at zoom 3: the world is 2048 pixels, and an 800-pixel view is kept
		// to y from 0 through 1247, since y of 1248 or more is clamped to 1247.
		if (y < 0) {
			y = 0;
		} else if (this.getHeight() + y >= worldSize) {
			y = worldSize - this.getHeight() -1;
		}
		super.scrollTo(x, y);	
	}
}

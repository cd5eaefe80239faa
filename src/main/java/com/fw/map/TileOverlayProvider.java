package com.fw.map;

import android.content.Context;
import android.util.Log;

import com.amap.api.maps.model.Tile;
import com.amap.api.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Tiles of a web tile server for an AMap tile overlay. The URL template holds {$s} for the server
 * number (0 to serverCount - 1) and three %d for x, y and the level, for example
 * http://t{$s}.tianditu.gov.cn/DataServer?T=vec_w&x=%d&y=%d&l=%d.
 */
public class TileOverlayProvider implements TileProvider {
	private static final int TILE_SIZE = 256;

	private String name;
	private String urlTemplate;
	private int serverCount;

	public TileOverlayProvider(Context context, String name, String urlTemplate, int serverCount) {
		this.name = name;
		this.urlTemplate = urlTemplate;
		this.serverCount = serverCount;
	}

	// 按瓦片坐标轮流选择服务器
	public String getTileUrl(int x, int y, int zoom) {
		// Spreads tiles over the servers by x + y. With serverCount 4, tile (5, 6) goes to server
		// 3, since 11 % 4 = 3. serverCount must be at least 1.
		String server = String.valueOf((x + y) % serverCount);
		// format fills the three %d with x, y and zoom, in that order.
		return String.format(urlTemplate.replace("{$s}", server), x, y, zoom);
	}

	@Override
	public Tile getTile(int x, int y, int zoom) {
		try {
			InputStream in = new URL(getTileUrl(x, y, zoom)).openStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			// The bytes are passed on as read, and the tile is declared 256 by 256.
			return new Tile(TILE_SIZE, TILE_SIZE, out.toByteArray());
		} catch (IOException e) {
			Log.w("MapView", name + " tile " + x + "," + y + "," + zoom + ": " + e);
			// Any failed download gives a null tile.
			return null;
		}
	}

	@Override
	public int getTileWidth() {
		return TILE_SIZE;
	}

	@Override
	public int getTileHeight() {
		return TILE_SIZE;
	}
}

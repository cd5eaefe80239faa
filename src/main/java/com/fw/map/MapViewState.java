package com.fw.map;

/**
 * View state shared with the map. A zoom of -1 means unset, and setMapStatus ignores a zoom of 0 or
 * less. The corners are set only within the package.
 */
public class MapViewState {
    private MapPoint center = null;
    private float zoom = -1;

    private MapPoint northEast;
    private MapPoint southWest;

    public MapViewState() {

    }

    public MapPoint getNorthEast() {
        return northEast;
    }

    protected void setNorthEast(MapPoint northEast) {
        this.northEast = northEast;
    }

    public MapPoint getSouthWest() {
        return southWest;
    }

    protected void setSouthWest(MapPoint southWest) {
        this.southWest = southWest;
    }

    public MapPoint getCenter() {
        return center;
    }

    public void setCenter(MapPoint center) {
        this.center = center;
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "Zoom=" + zoom + ",Center=(" + ((center != null) ? center.toString() : "null") + "),NorthEast=(" + ((northEast != null) ? northEast.toString() : "null") + "),SouthWest=(" + ((southWest != null) ? southWest.toString() : "null") + ")";
    }
}

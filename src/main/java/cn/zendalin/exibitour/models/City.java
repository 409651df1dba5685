/*
 * Maps city records with a name and a geo coordinate, and builds queries over them, including one
 * by nearness to a point.
 */
package cn.zendalin.exibitour.models;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVGeoPoint;

@AVClassName("City")
public class City extends EqualableAVObject {
    public AVGeoPoint getCoordinate() {
        return getAVGeoPoint("coordinate");
    }

    public String getName() {
        return getString("name");
    }

    public static Query<City> query() {
        return new Query<>("City");
    }

    public static Query<City> queryNearestTo(AVGeoPoint point) {
        return City.query().whereNear("coordinate", point);
    }
}

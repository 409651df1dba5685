/*
 * Maps featured entries tied to an exhibition and a city, with an image file and a URL string;
 * queries can select one city's entries.
 */
package cn.zendalin.exibitour.models;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

@AVClassName("Hot")
public class Hot extends AVObject {
    public Exibit getExibit() {
        return (Exibit)getAVObject("exibit");
    }

    public City getCity() {
        return (City)getAVObject("city");
    }

    public File getImg() {
        return new File(getAVFile("img"));
    }

    public String getUrl() {
        return getString("url");
    }

    public static Query<Hot> query() {
        // Includes img so that getImg wraps a file returned with the entry.
        return new Query<Hot>("Hot").includeKey("img");
    }

    public static Query<Hot> queryInCity(City city) {
        return query().whereEqualTo("city", city);
    }

}

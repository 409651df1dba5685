/*
 * Maps exhibition records (fee, dates, open and close times, text fields, city and poster file)
 * and builds queries, including one for a single city's exhibitions.
 */
package cn.zendalin.exibitour.models;

import com.avos.avoscloud.AVClassName;

import java.util.Date;

@AVClassName("Exibit")
public class Exibit extends EqualableAVObject {
    public Exibit() {
    }

    /**
     * Builds a reference to a record by id alone; no other field is fetched.
     */
    public Exibit(String objectId) {
        this();
        setObjectId(objectId);
    }

    public int getFee() {
        return getInt("fee");
    }

    public Date getStartDate() {
        // When has_date is false, both date getters return null whatever dates are stored.
        return getBoolean("has_date") ? getDate("start_date") : null;
    }

    public Date getEndDate() {
        return getBoolean("has_date") ? getDate("end_date") : null;
    }

    public int getOpenTime() {
        return getInt("open_time");
    }

    public int getCloseTime() {
        return getInt("close_time");
    }

    public String getName() {
        return getString("name");
    }

    public String getIntro() {
        return getString("intro");
    }

    public String getLocation() {
        return getString("location");
    }

    public City getCity() {
        return (City)getAVObject("city");
    }

    public File getPoster() {
        return new File(getAVFile("poster"));
    }

    public static Query<Exibit> query() {
        // Includes the poster so that getPoster wraps a file object returned with the exhibit.
        return new Query<Exibit>("Exibit").includeKey("poster");
    }

    public static Query<Exibit> queryInCity(City city) {
        return Exibit.query().whereEqualTo("city", city);
    }
}

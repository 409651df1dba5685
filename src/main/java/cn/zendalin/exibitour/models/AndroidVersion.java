/*
 * Maps app release records, each with a downloadable file and a serial number, and finds those
 * whose serial is above the constant.
 */
package cn.zendalin.exibitour.models;

import com.avos.avoscloud.AVClassName;

@AVClassName("AndroidVersion")
public class AndroidVersion extends EqualableAVObject {
    static final int THIS_VERSION_SERIAL = 4;

    public File getFile() {
        return new File(getAVFile("file"));
    }

    public String getVersionName() {
        return getString("versionName");
    }

    public static Query<AndroidVersion> query() {
        return new Query<AndroidVersion>("AndroidVersion").includeKey("file").orderByDescending("serial");
    }

    public static Query<AndroidVersion> queryNewer() {
        // With the constant at 4, only records with serial 5 or more match, highest serial first.
        return query().whereGreaterThan("serial", THIS_VERSION_SERIAL);
    }
}

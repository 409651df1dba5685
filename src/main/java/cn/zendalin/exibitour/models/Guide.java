/*
 * Maps audio guide records with name, section, poster and audio files, and queries an exhibition's
 * guides in ascending order of the order field.
 */
package cn.zendalin.exibitour.models;

import com.avos.avoscloud.AVClassName;

@AVClassName("Guide")
public class Guide extends EqualableAVObject {
    public String getName() {
        return getString("name");
    }

    public String getSection() {
        return getString("section");
    }

    public File getPoster() {
        return new File(getAVFile("poster"));
    }

    public File getAudio() {
        return new File(getAVFile("audio"));
    }

    public static Query<Guide> query() {
        // Includes both files so that getPoster and getAudio wrap objects returned with the guide.
        return new Query<Guide>("Guide").includeKey("poster").includeKey("audio");
    }

    public static Query<Guide> queryWithExibit(Exibit exibit) {
        return query().whereEqualTo("exibit", exibit).orderByAscending("order");
    }
}

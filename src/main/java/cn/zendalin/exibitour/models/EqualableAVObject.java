/*
 * Makes records equal when their objectIds match, even across separately fetched instances; both
 * methods need the objectId set.
 */
package cn.zendalin.exibitour.models;

import com.avos.avoscloud.AVObject;

public class EqualableAVObject extends AVObject {
    @Override
    public boolean equals(Object o) {
        return o instanceof AVObject && getObjectId().equals(((AVObject) o).getObjectId());

    }

    @Override
    public int hashCode() {
        return getObjectId().hashCode();
    }
}

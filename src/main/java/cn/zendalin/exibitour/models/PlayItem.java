/*
 * Serializable holder for a name and a URL, with no accessors.
 */
package cn.zendalin.exibitour.models;

import java.io.Serializable;

public class PlayItem implements Serializable {
    private String name;
    private String url;
}

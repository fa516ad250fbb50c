/*
 * Mutable record of a genre's id, name and target id, with Lombok getters and toString and
 * hand-written setters that store values unchecked.
 */
package jp.co.valraro.sigmaplayer.model;

import lombok.Getter;
import lombok.ToString;

@ToString
public class Genre {

    @Getter
    private int id;
    @Getter
    private String name;
    @Getter
    private int targetId;

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }
}

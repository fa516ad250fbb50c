/*
 * Records one library entry: its id, a product id, an int type and two timestamps kept as strings,
 * the second for vocabulary. It implements Serializable so it can travel as an Intent extra. The
 * download service reads it back with getSerializableExtra and a cast.
 */
package jp.co.valraro.sigmaplayer.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.ToString;

@ToString
public class Library implements Serializable {

    @Getter
    private int id;
    @Getter
    private int productId;
    @Getter
    private int type;
    @Getter
    private String timestamp;
    @Getter
    private String vocabularyTimestamp;

    public void setId(int id) {
        this.id = id;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setVocabularyTimestamp(String vocabularyTimestamp) {
        this.vocabularyTimestamp = vocabularyTimestamp;
    }
}

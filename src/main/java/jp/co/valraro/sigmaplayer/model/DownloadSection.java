/*
 * Holds the catalogue data for one downloadable item as plain mutable fields. Lombok generates a
 * getter for each field and a toString that lists them all, while the setters are hand-written and
 * store the argument with no checks. Ids, display order and flags are primitives, so an unset one
 * reads as 0 or false. Prices, capacities and all strings are object types, so an unset one reads
 * as null. Per-platform product ids are kept side by side, one pair for the main item and one for
 * its ex content.
 */
package jp.co.valraro.sigmaplayer.model;

import lombok.Getter;
import lombok.ToString;

@ToString
public class DownloadSection {

    @Getter
    private int id;
    @Getter
    private int categoryId;
    @Getter
    private int genreId;
    @Getter
    private int seriesId;
    @Getter
    private String name;
    @Getter
    private String info;
    @Getter
    private String thumbUrl;
    @Getter
    private int displayOrder;
    /**
     * This is a primitive boolean, so it is false until a setter changes it.
     */
    @Getter
    private boolean hideDisplayFlg;
    /**
     * The type is Integer rather than int, so a price may be null. Unboxing a null price into an
     * int throws NullPointerException, so callers must check for null first.
     */
    @Getter
    private Integer price;
    @Getter
    private boolean licenseFlg;
    @Getter
    private boolean chargeLabelDisplayFlg;
    /**
     * The iOS and Android ids are separate fields, so setting one leaves the other unchanged.
     */
    @Getter
    private String productIdIos;
    @Getter
    private String productIdAndroid;
    /**
     * The same nullable rule as price applies to this ex-content price.
     */
    @Getter
    private Integer exContentPrice;
    @Getter
    private String exContentProductIdIos;
    @Getter
    private String exContentProductIdAndroid;
    /**
     * The sample, full, ex-content and vocabulary audio URLs are kept in four independent fields.
     * Setting one never changes another.
     */
    @Getter
    private String sampleAudioDataUrl;
    @Getter
    private String audioDataUrl;
    @Getter
    private String exContentAudioDataUrl;
    @Getter
    private String vocabularyAudioDataUrl;
    /**
     * The three capacities are Integer, so null stays distinct from a capacity of 0.
     */
    @Getter
    private Integer sampleAudioDataCapacity;
    @Getter
    private Integer audioDataCapacity;
    @Getter
    private Integer exAudioDataCapacity;
    /**
     * The text is stored exactly as given, with no trimming or case change.
     */
    @Getter
    private String searchWord;
    /**
     * This is stored apart from seriesId, so setting one does not update the other.
     */
    @Getter
    private String seriesName;


    public void setId(int id) {
        this.id = id;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setGenreId(int genreId) {
        this.genreId = genreId;
    }

    public void setSeriesId(int seriesId) {
        this.seriesId = seriesId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    public void setHideDisplayFlg(boolean hideDisplayFlg) {
        this.hideDisplayFlg = hideDisplayFlg;
    }

    public void setPrice(Integer price) {
        this.price = price;
    }

    public void setLicenseFlg(boolean licenseFlg) {
        this.licenseFlg = licenseFlg;
    }

    public void setChargeLabelDisplayFlg(boolean chargeLabelDisplayFlg) {
        this.chargeLabelDisplayFlg = chargeLabelDisplayFlg;
    }

    public void setProductIdIos(String productIdIos) {
        this.productIdIos = productIdIos;
    }

    public void setProductIdAndroid(String productIdAndroid) {
        this.productIdAndroid = productIdAndroid;
    }

    public void setExContentPrice(Integer exContentPrice) {
        this.exContentPrice = exContentPrice;
    }

    public void setExContentProductIdIos(String exContentProductIdIos) {
        this.exContentProductIdIos = exContentProductIdIos;
    }

    public void setExContentProductIdAndroid(String exContentProductIdAndroid) {
        this.exContentProductIdAndroid = exContentProductIdAndroid;
    }

    public void setSampleAudioDataUrl(String sampleAudioDataUrl) {
        this.sampleAudioDataUrl = sampleAudioDataUrl;
    }

    public void setAudioDataUrl(String audioDataUrl) {
        this.audioDataUrl = audioDataUrl;
    }

    public void setExContentAudioDataUrl(String exContentAudioDataUrl) {
        this.exContentAudioDataUrl = exContentAudioDataUrl;
    }

    public void setVocabularyAudioDataUrl(String vocabularyAudioDataUrl) {
        this.vocabularyAudioDataUrl = vocabularyAudioDataUrl;
    }

    public void setSampleAudioDataCapacity(Integer sampleAudioDataCapacity) {
        this.sampleAudioDataCapacity = sampleAudioDataCapacity;
    }

    public void setAudioDataCapacity(Integer audioDataCapacity) {
        this.audioDataCapacity = audioDataCapacity;
    }

    public void setExAudioDataCapacity(Integer exAudioDataCapacity) {
        this.exAudioDataCapacity = exAudioDataCapacity;
    }

    public void setSearchWord(String searchWord) {
        this.searchWord = searchWord;
    }

    public void setSeriesName(String seriesName) {
        this.seriesName = seriesName;
    }
}

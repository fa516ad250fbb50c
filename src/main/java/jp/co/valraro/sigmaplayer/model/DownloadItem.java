/*
 * A serializable value object for one downloadable catalog item: category, genre and series ids,
 * name, info, thumbnail URL, display order, visibility and licence flags, prices with per-platform
 * store product ids for the base and the extra content, and four audio data URL and capacity pairs
 * (sample, main, extra, vocabulary). It also carries a search word, genre name and a track-search
 * flag. The class only stores and returns fields through plain setters and getters, with a
 * toString listing every field, so any consistency between related fields is left to callers.
 */
package jp.co.valraro.sigmaplayer.model;

import java.io.Serializable;

/**
 * All fields are Strings, ints, Integers or booleans, so the object can go through Java
 * serialization as a whole.
 */
public class DownloadItem implements Serializable {

    /**
     * The capacity and price fields are boxed and start as null, so a missing value is distinct
     * from zero; callers that unbox them into int get a NullPointerException when they are unset.
     */
    private Integer audioDataCapacity;
    private String audioDataUrl;
    /**
     * The int ids and displayOrder default to 0 when never set.
     */
    private int categoryId;
    /**
     * The boolean flags default to false, and the setters accept any value without checking it
     * against the other fields.
     */
    private boolean chargeLabelDisplayFlg;
    private int displayOrder;
    private Integer exAudioDataCapacity;
    private String exContentAudioDataUrl;
    private Integer exContentPrice;
    /**
     * Extra content keeps its own price and its own store product id per platform, separate from
     * the base productIdAndroid and productIdIos.
     */
    private String exContentProductIdAndroid;
    private String exContentProductIdIos;
    private int genreId;
    private String genreName;
    private boolean hideDisplayFlg;
    private int id;
    private String info;
    private boolean licenseFlg;
    private String name;
    private Integer price;
    private String productIdAndroid;
    private String productIdIos;
    private Integer sampleAudioDataCapacity;
    /**
     * Each audio variant pairs a URL with a capacity; nothing here requires a URL to have a
     * capacity or the reverse, so either may be null on its own.
     */
    private String sampleAudioDataUrl;
    /**
     * searchWord and genreName are plain strings kept as set, with no normalisation here.
     */
    private String searchWord;
    private int seriesId;
    private String thumbUrl;
    private boolean trackSearchFlg;
    private Integer vocabularyAudioDataCapacity;
    private String vocabularyAudioDataUrl;

    @java.lang.Override
    public java.lang.String toString() {
        // Reads every field through its getter, using the is-prefixed accessors for the booleans;
        // null Strings and Integers print as "null".
        return "DownloadItem(id=" + getId() + ", categoryId=" + getCategoryId() + ", genreId=" + getGenreId() + ", seriesId=" + getSeriesId() + ", name=" + getName() + ", info=" + getInfo() + ", thumbUrl=" + getThumbUrl() + ", displayOrder=" + getDisplayOrder() + ", hideDisplayFlg=" + isHideDisplayFlg() + ", price=" + getPrice() + ", licenseFlg=" + isLicenseFlg() + ", chargeLabelDisplayFlg=" + isChargeLabelDisplayFlg() + ", productIdIos=" + getProductIdIos() + ", productIdAndroid=" + getProductIdAndroid() + ", exContentPrice=" + getExContentPrice() + ", exContentProductIdIos=" + getExContentProductIdIos() + ", exContentProductIdAndroid=" + getExContentProductIdAndroid() + ", sampleAudioDataUrl=" + getSampleAudioDataUrl() + ", audioDataUrl=" + getAudioDataUrl() + ", exContentAudioDataUrl=" + getExContentAudioDataUrl() + ", vocabularyAudioDataUrl=" + getVocabularyAudioDataUrl() + ", sampleAudioDataCapacity=" + getSampleAudioDataCapacity() + ", audioDataCapacity=" + getAudioDataCapacity() + ", exAudioDataCapacity=" + getExAudioDataCapacity() + ", vocabularyAudioDataCapacity=" + getVocabularyAudioDataCapacity() + ", searchWord=" + getSearchWord() + ", genreName=" + getGenreName() + ", trackSearchFlg=" + isTrackSearchFlg() + ")";
    }

    /**
     * Setters store exactly what they are given, including null for every String and Integer
     * field.
     */
    public void setAudioDataCapacity(final Integer audioDataCapacity) {
        this.audioDataCapacity = audioDataCapacity;
    }

    public void setAudioDataUrl(final java.lang.String audioDataUrl) {
        this.audioDataUrl = audioDataUrl;
    }

    public void setCategoryId(final int categoryId) {
        this.categoryId = categoryId;
    }

    public void setChargeLabelDisplayFlg(final boolean chargeLabelDisplayFlg) {
        this.chargeLabelDisplayFlg = chargeLabelDisplayFlg;
    }

    public void setDisplayOrder(final int displayOrder) {
        this.displayOrder = displayOrder;
    }

    public void setExAudioDataCapacity(final Integer exAudioDataCapacity) {
        this.exAudioDataCapacity = exAudioDataCapacity;
    }

    public void setExContentAudioDataUrl(final java.lang.String exContentAudioDataUrl) {
        this.exContentAudioDataUrl = exContentAudioDataUrl;
    }

    public void setExContentPrice(final Integer exContentPrice) {
        this.exContentPrice = exContentPrice;
    }

    public void setExContentProductIdAndroid(final java.lang.String exContentProductIdAndroid) {
        this.exContentProductIdAndroid = exContentProductIdAndroid;
    }

    public void setExContentProductIdIos(final java.lang.String exContentProductIdIos) {
        this.exContentProductIdIos = exContentProductIdIos;
    }

    public void setGenreId(final int genreId) {
        this.genreId = genreId;
    }

    public void setGenreName(final java.lang.String genreName) {
        this.genreName = genreName;
    }

    public void setHideDisplayFlg(final boolean hideDisplayFlg) {
        this.hideDisplayFlg = hideDisplayFlg;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public void setInfo(final java.lang.String info) {
        this.info = info;
    }

    public void setLicenseFlg(final boolean licenseFlg) {
        this.licenseFlg = licenseFlg;
    }

    public void setName(final java.lang.String name) {
        this.name = name;
    }

    public void setPrice(final Integer price) {
        this.price = price;
    }

    public void setProductIdAndroid(final java.lang.String productIdAndroid) {
        this.productIdAndroid = productIdAndroid;
    }

    public void setProductIdIos(final java.lang.String productIdIos) {
        this.productIdIos = productIdIos;
    }

    public void setSampleAudioDataCapacity(final Integer sampleAudioDataCapacity) {
        this.sampleAudioDataCapacity = sampleAudioDataCapacity;
    }

    public void setSampleAudioDataUrl(final java.lang.String sampleAudioDataUrl) {
        this.sampleAudioDataUrl = sampleAudioDataUrl;
    }

    public void setSearchWord(final java.lang.String searchWord) {
        this.searchWord = searchWord;
    }

    public void setSeriesId(final int seriesId) {
        this.seriesId = seriesId;
    }

    public void setThumbUrl(final java.lang.String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public void setTrackSearchFlg(final boolean trackSearchFlg) {
        this.trackSearchFlg = trackSearchFlg;
    }

    public void setVocabularyAudioDataCapacity(final Integer vocabularyAudioDataCapacity) {
        this.vocabularyAudioDataCapacity = vocabularyAudioDataCapacity;
    }

    public void setVocabularyAudioDataUrl(final java.lang.String vocabularyAudioDataUrl) {
        this.vocabularyAudioDataUrl = vocabularyAudioDataUrl;
    }

    public int getId() {
        return this.id;
    }

    public int getCategoryId() {
        return this.categoryId;
    }

    public int getGenreId() {
        return this.genreId;
    }

    public int getSeriesId() {
        return this.seriesId;
    }

    public java.lang.String getName() {
        return this.name;
    }

    public java.lang.String getInfo() {
        return this.info;
    }

    public java.lang.String getThumbUrl() {
        return this.thumbUrl;
    }

    public int getDisplayOrder() {
        return this.displayOrder;
    }

    /**
     * Boolean fields use is-prefixed getters, while the boxed and primitive numbers use
     * get-prefixed ones.
     */
    public boolean isHideDisplayFlg() {
        return this.hideDisplayFlg;
    }

    /**
     * May return null when no price was set, unlike the int getters, which return 0.
     */
    public java.lang.Integer getPrice() {
        return this.price;
    }

    public boolean isLicenseFlg() {
        return this.licenseFlg;
    }

    public boolean isChargeLabelDisplayFlg() {
        return this.chargeLabelDisplayFlg;
    }

    public java.lang.String getProductIdIos() {
        return this.productIdIos;
    }

    public java.lang.String getProductIdAndroid() {
        return this.productIdAndroid;
    }

    public java.lang.Integer getExContentPrice() {
        return this.exContentPrice;
    }

    public java.lang.String getExContentProductIdIos() {
        return this.exContentProductIdIos;
    }

    public java.lang.String getExContentProductIdAndroid() {
        return this.exContentProductIdAndroid;
    }

    public java.lang.String getSampleAudioDataUrl() {
        return this.sampleAudioDataUrl;
    }

    public java.lang.String getAudioDataUrl() {
        return this.audioDataUrl;
    }

    public java.lang.String getExContentAudioDataUrl() {
        return this.exContentAudioDataUrl;
    }

    public java.lang.String getVocabularyAudioDataUrl() {
        return this.vocabularyAudioDataUrl;
    }

    public java.lang.Integer getSampleAudioDataCapacity() {
        return this.sampleAudioDataCapacity;
    }

    public java.lang.Integer getAudioDataCapacity() {
        return this.audioDataCapacity;
    }

    public java.lang.Integer getExAudioDataCapacity() {
        return this.exAudioDataCapacity;
    }

    public java.lang.Integer getVocabularyAudioDataCapacity() {
        return this.vocabularyAudioDataCapacity;
    }

    public java.lang.String getSearchWord() {
        return this.searchWord;
    }

    public java.lang.String getGenreName() {
        return this.genreName;
    }

    public boolean isTrackSearchFlg() {
        return this.trackSearchFlg;
    }
}

/*
 * A serializable value object describing one audio track entry: its ids, group name and title,
 * page, CD and track position, title, duration, two int flags, three filenames keyed by playback
 * speed, a URL scheme and a web URL. The class has only plain setters and getters that store and
 * return fields without checks, plus a toString that lists every field.
 */
package jp.co.valraro.sigmaplayer.model;

import java.io.Serializable;

/**
 * Every field is a String, int or Integer, so the whole object can go through Java serialization.
 */
public class Audio implements Serializable {

    private String audioDuration;
    private String audioFilenameHighSpeed;
    private String audioFilenameNormalSpeed;
    private String audioFilenameSlowSpeed;
    private String audioUrlScheme;
    private String audioWebUrl;
    /**
     * The int fields default to 0 when never set, so a zero id or number cannot be told apart from
     * an unset one.
     */
    private int cdNumber;
    private int contentId;
    private int exContentFlg;
    private String groupName;
    private String groupTitle;
    private int id;
    /**
     * Boxed, unlike the other numbers, so it can be null; a caller unboxing getPageNumber into an
     * int then gets a NullPointerException.
     */
    private Integer pageNumber;
    /**
     * Both flags are plain ints with no range check; any value given to the setter is kept.
     */
    private int sampleFlg;
    private String title;
    /**
     * Held as text, so values such as "01" and "1" stay distinct and are never parsed or compared
     * numerically here.
     */
    private String trackNumber;

    @java.lang.Override
    public java.lang.String toString() {
        // Reads through the getters in an order that differs from field declaration; a null String
        // or Integer prints as "null" and does not throw.
        return "Audio(id=" + getId() + ", contentId=" + getContentId() + ", groupName=" + getGroupName() + ", groupTitle=" + getGroupTitle() + ", pageNumber=" + getPageNumber() + ", cdNumber=" + getCdNumber() + ", trackNumber=" + getTrackNumber() + ", title=" + getTitle() + ", audioDuration=" + getAudioDuration() + ", exContentFlg=" + getExContentFlg() + ", sampleFlg=" + getSampleFlg() + ", audioFilenameNormalSpeed=" + getAudioFilenameNormalSpeed() + ", audioFilenameHighSpeed=" + getAudioFilenameHighSpeed() + ", audioFilenameSlowSpeed=" + getAudioFilenameSlowSpeed() + ", audioUrlScheme=" + getAudioUrlScheme() + ", audioWebUrl=" + getAudioWebUrl() + ")";
    }

    /**
     * Setters store the reference as given; null is accepted for every String and Integer field.
     */
    public void setAudioDuration(final java.lang.String audioDuration) {
        this.audioDuration = audioDuration;
    }

    public void setAudioFilenameHighSpeed(final java.lang.String audioFilenameHighSpeed) {
        this.audioFilenameHighSpeed = audioFilenameHighSpeed;
    }

    public void setAudioFilenameNormalSpeed(final java.lang.String audioFilenameNormalSpeed) {
        this.audioFilenameNormalSpeed = audioFilenameNormalSpeed;
    }

    public void setAudioFilenameSlowSpeed(final java.lang.String audioFilenameSlowSpeed) {
        this.audioFilenameSlowSpeed = audioFilenameSlowSpeed;
    }

    public void setAudioUrlScheme(final java.lang.String audioUrlScheme) {
        this.audioUrlScheme = audioUrlScheme;
    }

    public void setAudioWebUrl(final java.lang.String audioWebUrl) {
        this.audioWebUrl = audioWebUrl;
    }

    public void setCdNumber(final int cdNumber) {
        this.cdNumber = cdNumber;
    }

    public void setContentId(final int contentId) {
        this.contentId = contentId;
    }

    public void setExContentFlg(final int exContentFlg) {
        this.exContentFlg = exContentFlg;
    }

    public void setGroupName(final java.lang.String groupName) {
        this.groupName = groupName;
    }

    public void setGroupTitle(final java.lang.String groupTitle) {
        this.groupTitle = groupTitle;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public void setPageNumber(final Integer pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setSampleFlg(final int sampleFlg) {
        this.sampleFlg = sampleFlg;
    }

    public void setTitle(final java.lang.String title) {
        this.title = title;
    }

    public void setTrackNumber(final java.lang.String trackNumber) {
        this.trackNumber = trackNumber;
    }

    public int getId() {
        return this.id;
    }

    public int getContentId() {
        return this.contentId;
    }

    public java.lang.String getGroupName() {
        return this.groupName;
    }

    public java.lang.String getGroupTitle() {
        return this.groupTitle;
    }

    public java.lang.Integer getPageNumber() {
        return this.pageNumber;
    }

    public int getCdNumber() {
        return this.cdNumber;
    }

    public java.lang.String getTrackNumber() {
        return this.trackNumber;
    }

    public java.lang.String getTitle() {
        return this.title;
    }

    public java.lang.String getAudioDuration() {
        return this.audioDuration;
    }

    public int getExContentFlg() {
        return this.exContentFlg;
    }

    public int getSampleFlg() {
        return this.sampleFlg;
    }

    public java.lang.String getAudioFilenameNormalSpeed() {
        return this.audioFilenameNormalSpeed;
    }

    public java.lang.String getAudioFilenameHighSpeed() {
        return this.audioFilenameHighSpeed;
    }

    public java.lang.String getAudioFilenameSlowSpeed() {
        return this.audioFilenameSlowSpeed;
    }

    public java.lang.String getAudioUrlScheme() {
        return this.audioUrlScheme;
    }

    public java.lang.String getAudioWebUrl() {
        return this.audioWebUrl;
    }
}

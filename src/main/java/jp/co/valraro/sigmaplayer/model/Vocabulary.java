/*
 * Describes one vocabulary word of a content item: the word, its page and word number, and the
 * file names of three audio clips (English, Japanese and sentence). It is Serializable and, like
 * the other models, has Lombok getters and toString with plain setters.
 */
package jp.co.valraro.sigmaplayer.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.ToString;

@ToString
public class Vocabulary implements Serializable {

    @Getter
    private int id;
    @Getter
    private int contentId;
    @Getter
    private String word;
    /**
     * Only a file name is stored here, and nothing in this class checks that such a file exists.
     */
    @Getter
    private String audioFileNameEnglish;
    @Getter
    private String audioFileNameJapanese;
    @Getter
    private String audioFileNameSentence;
    @Getter
    private int page;
    @Getter
    private int wordNumber;

    public void setAudioFileNameEnglish(String audioFileNameEnglish) {
        this.audioFileNameEnglish = audioFileNameEnglish;
    }

    public void setAudioFileNameJapanese(String audioFileNameJapanese) {
        this.audioFileNameJapanese = audioFileNameJapanese;
    }

    public void setAudioFileNameSentence(String audioFileNameSentence) {
        this.audioFileNameSentence = audioFileNameSentence;
    }

    public void setContentId(int contentId) {
        this.contentId = contentId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public void setWordNumber(int wordNumber) {
        this.wordNumber = wordNumber;
    }
}

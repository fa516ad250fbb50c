/*
 * Wraps one MediaPlayer and mirrors its state in mpState, so most calls reach the MediaPlayer only
 * in states where it accepts them and otherwise return early. A caller constructs it (IDLE), then
 * calls prepare with an asset or a path, which sets the source and starts asynchronous
 * preparation; onPrepared then marks it PREPARED, notifies the listener and starts playback unless
 * prepareOnly was passed as true. Playback ends in onCompletion, which releases the MediaPlayer
 * and sets NULL, after which prepare loads nothing and start fails, so playing again takes a new
 * Player. Calls and MediaPlayer callbacks share one lock.
 */
package jp.co.valraro.sigmaplayer.application;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * MediaPlayerの状態を管理し、状態に応じた操作だけを行うラッパー
 */
public class Player implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    /**
     * Created once in the constructor and never replaced; stop, onCompletion and finalize release
     * it.
     */
    private MediaPlayer mediaPlayer;
    private onPlayerListener onPlayerListener;
    /**
     * Read by onPrepared to decide whether to start; each prepare that loads a source overwrites
     * it.
     */
    private boolean prepareOnly = true;
    /**
     * Guards mpState and the MediaPlayer calls; Java locks are reentrant, so onPrepared calling
     * start and prepare calling reset take it again without blocking.
     */
    private final Object lock = new Object();
    private MpState mpState;

    public boolean isPrepareOnly() {
        return prepareOnly;
    }

    public void setPrepareOnly(boolean prepareOnly) {
        this.prepareOnly = prepareOnly;
    }

    /**
     * NULL marks a released MediaPlayer; ERROR is set only by a failed prepare, because onError
     * resets to IDLE.
     */
    enum MpState {
        NULL,
        ERROR,
        IDLE,
        INITIALIZED,
        PAUSED,
        STARTED,
        STOPPED,
        PREPARED,
        COMPLETED
    }

    /**
     * Uses neither the lock nor mpState: an IllegalStateException gives 0, and -1, which
     * MediaPlayer returns when no duration is known, is mapped to 0 too.
     */
    public int getDuration() {
        int duration = 0;
        try {
            duration = mediaPlayer.getDuration();
        } catch (IllegalStateException e) {
        }
        return duration != -1 ? duration : 0;
    }

    /**
     * Sets STARTED before calling MediaPlayer.start, and calls onStarted inside the lock only
     * after start returned without throwing.
     */
    public boolean start() {
        synchronized (lock) {
            switch (mpState) {
                case PAUSED:
                case STARTED:
                case PREPARED:
                case COMPLETED:
                    mpState = MpState.STARTED;
                    try {
                        mediaPlayer.start();
                        if (onPlayerListener != null) onPlayerListener.onStarted(Player.this);
                        return true;
                    } catch (IllegalStateException e) {
                        return false;
                    }
                case ERROR:
                case IDLE:
                case STOPPED:
                case INITIALIZED:
                default:
                    return false;
            }
        }
    }

    /**
     * Stops, resets and releases in that order, so after a true result this MediaPlayer cannot be
     * used again.
     */
    public boolean stop() {
        synchronized (lock) {
            switch (mpState) {
                case PAUSED:
                case STARTED:
                case PREPARED:
                case COMPLETED:
                    mpState = MpState.STOPPED;
                    try {
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                        mediaPlayer.release();
                        return true;
                    } catch (IllegalStateException e) {
                        return false;
                    }
                case ERROR:
                case IDLE:
                case STOPPED:
                case INITIALIZED:
                default:
                    return false;
            }
        }
    }

    /**
     * Used by onError and by prepare in ERROR. The state becomes IDLE only if reset succeeds;
     * otherwise it is left as it was.
     */
    private void reset() {
        synchronized (lock) {
            try {
                mediaPlayer.reset();
                mpState = MpState.IDLE;
            } catch (IllegalStateException ignored) {
            }
        }
    }

    /**
     * ERROR and NULL answer false without touching the MediaPlayer; the other states ask it and
     * turn an IllegalStateException into false.
     */
    public boolean isPlaying() {
        synchronized (lock) {
            switch (mpState) {
                case PAUSED:
                case STARTED:
                case PREPARED:
                case COMPLETED:
                case IDLE:
                case INITIALIZED:
                case STOPPED:
                    try {
                        return mediaPlayer.isPlaying();
                    } catch (IllegalStateException e) {
                        return false;
                    }
                default:
                    return false;
            }
        }
    }

    /**
     * Unlike seekTo, an IllegalStateException from MediaPlayer.setLooping is not caught here and
     * reaches the caller.
     */
    public void setLooping(boolean looping) {
        synchronized (lock) {
            switch (mpState) {
                case PAUSED:
                case STARTED:
                case PREPARED:
                case COMPLETED:
                case IDLE:
                case INITIALIZED:
                case STOPPED:
                    mediaPlayer.setLooping(looping);
                    break;
                case ERROR:
                default:
                    break;
            }
        }
    }

    /**
     * The offset in milliseconds is passed unchanged; outside the four listed states the call is
     * silently dropped.
     */
    public void seekTo(int msec) {
        synchronized (lock) {
            switch (mpState) {
                case PAUSED:
                case STARTED:
                case PREPARED:
                case COMPLETED:
                    try {
                        mediaPlayer.seekTo(msec);
                    } catch (IllegalStateException ignored) {
                    }
                    break;
                case IDLE:
                case INITIALIZED:
                case STOPPED:
                case ERROR:
                default:
                    break;
            }
        }
    }

    /**
     * Neither locked nor checked against mpState, so any exception from MediaPlayer reaches the
     * caller.
     */
    public void setVolume(float leftVolume, float rightVolume) {
        mediaPlayer.setVolume(leftVolume, rightVolume);
    }

    /**
     * Runs when the garbage collector reclaims the Player, resetting and releasing the MediaPlayer
     * again; an IllegalStateException is ignored.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        try {
            mediaPlayer.reset();
            mediaPlayer.release();
        } catch (IllegalStateException ignored) {
        }
    }

    public int getCurrentPosition() {
        synchronized (lock) {
            switch (mpState) {
                case PAUSED:
                case STARTED:
                case PREPARED:
                case COMPLETED:
                case INITIALIZED:
                case STOPPED:
                    try {
                        return mediaPlayer.getCurrentPosition();
                    } catch (IllegalStateException ignored) {
                    }
                // Also reached by falling through when getCurrentPosition threw above, since that
                // catch has no return.
                case ERROR:
                case IDLE:
                default:
                    return 0;
            }
        }
    }

    /**
     * 終了、エラー、準備完了、再生開始、一時停止のイベントを伝えるリスナー
     */
    public interface onPlayerListener {
        /**
         * Called after the MediaPlayer has been released.
         */
        void onCompleted(Player player);

        /**
         * Receives the MediaPlayer's what and extra codes after the reset attempt.
         */
        void onError(Player player, int what, int extra);

        /**
         * Called under the lock before any automatic start.
         */
        void onPrepared(Player player);

        void onStarted(Player player);

        void onPaused(Player player);
    }

    public void setOnPlayerListener(Player.onPlayerListener onPlayerListener) {
        this.onPlayerListener = onPlayerListener;
    }

    /**
     * mpState becomes IDLE only if every setup call succeeds; the listeners route prepare, error
     * and completion events back into this object.
     */
    public Player() {
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // リスナーのセット
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mpState = MpState.IDLE;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only PAUSED and STARTED can pause; PREPARED and the rest return false and leave mpState
     * unchanged.
     */
    public boolean pause() {
        synchronized (lock) {
            switch (mpState) {
                case PAUSED:
                case STARTED:
                    mpState = MpState.PAUSED;
                    try {
                        mediaPlayer.pause();
                        if (onPlayerListener != null) onPlayerListener.onPaused(Player.this);
                        return true;
                    } catch (IllegalStateException e) {
                        return false;
                    }
                case IDLE:
                case STOPPED:
                case INITIALIZED:
                case PREPARED:
                case COMPLETED:
                default:
                    return false;
            }
        }
    }

    /**
     * prepareOnlyがtrueの場合は準備のみ行い、falseの場合は準備完了後に再生を開始する
     */
    public boolean prepare(AssetManager assetManager, String assetFileName, boolean prepareOnly) {
        synchronized (lock) {
            // IDLE and STOPPED load a new source, and so does ERROR once reset() has cleared the
            // failed one. Any other state returns true without loading, so a repeated call while
            // preparing does nothing.
            switch (mpState) {
                case ERROR:
                    // No break: after reset the ERROR case falls through into the loading code
                    // below, whether or not reset succeeded.
                    reset();
                case IDLE:
                case STOPPED:
                    try (AssetFileDescriptor descriptor = assetManager.openFd(assetFileName)) {
                        mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                        // The descriptor may be closed as soon as setDataSource returns, and is
                        // closed when setDataSource throws too.
                        descriptor.close();
                        mpState = MpState.INITIALIZED;
                        // Returns at once; PREPARED is set later in onPrepared.
                        mediaPlayer.prepareAsync();
                        // Stored while the lock is still held, and onPrepared takes the same lock,
                        // so it reads this value rather than the previous one.
                        this.prepareOnly = prepareOnly;
                    } catch (Exception e) {
                        // Any failure, such as a missing asset, leaves mpState at ERROR until
                        // the next prepare call resets it.
                        mpState = MpState.ERROR;
                        return false;
                    }
                    return true;
                case INITIALIZED:
                case PREPARED:
                case STARTED:
                case PAUSED:
                case COMPLETED:
                default:
                    return true;
            }
        }
    }

    /**
     * Same state handling as the asset overload, but the MediaPlayer opens audioPath itself.
     */
    public boolean prepare(String audioPath, boolean prepareOnly) {
        synchronized (lock) {
            switch (mpState) {
                case ERROR:
                    reset();
                case IDLE:
                case STOPPED:
                    try {
                        mediaPlayer.setDataSource(audioPath);
                        mpState = MpState.INITIALIZED;
                        mediaPlayer.prepareAsync();
                        this.prepareOnly = prepareOnly;
                    } catch (Exception e) {
                        mpState = MpState.ERROR;
                        return false;
                    }
                    return true;
                case INITIALIZED:
                case PREPARED:
                case STARTED:
                case PAUSED:
                case COMPLETED:
                default:
                    return true;
            }
        }
    }

    /**
     * MediaPlayer calls this when prepareAsync finishes; the listener hears onPrepared before
     * start, and start re-enters the lock.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        synchronized (lock) {
            mpState = MpState.PREPARED;
            if (onPlayerListener != null) onPlayerListener.onPrepared(Player.this);
            if (!isPrepareOnly()) {
                start();
            }
        }
    }

    /**
     * Returning false makes MediaPlayer call onCompletion next, so the MediaPlayer ends released
     * with mpState NULL and the listener gets onError then onCompleted; the listener is called
     * here outside the lock.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        reset();
        if (onPlayerListener != null) {
            onPlayerListener.onError(Player.this, what, extra);
        }
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        synchronized (lock) {
            try {
                // Released directly, without stop or reset first.
                mediaPlayer.release();
            } catch (IllegalStateException ignored) {
            }
            // The MediaPlayer is released, so no call may reach it any more: start and seekTo
            // are refused instead of failing inside it.
            mpState = MpState.NULL;
            if (onPlayerListener != null) {
                onPlayerListener.onCompleted(Player.this);
            }
        }
    }
}

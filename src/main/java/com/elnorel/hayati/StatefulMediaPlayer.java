/*
 * Each overridden call runs the MediaPlayer method first and only then records the new state, so a
 * call that throws leaves the state unchanged. Asynchronous changes are recorded by wrappers put
 * around the prepared, completion and error listeners, so these listeners must be set for
 * PREPARED, COMPLETED and ERROR ever to be recorded. Callers check isAllowed with an Operation
 * before acting.
 */
package com.elnorel.hayati;

import android.media.MediaPlayer;

import java.io.IOException;
import java.util.EnumSet;

/**
 * A MediaPlayer that keeps track of its state, so that its user can ask whether an operation is
 * allowed before calling it (MediaPlayer turns an operation called in the wrong state into an
 * error). The state follows the calls below and the prepared, completion and error events.
 */
class StatefulMediaPlayer extends MediaPlayer {
    enum State { IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, COMPLETED, ERROR, END }

    enum Operation {
        START(EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.COMPLETED)),
        SEEK_TO(EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.COMPLETED));

        private final EnumSet<State> allowedStates;

        Operation(EnumSet<State> allowedStates) {
            this.allowedStates = allowedStates;
        }
    }

    /**
     * Volatile because listener callbacks and the caller's methods may run on different threads.
     */
    private volatile State state = State.IDLE;

    /**
     * Example: right after prepareAsync the state is PREPARING, so START is refused until the
     * prepared callback sets PREPARED.
     */
    boolean isAllowed(Operation operation) {
        return operation.allowedStates.contains(state);
    }

    /** Seeks to the given position, in milliseconds; the seek completion event follows. */
    void seekToPosition(int position) {
        // The recorded state is left as it is, since seeking keeps the player in its current
        // state.
        seekTo(position);
    }

    @Override
    public void setDataSource(String path) throws IOException {
        super.setDataSource(path);
        state = State.INITIALIZED;
    }

    @Override
    public void prepareAsync() {
        super.prepareAsync();
        state = State.PREPARING;
    }

    @Override
    public void start() {
        super.start();
        state = State.STARTED;
    }

    @Override
    public void pause() {
        super.pause();
        state = State.PAUSED;
    }

    @Override
    public void reset() {
        super.reset();
        state = State.IDLE;
    }

    @Override
    public void release() {
        super.release();
        state = State.END;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        // The listener must be non-null, because the wrapper calls it unconditionally.
        super.setOnPreparedListener(mp -> {
            state = State.PREPARED;
            listener.onPrepared(mp);
        });
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        super.setOnCompletionListener(mp -> {
            state = State.COMPLETED;
            listener.onCompletion(mp);
        });
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        // The caller's return value is passed on; when it is false, MediaPlayer then calls the
        // completion listener, so the state ends as COMPLETED rather than ERROR.
        super.setOnErrorListener((mp, what, extra) -> {
            state = State.ERROR;
            return listener.onError(mp, what, extra);
        });
    }
}

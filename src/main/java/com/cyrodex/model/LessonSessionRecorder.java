/*
 * Times one listening session. The constructor or start records the wall-clock start time and the
 * start position, pause counts pauses, and finish measures the elapsed time and records the end
 * position. Positions and duration are kept in milliseconds and returned in whole seconds by
 * integer division. The constructor calls start, so finish always has a start time to subtract.
 */
package com.cyrodex.model;

import java.util.Date;

public class LessonSessionRecorder {
    private Date _start = null;
    private int _lessonStartPosition = 0;
    private int _lessonEndPosition = 0;
    private int _pauseCount = 0;
    private int _duration = 0;

    public LessonSessionRecorder(int startPosition) {
        start(startPosition);
    }


    /**
     * Calling start again resets the start time and start position, but leaves the pause count,
     * end position and duration unchanged.
     */
    public void start(int lessonStartPosition) {
        _start = new Date();
        _lessonStartPosition = lessonStartPosition;
    }

    public Date getStart() {
        return _start;
    }

    public int getLessonStartPositionInSeconds() {
        // Integer division truncates the value; for example, 2999 ms gives 2.
        return _lessonStartPosition / 1000;
    }

    public int getLessonEndPositionInSeconds() {
        return _lessonEndPosition / 1000;
    }

    public int getPauseCount() {
        return _pauseCount;
    }

    public int getDurationInSeconds() {
        return _duration / 1000;
    }


    public void finish(int lessonEndPosition) {
        Date end = new Date();
        // The millisecond difference is cast to int, so a session longer than about 24.8 days
        // wraps around.
        _duration = (int) (end.getTime() - _start.getTime());
        _lessonEndPosition = lessonEndPosition;
    }

    public void pause() {
        _pauseCount++;
    }
}

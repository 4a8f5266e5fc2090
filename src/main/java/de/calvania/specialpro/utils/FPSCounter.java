package de.calvania.specialpro.utils;

/**
 * Callback that receives frame-rate reports from the renderer.
 */
public interface FPSCounter {

    /**
     * Reports how many frames have been rendered.
     * @param fps the current frames per second
     * @param count the current frame count
     * @param time the frame processing time
     */
    void onFPSCount(float fps, int count, float time);

}

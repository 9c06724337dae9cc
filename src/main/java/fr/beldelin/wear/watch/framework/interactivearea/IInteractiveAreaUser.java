package fr.beldelin.wear.watch.framework.interactivearea;

/**
 * What shows a face: told when a change of the face's areas changes its style, so that it
 * recomputes it (on the phone, draws again).
 */
public interface IInteractiveAreaUser {
    void computeWatchFaceStyle();
}

package com.selrofen.calling.media.video.opengl.scenes;

/**
 * A GL scene that draws a video frame: set up once on the GL thread, fed the frame and the mask it
 * is cropped to, drawn with a model-view-projection matrix, and destroyed with the surface.
 */
public interface IGLScene {

    boolean isSceneSetup();

    void setupScene();

    void drawScene(float[] mvpMatrix);

    void setSceneMask(int width, int height);

    void setSceneFrame(byte[] frame, int frameWidth, int frameHeight);

    void destroyScene();
}

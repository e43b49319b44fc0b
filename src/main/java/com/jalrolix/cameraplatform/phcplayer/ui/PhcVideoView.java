/*
 * A FrameLayout that hosts a TextureView and exposes a Surface built from it for video, while URL
 * setup and teardown go to a VtsPlayer created in each constructor. setupVideoView must run first
 * to add the TextureView. The Surface exists only after the texture becomes available and is freed
 * when the texture is destroyed.
 */
package com.jalrolix.cameraplatform.phcplayer.ui;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.jalrolix.cameraplatform.phcplayer.player.VtsPlayer;

public class PhcVideoView extends FrameLayout implements TextureView.SurfaceTextureListener {

    private TextureView textureView;
    private Surface surface;
    private VtsPlayer mPhcPlayer;
    private boolean isRelease;

    /**
     * Releases only the player; the Surface is freed separately by release.
     */
    public void onDropView() {
        mPhcPlayer.releasePlayer();
    }

    /**
     * Hands the player this view itself, not a Surface, along with the camera URL.
     */
    public void SetURL(String cameraUrl) {
        mPhcPlayer.setupUrlSocket(this, cameraUrl);
    }

    public PhcVideoView(Context context) {
        super(context);
        mPhcPlayer = new VtsPlayer();
    }

    public PhcVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPhcPlayer = new VtsPlayer();
    }

    public PhcVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPhcPlayer = new VtsPlayer();
    }

    /**
     * Clears the released flag so getSurface can return a surface again once a new texture is
     * available.
     */
    public void setupVideoView() {
        isRelease = false;
        textureView = new TextureView(getContext());
        textureView.setSurfaceTextureListener(this);
        requestLayout();
        invalidate();
        addView(textureView);
    }


    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try{
            // Any exception here leaves surface null, so getSurface keeps returning null.
            if(textureView != null && textureView.getSurfaceTexture() != null){
                this.surface = new Surface(textureView.getSurfaceTexture());
            }
        }
        catch (Exception e){

        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        release();
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    public Surface getSurface() {
        // Yields null both before the texture is available and after release.
        return isRelease() ? null : surface;
    }

    public boolean isRelease() {
        return isRelease;
    }

    public void release() {
        // The null check makes repeated calls harmless, and isRelease becomes true only when a
        // surface was actually freed.
        if (surface != null) {
        /*
         自定义的视频播放器在不用之后进行资源回收
         */
            surface.release();
            surface = null;
            isRelease = true;
        }
    }
}

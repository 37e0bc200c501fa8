package com.ixverix.examplerenderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

// Displays a client's decoded video in a TextureView and draws the cursor on top of it.
// Scaling and rotation are done via a matrix transformation on the TextureView's contents.
public class ClientView extends RelativeLayout implements TextureView.SurfaceTextureListener {
    private static final String TAG = "ClientView";

    // Notified when the surface becomes available or is destroyed
    private ClientViewListener listener = null;

    // Cursor rendering
    private ImageView cursorView = null;

    // Video rendering
    private Surface surface = null;
    private TextureView textureView = null;
    private int cursorX = 0;
    private int cursorY = 0;
    private int cursorWidth = 0;
    private int cursorHeight = 0;
    private int imageWidth = 0;
    private int imageHeight = 0;
    private int imageRotation = 0;
    private int textureWidth = 0;
    private int textureHeight = 0;

    public ClientView(Context context){
        super(context);

        // Create a TextureView for client video output and handle its surface lifecycle
        this.textureView = new TextureView(context);
        this.textureView.setSurfaceTextureListener(this);
        RelativeLayout.LayoutParams textureLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.addView(this.textureView, textureLayoutParams);

        // Create an ImageView with the graphics for the cursor
        this.cursorView = new ImageView(context);
        // Hidden until setCursor gets a bitmap. recalculateCursorPosition skips while the cursor
        // is invisible.
        this.cursorView.setVisibility(View.INVISIBLE);
        // Replaced by sized params in recalculateCursorPosition.
        RelativeLayout.LayoutParams cursorViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.addView(cursorView, cursorViewLayoutParams);
    }

    // Public methods
    public void moveCursor(int x, int y) {
        this.cursorX = x;
        this.cursorY = y;

        this.recalculateCursorPosition();
    }

    public void setClientViewListener(ClientViewListener listener) {
        this.listener = listener;
    }

    public void setCursor(Bitmap bitmap) {
        if(bitmap == null) {
            cursorView.setVisibility(View.INVISIBLE);
            // A zero size makes recalculateCursorPosition return early.
            this.cursorWidth = 0;
            this.cursorHeight = 0;
        } else {
            cursorView.setVisibility(View.VISIBLE);
            cursorView.setImageBitmap(bitmap);

            this.cursorWidth = bitmap.getWidth();
            this.cursorHeight = bitmap.getHeight();
        }

        this.recalculateCursorPosition();
    }

    public void setDimensions(int w, int h, int rotation) {
        this.imageWidth = w;
        this.imageHeight = h;
        this.imageRotation = rotation;

        this.recalculateScalingMatrix();
    }

    // TextureView.SurfaceTextureListener methods
    @Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int w, int h) {
        // The listener routes this surface to a decoder or player. The scaling matrix is only
        // computed once it exists.
        this.surface = new Surface( surfaceTexture );
        this.textureWidth = w;
        this.textureHeight = h;

        this.recalculateScalingMatrix();

        if(this.listener != null) {
            this.listener.clientViewHasSurface(this, this.surface);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if(this.listener != null) {
            this.listener.clientViewDidDestroySurface(this);
        }
        // The listener has let go of the surface, which goes with its texture.
        this.surface.release();
        this.surface = null;
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int w, int h) {
        this.textureWidth = w;
        this.textureHeight = h;
        this.recalculateScalingMatrix();
	}

    @Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

    // Private methods
    private void recalculateCursorPosition() {
        // Only position a visible cursor that has a size
        if(cursorView.getVisibility() != View.VISIBLE || cursorWidth == 0 || cursorHeight == 0) return;

        // For quarter turns the picture shows with its sides swapped, as in recalculateScalingMatrix,
        // and the cursor is placed on the picture as shown.
        final boolean quarterTurn = (imageRotation == 90 || imageRotation == 270);
        final int shownWidth = quarterTurn ? imageHeight : imageWidth;
        final int shownHeight = quarterTurn ? imageWidth : imageHeight;

        // float scale between image and texture
        final float widthScale = ((float)textureWidth/shownWidth);
        final float heightScale = ((float)textureHeight/shownHeight);
        final float scale = ((widthScale < heightScale) ? widthScale : heightScale);

        // calculate size of the scaled image within the texture view
        final float scaledImageWidth = shownWidth*scale;
        final float scaledImageHeight = shownHeight*scale;

        // Calculate the starting position of the scaled image within the texture
        final float textureImageX = (textureWidth-scaledImageWidth)/2.0f;
        final float textureImageY = (textureHeight-scaledImageHeight)/2.0f;

        // Calculate the position of the cursor relative to the start of the scaled image within the texture
        final float cursorImageX = ((float)cursorX/shownWidth)*scaledImageWidth;
        final float cursorImageY = ((float)cursorY/shownHeight)*scaledImageHeight;

        final float cursorImageWidth = ((float)cursorWidth/shownWidth)*scaledImageWidth;
        final float cursorImageHeight = ((float)cursorHeight/shownHeight)*scaledImageHeight;

        // Calculate the layout position for the cursor view
        int cursorViewLeft = (int)(textureImageX + cursorImageX);
        int cursorViewTop = (int)(textureImageY + cursorImageY);
        // Margins on every side pin the view to the computed rectangle inside this layout.
        int cursorViewRight = (int)(textureWidth - (cursorViewLeft + cursorImageWidth));
        int cursorViewBottom = (int)(textureHeight - (cursorViewTop + cursorImageHeight));

        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams((int)cursorImageWidth, (int)cursorImageHeight);
        param.setMargins(cursorViewLeft, cursorViewTop, cursorViewRight, cursorViewBottom);

        updateViewLayout(cursorView, param);
    }

    private void recalculateScalingMatrix() {
        // Nothing to transform until the surface exists
        if (this.surface == null) return;

        Matrix m = new Matrix();

        // Center the texture on the origin so scaling and rotation happen around its middle
        m.setTranslate(textureWidth / -2.0f, textureHeight / -2.0f);

        float scaleWidth = imageWidth;
        float scaleHeight = imageHeight;
        // For quarter turns the image's width runs along the view's height, so the sides swap
        // before fitting.
        if (imageRotation == 90 || imageRotation == 270) {
            scaleWidth = imageHeight;
            scaleHeight = imageWidth;
        }

        final float widthRatio = textureWidth/scaleWidth;
        final float heightRatio = textureHeight/scaleHeight;

        final float scale = Math.min(widthRatio, heightRatio);

        final float scaledWidth = scale*scaleWidth;
        final float scaledHeight = scale*scaleHeight;

        // These shrink the stretched full-view content to the fitted size. With a texture of
        // 1920x1080 and an image of 1280x1024 at 0 degrees, this gives 0.703 and 1.0.
        float scaleFactorX = (scaledWidth / textureWidth);
        float scaleFactorY = (scaledHeight / textureHeight);

        // Scaling happens before rotation, so for quarter turns the factors swap to end on the
        // right axes.
        if (imageRotation == 90 || imageRotation == 270) {
            scaleFactorX = (scaledHeight / textureWidth);
            scaleFactorY = (scaledWidth / textureHeight);
        }

        // Perform the scaling and translation.
        m.postScale(scaleFactorX, scaleFactorY);
        m.postRotate(imageRotation);
        m.postTranslate(textureWidth / 2.0f, textureHeight / 2.0f);

        textureView.setTransform(m);

        // The cursor depends on the texture size and fit, so it is placed again.
        recalculateCursorPosition();
    }
}

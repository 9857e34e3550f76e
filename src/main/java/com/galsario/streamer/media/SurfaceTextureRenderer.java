package com.galsario.streamer.media;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Takes the captured screen through a SurfaceTexture and draws each frame, rotated as asked,
 * onto the presenter's surface. The capture source gets the texture's surface through the
 * consumer; the frame listener hears of each new frame.
 */
public class SurfaceTextureRenderer implements SurfaceTexture.OnFrameAvailableListener {

    public interface FrameListener {
        void onFrame(SurfaceTextureRenderer renderer);
    }

    private static final String VERTEX_SHADER =
            "uniform mat4 uMvp;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = uMvp * aPosition;\n"
            + "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
            + "}\n";
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
            + "}\n";
    private static final float[] QUAD = {-1, -1, 1, -1, -1, 1, 1, 1};
    private static final float[] TEXTURE = {0, 0, 1, 0, 0, 1, 1, 1};

    private final GlThread gl;
    private final float[] texMatrix = new float[16];
    private final float[] mvp = new float[16];
    private FrameListener frameListener;
    private SurfaceSink consumer;
    private FramePresenter presenter;
    private int rotation;
    private int width;
    private int height;
    private int program;
    private int texture;
    private SurfaceTexture surfaceTexture;
    private Surface surface;

    public SurfaceTextureRenderer(GlThread gl) {
        this.gl = gl;
    }

    public void setFrameListener(FrameListener listener) {
        this.frameListener = listener;
    }

    public void setSurfaceConsumer(SurfaceSink consumer) {
        this.consumer = consumer;
    }

    public void setRenderer(FramePresenter presenter) {
        this.presenter = presenter;
    }

    public void setRotation(int degrees) {
        this.rotation = degrees;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Makes the texture and its surface, and hands the surface to the consumer. */
    public void initialize() {
        gl.run(new Runnable() {
            @Override
            public void run() {
                if (program == 0) {
                    program = buildProgram();
                }
                int[] names = new int[1];
                GLES20.glGenTextures(1, names, 0);
                texture = names[0];
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                surfaceTexture = new SurfaceTexture(texture);
                surfaceTexture.setDefaultBufferSize(width, height);
                surfaceTexture.setOnFrameAvailableListener(SurfaceTextureRenderer.this, gl.getHandler());
                surface = new Surface(surfaceTexture);
            }
        });
        if (consumer != null) {
            consumer.setSurface(surface);
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        if (frameListener != null) {
            frameListener.onFrame(this);
        }
    }

    /** Takes the newest captured frame and puts it on the presenter's surface. */
    public void draw() {
        gl.run(new Runnable() {
            @Override
            public void run() {
                if (surfaceTexture == null || presenter == null) {
                    return;
                }
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(texMatrix);
                final long timestamp = surfaceTexture.getTimestamp();
                presenter.present(new Runnable() {
                    @Override
                    public void run() {
                        drawQuad();
                    }
                }, timestamp);
            }
        });
    }

    /** Drops the texture and its surface; the consumer is told the surface is gone. */
    public void destroy() {
        if (consumer != null) {
            consumer.setSurface(null);
        }
        gl.run(new Runnable() {
            @Override
            public void run() {
                if (surfaceTexture != null) {
                    surface.release();
                    surfaceTexture.release();
                    GLES20.glDeleteTextures(1, new int[] {texture}, 0);
                    surfaceTexture = null;
                    surface = null;
                }
            }
        });
    }

    private void drawQuad() {
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        Matrix.setRotateM(mvp, 0, rotation, 0, 0, 1);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMvp"), 1, false, mvp, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int coordinate = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, floats(QUAD));
        GLES20.glEnableVertexAttribArray(coordinate);
        GLES20.glVertexAttribPointer(coordinate, 2, GLES20.GL_FLOAT, false, 0, floats(TEXTURE));
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private static FloatBuffer floats(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    private static int buildProgram() {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] == 0) {
            throw new IllegalStateException("shader program: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}

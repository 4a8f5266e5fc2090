/*
 * Renderer stand-in: a pure-Java org.oscim.renderer.GLMatrix for Robolectric. VTM keeps each
 * matrix (16 floats, column-major as in OpenGL) in native memory behind a pointer; the native
 * library is built for Android only. Here every pointer is a key into a table of 16-float direct
 * buffers (the buffer getBuffer hands to GLMatrix for the uniform upload), and the native
 * operations are done in Java with the library's semantics.
 * Use: @Config(instrumentedPackages = "org.oscim", shadows = ShadowGLMatrix.class)
 */
package de.calvania.specialpro.host;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.oscim.renderer.GLMatrix;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GLMatrix.class, isInAndroidSdk = false)
public class ShadowGLMatrix {

    private static final AtomicLong NEXT_POINTER = new AtomicLong(1);
    private static final Map<Long, ByteBuffer> MATRICES = new ConcurrentHashMap<>();

    /**
     * Depth offset step of the native addDepthOffset: 1 / 2^11.
     */
    private static final float DEPTH_EPSILON = 1.0f / (1 << 11);

    private static float[] load(long ptr) {
        ByteBuffer b = MATRICES.get(ptr);
        float[] m = new float[16];
        for (int i = 0; i < 16; i++) {
            m[i] = b.getFloat(i * 4);
        }
        return m;
    }

    private static void store(long ptr, float[] m) {
        ByteBuffer b = MATRICES.get(ptr);
        for (int i = 0; i < 16; i++) {
            b.putFloat(i * 4, m[i]);
        }
    }

    private static float[] identityMatrix() {
        float[] m = new float[16];
        m[0] = m[5] = m[10] = m[15] = 1;
        return m;
    }

    /**
     * lhs x rhs, column-major: element (row, col) is at row + 4 * col.
     */
    private static float[] multiply(float[] lhs, float[] rhs) {
        float[] r = new float[16];
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                float sum = 0;
                for (int k = 0; k < 4; k++) {
                    sum += lhs[row + 4 * k] * rhs[k + 4 * col];
                }
                r[row + 4 * col] = sum;
            }
        }
        return r;
    }

    /**
     * Projects (x, y, z) at vec[off..off+2] in place, dividing by w.
     */
    private static void project3D(float[] m, float[] vec, int off) {
        float x = vec[off], y = vec[off + 1], z = vec[off + 2];
        float invW = 1.0f / (x * m[3] + y * m[7] + z * m[11] + m[15]);
        vec[off] = (x * m[0] + y * m[4] + z * m[8] + m[12]) * invW;
        vec[off + 1] = (x * m[1] + y * m[5] + z * m[9] + m[13]) * invW;
        vec[off + 2] = (x * m[2] + y * m[6] + z * m[10] + m[14]) * invW;
    }

    /**
     * Projects (x, y, 0) from src[srcOff..] to dst[dstOff..], dividing by w.
     */
    private static void project2D(float[] m, float[] src, int srcOff, float[] dst, int dstOff) {
        float x = src[srcOff], y = src[srcOff + 1];
        float invW = 1.0f / (x * m[3] + y * m[7] + m[15]);
        dst[dstOff] = (x * m[0] + y * m[4] + m[12]) * invW;
        dst[dstOff + 1] = (x * m[1] + y * m[5] + m[13]) * invW;
    }

    @Implementation
    protected static long alloc() {
        long ptr = NEXT_POINTER.getAndIncrement();
        // Zeroed, as the native calloc.
        MATRICES.put(ptr, ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()));
        return ptr;
    }

    @Implementation
    protected static void delete(long ptr) {
        MATRICES.remove(ptr);
    }

    @Implementation
    protected static ByteBuffer getBuffer(long ptr) {
        return MATRICES.get(ptr);
    }

    @Implementation
    protected static void set(long ptr, float[] mat) {
        store(ptr, mat);
    }

    @Implementation
    protected static void get(long ptr, float[] mat) {
        System.arraycopy(load(ptr), 0, mat, 0, 16);
    }

    @Implementation
    protected static void copy(long dst, long src) {
        store(dst, load(src));
    }

    @Implementation
    protected static void identity(long ptr) {
        store(ptr, identityMatrix());
    }

    @Implementation
    protected static void mul(long a, long b) {
        store(a, multiply(load(a), load(b)));
    }

    @Implementation
    protected static void smul(long r, long a, long b) {
        store(r, multiply(load(a), load(b)));
    }

    @Implementation
    protected static void smulrhs(long r, long rhs) {
        store(r, multiply(load(r), load(rhs)));
    }

    @Implementation
    protected static void smullhs(long r, long lhs) {
        store(r, multiply(load(lhs), load(r)));
    }

    @Implementation
    protected static void strans(long r, long a) {
        float[] m = load(a);
        float[] t = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                t[col + 4 * row] = m[row + 4 * col];
            }
        }
        store(r, t);
    }

    @Implementation
    protected static void prj(long ptr, float[] vec) {
        project3D(load(ptr), vec, 0);
    }

    /**
     * As the native code: points offset .. cnt - 1 (the end is cnt, not offset + cnt).
     */
    @Implementation
    protected static void prj3D(long ptr, float[] vec, int offset, int cnt) {
        float[] m = load(ptr);
        for (int i = offset * 3; i < cnt * 3; i += 3) {
            project3D(m, vec, i);
        }
    }

    @Implementation
    protected static void prj2D(long ptr, float[] vec, int offset, int cnt) {
        float[] m = load(ptr);
        for (int i = offset * 2, end = offset * 2 + cnt * 2; i < end; i += 2) {
            project2D(m, vec, i, vec, i);
        }
    }

    @Implementation
    protected static void prj2D2(long ptr, float[] src, int srcOffset, float[] dst, int dstOffset, int cnt) {
        float[] m = load(ptr);
        for (int i = 0; i < cnt; i++) {
            project2D(m, src, (srcOffset + i) * 2, dst, (dstOffset + i) * 2);
        }
    }

    /**
     * Rotation by a degrees around the axis (x, y, z), as android.opengl.Matrix.setRotateM.
     */
    @Implementation
    protected static void setRotation(long ptr, float a, float x, float y, float z) {
        float[] m = identityMatrix();
        float rad = a * (float) (Math.PI / 180.0);
        float s = (float) Math.sin(rad);
        float c = (float) Math.cos(rad);
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        if (len != 1.0f) {
            float recip = 1.0f / len;
            x *= recip;
            y *= recip;
            z *= recip;
        }
        float nc = 1.0f - c;
        m[0] = x * x * nc + c;
        m[4] = x * y * nc - z * s;
        m[8] = z * x * nc + y * s;
        m[1] = x * y * nc + z * s;
        m[5] = y * y * nc + c;
        m[9] = y * z * nc - x * s;
        m[2] = z * x * nc - y * s;
        m[6] = y * z * nc + x * s;
        m[10] = z * z * nc + c;
        store(ptr, m);
    }

    @Implementation
    protected static void setScale(long ptr, float sx, float sy, float sz) {
        float[] m = identityMatrix();
        m[0] = sx;
        m[5] = sy;
        m[10] = sz;
        store(ptr, m);
    }

    @Implementation
    protected static void setTranslation(long ptr, float x, float y, float z) {
        float[] m = identityMatrix();
        m[12] = x;
        m[13] = y;
        m[14] = z;
        store(ptr, m);
    }

    @Implementation
    protected static void setTransScale(long ptr, float tx, float ty, float scale) {
        float[] m = identityMatrix();
        m[0] = scale;
        m[5] = scale;
        m[12] = tx;
        m[13] = ty;
        store(ptr, m);
    }

    @Implementation
    protected static void setValueAt(long ptr, int pos, float value) {
        if (pos > -1 && pos < 16) {
            MATRICES.get(ptr).putFloat(pos * 4, value);
        }
    }

    @Implementation
    protected static void addDepthOffset(long ptr, int delta) {
        ByteBuffer b = MATRICES.get(ptr);
        b.putFloat(10 * 4, b.getFloat(10 * 4) * (1.0f + DEPTH_EPSILON * delta));
    }
}

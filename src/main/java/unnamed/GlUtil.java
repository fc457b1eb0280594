/*
 * Provides a shared identity matrix and converts float arrays into native-order direct buffers
 * that can be handed to OpenGL.
 */
package unnamed;

import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class GlUtil {
  public static final float identityMatrix[];

  static {
    identityMatrix = new float[16];
    Matrix.setIdentityM(identityMatrix, 0);
  }

  public static FloatBuffer toFloatBuffer(float afloat[]) {
    ByteBuffer bytebuffer;
    FloatBuffer floatbuffer;
    // Each float takes 4 bytes, so 16 floats need a 64-byte direct buffer.
    bytebuffer = ByteBuffer.allocateDirect(afloat.length * 4);
    // OpenGL reads the buffer's raw memory, so it must use the platform's byte order.
    bytebuffer.order(ByteOrder.nativeOrder());
    floatbuffer = bytebuffer.asFloatBuffer();
    // put advances the position to the end, so it is reset to 0 and readers see every value from
    // the start.
    floatbuffer.put(afloat);
    ((Buffer) floatbuffer).position(0);
    return floatbuffer;
  }
}

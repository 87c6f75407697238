/*
 * Stand-in for the device's native side of org.webrtc.JniCommon, which can't load on the JVM: a
 * Robolectric shadow whose byte buffers are direct buffers of the JVM, so that JavaI420Buffer
 * allocates frames as on a phone. Named in robolectric.properties.
 */
package org.webrtc

import java.nio.ByteBuffer

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(JniCommon::class)
class ShadowJniCommon {
    companion object {
        @JvmStatic
        @Implementation
        fun nativeAllocateByteBuffer(size: Int): ByteBuffer = ByteBuffer.allocateDirect(size)

        @JvmStatic
        @Implementation
        fun nativeFreeByteBuffer(buffer: ByteBuffer) {}
    }
}

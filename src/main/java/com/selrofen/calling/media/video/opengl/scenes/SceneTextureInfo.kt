package com.selrofen.calling.media.video.opengl.scenes

import java.nio.Buffer

/**
 * One texture upload of a scene: the GL pixel format (used as internal and pixel format), the
 * texture's size and the buffer holding its pixels.
 */
data class SceneTextureInfo(
    val type: Int,
    val width: Int,
    val height: Int,
    val buffer: Buffer
)

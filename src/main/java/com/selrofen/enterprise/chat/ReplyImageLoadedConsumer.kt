package com.selrofen.enterprise.chat

import com.selrofen.files.FileState
import io.reactivex.rxjava3.functions.Consumer
import kotlin.Pair

/**
 * Reloads the reply image preview whenever a file state is emitted
 */
internal class ReplyImageLoadedConsumer(private val imageLoader: ReplyImageLoader) : Consumer<Pair<String, FileState>> {

    /**
     * The emitted id and FileState are ignored; every emission reloads the preview.
     */
    override fun accept(fileState: Pair<String, FileState>) {
        imageLoader.loadImage()
    }
}

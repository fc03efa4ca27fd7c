package com.talremex.asta360.helper;

import com.bumptech.glide.gifencoder.AnimatedGifEncoder;

/**
 * Animated GIF encoder used by ViewingLocalVrActivity.exportGif. It is Glide's served
 * AnimatedGifEncoder (gifencoder-integration), whose start(OutputStream), setDelay(int),
 * addFrame(Bitmap) and finish() it hands on unchanged.
 */
public class GifEncoder extends AnimatedGifEncoder {
}

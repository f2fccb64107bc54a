package com.pelnenix.util;

import androidx.core.content.FileProvider;

/**
 * The FileProvider of image.provider (CameraHandler's photos). Android keeps one provider a class,
 * so this second authority needs a class of its own; FileProvider does all the work.
 */
public class ImageFileProvider extends FileProvider {
}

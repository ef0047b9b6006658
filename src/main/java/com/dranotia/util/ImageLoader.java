/*
 * Finds the image as a class path resource and decodes it with ImageIO, turning a missing resource
 * or unreadable data into an IOException.
 */
package com.dranotia.util;

import java.awt.Image;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/** Loads the images on the class path. */
public class ImageLoader {
    public static Image getImage(String path) throws IOException {
        URL url = ImageLoader.class.getResource(path);
        if (url == null)
            throw new IOException("no image " + path);
        Image image = ImageIO.read(url);
        if (image == null)
            throw new IOException("cannot read image " + path);
        return image;
    }
}

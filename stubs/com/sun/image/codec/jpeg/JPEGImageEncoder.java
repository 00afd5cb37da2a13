/* Stand-in for com.sun.image.codec.jpeg (gone from the JDK): writes a JPEG through javax.imageio. */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class JPEGImageEncoder
{
    private OutputStream out;

    JPEGImageEncoder(OutputStream out)
    {
        this.out = out;
    }

    public void encode(BufferedImage image) throws IOException
    {
        ImageIO.write(image, "jpeg", out);
    }
}

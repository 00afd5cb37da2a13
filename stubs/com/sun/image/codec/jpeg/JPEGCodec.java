/* Stand-in for com.sun.image.codec.jpeg (gone from the JDK): JPEG decoding and encoding through javax.imageio. */
package com.sun.image.codec.jpeg;

import java.io.InputStream;
import java.io.OutputStream;

public class JPEGCodec
{
    public static JPEGImageDecoder createJPEGDecoder(InputStream in)
    {
        return new JPEGImageDecoder(in);
    }

    public static JPEGImageEncoder createJPEGEncoder(OutputStream out)
    {
        return new JPEGImageEncoder(out);
    }
}

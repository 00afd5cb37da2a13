/* Stand-in for the com.jspsmart.upload library (not served by any registry): only the members this project calls. */
package com.jspsmart.upload;

public class SmartUploadException extends Exception
{
    public SmartUploadException(String message)
    {
        super(message);
    }
}

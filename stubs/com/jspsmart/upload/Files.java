/* Stand-in for the com.jspsmart.upload library (not served by any registry): the uploaded files, in form order. */
package com.jspsmart.upload;

import java.util.ArrayList;
import java.util.List;

public class Files
{
    private List<File> files = new ArrayList<File>();

    void addFile(File file)
    {
        files.add(file);
    }

    public File getFile(int index)
    {
        return files.get(index);
    }

    public int getCount()
    {
        return files.size();
    }
}

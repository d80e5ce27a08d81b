package com.bradetec.mf.eclipse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a workspace metadata file written in chunks (such as a project's .location file). Each
 * chunk stands between a begin marker and an end marker; the stream gives the data of the complete
 * chunks in file order and leaves out a chunk that was never ended (a write cut short).
 */
public class SafeChunkyInputStream extends InputStream
{
    private static final byte[] BEGIN_CHUNK = {-128, 127, -126, 125, -124, 123, -122, 121, -120, 119, -118, 117, -116, 115, -114, 113};
    private static final byte[] END_CHUNK = {-127, 126, -125, 124, -123, 122, -121, 120, -119, 118, -117, 116, -115, 114, -113, 112};

    private InputStream m_data;

    public SafeChunkyInputStream(File file) throws IOException
    {
        byte[] bytes = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        try
        {
            int read = 0;
            // A read may return fewer bytes, so loop until the array is full or end of file.
            while (read < bytes.length)
            {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0)
                {
                    break;
                }
                read += n;
            }
        }
        finally
        {
            in.close();
        }

        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        // Offset of the open chunk's first data byte, or -1 while no chunk is open.
        int start = -1;
        for (int i = 0; i < bytes.length; i++)
        {
            if (startsWith(bytes, i, BEGIN_CHUNK))
            {
                // a begin marker inside an open chunk drops the unended part before it
                start = i + BEGIN_CHUNK.length;
                // Example: a begin marker at 0 gives start 16 and i 15, so the loop's i++ lands on
                // the first data byte.
                i = start - 1;
            }
            else if (start >= 0 && startsWith(bytes, i, END_CHUNK))
            {
                // Writes the data without either marker; an end marker outside a chunk is treated
                // as ordinary data.
                chunks.write(bytes, start, i - start);
                start = -1;
                i += END_CHUNK.length - 1;
            }
        }
        // A chunk still open at end of file is never written.
        m_data = new ByteArrayInputStream(chunks.toByteArray());
    }

    private static boolean startsWith(byte[] bytes, int offset, byte[] marker)
    {
        if (offset + marker.length > bytes.length)
        {
            return false;
        }
        for (int i = 0; i < marker.length; i++)
        {
            if (bytes[offset + i] != marker[i])
            {
                return false;
            }
        }
        return true;
    }

    public int read() throws IOException
    {
        return m_data.read();
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        return m_data.read(b, off, len);
    }

    public int available() throws IOException
    {
        return m_data.available();
    }
}

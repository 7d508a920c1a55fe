/*
 * Stateless static helpers: URI last-segment parsing, list reversal, centered padding, stream and
 * string conversion, MD5 hex digests, file and folder creation, and copying an asset to a file
 * path. copyAssertTo builds on createFile, and getLastIntPartFromUri builds on getLastPartFromUri.
 * Every other helper stands alone.
 */
package com.vallarex.android.common.util;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class CommonHelper
{
    /**
     * Takes the text after the last slash of the URI path. For "/items/42" it returns "42"; for
     * "/items/" it returns ""; with no slash, lastIndexOf gives -1, so +1 yields index 0 and the
     * whole path is returned. A null URI or path gives null.
     */
    public static String getLastPartFromUri (Uri uri)
    {
        String id = null;

        if (uri != null)
        {
            final String path = uri.getPath ();
            if (path != null)
            {
                final int idStart = Math.max (0, path.lastIndexOf ("/") + 1);
                id = path.substring (idStart);
            }
        }

        return id;
    }

    /**
     * Returns -1 when there is no last part, or when it is empty or not a number.
     */
    public static int getLastIntPartFromUri (Uri uri)
    {
        String last = getLastPartFromUri (uri);

        try
        {
            return last == null ? -1 : Integer.parseInt (last);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    /**
     * Builds a new list and leaves the input untouched. A null list throws.
     */
    public static <T> List<T> reverse (List<T> list)
    {
        ArrayList<T> result = new ArrayList<T> ();
        for (int i = list.size () - 1; i > -1; i--)
        {
            result.add (list.get (i));
        }

        return (result);
    }

    /**
     * Centers str in fixedWidth spaces, with any odd extra space going on the left. For "abc" in
     * width 6, (6-3+1)/2 = 2 leading spaces, then one trailing space gives "  abc ". If str is
     * longer than fixedWidth, integer division yields zero or fewer leading spaces, so str comes
     * back unchanged.
     */
    public static String formatFixedWidthString (String str, int fixedWidth)
    {
        int leadingSpaces = (fixedWidth - str.length () + 1) / 2;
        StringBuilder sb = new StringBuilder ();
        for (int i = 0; i < leadingSpaces; i++)
        {
            sb.append (" ");
        }
        sb.append (str);
        while (sb.length () < fixedWidth)
        {
            sb.append (" ");
        }

        return sb.toString ();
    }

    public static InputStream convertStringToStream (String s)
    {
        // Encodes with the platform default charset.
        return new ByteArrayInputStream (s.getBytes ());
    }

    /**
     * <code>is</code> will be auto closed.
     */
    public static String convertStreamToString (InputStream is)
    {
        // Decodes with the platform default charset.
        InputStreamReader reader = new InputStreamReader (is);
        StringBuilder sb = new StringBuilder ();
        char[] buffer = new char[10 * 1024];

        try
        {
            // Reads until read returns -1 (end of stream).
            for (int r; (r = reader.read (buffer)) > 0;)
            {
                sb.append (buffer, 0, r);
            }
        }
        catch (IOException e)
        {
            // On a read error the text read so far is still returned.
            e.printStackTrace ();
        }
        finally
        {
            try
            {
                is.close ();
            }
            catch (IOException e)
            {
            }
        }

        return sb.toString ();
    }

    /**
     * Returns the lowercase 32-character hex MD5 of the default-charset bytes, or null for null
     * input.
     */
    public static String md5 (String s)
    {
        if (s == null)
            return null;

        try
        {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance ("MD5");
            byte[] messageDigest = digest.digest (s.getBytes ());

            // Signum 1 makes the digest a positive number, so no minus sign appears. toString(16)
            // drops leading zero digits, which the loop below pads back to 32 characters.
            BigInteger number = new BigInteger (1, messageDigest);
            String md5 = number.toString (16);

            while (md5.length () < 32)
                md5 = "0" + md5;

            return md5;
        }
        catch (NoSuchAlgorithmException e)
        {
            return null;
        }
    }

    /**
     * Returns true when the path already exists, whether it is a file or a folder. Otherwise it
     * reports whether creation succeeded.
     */
    public static boolean createFile (String path, boolean isFolder)
    {
        File f = new File (path);

        boolean result = true;

        if (!f.exists ())
        {
            if (isFolder)
            {
                result = f.mkdirs ();
            }
            else
            {
                // The folder result is ignored; createNewFile reports the failure instead. A bare
                // name has no parent folder to create.
                if (f.getParent () != null)
                    createFile (f.getParent (), true);
                result = false;
                try
                {
                    result = f.createNewFile ();
                }
                catch (IOException e)
                {
                }
            }
        }

        return result;
    }

    /**
     * Copies asset fileName to the file path distDir, which names the target file rather than a
     * folder. Parent folders are created first. Returns false on any IO failure.
     */
    public static boolean copyAssertTo (Context ctx, String fileName, String distDir)
    {
        InputStream myInput = null;
        OutputStream myOutput = null;
        try
        {
            myInput = ctx.getAssets ().open (fileName);

            createFile (distDir, false);
            myOutput = new FileOutputStream (distDir);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read (buffer, 0, buffer.length)) > 0)
            {
                myOutput.write (buffer, 0, length);
            }

            // Close the streams
            myOutput.flush ();
            // The output is nulled once closed, so the catch block does not close it again if
            // closing the input fails.
            myOutput.close ();
            myOutput = null;

            myInput.close ();

            return true;
        }
        catch (IOException e)
        {
            if (myOutput != null)
            {
                try
                {
                    myOutput.close ();
                }
                catch (IOException ex2)
                {
                }
            }

            if (myInput != null)
            {
                try
                {
                    myInput.close ();
                }
                catch (IOException ex2)
                {
                }
            }

            return false;
        }
    }
}

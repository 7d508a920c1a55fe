/*
 * Loads remote images into ImageViews. load checks the in-memory weak cache, then TempStorage, and
 * otherwise queues a Group pairing a weakly held view with a URL. loadNext serves queued entries
 * from the cache or starts a single ImageDownloadTask. Each finishing task calls loadNext again,
 * so downloads run one after another. The queue, cache and running task are shared state on the
 * singleton, and reads and writes of _task are guarded by lock. A static map of failed URLs makes
 * repeat attempts within a minute return null without touching the network.
 */
package com.vallarex.android.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.vallarex.android.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.zip.GZIPInputStream;

public class ImageLoader
{
    /**
     * Only views whose tag is a String containing this marker get loading and error placeholders.
     */
    public static final String LOADING_FLAG = "set_loading_flag";

    private static ImageLoader _instance;

    private Object lock = new Object ();

    /**
     * Created lazily on first call. All callers then share one queue, cache and running task.
     */
    public static ImageLoader getInstance ()
    {
        if (_instance == null)
        {
            _instance = new ImageLoader ();
        }
        return _instance;
    }

    private ImageLoader ()
    {
    }

    /**
     * Queuing a null URL cancels any running download for this view, drops its pending entries and
     * restores its original scale type.
     */
    public void unload (ImageView image)
    {
        if (image != null)
        {
            queue (image, null);
        }
    }

    /**
     * Tag key under which a view's own scale type is saved before placeholders switch it to
     * CENTER_INSIDE.
     */
    private static final int ORIGIN_SCALE_TYPE_TAG = R.id.originImageScaleType;

    /**
     * Shows the image from the memory cache or temp storage, cancelling any earlier load for the
     * view, or queues a download.
     * 
     * @param image the ImageView
     * @param url image url. If url is null, cancel previous load (if
     *            processing)
     */
    public void load (ImageView image, String url)
    {
        if (image != null)
        {
            if (_urlToBitmap.get (url) != null)
            {
                // Unloading first stops a download still running for this view from later
                // overwriting the image set here.
                unload (image);
                image.setImageBitmap (_urlToBitmap.get (url));
            }
            else
            {
                // Second tier: the persistent copy written by earlier downloads.
                Bitmap stored = TempStorage.getInstance ().readImage (url);

                if (stored != null)
                {
                    unload (image);
                    image.setImageBitmap (stored);
                }
                else
                {
                    queue (image, url);
                }
            }
        }
    }

    static void setLoadingStatus (ImageView image, int loadingOrErrorRes)
    {
        Object tag = image.getTag ();
        Object originScaleType = image.getTag (ORIGIN_SCALE_TYPE_TAG);

        // only images tagged with LOADING_FLAG show loading / error placeholders
        if (tag != null && tag instanceof String && tag.toString ().contains (LOADING_FLAG))
        {
            // Saved only once, so later placeholder calls cannot record CENTER_INSIDE as the
            // original.
            if (originScaleType == null)
            {
                originScaleType = image.getScaleType ();

                if (originScaleType == null)
                    originScaleType = ImageView.ScaleType.CENTER_INSIDE;

                image.setTag (ORIGIN_SCALE_TYPE_TAG, originScaleType);
            }

            // A nonzero id shows that drawable centered. Zero means a real bitmap is coming, so
            // the saved scale type is restored.
            if (loadingOrErrorRes != 0)
            {
                image.setImageResource (loadingOrErrorRes);
                image.setScaleType (ImageView.ScaleType.CENTER_INSIDE);
            }
            else
            {
                image.setScaleType ((ImageView.ScaleType)originScaleType);
            }
        }
    }

    private synchronized void queue (ImageView image, String url)
    {
        if (url != null)
        {
            setLoadingStatus (image, R.drawable.loading);
        }
        else
        {
            setLoadingStatus (image, 0);
        }

        synchronized (lock)
        {
            if (_task != null && _task.getImage () == image)
            {
                // The flag is set as well as calling cancel, so if onPostExecute still runs it
                // skips applying the stale bitmap to a view that now wants another URL.
                _task.canceled = true;
                _task.cancel (true);
            }
        }

        Iterator<Group> it = _queue.iterator ();

        // drop pending entries for this image and for collected images
        if (image != null)
        {
            // Each view keeps at most one pending entry. Entries whose view was garbage-collected
            // are pruned here too. When image is null, nothing is pruned.
            while (it.hasNext ())
            {
                Group g = it.next ();
                if (image == g.getImage () || g.getImage () == null)
                {
                    it.remove ();
                }
            }
        }

        if (url != null)
        {
            // add if necessary
            _queue.add (new Group (image, url));
        }

        // Starts work immediately if no download is running; otherwise the running task's
        // completion picks it up.
        loadNext ();
    }

    public void clearQueue ()
    {
        // Only pending entries are dropped; a download already running still finishes.
        _queue = new LinkedList<Group> ();
    }

    public void clearCache ()
    {
        if (_urlToBitmap != null)
        {
            _urlToBitmap.clear ();
        }

        _urlToBitmap = new WeakHashMap<String, Bitmap> ();
    }

    /**
     * Nulling _task lets the next loadNext start a fresh download without waiting.
     */
    public void cancel ()
    {
        clearQueue ();

        synchronized (lock)
        {
            if (_task != null)
            {
                _task.cancel (true);
            }

            _task = null;
        }
    }

    /**
     * Takes queued entries in FIFO order. Cached URLs are applied and removed, and the recursion
     * continues through consecutive cache hits. The first miss starts a download only when no task
     * is active. Otherwise the entry stays queued until that task's completion calls loadNext
     * again.
     */
    private void loadNext ()
    {
        if (_queue != null && _queue.size () != 0)
        {
            final Group first = _queue.peek ();

            final Bitmap cachedBitmap = _urlToBitmap.get (first.getUrl ());

            if (cachedBitmap != null)
            {
                if (first.getImage () != null)
                {
                    setLoadingStatus (first.getImage (), 0);

                    first.getImage ().setImageBitmap (cachedBitmap);
                }

                _queue.remove ();

                loadNext ();
            }
            else
            {
                synchronized (lock)
                {
                    // isCompleted also counts a cancelled task as done.
                    if (_task == null || _task.isCompleted ())
                    {
                        _queue.remove ();
                        _task = new ImageDownloadTask (first, this);
                        _task.execute ();
                    }
                }
            }
        }
    }

    /**
     * Fetches and decodes one image with no caching, backoff or gzip handling. Any exception, a
     * bad URL included, yields null, and the stream and connection are always released.
     */
    public static Bitmap getBitmap (String url)
    {
        HttpURLConnection connection = null;
        InputStream inStream = null;
        try
        {
            URL imageUrl = new URL (url);
            connection = (HttpURLConnection)imageUrl.openConnection ();
            connection.setDoInput (true);
            connection.connect ();
            inStream = connection.getInputStream ();
            return BitmapFactory.decodeStream (inStream);
        }
        catch (Exception ex)
        {
            return null;
        }
        finally
        {
            if (inStream != null)
            {
                try
                {
                    inStream.close ();
                }
                catch (IOException e)
                {
                }
            }

            if (connection != null)
            {
                try
                {
                    connection.disconnect ();
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    /**
     * Entries can disappear once the URL string key is no longer strongly reachable elsewhere, so
     * a cache hit is never guaranteed.
     */
    private WeakHashMap<String, Bitmap> _urlToBitmap = new WeakHashMap<String, Bitmap> ();

    private Queue<Group> _queue = new LinkedList<Group> ();

    /**
     * The single download in flight, or a finished one that loadNext may replace.
     */
    private ImageDownloadTask _task;

    /**
     * Runs on the worker thread. It streams the response into TempStorage and decodes the bitmap
     * back from there. If a URL failed at time t, calls before t+60s return null immediately, and
     * a call at t+61s tries the network again.
     */
    private static Bitmap downloadToFileAndReturnBitmap (String url)
    {
        Bitmap bitmap = null;

        if (downloadFailedFiles.containsKey (url) && new Date ().getTime () - downloadFailedFiles.get (url) < DOWNLOAD_MIN_RETRY_TIME)
        {
            // 60 seconds to re-retry
            return null;
        }
        else
        {
            HttpURLConnection conn = null;
            InputStream inStream = null;

            try
            {
                URL imageUrl = new URL (url);

                conn = (HttpURLConnection)imageUrl.openConnection ();
                conn.setRequestProperty ("Accept-Encoding", "gzip");
                conn.setDoInput (true);
                conn.connect ();

                inStream = conn.getInputStream ();
                String encoding = conn.getContentEncoding ();
                // Gzip is only requested, so the stream is unwrapped only when the server says it
                // compressed it.
                if ((encoding != null) && encoding.equalsIgnoreCase ("gzip"))
                {
                    inStream = new GZIPInputStream (inStream);
                }

                TempStorage.getInstance ().writeImage (url, inStream);

                inStream.close ();
                // Closed resources are nulled so the finally block does not release them a second
                // time.
                inStream = null;

                conn.disconnect ();
                conn = null;

                bitmap = TempStorage.getInstance ().readImage (url);
            }
            catch (Exception ex)
            {
                DebugHelper.info (ex.toString ());
                bitmap = null;
                // Records the failure time for the backoff check and deletes any partially written
                // file, so a later readImage does not decode a truncated image.
                downloadFailedFiles.put (url, new Date ().getTime ());
                try
                {
                    TempStorage.getInstance ().deleteImage (url);
                }
                catch (Exception ex2)
                {
                }
            }
            finally
            {
                if (inStream != null)
                {
                    try
                    {
                        inStream.close ();
                    }
                    catch (Exception exx)
                    {
                    }
                }

                if (conn != null)
                {
                    try
                    {
                        conn.disconnect ();
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
        }

        return bitmap;
    }

    /**
     * Maps each URL to its last failure time in milliseconds. Entries are overwritten on later
     * failures and never removed.
     */
    private static Map<String, Long> downloadFailedFiles = new HashMap<String, Long> ();
    /**
     * 60 000 ms, compared against the elapsed time since the recorded failure.
     */
    private static final int DOWNLOAD_MIN_RETRY_TIME = 1000 * 60; // 1 mins

    /**
     * doInBackground runs on a worker thread, while onPostExecute and onCancelled run on the UI
     * thread, where views may be touched.
     */
    private static class ImageDownloadTask extends AsyncTask<Void, Void, Bitmap>
    {
        Group group;

        ImageLoader loader;

        boolean completed;

        /**
         * Set by queue when the same view is re-targeted, so a late result is discarded.
         */
        public boolean canceled;

        public ImageDownloadTask (Group g, ImageLoader il)
        {
            this.group = g;
            this.loader = il;
            this.completed = false;
        }

        @Override
        protected Bitmap doInBackground (Void... params)
        {
            return downloadToFileAndReturnBitmap (group.getUrl ());
        }

        @Override
        protected void onPostExecute (Bitmap bitmap)
        {
            if (!canceled)
            {
                // A null bitmap means the download failed or was skipped by the backoff, so the
                // error drawable is shown.
                if (bitmap == null)
                {
                    if (this.getImage () != null)
                    {
                        setLoadingStatus (this.getImage (), R.drawable.error);
                    }
                }
                else
                {
                    if (this.getImage () != null)
                    {
                        setLoadingStatus (this.getImage (), 0);
                        this.getImage ().setImageBitmap (bitmap);
                    }
                    // Cached even when the view has been collected, so other views waiting for the
                    // same URL hit the cache in loadNext.
                    this.loader._urlToBitmap.put (this.group.getUrl (), bitmap);
                }
            }

            // Must be set before loadNext so that loadNext sees this task as done and can start
            // the next download.
            this.completed = true;

            this.loader.loadNext ();
        }

        @Override
        protected void onCancelled ()
        {
            this.completed = true;
            this.loader.loadNext ();
        }

        public boolean isCompleted ()
        {
            return this.completed || this.isCancelled ();
        }

        public ImageView getImage ()
        {
            return group.getImage ();
        }
    }

    /**
     * Holds its view weakly, so a queued request does not keep a discarded view alive. getImage
     * returns null once the view is collected.
     */
    private class Group
    {
        WeakReference<ImageView> _image;

        String _url;

        public Group (ImageView image, String url)
        {
            this._image = new WeakReference<ImageView> (image);

            this._url = url;
        }

        public ImageView getImage ()
        {
            return _image == null ? null : _image.get ();
        }

        public String getUrl ()
        {
            return _url;
        }
    }
}

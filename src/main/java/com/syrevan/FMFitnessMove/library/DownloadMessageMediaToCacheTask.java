/*
 * Downloads one message attachment, or its thumbnail, to external storage on a background thread
 * and then updates the row that asked for it. doInBackground builds the URL from the item's media
 * name and type and skips the network when the final file already exists. Otherwise it resumes a
 * partial temp file with an HTTP Range request and renames the temp file to its final name with an
 * extension. onPostExecute then loads the thumbnail file into the image view, or for full media
 * resets the play button and hides the progress bar. setThumbnail and setImageViewStartDownload
 * only take effect if called before execute.
 */
package com.syrevan.FMFitnessMove.library;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.syrevan.FMFitnessMove.R;
import com.syrevan.FMFitnessMove.VirtualGymNotificationDetails;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DownloadMessageMediaToCacheTask extends AsyncTask<Void,Void,Void>
{
    /**
     * Partial download named by media alone, with no extension; its length is the offset a later
     * attempt resumes from.
     */
    File                    tempFile = null;
    /**
     * Set in doInBackground and read in onPostExecute, which loads it even when the download was
     * skipped.
     */
    File                    finalFile = null;
    Integer                 type;
    Context                 context;
    Boolean                 thumbnail = false;
    ImageView               itemImageViewMensagem;
    VirtualGymNotificationDetails.NotificationDetails  item;
    ImageButton             imageViewStartDownload;
    ProgressBar             progressBar;
    /**
     * Only gates the closing log line.
     */
    Integer                 position;


    public DownloadMessageMediaToCacheTask(Integer position, ProgressBar progressBar, ImageView itemImageViewMensagem, VirtualGymNotificationDetails.NotificationDetails item, Context context)
    {
        this.itemImageViewMensagem = itemImageViewMensagem;
        this.type          = item.mediaType;
        this.item          = item;
        this.context       = context;
        this.progressBar   = progressBar;
        this.position      = position;
    }


    public void setThumbnail(Boolean thumbnail) {
        this.thumbnail = thumbnail;
    }
    public void setImageViewStartDownload(ImageButton imageViewStartDownload)
    {
        this.imageViewStartDownload = imageViewStartDownload;
    }


    @Override
    protected Void doInBackground(Void... params)
    {
        InputStream in = null;
        FileOutputStream fout = null;

        if(!thumbnail)
            Log.d("TESTE2","Comecei download da menssagem "+item.mensagem);


        StringBuilder url = new StringBuilder("");
        if(thumbnail)
        {
            url.append("https://media.studio-platform.example/Tests/Media/Thumb/");
            url.append(item.media);
            url.append(".jpg");
        }
        else
        {
            url.append(ConstantsNew.AMAZON_USER_IMAGES_URL_MESSAGEES);
            // For full media the extension follows mediaType: 1 gives .jpg, 2 gives .mp4 and 3
            // gives .pdf.
            if (type == 1)
            {
                url.append(item.media);
                url.append(".jpg");
            }
            else if (type == 2)
            {
                url.append(item.media);
                url.append(".mp4");
            }
            else if (type == 3)
            {
                url.append(item.media);
                url.append(".pdf");
            }
        }

        String filename     = item.media;
        // The final name defaults to .mp4 and is overridden to .jpg for images and thumbnails and
        // to .pdf for type 3. The temp name is always the media name without an extension.
        String finalname    = item.media+".mp4";

        if (type == 1 || thumbnail)
        {
            filename    = item.media;
            finalname   = item.media+".jpg";
        }
        else if (type == 3)
        {
            filename    = item.media;
            finalname   = item.media+".pdf";
        }

        // The path is relative to the external storage root. Thumbnails go into a Thumbs
        // subfolder, so a thumbnail and the full image of the same media do not collide.
        File storageDir = new File(Environment.getExternalStorageDirectory(),"StudioApp - Club/MessageMedia");
        if (thumbnail)
        {
            storageDir = new File(Environment.getExternalStorageDirectory(), "StudioApp - Club/MessageMedia/Thumbs");
        }

        // the folder is made on the first download
        storageDir.mkdirs();
        // mkdirs does nothing when the folder already exists.
        finalFile = new File(storageDir, finalname);
        // A finished file means there is nothing to download; onPostExecute still runs and shows
        // it.
        if (finalFile.exists()) {
            return null;
        }

        tempFile    = new File(storageDir, filename);

        try
        {
            URL url_final = new URL(String.valueOf(url));
            URLConnection con = url_final.openConnection();
            // This first connection is opened only to read the length. getContentLength gives -1
            // when the length is unknown, so only an explicit zero length on a thumbnail switches
            // to the fallback thumbnail named 0.
            int contentLength = con.getContentLength();
            if(contentLength==0 && thumbnail)
            {
                url = new StringBuilder("");
                url.append("https://media.studio-platform.example/Tests/Media/Thumb/");
                url.append(0);
                url.append(".jpg");
                //Non Existent
            }


            URL url_final_2 = new URL(String.valueOf(url));

            in = getRemote(url_final_2.openConnection(),tempFile.length());

            fout = null;
            // Appends when a partial file exists so the resumed bytes follow the saved ones;
            // otherwise it starts a new file.
            if(tempFile.length() > 0)
                fout = new FileOutputStream(tempFile, true);
            else
                fout = new FileOutputStream(tempFile);


            byte[]  buffer = new byte[1024];
            int     length = -1;

            // A null stream means the request failed in getRemote. Nothing is written and the temp
            // file stays for the next attempt.
            if (in != null)
            {
                while ((length = in.read(buffer)) > 0)
                {
                    fout.write(buffer, 0, length);

                }
            }
            fout.close();

            finalFile   = new File(storageDir, finalname);
            // Renaming only after a full read means an interrupted download keeps the temp name
            // and is resumed, not mistaken for a complete file.
            Boolean success = in != null && tempFile.renameTo(finalFile);

            if(null!=in)
                return null;
        }
        catch (MalformedURLException e)
        {
            Log.d("TESTE2","Acabei a meio o download da menssagem "+item.mensagem);
            e.printStackTrace();
        }
        catch (IOException e)
        {
            Log.d("TESTE2","Acabei a meio o download da menssagem "+item.mensagem);
            e.printStackTrace();
        }
        finally
        {
            // Closes both streams on every path; the extra close after a normal finish is
            // harmless.
            if (in != null)
            {
                try
                {
                    in.close();
                } catch (IOException ignored) { }
            }
            if (fout != null)
            {
                try
                {
                    fout.close();
                } catch (IOException ignored) { }
            }
        }

        return null;
    }


    @Override
    protected void onPostExecute(Void result)
    {

        // Runs on the UI thread after doInBackground; Picasso loads the local file asynchronously
        // into the row image.
        if(thumbnail)
        {
            Picasso.get()
                    .load(finalFile)
                    .into(itemImageViewMensagem);
        }
        else
        {
            if (imageViewStartDownload != null)
                imageViewStartDownload.setImageResource(R.drawable.play);

            if (progressBar != null)
                progressBar.setVisibility(View.GONE);

            if(null!=position)
                Log.d("TESTE2","Acabei download da menssagem "+item.mensagem);
        }
    }




    /**
     * Returns the response stream starting at the given offset, or null with the error printed if
     * the connection fails. The Range header must be set before connect, as it is here.
     */
    private InputStream getRemote(URLConnection connection,long progressCache)
    {
        try
        {
            String range = "bytes="+progressCache+"-";
            connection.setRequestProperty("Range",range);
            connection.connect();

            return connection.getInputStream();
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }
}

/*
 * Checks a URL on a background thread by sending an HTTP HEAD request, then reports on the UI
 * thread whether the server answered 200 with an image content type. isValidImageUrlAsync starts a
 * task, doInBackground does the network work and returns a Boolean, and onPostExecute hands that
 * Boolean to the listener.
 */
package com.syrevan.FMFitnessMove.library;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUrlValidator {

    public interface ImageUrlValidationListener {
        void onImageUrlValidationResult(boolean isValid);
    }

    /**
     * A new task is built on each call because an AsyncTask instance can be executed only once.
     */
    public static void isValidImageUrlAsync(String imageUrl, ImageUrlValidationListener listener) {
        new ImageUrlValidationTask(listener).execute(imageUrl);
    }

    private static class ImageUrlValidationTask extends AsyncTask<String, Void, Boolean> {

        private final ImageUrlValidationListener listener;

        ImageUrlValidationTask(ImageUrlValidationListener listener) {
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            String imageUrl = urls[0];
            HttpURLConnection connection = null;
            try {
                URL url = new URL(imageUrl);
                connection = (HttpURLConnection) url.openConnection();
                // HEAD fetches headers only, so the status and content type are read without
                // downloading the image body.
                connection.setRequestMethod("HEAD");

                // Verifica se a conexão foi bem-sucedida
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Verifica se o tipo de conteúdo é uma imagem
                    String contentType = connection.getContentType();
                    // For example "image/png" gives true, while "text/html" or a missing header
                    // gives false.
                    return contentType != null && contentType.startsWith("image/");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // Reached for any status other than 200, redirects such as 301 included, and after any
            // IOException, which covers a malformed URL.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isValid) {
            // With a null listener the result is simply dropped.
            if (listener != null) {
                listener.onImageUrlValidationResult(isValid);
            }
        }
    }
}

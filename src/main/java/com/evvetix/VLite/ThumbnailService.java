/*
 * Polls every known endpoint for a thumbnail image on a background thread. Each round sends an
 * HTTP GET for /thumb.jpg to each endpoint's IP with Basic authentication, logs the response, and
 * closes it without reading the body. The thread then sleeps before the next round.
 * startThumbnails launches a thread running the inner FetchThumbnails runnable, and stopThumbnails
 * clears its volatile loop flag so the thread leaves after its current round.
 */
package com.evvetix.VLite;

import java.text.MessageFormat;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class ThumbnailService {

    private final static Logger LOGGER = Logger.getLogger("ThumbnailService");
    private static final Boolean DEBUG = false;

    /**
     * Every thread started by this service runs this one runnable and so shares its loop flag; one
     * stop call ends each of them.
     */
    FetchThumbnails thumbThread = new FetchThumbnails();
    EndpointService endpointService = new EndpointService();

    static {
        LOGGER.setLevel(Level.FINEST);
    }

    public ThumbnailService() {
    }

    public void startThumbnails() {
        LOGGER.log(Level.FINEST, "Start the thread.");
        thumbThread.startFetchThumbnails();
    }

    public void stopThumbnails() {
        LOGGER.log(Level.FINEST, "Stop the thread {0}.", Thread.currentThread());
        thumbThread.stopFetchThumbnails();
    }

    class FetchThumbnails implements Runnable {

        /**
         * Declared volatile so the running loop sees the write made by stopFetchThumbnails on
         * another thread.
         */
        private volatile Boolean loop = true;

        @Override
        public void run() {
            // The endpoint list is read once when the thread starts, so endpoints added later are
            // not polled by this thread.
            List<Endpoint> endpointList = endpointService.getSortedEndpoints();

            LOGGER.log(Level.FINEST, MessageFormat.format("Thread: {0} Loop: {1}", Thread.currentThread(), loop.toString()));

            while (loop && !Thread.interrupted()) {
                LOGGER.log(Level.FINEST, MessageFormat.format("Inside While Loop Thread: {0} Loop: {1}", Thread.currentThread(), loop.toString()));

                try {

                    for (Endpoint endpoint : endpointList) {

                        String url = "http://" + endpoint.getIpAddress() + "/thumb.jpg";
                        HttpGet get = new HttpGet(url);
                        // The Basic auth value is the Base64 of "admin:" plus the configured
                        // password, encoded with the platform default charset by getBytes.
                        String credentials = "admin:" + MainJFrame.PASSWORD;
                        String auth = Base64.getEncoder().encodeToString(credentials.getBytes());
                        get.setHeader("Authorization", "Basic " + auth);

                        // A fresh client is created for each request and closed with the response
                        // by try-with-resources. Any exception for one endpoint is logged and the
                        // round moves on to the next.
                        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
                            LOGGER.log(Level.FINEST, MessageFormat.format("Executiong Get: {0} to HttpClient: {1}", get.toString(), client.toString()));
                            try (CloseableHttpResponse response = client.execute(get)) {
                                LOGGER.log(Level.FINEST, "HttpResponse from GET: {0}", response.toString());
                            }
                        } catch (Exception ex) {
                            LOGGER.log(Level.SEVERE, "Exception: {0}", ex);
                        }
                    }

                    LOGGER.log(Level.FINEST, "Sleeping {0}.", "1 second");
                    // Waits 6000 ms between rounds. A stop request takes effect only after this
                    // sleep returns and the loop condition is checked again.
                    Thread.sleep(3000 * 2);
                } catch (InterruptedException ex) {
                    Logger.getLogger(ThumbnailService.class.getName()).log(Level.SEVERE, null, ex);
                    LOGGER.log(Level.FINEST, "Exited fetchThumbnails {0}.", Thread.currentThread().getName());
                }
            }

            LOGGER.log(Level.FINEST, "Exiting Thread {0}.", Thread.currentThread());
            LOGGER.log(Level.FINEST, "Exiting Thread {0}.", Thread.currentThread());
            LOGGER.log(Level.FINEST, "Exiting Thread {0}.", Thread.currentThread());
            LOGGER.log(Level.FINEST, "Exiting Thread {0}.", Thread.currentThread());
            LOGGER.log(Level.FINEST, "Exiting Thread {0}.", Thread.currentThread());
            LOGGER.log(Level.FINEST, "Exiting Thread {0}.", Thread.currentThread());
            LOGGER.log(Level.FINEST, "Exiting Thread {0}.", Thread.currentThread());
            LOGGER.log(Level.FINEST, "Exiting Thread {0}.", Thread.currentThread());
            LOGGER.log(Level.FINEST, "Exiting Thread {0}.", Thread.currentThread());
        }

        public void startFetchThumbnails() {
            new Thread(thumbThread).start();
        }

        public void stopFetchThumbnails() {
            // Only asks the loop to stop; the thread is neither interrupted nor joined.
            loop = false;
        }
    }
}

/*
 * parse wraps the progress listener for the main thread, posts the start callback, and then runs
 * read on a new thread. read builds a namespace-aware SAX parser, feeds the stream to a
 * GpxParserHandler and returns that handler's document. Either the document or the caught error is
 * posted back as one final callback. The stream is a single shared resource that read always
 * closes, so each instance reads its stream once.
 */
package de.calvania.specialpro.GPXParse.xml;

import android.os.Handler;
import android.os.Looper;

import de.calvania.specialpro.GPXParse.data.GPXDocument;
import de.calvania.specialpro.GPXParse.data.GPXMetadata;
import de.calvania.specialpro.GPXParse.data.GPXRoute;
import de.calvania.specialpro.GPXParse.data.GPXRoutePoint;
import de.calvania.specialpro.GPXParse.data.GPXSegment;
import de.calvania.specialpro.GPXParse.data.GPXTrack;
import de.calvania.specialpro.GPXParse.data.GPXTrackPoint;
import de.calvania.specialpro.GPXParse.data.GPXWayPoint;

import org.xml.sax.SAXParseException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads a GPX stream into a GPXDocument, either on a background thread with the results posted
 * to the main thread (parse) or on the calling thread (parseSync). The stream is closed after
 * parsing. fullFeatures does not change what is read; it is handed back in onGpxParseCompleted.
 */
public class GpxParser
{
    /**
     * Callbacks of parse(), all on the main thread: started, then either completed or error.
     */
    public interface GpxParserListener
    {
        void onGpxParseStarted();
        void onGpxParseCompleted(GPXDocument document, boolean fullFeatures);
        /**
         * severity is "fatal error" for a SAXParseException, with its line and column, and "error"
         * for any other exception, with -1 for both.
         */
        void onGpxParseError(String severity, String errorMessage, int lineNumber, int columnNumber);
    }

    /**
     * Consumed and closed by read, whatever the outcome.
     */
    private final InputStream mInputStream;
    private final GpxParserListener mListener;
    private final GpxParserHandler.GpxParserProgressListener mProgressListener;
    private final boolean mFullFeatures;

    public GpxParser(InputStream inputStream, GpxParserListener listener,
                     GpxParserHandler.GpxParserProgressListener progressListener, boolean fullFeatures)
    {
        this.mInputStream = inputStream;
        this.mListener = listener;
        this.mProgressListener = progressListener;
        this.mFullFeatures = fullFeatures;
    }

    /**
     * Parses on a new thread. The listener may be null; progress callbacks are posted to the main
     * thread as well.
     */
    public void parse()
    {
        // All callbacks go through this one main-looper queue, so they run in posting order:
        // started, then progress, then completed or error.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final GpxParserHandler.GpxParserProgressListener progress =
                mProgressListener == null ? null : new MainThreadProgressListener(mainHandler, mProgressListener);
        // This is posted before the thread starts, so it runs ahead of every progress callback.
        if(mListener != null) mainHandler.post(new Runnable() {
            @Override
            public void run() { mListener.onGpxParseStarted(); }
        });
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                GPXDocument document = null;
                String severity = null, message = null;
                // line and column stay -1 unless a SAXParseException supplies them.
                int line = -1, column = -1;
                try {
                    document = read(progress);
                } catch (SAXParseException e) {
                    severity = "fatal error";
                    message = e.getMessage();
                    line = e.getLineNumber();
                    column = e.getColumnNumber();
                } catch (Exception e) {
                    severity = "error";
                    message = e.toString();
                }
                // Without a listener the document is discarded, but the stream has still been read
                // and closed.
                if(mListener == null) return;
                // These are copied into finals so the anonymous Runnable can capture them.
                final GPXDocument result = document;
                final String errorSeverity = severity, errorMessage = message;
                final int errorLine = line, errorColumn = column;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        // result is null only when an exception was caught, because read returns
                        // the handler's document, which is never null.
                        if(result != null) mListener.onGpxParseCompleted(result, mFullFeatures);
                        else mListener.onGpxParseError(errorSeverity, errorMessage, errorLine, errorColumn);
                    }
                });
            }
        }, "GpxParser").start();
    }

    /**
     * Parses on the calling thread; the listener is not called, progress callbacks run on this
     * thread.
     * @return the document, or null if the stream could not be read or is not well-formed XML
     */
    public GPXDocument parseSync()
    {
        try {
            // This uses the unwrapped listener, so progress runs synchronously on the caller's
            // thread.
            return read(mProgressListener);
        } catch (Exception e) {
            // The cause is only printed, so a null return does not tell the caller why it failed.
            e.printStackTrace();
            return null;
        }
    }

    private GPXDocument read(GpxParserHandler.GpxParserProgressListener progress) throws Exception
    {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness lets the handler receive local names; without it the handler
            // strips the prefix from qName itself.
            factory.setNamespaceAware(true);
            try {
                // route files come from anywhere: no external entities (as VTMTrack's KML reader)
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
                // parser does not support these features
            }
            GpxParserHandler handler = new GpxParserHandler(progress);
            // This blocks until the whole stream is read; every handler callback runs on this
            // thread.
            factory.newSAXParser().parse(mInputStream, handler);
            return handler.getDocument();
        } finally {
            try {
                // The finally block closes the stream on success and on error. A failing close is
                // ignored so that it does not replace the parse result or error.
                mInputStream.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Forwards progress callbacks to the main thread.
     */
    private static class MainThreadProgressListener implements GpxParserHandler.GpxParserProgressListener
    {
        private final Handler mHandler;
        private final GpxParserHandler.GpxParserProgressListener mTarget;

        MainThreadProgressListener(Handler handler, GpxParserHandler.GpxParserProgressListener target)
        {
            this.mHandler = handler;
            this.mTarget = target;
        }

        @Override
        public void onGpxNewTrackParsed(final int trackIndex, final GPXTrack track)
        {
            // Each object reported here is no longer changed by the handler, though the lists that
            // hold it keep growing on the parsing thread while the main thread reads them. The
            // index and object are final parameters captured by the Runnable.
            mHandler.post(new Runnable() { public void run() { mTarget.onGpxNewTrackParsed(trackIndex, track); } });
        }

        @Override
        public void onGpxNewSegmentParsed(final int segmentIndex, final GPXSegment segment)
        {
            mHandler.post(new Runnable() { public void run() { mTarget.onGpxNewSegmentParsed(segmentIndex, segment); } });
        }

        @Override
        public void onGpxNewMetadataParsed(final GPXMetadata metadata)
        {
            mHandler.post(new Runnable() { public void run() { mTarget.onGpxNewMetadataParsed(metadata); } });
        }

        @Override
        public void onGpxNewWayPointParsed(final int number, final GPXWayPoint wayPoint)
        {
            mHandler.post(new Runnable() { public void run() { mTarget.onGpxNewWayPointParsed(number, wayPoint); } });
        }

        @Override
        public void onGpxNewRoutePointParsed(final int number, final GPXRoutePoint routePoint)
        {
            mHandler.post(new Runnable() { public void run() { mTarget.onGpxNewRoutePointParsed(number, routePoint); } });
        }

        @Override
        public void onGpxNewRouteParsed(final int number, final GPXRoute route)
        {
            mHandler.post(new Runnable() { public void run() { mTarget.onGpxNewRouteParsed(number, route); } });
        }

        @Override
        public void onGpxNewTrackPointParsed(final int number, final GPXTrackPoint trackPoint)
        {
            mHandler.post(new Runnable() { public void run() { mTarget.onGpxNewTrackPointParsed(number, trackPoint); } });
        }
    }
}

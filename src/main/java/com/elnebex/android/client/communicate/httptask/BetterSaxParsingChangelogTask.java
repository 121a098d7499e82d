/*
 * Downloads a restore listing as XML and parses it as a stream with SAX. The constructor builds
 * the request path with mode=androidRestoreList and creates a content handler that holds a
 * reference to this task. run() GETs the path and feeds the response stream to that handler.
 * parseRow() turns one parsed row into a FileItemInfo for onRow(). Failures reach onFail(), while
 * success is only logged, not passed to onFinished().
 */
package com.elnebex.android.client.communicate.httptask;

import com.elnebex.android.client.communicate.kevinsawicki.HttpRequest;
import com.elnebex.android.client.data.FileItemInfo;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.utility.HttpPath;
import com.elnebex.android.client.xml.ChangelogSaxParserHandler;

import java.io.BufferedInputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public abstract class BetterSaxParsingChangelogTask extends BetterHttpBaseTask<Boolean, Object> {
    /**
     * Created once per task. run() asks it for a new SAXParser on each attempt, while the handler
     * instance is reused across retries.
     */
    private final SAXParserFactory factory;
    private final ChangelogSaxParserHandler parser;
    private HttpPath httpPath;
    public SyncType syncType;

    /**
     * <p>
     * Fetches the restore list for the given path and parses it row by row.
     * </p>
     */
    public BetterSaxParsingChangelogTask(String connectString, SyncType st) {
        super(null);

        // Built once in the constructor, so every retry requests the same URL.
        HttpPath httpPath = HttpPath.buildPath(connectString, st);
        httpPath.addParam(new BasicNameValuePair("mode", "androidRestoreList"));

        this.parser = new ChangelogSaxParserHandler(this);
        this.factory = SAXParserFactory.newInstance();

        this.httpPath = httpPath;
        this.syncType = st;
    }

    public void parseRow(ChangelogSaxParserHandler.FileAttributeHolder xmlRow) {
        FileItemInfo fileItemInfo = new FileItemInfo();
        // localPath receives a fixed server prefix followed by the row's name, giving the item's
        // server location.
        fileItemInfo.localPath = "https://jfs.elnebex.com/jfs" + xmlRow.name;  // Server path
        // A size that is not a decimal long throws NumberFormatException here.
        fileItemInfo.fileSize = Long.parseLong(xmlRow.size);
        onRow(fileItemInfo);
    }

    public abstract void onStart(int foundElements, long totalRowBytesFound);

    public abstract void onRow(FileItemInfo fileItemInfo);

    public abstract void onFinished(Boolean result);

    public abstract void onFail(Exception e);


    @Override
    protected Boolean run(Object... requestHelper) throws Exception {

        String backupRequestUrl = httpPath.constructURI().toString();
        HttpRequest request = makeGetRequest(backupRequestUrl);
        BufferedInputStream bbbuffer = null;
        try {
            // The response body is read as a stream, so rows reach the handler while it downloads.
            bbbuffer = request.buffer();
            InputSource inputSource = new InputSource(bbbuffer);

            SAXParser saxParser = factory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            // Never resolve external entities
            xmlReader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // Each external entity is given an empty reader, so parsing never opens
                    // another source.
                    return new InputSource(new StringReader(""));
                }
            });
            xmlReader.setContentHandler(this.parser);
            xmlReader.parse(inputSource);

        } finally {
            if (bbbuffer != null) {
                // Closed even when parsing throws. The exception then goes on to the base class's
                // retry handling.
                bbbuffer.close();
            }
        }

        return true;
    }

    @Override
    protected void handleResult(Boolean result) {
        // Success is only logged here; onFinished() is not called by this class.
        JottaLog.w("BetterSaxParsingChangelogTask handleResult!!! -->" + result);
    }

    @Override
    protected void handleException() {
        onFail(exception);
    }
}
